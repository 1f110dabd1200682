/*
 * Adapts a string array to single-choice rows and checks the row whose position equals the stored
 * selection.
 */
package com.evderio.minitar.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

/**
 * A list of strings in which one row, the selected one, shows checked.
 */
public class CheckListAdapter extends ArrayAdapter<String> {

    /**
     * -1 means no row is checked, since no position equals it.
     */
    private int selected = -1;

    public CheckListAdapter(Context context, String[] values) {
        super(context, android.R.layout.simple_list_item_single_choice, values);
    }

    public void setSelected(int position) {
        selected = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Set on every bind because rows are reused and would otherwise keep an old check.
        CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
        row.setChecked(position == selected);
        return row;
    }
}
