/*
 * Stores and reads single SharedPreferences values in a named private file, picking the typed
 * putter or getter from the runtime class of the value or the default.
 */
package com.bravevel.eqchart_rk_1.value;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsHelper {
    public static void putPref(Context context, String name, String key, Object value) {
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A null value matches no branch and reaches value.toString(), which throws
        // NullPointerException; other types, such as Double, are stored as their string form and
        // can be read back only as a String.
        if (value instanceof String)
        	editor.putString(key, (String) value);
        else if (value instanceof Integer)
        	editor.putInt(key, (Integer) value);
        else if (value instanceof Boolean)
        	editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Float)
        	editor.putFloat(key, (Float) value);
        else if (value instanceof Long)
        	editor.putLong(key, (Long) value);
        else editor.putString(key, value.toString());
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // reporting no failure.
        editor.apply();
    }

    public static Object getPref(Context context, String name, String key, Object defValue) {
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // The default's type picks the getter, so it must match the stored type or
        // SharedPreferences throws ClassCastException; a null or unsupported default returns null.
        if (defValue instanceof String)
        	return prefs.getString(key, (String) defValue);
        else if (defValue instanceof Integer)
        	return prefs.getInt(key, (Integer) defValue);
        else if (defValue instanceof Boolean)
        	return prefs.getBoolean(key, (Boolean) defValue);
        else if (defValue instanceof Float)
        	return prefs.getFloat(key, (Float) defValue);
        else if (defValue instanceof Long)
        	return prefs.getLong(key, (Long) defValue);
        else return null;
    }
}
