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
     * Reads "Chord" + id, e.g. "Chord3", stored as "key | mode", and returns null if nothing was
     * saved. The stored text must contain a '|', otherwise values[1] throws.
     */
    public static ChordPattern getSavedKey(Context context, int id) {
        ChordPattern chord = null;
        String savedValue = getPrefs(context).getString("Chord" + id, null);
        if (savedValue != null) {
            // The pipe is escaped because split takes a regex. trim removes the spaces that
            // setChordPattern puts around it.
            String[] values = savedValue.split("\\|");
            chord = new ChordPattern(values[0].trim(), values[1].trim());
        }
        return chord;
    }

    public static boolean isPremium(Context context) {
        return getPrefs(context).getBoolean("PremiumPack", false);
    }

    public static int getTempo(Context context) {
        // Defaults to 120 when no tempo has been saved.
        return getPrefs(context).getInt("Tempo2", 120);
    }

    public static boolean isKeepAwake(Context context) {
        return getPrefs(context).getBoolean("AwakeSettings", true);
    }

    public static int getPatternIndex(Context context) {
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

    public static void log(String message) {
        Log.e("Minitar", message);
    }

    public static void setChordPattern(Context context, int id, ChordPattern chord) {
        String key = "Chord" + id;
        // Neither key nor mode may contain '|', or getSavedKey splits at the wrong place.
        String value = chord.getKeyName() + " | " + chord.getMode();
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void setTempo(Context context, int newValue) {
        // apply() updates the in-memory value at once and writes to disk in the background.
        getPrefs(context).edit().putInt("Tempo2", newValue).apply();
    }

    public static void setPremium(Context context, boolean setValue) {
        getPrefs(context).edit().putBoolean("PremiumPack", setValue).apply();
    }

    public static void setPlayerCount(Context context, int newValue) {
        getPrefs(context).edit().putInt("PlayerCount", newValue).apply();
    }

    public static void setPatternIndex(Context context, int newValue) {
        getPrefs(context).edit().putInt("Pattern", newValue).apply();
    }

    public static void setKeepAwake(Context context, boolean newValue) {
        getPrefs(context).edit().putBoolean("AwakeSettings", newValue).apply();
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

}
