package com.evderio.minitar.model;

import java.util.Arrays;
import java.util.Locale;

/**
 * A chord given by its key and scale
 */
public class ChordPattern {

    /**
     * key must match an entry of the keys array passed to the other methods exactly, slash
     * spellings included.
     */
    public ChordPattern(String key, String scale) {
        this.key = key;
        this.scale = scale;
    }

    // key name, alternative spellings separated by "/"
    String key;

    // Minor or Major
    String scale;

    /**
     * Keys listed before "G" use the C set and the rest use the G set. A key not in the array
     * gives index -1 and so "c".
     */
    private String getPositionName(String[] keys) {
        // use C chord set or G chord set
        String position;
        if (Arrays.asList(keys).indexOf(key) < Arrays.asList(keys).indexOf("G")) {
            position = "c";
        } else {
            position = "g";
        }
        return position;
    }

    /**
     * Example: with "C" at index 0 and "G" at 7, a key at index 9 gives 2 and a key at index 3
     * gives 3.
     */
    public int getPitch(String[] keys) {
        // calculates the distance this pattern has from G or C chord set
        int offset;
        if (Arrays.asList(keys).indexOf(key) < Arrays.asList(keys).indexOf("G")) {
            offset = (Arrays.asList(keys).indexOf(key) - Arrays.asList(keys).indexOf("C"));
        } else {
            offset = (Arrays.asList(keys).indexOf(key) - Arrays.asList(keys).indexOf("G"));
        }
        return offset;
    }

    public String getKeyName() {
        return key;
    }

    /**
     * E.g. trackId "3" with a minor key listed before "G" gives "guitar_3_c_mi".
     */
    public String getResourceName(String trackId, String[] keys) {
        // grab all the bits together to get the resource name
        return String.format(Locale.getDefault(), "guitar_%s_%s%s", trackId, getPositionName(keys), isMinor() ? "_mi" : "");
    }

    public void setKeyName(String key) {
        this.key = key;
    }

    public String getName() {
        // convert to a displayable name
        String noSlash;
        if (isMinor()) {
            // "Eb/D#" in Minor gives "Ebm".
            noSlash = key.split("/")[0].trim() + "m";
        } else {
            // take the first name, instead of Eb/D# we take Eb
            noSlash = key.split("/")[0].trim();
        }
        return noSlash;
    }

    public void setMode(String scale) {
        this.scale = scale;
    }

    public String getMode() {
        return scale;
    }

    public boolean isMajor() {
        // Exact, case-sensitive match. A scale that is neither leaves both isMajor and isMinor
        // false, and a null scale throws.
        return scale.equals("Major");
    }

    public boolean isMinor() {
        return scale.equals("Minor");
    }

    @Override
    public String toString() {
        return "Chord{" +
                "key='" + key + '\'' +
                ", scale='" + scale + '\'' +
                '}';
    }

}
