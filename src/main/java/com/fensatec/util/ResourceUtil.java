/*
 * Looks up the id of a resource of the running app by its type and name at runtime, through the
 * Resources name lookup.
 */
package com.fensatec.util;

import android.content.Context;

public class ResourceUtil {
    /**
     * The id of a resource of the app looked up by name; 0 when it is absent.
     */
    public static int getResourcesIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
