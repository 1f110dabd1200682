/*
 * Builds a tempo dialog whose seek bar holds the tempo as an offset from min, so progress runs
 * from 0 to max - min and tempo is progress + min. It starts from the tempo saved in
 * AppPreferences but saves nothing itself. Every progress change, whether from dragging or from
 * the step, halve and double buttons, reaches the caller through OnTempoSetListener. Each button
 * computes a new progress and clamps it to the bar's range before setting it. Call show() to
 * display the dialog built in the constructor.
 */
package com.evderio.minitar.main;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.evderio.minitar.R;

/**
 * Controller for changing the tempo
 */
public class TempoController {

    /**
     * Receives the tempo in the caller's units, min to max, on each seek bar change.
     */
    public interface OnTempoSetListener {
        void onTempoSet(int value);
    }

    private MaterialDialog dialog;

    public TempoController(final Context context, final int max, final int min, final OnTempoSetListener listener) {

        // setup the dialog
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.customView(R.layout.dialog_tempo, false);
        builder.positiveText(android.R.string.yes);
        // The dialog is built here so that its custom view exists for the lookups below.
        dialog = builder.build();
        View v = dialog.getCustomView();

        // setup buttons
        ImageButton decButton = v.findViewById(R.id.dialogDecButton);
        IconicsDrawable decIcon = new IconicsDrawable(context);
        decIcon.icon(FontAwesome.Icon.faw_minus);
        decIcon.color(Color.WHITE);
        decIcon.backgroundColorRes(R.color.colorAccent);
        decButton.setImageDrawable(decIcon);

        ImageButton incButton = v.findViewById(R.id.dialogIncButton);
        IconicsDrawable incIcon = new IconicsDrawable(context);
        incIcon.icon(FontAwesome.Icon.faw_plus);
        incIcon.color(Color.WHITE);
        incIcon.backgroundColorRes(R.color.colorAccent);
        incButton.setImageDrawable(incIcon);

        // find views
        final TextView valueText = v.findViewById(R.id.dialogPercentDesc);
        valueText.setText(String.valueOf(AppPreferences.getTempo(context)));
        final SeekBar seekBar = v.findViewById(R.id.seekBar);
        // E.g. min 40 and max 240 give a bar of 0..200.
        seekBar.setMax(max - min);
        // Set before the change listener is attached, so the starting value is not reported to the
        // caller. A saved tempo of 120 with min 40 gives progress 80.
        seekBar.setProgress(AppPreferences.getTempo(context) - min);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int newValue = progress + min;
                valueText.setText(String.valueOf(newValue));

                // Also fires for the setProgress calls made by the buttons, so those changes reach
                // the caller too.
                listener.onTempoSet(newValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        v.findViewById(R.id.dialogIncButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newValue = seekBar.getProgress() + 1;
                if (newValue > seekBar.getMax()) {
                    seekBar.setProgress(seekBar.getMax());
                } else {
                    seekBar.setProgress(newValue);
                }
            }
        });

        v.findViewById(R.id.dialogDecButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newValue = seekBar.getProgress() - 1;
                if (newValue < 0) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setProgress(newValue);
                }
            }
        });

        v.findViewById(R.id.halfTempo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Halves the tempo, not the progress, then converts back: tempo 120 with min 40
                // gives (80 + 40) / 2 - 40 = 20, which is tempo 60. Tempo 60 gives -10, clamped to
                // 0, which is tempo 40. Integer division rounds odd tempos down.
                int newValue = (seekBar.getProgress() + min) / 2 - min;
                if (newValue < 0) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setProgress(newValue);
                }
            }
        });

        v.findViewById(R.id.doubleTempo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Doubles the tempo the same way: progress 80 with min 40 gives 200, which is
                // tempo 240, and anything above the bar's max is clamped to it.
                int newValue = (seekBar.getProgress() + min) * 2 - min;
                if (newValue > seekBar.getMax()) {
                    seekBar.setProgress(seekBar.getMax());
                } else {
                    seekBar.setProgress(newValue);
                }
            }
        });

        v.findViewById(R.id.inc5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Five-step moves clamp like the single steps, so 198 + 5 with max 200 stops at
                // 200.
                int newValue = seekBar.getProgress() + 5;
                if (newValue > seekBar.getMax()) {
                    seekBar.setProgress(seekBar.getMax());
                } else {
                    seekBar.setProgress(newValue);
                }
            }
        });

        v.findViewById(R.id.dec5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newValue = seekBar.getProgress() - 5;
                if (newValue < 0) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setProgress(newValue);
                }
            }
        });
    }

    public void show() {
        dialog.show();
    }

}
