package de.evlator.jsonx

import java.io.IOException

/**
 * Schnittstelle, die es ermöglicht, schnell und einfach JSON-Daten zu schreiben.
 */
interface JsonWriter {
    /**
     * Schreibt ein JSON-Objekt in den Stream und öffnet er.
     *
     * Der entsprechende Aufruf zum Schließen ist dann [endObject].
     */
    @Throws(JsonException::class, IOException::class)
    fun beginObject(): JsonWriter

    /**
     * Schreibt den `name` eines `name`/`value` Paares für das JSON-Objekt, auf dem aktuell der Fokus steht.
     *
     * Ein Name darf nicht doppelt geschrieben werden, wird aber nicht auf Doppelte geprüft!
     */
    @Throws(JsonException::class, IOException::class)
    fun name(name: String): JsonWriter

    /**
     * Schließt das aktuell geöffnete `JSON-Objekt`, das dann ebenfalls auf den Fokus wechselt.
     */
    @Throws(JsonException::class, IOException::class)
    fun endObject(): JsonWriter

    /**
     * Schreibt ein JSON-Array in den Stream und öffnet es.
     *
     * Der entsprechende Aufruf zum Schließen ist dann [endArray].
     */
    @Throws(JsonException::class, IOException::class)
    fun beginArray(): JsonWriter

    /**
     * Schließt das aktuell geöffnete `JSON-Array`, das dann ebenfalls auf den Fokus wechselt.
     */
    @Throws(JsonException::class, IOException::class)
    fun endArray(): JsonWriter

    /**
     * Schreibt einen beliebigen Wert in den Stream, auf dem der Fokus liegt, also
     *
     * * in `JSON-Array` werden Werte nacheinander geschrieben und durch ein `,` gedeckt
     * * in `JSON-Objekt` wird ein `value` an den `name` geschrieben, der mit [name] gesetzt wurde
     *
     * Komplexe Typen können nur in gültigen JSON-Kontexten übergeben werden. So folgt nach einem `name` eines Objekt
     * zwingend ein Wert, zusätzlich muss ein gültiges JSON-Objekt übergeben werden (golden path).
     *
     * ###### Hinweis zu Float/Double:
     * Es wird immer [Float.toString()] bzw. [Double.toString()] genutzt, um den Wert als String zu speichern.
     *
     * ###### Hinweis zu String:
     * Ist ein String `null`, wird `null` in den Stream geschrieben.
     */
    @Throws(JsonException::class, IOException::class)
    fun value(value: String?): JsonWriter

    /**
     * Schreibt einen beliebigen Wert in den Stream, auf dem der Fokus liegt, also
     *
     * * in `JSON-Array` werden Werte nacheinander geschrieben und durch ein `,` gedeckt
     * * in `JSON-Objekt` wird ein `value` an den `name` geschrieben, der mit [name] gesetzt wurde
     *
     * Komplexe Typen können nur in gültigen JSON-Kontexten übergeben werden. So folgt nach einem `name` eines Objekt
     * zwingend ein Wert, zusätzlich muss ein gültiges JSON-Objekt übergeben werden (golden path).
     *
     * ###### Hinweis zu Float/Double:
     * Es wird immer [Float.toString()] bzw. [Double.toString()] genutzt, um den Wert als String zu speichern.
     *
     * ###### Hinweis zu Boolean:
     * Standardmäßig wird der Wert als `true` oder `false` geschrieben.
     *
     * Über Setzen von [typeSafe] auf `false` ändert sich das Verhalten, so dass stattdessen eine einstellige Kurzform
     * geschrieben wird.
     */
    @Throws(JsonException::class, IOException::class)
    fun value(value: Boolean, typeSafe: Boolean = true): JsonWriter

    /**
     * Schreibt einen Boolean-Wert als `true` oder `false`, entspricht `value(value, true)`.
     */
    @Throws(JsonException::class, IOException::class)
    fun value(value: Boolean): JsonWriter = value(value, true)

