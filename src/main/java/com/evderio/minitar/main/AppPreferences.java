package com.evderio.minitar.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.evderio.minitar.model.ChordPattern;

/**
 * A helper for static settings/pref set functions
 */
public class AppPreferences {

    /**
     * Reads "Chord" + id, e.g. "Chord3", stored as "key | scale", and returns null if nothing was
     * saved. The stored text must contain a '|', otherwise values[1] throws.
     */
    public static ChordPattern getChord(Context context, int id) {
        ChordPattern chord = null;
        String savedValue = getPrefs(context).getString("Chord" + id, null);
        if (savedValue != null) {
            // The pipe is escaped because split takes a regex. trim removes the spaces that
            // saveChord puts around it.
            String[] values = savedValue.split("\\|");
            chord = new ChordPattern(values[0].trim(), values[1].trim());
        }
        return chord;
    }

    public static boolean getPremiumPack(Context context) {
        return getPrefs(context).getBoolean("PremiumPack", false);
    }

    public static int getTempo(Context context) {
        // Defaults to 120 when no tempo has been saved.
        return getPrefs(context).getInt("Tempo2", 120);
    }

    public static boolean getAwakeSettings(Context context) {
        return getPrefs(context).getBoolean("AwakeSettings", true);
    }

    public static int getPattern(Context context) {
        return getPrefs(context).getInt("Pattern", 0);
    }

    public static int getPlayerCount(Context context) {
        return getPrefs(context).getInt("PlayerCount", 8);
    }

    /**
     * Every setting here lives in one private file named after the app package.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void logError(String message) {
        Log.e("Minitar", message);
    }

    public static void saveChord(Context context, int id, ChordPattern chord) {
        String key = "Chord" + id;
        // Neither key nor scale may contain '|', or getChord splits at the wrong place.
        String value = chord.getKey() + " | " + chord.getScale();
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void setTempo(Context context, int newValue) {
        // apply() updates the in-memory value at once and writes to disk in the background.
        getPrefs(context).edit().putInt("Tempo2", newValue).apply();
    }

    public static void setPremiumPack(Context context, boolean setValue) {
        getPrefs(context).edit().putBoolean("PremiumPack", setValue).apply();
    }

    public static void setPlayerCount(Context context, int newValue) {
        getPrefs(context).edit().putInt("PlayerCount", newValue).apply();
    }

    public static void setPattern(Context context, int newValue) {
        getPrefs(context).edit().putInt("Pattern", newValue).apply();
    }

    public static void setAwake(Context context, boolean newValue) {
        getPrefs(context).edit().putBoolean("AwakeSettings", newValue).apply();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

}
