package com.evderio.minitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Starts the launcher activity and prints what the main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsMainScreenBehindPiracyAlert() throws Exception {
        // the launcher activity that the manifest names
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ShadowLooper.idleMainLooper();

        String title = ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString();
        String pattern = ((TextView) activity.findViewById(R.id.patternText)).getText().toString();
        String tempo = ((TextView) activity.findViewById(R.id.tempoText)).getText().toString();
        StringBuilder chords = new StringBuilder();
        for (int i = 1; i <= 8; i++) {
            Button button = activity.findViewById(activity.getResources().getIdentifier("chord" + i + "_button", "id", activity.getPackageName()));
            if (button.getVisibility() == View.VISIBLE) {
                chords.append(chords.length() == 0 ? "" : " ").append(button.getText());
            }
        }
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        System.out.println("Title: " + title + "\nPattern: " + pattern + "\nTempo: " + tempo + "\nChords: " + chords
                + "\nDialog: " + dialog.getTitleView().getText() + ": " + dialog.getContentView().getText());

        assertEquals(activity.getString(R.string.app_name), title);
        assertEquals("Passengers", pattern);
        assertEquals("120", tempo);
        assertEquals("Am B A# C Dm Em F G", chords.toString());
        assertEquals("Piracy Alert!", dialog.getTitleView().getText().toString());
        assertTrue(dialog.isShowing());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }
}
