/*
 * Callback told when app ad data changes; the empty default makes overriding optional.
 */
package de.evlator.gong.model

interface IAppAdDataListener {
    fun onAppAdDataChanged() {}
}