    /**
     * Schreibt einen beliebigen Wert in den Stream, auf dem der Fokus liegt, also
     *
     * * in `JSON-Array` werden Werte nacheinander geschrieben und durch ein `,` gedeckt
     * * in `JSON-Objekt` wird ein `value` an den `name` geschrieben, der mit [name] gesetzt wurde
     *
     * Komplexe Typen können nur in gültigen JSON-Kontexten übergeben werden. So folgt nach einem `name` eines Objekt
     * zwingend ein Wert, zusätzlich muss ein gültiges JSON-Objekt übergeben werden (golden path).
     *
     * ###### Hinweis zu Float/Double:
     * Es wird immer [Float.toString()] bzw. [Double.toString()] genutzt, um den Wert als String zu speichern.
     */
    @Throws(JsonException::class, IOException::class)
    fun value(value: Int): JsonWriter

    /**
     * Schreibt einen beliebigen Wert in den Stream, auf dem der Fokus liegt, also
     *
     * * in `JSON-Array` werden Werte nacheinander geschrieben und durch ein `,` gedeckt
     * * in `JSON-Objekt` wird ein `value` an den `name` geschrieben, der mit [name] gesetzt wurde
     *
     * Komplexe Typen können nur in gültigen JSON-Kontexten übergeben werden. So folgt nach einem `name` eines Objekt
     * zwingend ein Wert, zusätzlich muss ein gültiges JSON-Objekt übergeben werden (golden path).
     *
     * ###### Hinweis zu Float/Double:
     * Es wird immer [Float.toString()] bzw. [Double.toString()] genutzt, um den Wert als String zu speichern.
     */
    @Throws(JsonException::class, IOException::class)
    fun value(value: Long): JsonWriter

    /**
     * Schreibt einen beliebigen Wert in den Stream, auf dem der Fokus liegt, also
     *
     * * in `JSON-Array` werden Werte nacheinander geschrieben und durch ein `,` gedeckt
     * * in `JSON-Objekt` wird ein `value` an den `name` geschrieben, der mit [name] gesetzt wurde
     *
     * Komplexe Typen können nur in gültigen JSON-Kontexten übergeben werden. So folgt nach einem `name` eines Objekt
     * zwingend ein Wert, zusätzlich muss ein gültiges JSON-Objekt übergeben werden (golden path).
     *
     * ###### Hinweis zu Float/Double:
     * Es wird immer [Float.toString()] bzw. [Double.toString()] genutzt, um den Wert als String zu speichern.
     */
    @Throws(JsonException::class, IOException::class)
    fun value(value: Float): JsonWriter

    /**
     * Schreibt einen beliebigen Wert in den Stream, auf dem der Fokus liegt, also
     *
     * * in `JSON-Array` werden Werte nacheinander geschrieben und durch ein `,` gedeckt
     * * in `JSON-Objekt` wird ein `value` an den `name` geschrieben, der mit [name] gesetzt wurde
     *
     * Komplexe Typen können nur in gültigen JSON-Kontexten übergeben werden. So folgt nach einem `name` eines Objekt
     * zwingend ein Wert, zusätzlich muss ein gültiges JSON-Objekt übergeben werden (golden path).
     *
     * ###### Hinweis zu Float/Double:
     * Es wird immer [Float.toString()] bzw. [Double.toString()] genutzt, um den Wert als String zu speichern.
     */
    @Throws(JsonException::class, IOException::class)
    fun value(value: Double): JsonWriter

    /**
     * Schreibt einen beliebigen Wert in den Stream, auf dem der Fokus liegt, also
     *
     * * in `JSON-Array` werden Werte nacheinander geschrieben und durch ein `,` gedeckt
     * * in `JSON-Objekt` wird ein `value` an den `name` geschrieben, der mit [name] gesetzt wurde
     *
     * Komplexe Typen können nur in gültigen JSON-Kontexten übergeben werden. So folgt nach einem `name` eines Objekt
     * zwingend ein Wert, zusätzlich muss ein gültiges JSON-Objekt übergeben werden (golden path).
     */
    @Throws(JsonException::class, IOException::class)
    fun nullValue(): JsonWriter

    /**
     * Setzt den Zustand zurück, so dass erneut ein JSON-Dokument geschrieben werden kann. [JsonStringer] leert dabei
     * zusätzlich seinen Buffer.
     *
     * @return diese Instanz
     */
    fun reset(): JsonWriter
}
