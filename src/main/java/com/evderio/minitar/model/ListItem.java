/*
 * Holds one row's data for DetailAdapter. The constructors chain, so any field a constructor does
 * not take stays null or false, which the adapter shows as a hidden view.
 */
package com.evderio.minitar.model;

/**
 * One settings row: a key to match it by, texts to show, and an optional value or switch.
 */
public class ListItem {

    private String key;
    private String title;
    private String description;
    private String hint;
    private String value;
    private boolean hasSwitch;
    private boolean checked;

    public ListItem(String key, String title) {
        this.key = key;
        this.title = title;
    }

    public ListItem(String key, String title, String description) {
        this(key, title);
        this.description = description;
    }

    /**
     * Value row: no switch, so hasSwitch stays false.
     */
    public ListItem(String key, String title, String description, String hint, String value) {
        this(key, title, description);
        this.hint = hint;
        this.value = value;
    }

    /**
     * Switch row: value stays null, so the adapter hides the value text.
     */
    public ListItem(String key, String title, String description, String hint, boolean hasSwitch, boolean checked) {
        this(key, title, description);
        this.hint = hint;
        this.hasSwitch = hasSwitch;
        this.checked = checked;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getHint() {
        return hint;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean hasSwitch() {
        return hasSwitch;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Called by DetailAdapter when the switch flips, keeping the item in step with the view.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
