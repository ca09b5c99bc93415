/*
 * Stores arbitrary objects in shared preferences as JSON strings via Gson. One instance is built
 * on the first getInstance call and opens the preferences file named there, or the package name
 * when that name is null or empty; later calls return it unchanged whatever they pass. putObject
 * and remove stage changes on a single shared editor that commit writes out, while getObject reads
 * the preferences and parses the string back into the requested class or generic type.
 */
package com.app.intelligent.snapsell.misc;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ObjectSharedPreferences {

    /** singleton instance. */
    private static ObjectSharedPreferences instance = null;

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * One editor serves the instance's whole lifetime, so staged puts and removes accumulate until
     * commit.
     */
    private final SharedPreferences.Editor editor;
    private static Gson GSON = new Gson();
    Type typeOfObject = new TypeToken<Object>(){}.getType();

    private ObjectSharedPreferences(Context context, String namePreferences,
                               int mode) {
        this.context = context;
        preferences = context.getSharedPreferences(
                (namePreferences == null || namePreferences.equals("")) ?
                        context.getPackageName() : namePreferences, mode);
        editor = preferences.edit();
    }

    public static ObjectSharedPreferences getInstance(Context context, String namePreferences,
                                                      int mode) {
        if (instance == null) {
            instance = new ObjectSharedPreferences(context, namePreferences, mode);
        }
        return instance;
    }

    public void putObject(String key, Object object) {
        if(object == null){
            throw new IllegalArgumentException("Object is null");
        }
        if(key == null || key.equals("")){
            throw new IllegalArgumentException("Key is empty or null");
        }
        // The value is neither persisted nor visible to getObject until commit is called.
        editor.putString(key, GSON.toJson(object));
    }

    public void remove(String key) {
        editor.remove(key);
    }

    public void commit() {
        // Writes synchronously; the success flag from the editor is not passed back to the caller.
        editor.commit();
    }

    public <T> T getObject(String key, Class<T> t) {
        T obj = null;
        // A missing key yields null rather than an exception.
        String string = preferences.getString(key, null);

        if (string != null) {
            try {
                obj =  GSON.fromJson(string, t);

            } catch (Exception e) {
                e.printStackTrace();
                // Any parse failure, such as JSON that does not fit the class, is rethrown as
                // IllegalArgumentException.
                throw new IllegalArgumentException("Object stored with key "
                        + key + " is instance of other class");
            }
        }
        return obj;
    }

    /**
     * Takes a TypeToken so generic types, such as a list of some class, keep their element type
     * when parsed.
     */
    public <T> T getObject(String key, TypeToken<T> type) {
        T obj = null;
        String string = preferences.getString(key, null);

        if (string != null) {
            try {
                obj = GSON.fromJson(string, type.getType());
            } catch (Exception e) {
                e.printStackTrace();
                throw new IllegalArgumentException("Object stored with key "
                        + key + " is instance of other class");
            }
        }
        return obj;
    }
}
