/*
 * Thin wrapper over the private SharedPreferences file named by name: save writes values of five
 * supported types, read returns the whole file as a map, and clear empties it.
 */
package cn.calmero.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * SharedPreferences 的存取，文件名即 name
 */
public class UtilForDataStorage {

    /**
     * 按类型保存每一项，不清除文件中的其他项
     */
    public static void savePropertyBySharedPreferences(Context context, String name, Map<String, ?> map) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        // Values of any other type, and nulls, are skipped without error.
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof String) {
                editor.putString(entry.getKey(), (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Long) {
                editor.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(entry.getKey(), (Float) value);
            }
        }
        // commit writes synchronously, so a read right after it sees the new values.
        editor.commit();
    }

    public static Map<String, ?> readPropertyBySharedPreferences(Context context, String name) {
        // Values keep their stored types, e.g. transId comes back as an Integer.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll();
    }

    public static void clearPropertyBySharedPreferences(Context context, String name) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
