/*
 * Builds views during layout inflation on top of the Material Components inflater. Buttons, edit
 * texts, text views and auto-complete text views become the same-named types from this package. A
 * RecyclerView tag becomes a RecyclerView plus the item decorations named in its pitItemDecoration
 * attribute. That attribute is a comma-separated list of class names. Each name is resolved to a
 * full class name, loaded by reflection, constructed and added in list order. Any loading or
 * construction failure is rethrown as an IllegalStateException prefixed with the layout position
 * of the tag.
 */
package de.evlator.widget

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.theme.MaterialComponentsViewInflater
import de.evlator.widgets.R
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

class ViewInflater : com.google.android.material.theme.MaterialComponentsViewInflater() {

    override fun createButton(context: Context, attrs: AttributeSet) = Button(context, attrs)

    override fun createEditText(context: Context, attrs: AttributeSet) = EditText(context, attrs)

    override fun createTextView(context: Context, attrs: AttributeSet) = TextView(context, attrs)

    override fun createAutoCompleteTextView(context: Context, attrs: AttributeSet?) = AutoCompleteTextView(context, attrs)

    /**
     * Reached only through createView for the exact RecyclerView tag name. The view is created
     * first, so its edit-mode state can pick the class loader.
     */
    fun createRecyclerView(context: Context, attrs: AttributeSet): RecyclerView {
        val result = RecyclerView(context, attrs)

        val decorations: String?
        run {
            // Resolves the attributes against the recyclerViewStyle theme attribute with no
            // default style resource, so a theme style can also supply the decoration list.
            val a: TypedArray = context.theme.obtainStyledAttributes(
                    attrs,
                    R.styleable.RecyclerView,
                    androidx.recyclerview.R.attr.recyclerViewStyle,
                    0)
            // Collects only the indices actually present, so an unset attribute yields null
            // instead of a default string.
            val count: Int = a.indexCount
            val list = ArrayList<Int>(count)
            for (i in 0 until count)
                list += a.getIndex(i)
            @Suppress("LocalVariableName")
            val R_styleable_RecyclerView_pitItemDecoration = R.styleable.RecyclerView_pitItemDecoration
            decorations =
                    if (!list.contains(R_styleable_RecyclerView_pitItemDecoration)) null
                    else a.getString(R_styleable_RecyclerView_pitItemDecoration)
            // Called after the string is read, because a recycled TypedArray must not be accessed
            // again.
            a.recycle()
        }
        // A null or blank value adds no decorations and returns the plain RecyclerView.
        if (decorations != null && decorations.isNotBlank()) {
            // Declared outside the try so each catch message names the entry being processed when
            // it failed.
            var className: String? = null
            try {
                for (decoration in decorations.split(',').iterator()) {
                    // Trims every character at or below space. Empty entries, as in "A,,B" or a
                    // trailing comma, are skipped.
                    decoration.trim { it <= ' ' }.let { trimmed ->
                        className = trimmed
                        if (trimmed.isNotEmpty()) {
                            className = getFullClassName(context, trimmed)

                            // In layout preview the class loader of the RecyclerView class is
                            // used; otherwise the context's loader is used.
                            val classLoader: ClassLoader = if (result.isInEditMode()) result.javaClass.classLoader!! else context.classLoader
                            // Loads the class without initializing it. asSubclass throws
                            // ClassCastException for a class that is not an ItemDecoration.
                            val itemDecoration = Class.forName(className, false, classLoader)
                                    .asSubclass(RecyclerView.ItemDecoration::class.java)
                            var constructor: Constructor<out RecyclerView.ItemDecoration>
                            var constructorArgs: Array<Any?> = arrayOfNulls(0)

                            // prefer the (Context, AttributeSet, int, int) constructor, fall back to the no-arg one
                            try {
                                // The Int parameters are matched as primitive ints. Arguments are
                                // the context, the tag's attributes, recyclerViewStyle and 0.
                                constructor = itemDecoration.getDeclaredConstructor(
                                        Context::class.java, AttributeSet::class.java, kotlin.Int::class.java, kotlin.Int::class.java
                                )
                                constructorArgs = arrayOf(context, attrs, androidx.recyclerview.R.attr.recyclerViewStyle, 0)
                            } catch (e: NoSuchMethodException) {
                                try {
                                    // With this constructor constructorArgs stays the empty array,
                                    // so newInstance is called with no arguments.
                                    constructor = itemDecoration.getDeclaredConstructor()
                                } catch (e2: NoSuchMethodException) {
                                    // Attaches the first lookup failure so both missing
                                    // constructors appear in the trace.
                                    e2.initCause(e)
                                    throw IllegalStateException(attrs.getPositionDescription()
                                            .toString() + ": Error creating ItemDecoration " + className, e2)
                                }
                            }

                            // Allows package-private or private constructors to be invoked.
                            constructor.setAccessible(true)
                            // Decorations are added in the order they appear in the attribute,
                            // which is the order RecyclerView applies them.
                            result.addItemDecoration(constructor.newInstance(*constructorArgs))
                        }
                    }
                }
            } catch (e: ClassNotFoundException) {
                throw IllegalStateException(attrs.getPositionDescription()
                        .toString() + ": Unable to find ItemDecoration " + className, e)
            } catch (e: InvocationTargetException) {
                throw IllegalStateException(attrs.getPositionDescription().toString() + ": Could not instantiate the ItemDecoration: " + className, e)
            } catch (e: InstantiationException) {
                throw IllegalStateException(attrs.getPositionDescription().toString() + ": Could not instantiate the ItemDecoration: " + className, e)
            } catch (e: IllegalAccessException) {
                throw IllegalStateException(attrs.getPositionDescription()
                        .toString() + ": Cannot access non-public constructor " + className, e)
            } catch (e: ClassCastException) {
                throw IllegalStateException(attrs.getPositionDescription()
                        .toString() + ": Class is not a ItemDecoration " + className, e)
            }
        }

        return result
    }

    /**
     * Matches only the fully qualified RecyclerView name, so a tag written as a short name is not
     * handled here. Every other name returns null.
     */
    override fun createView(context: Context, name: String, attrs: AttributeSet): View? {
        return when (name) {
            "androidx.recyclerview.widget.RecyclerView" -> createRecyclerView(context, attrs)
            else -> null
        }
    }

    private fun getFullClassName(context: Context, className: String): String {
        return when {
            // Caller passes only non-empty names, so index 0 exists. With package "com.app",
            // ".Grid" becomes "com.app.Grid", "a.b.Grid" is kept, and "Grid" becomes
            // "de.evlator.widget.util.Grid".
            className[0] == '.' ->
                context.packageName + className
            className.contains('.') ->
                className
            else ->
                ViewInflater::class.java.getPackage()!!.name + ".util." + className
        }
    }
}
