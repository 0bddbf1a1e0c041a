/*
 * Looks up Android resource ids and styleable attribute arrays by name at run time, mainly through
 * reflection on a package's generated R classes such as R$styleable, R$layout, R$string and R$id.
 * Failures are passed to Log.e and turned into a fallback value: an empty int array, -1 for a
 * styleable index, or 0 for a resource id. Id lookups by type first ask Resources.getIdentifier
 * and fall back to reflection only when it returns 0.
 */
package de.evlator.engine.util;

import android.content.Context;
import android.content.res.Resources;

public class ResourceLookup
    {
    public static int[]
    getAndroidInternalAttributesArray( String the_attributes_array_name)
        {
        int[] the_output = ArrayUtil.EMPTY_INT_ARRAY;

        try
            {
            // reflection
            final ClassLoader the_classloader = ResourceLookup.class.getClassLoader();
            // Reads a static int[] field from the platform's internal styleable class. Any
            // failure, such as a missing class or field, leaves the empty array in place.
            final Class< ?> the_class = the_classloader.loadClass( "com.android.internal.R$styleable");
            the_output = (int[])the_class.getField( the_attributes_array_name).get( null);
            }
        catch ( Throwable e)
            {
            Log.e( ResourceLookup.class, e);
            }

        // A field that exists but holds null is also mapped to the empty array, so callers never
        // receive null.
        if ( the_output == null)
            {
            the_output = ArrayUtil.EMPTY_INT_ARRAY;
            }

        return the_output;
        }


    public static int[]
    getStyleableAttributesArray( Context the_context, String the_attributes_array_name)
        {
        return getStyleableAttributesArray( the_context.getPackageName(), the_attributes_array_name);
        }


    public static int[]
    getStyleableAttributesArray( String the_package_name, String the_attributes_array_name)
        {
        int[] the_output = ArrayUtil.EMPTY_INT_ARRAY;

        try
            {
            // reflection
            final ClassLoader the_classloader = ResourceLookup.class.getClassLoader();
            // The class name is the package name plus .R$styleable, so it must be the package the
            // R class was generated for.
            final Class< ?> the_class = the_classloader.loadClass( the_package_name + ".R$styleable");
            the_output = (int[])the_class.getField( the_attributes_array_name).get( null);
            }
        catch ( Throwable e)
            {
            Log.e( ResourceLookup.class, e);
            }

        if ( the_output == null)
            {
            the_output = ArrayUtil.EMPTY_INT_ARRAY;
            }

        return the_output;
        }


    /**
     * @return in case of error, return -1
     */
    public static int
    getStyleableAttribute( Context the_context, String the_attributes_array_name, String the_attribute_name)
        {
        // Delegates with the context's package name, so the running app's own R class is read.
        return getStyleableAttribute( the_context.getPackageName(), the_attributes_array_name, the_attribute_name);
        }


    public static int
    getStyleableAttribute( String the_package_name, String the_attributes_array_name, String the_attribute_name)
        {
        int the_ret = -1;

        try
            {
            final ClassLoader the_classloader = ResourceLookup.class.getClassLoader();
            final Class< ?> the_class = the_classloader.loadClass( the_package_name + ".R$styleable");
            // aapt names each attribute index field as array name, underscore, attribute name. For
            // example, array MyView and attribute color read the int field MyView_color, which is
            // the attribute's position in the MyView array.
            the_ret = the_class.getField( the_attributes_array_name + "_" + the_attribute_name).getInt( null);
            }
        catch ( Throwable e)
            {
            Log.e( ResourceLookup.class, e);
            }

        return the_ret;
        }

    public static int
    getResourceLayout( Context the_context, String the_resource_layout_name)
        {
        return getResourceIdByTypeAndName( the_context, "layout", the_resource_layout_name, false);
        }


    public static String
    getResourceString( Context the_context, String the_string_name)
        {
        int the_id = getResourceIdByTypeAndName( the_context, "string", the_string_name, false);
        // An id of 0 means both lookups failed, so null is returned instead of calling getString.
        if ( the_id != 0)
            {
            final String the_string = the_context.getString( the_id);
            return the_string;
            }

        return null;
        }


    public static String
    optResourceString( Context the_context, String the_string_name)
        {
        // Passes true for dont_complain, so a missing string yields null without logging, unlike
        // getResourceString.
        int the_id = getResourceIdByTypeAndName( the_context, "string", the_string_name, true);
        if ( the_id != 0)
            {
            final String the_string = the_context.getString( the_id);
            return the_string;
            }

        return null;
        }


    public static int
    getResourceId( Context the_context, String the_resource_id_name)
        {
        return getResourceIdByTypeAndName( the_context, "id", the_resource_id_name, false);
        }


    private static int
    getResourceIdByTypeAndName( Context the_context, String the_resource_type, String the_resource_name, boolean dont_complain)
        {
        final Resources the_resources = the_context.getResources();

        // getIdentifier returns 0 when no resource of this type and name exists in the package.
        int the_ret = the_resources.getIdentifier( the_resource_name, the_resource_type, the_context.getPackageName());

        if ( the_ret == 0)
            {
            // Falls back to reading the field of the package's R class for this type.
            // dont_complain silences only this path's logging.
            the_ret = getResourceIdByTypeAndName( the_context.getPackageName(), the_resource_type, the_resource_name, dont_complain);
            }

        return the_ret;
        }


    /**
     * @return in case of error, return 0
     */
    private static int
    getResourceIdByTypeAndName( String the_package_name, String the_resource_type, String the_resource_name, boolean dont_complain)
        {
        int the_ret = 0;

        try
            {
            // The nested class name joins the package, .R$ and the type, for example .R$layout,
            // and its static int field is the id.
            final Class< ?> the_class = Class.forName( the_package_name + ".R$" + the_resource_type);
            the_ret = the_class.getField( the_resource_name).getInt( null);
            }
        catch ( Throwable e)
            {
            if ( !dont_complain)
                {
                Log.e( ResourceLookup.class, e);
                }
            }

        return the_ret;
        }
    }
