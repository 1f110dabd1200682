/*
 * Shows a dialog with two single-choice lists: one for caller-supplied key names and one for Major
 * or Minor. When OK is pressed, both picks go to a listener. A click on either list updates the
 * matching selection field and moves the check mark in that list's adapter. The dialog and
 * adapters are built once in the constructor and reused. showWithSelection is the only way to show
 * the dialog, and each call resets both selections from its indexes.
 */
package com.evderio.minitar.main;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.minitar.R;
import com.evderio.minitar.adapter.CheckListAdapter;

public class KeyPickerDialog {

    private OnSelectListener listener;
    private String[] values;
    /**
     * Index 0 is Major and 1 is Minor, matching the mode index passed to showWithSelection.
     */
    private String[] modes = {"Major", "Minor"};
    private String selectedValue;
    private String selectedMode;
    private MaterialDialog dialog;
    private CheckListAdapter valueAdapter;
    private CheckListAdapter modeAdapter;


    public KeyPickerDialog(Context context, final String[] values) {

        this.values = values;
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        // The layout must contain ListViews with ids valuesList and modesList; false keeps it out
        // of a scroll view, since both lists scroll on their own.
        builder.customView(R.layout.dialog_content, false);
        builder.positiveText(android.R.string.ok);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction action) {

                // The values sent are the last ones tapped or preselected; without a listener the
                // pick is dropped.
                if (listener != null) {
                    listener.onSelected(selectedValue, selectedMode);
                }

            }
        });

        dialog = builder.build();
        View v = dialog.getCustomView();
        ListView keysListView = v.findViewById(R.id.valuesList);
        valueAdapter = new CheckListAdapter(context, values);
        keysListView.setAdapter(valueAdapter);
        keysListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                // The click position indexes the caller's array directly, so the adapter must list
                // the values in the same order.
                selectedValue = values[position];
                updateSelection(valueAdapter, position);
            }

        });

        ListView modesListView = v.findViewById(R.id.modesList);
        modeAdapter = new CheckListAdapter(context, modes);
        modesListView.setAdapter(modeAdapter);
        modesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                selectedMode = modes[position];
                updateSelection(modeAdapter, position);
            }

        });

    }

    /**
     * notifyDataSetChanged redraws the list so the check mark moves to the new row.
     */
    private void updateSelection(CheckListAdapter adapter, int position) {
        adapter.setSelected(position);
        adapter.notifyDataSetChanged();
    }

    /**
     * Both indexes must lie inside their arrays (modeIndex is 0 or 1), or an
     * ArrayIndexOutOfBoundsException is thrown before the dialog shows.
     */
    public void showWithSelection(int valueIndex, int modeIndex) {

        selectedValue = values[valueIndex];
        updateSelection(valueAdapter, valueIndex);

        selectedMode = modes[modeIndex];
        updateSelection(modeAdapter, modeIndex);

        dialog.show();

    }

    public void setListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public interface OnSelectListener {

        void onSelected(String selectedValue, String selectedMode);

    }

}
