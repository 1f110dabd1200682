/*
 * Launches whichever activity the manifest marks as the launcher, found through the package
 * manager and built by reflection, then lets posted work run and reads back the main screen. It
 * prints the title, pattern, tempo, visible chord labels and dialog text, and asserts each of
 * them. It then checks that every visible chord button and the play button lie wholly inside the
 * window. Finally it confirms that the dialog's positive button closes the activity.
 */
package com.evderio.minitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the launcher activity that the manifest names and prints what the main screen shows. */
public class StartTest extends AppTest {

    @Test
    public void startShowsMainScreenBehindPiracyAlert() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass makes the reflected class fail here at once if the launcher is not an
        // Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs tasks posted during setup, such as showing the dialog, before anything is read.
        ShadowLooper.idleMainLooper();

        StringBuilder chords = new StringBuilder();
        for (int i = 1; i <= 8; i++) {
            if (chord(activity, i).getVisibility() == View.VISIBLE) {
                // A space goes only before the second and later labels, giving "Am B" and not " Am
                // B".
                chords.append(chords.length() == 0 ? "" : " ").append(chord(activity, i).getText());
            }
        }
        MaterialDialog dialog = dialog();
        System.out.println("Title: " + text(activity, R.id.toolbarTitle) + "\nPattern: " + text(activity, R.id.patternText)
                + "\nTempo: " + text(activity, R.id.tempoText) + "\nChords: " + chords
                + "\nDialog: " + dialog.getTitleView().getText() + ": " + dialog.getContentView().getText());

        assertEquals(activity.getString(R.string.app_name), text(activity, R.id.toolbarTitle));
        assertEquals("Passengers", text(activity, R.id.patternText));
        assertEquals("120", text(activity, R.id.tempoText));
        assertEquals("Am B A# C Dm Em F G", chords.toString());
        assertEquals("Piracy Alert!", dialog.getTitleView().getText().toString());
        assertTrue(dialog.isShowing());

        for (int id : new int[] {R.id.chord1_button, R.id.chord2_button, R.id.chord3_button, R.id.chord4_button,
                R.id.chord5_button, R.id.chord6_button, R.id.chord7_button, R.id.chord8_button, R.id.playButton}) {
            View button = activity.findViewById(id);
            Rect shown = new Rect();
            if (button.getVisibility() == View.VISIBLE) {
                // getGlobalVisibleRect gives the clipped on-screen part, so matching its size to
                // the view's own size means nothing is cut off; the height check stops a zero-size
                // button from passing trivially.
                assertTrue(activity.getResources().getResourceEntryName(id) + " shows whole in the window", button.getHeight() > 0
                        && button.getGlobalVisibleRect(shown) && shown.width() == button.getWidth() && shown.height() == button.getHeight());
            }
        }

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Agreeing to the piracy alert finishes the main activity.
        assertTrue(activity.isFinishing());
    }
}
