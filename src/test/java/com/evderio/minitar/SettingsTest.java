/*
 * Drives the Settings screen under Robolectric after opening it from the main activity's menu, and
 * checks its rows by list position. openSettings turns the intent that the menu click started into
 * a live SettingsActivity. row lays the list out so that the holder at a position exists. opened
 * clicks a row and returns the data URI of whatever activity that click started. The tests cover
 * the chord-count dialog and the result it sends back, the keep-awake switch, the outside links,
 * and the toasts shown when nothing can open them.
 */
package com.evderio.minitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.minitar.main.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Settings screen's rows and the chord count it hands back to the main screen. */
public class SettingsTest extends AppTest {

    /**
     * Adapter positions of the rows, top to bottom; row and opened take these, so they must follow
     * the order in which the Settings adapter binds its rows.
     */
    private static final int AWAKE = 0, CHORDS = 1, MAIL = 2, RATE = 3, FACEBOOK = 4, PRIVACY = 5, MORE_APPS = 6, VERSION = 7;

    private static SettingsActivity openSettings(MainActivity main) {
        // Menu item 2 is the one that starts Settings; the test then uses the intent that the
        // click started rather than building its own.
        shadowOf(main).clickMenuItem(2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static View row(Activity settings, int position) {
        RecyclerView list = settings.findViewById(R.id.listView);
        // A freshly set-up RecyclerView has no size in a test, so no holders are bound and
        // findViewHolderForAdapterPosition would give null; an exact 1000 by 5000 measure and
        // layout gives room for the rows up to VERSION.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Uri opened(Activity settings, int position) {
        row(settings, position).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the
        // one started by this click and not an earlier one.
        return shadowOf(settings).getNextStartedActivity().getData();
    }

    @Test
    public void chordCountGoesBackToMainScreen() {
        MainActivity main = startMain();
        SettingsActivity settings = openSettings(main);
        assertEquals("8", ((TextView) row(settings, CHORDS).findViewById(R.id.value)).getText().toString());

        row(settings, CHORDS).performClick();
        MaterialDialog dialog = dialog();
        // Index and count differ by three here: index 5 is the starting 8, and index 2, chosen
        // below, shows as 5.
        assertEquals(5, dialog.getSelectedIndex());
        assertEquals("Cancel", dialog.getActionButton(DialogAction.NEGATIVE).getText().toString());
        dialog.setSelectedIndex(2);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("5", ((TextView) row(settings, CHORDS).findViewById(R.id.value)).getText().toString());

        settings.onBackPressed();
        // Robolectric does not hand a finished activity's result back on its own, so the test
        // passes the Settings result code and intent to the main activity, which then applies the
        // new count.
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertTrue(logs("MusicEngine").contains("setPlayers players=5 path=" + main.getPackageResourcePath()));
        assertEquals(5, AppPreferences.getPlayerCount(main));
        // With a count of 5, chord buttons 1 to 5 stay visible and button 6 onwards is hidden.
        assertEquals(View.VISIBLE, chord(main, 5).getVisibility());
        assertEquals(View.GONE, chord(main, 6).getVisibility());
    }

    @Test
    public void awakeSwitchAppliesOnNextStart() {
        assertTrue((startMain().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        SettingsActivity settings = openSettings(startMain());
        Switch awake = row(settings, AWAKE).findViewById(R.id.itemSwitch);
        assertTrue(awake.isChecked());
        // The click stores the new value at once, but the window flag is only read when a main
        // activity starts, hence the fresh startMain below.
        awake.performClick();

        assertFalse(AppPreferences.isKeepAwake(settings));
        assertEquals(0, startMain().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void rowsOpenMailStoreFacebookPolicyAndMoreApps() {
        SettingsActivity settings = openSettings(startMain());
        row(settings, MAIL).performClick();
        // The mail row starts a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Subject fields are split by a pipe; only the third may vary, and it must be non-empty.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).matches("Strum Player Android \\| v1\\.0 \\| .+ \\(35\\) \\| 0"));

        assertEquals("market://details?id=com.evderio.minitar", opened(settings, RATE).toString());
        assertEquals("https://www.facebook.com/examplepage", opened(settings, FACEBOOK).toString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(settings.getPackageManager()).installPackage(facebook);
        assertEquals("fb://page/000000000000000", opened(settings, FACEBOOK).toString());
        assertEquals("https://app.example/policy/privacy", opened(settings, PRIVACY).toString());
        assertEquals("market://search?q=pub:Example Studio", opened(settings, MORE_APPS).toString());
        assertEquals("Version: 1.0", ((TextView) row(settings, VERSION).findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void withoutStoreOrBrowserRowsSaySo() {
        // With activity checking on, starting an intent that no installed activity handles fails,
        // which is what makes the rows fall back to their toasts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SettingsActivity settings = openSettings(startMain());
        row(settings, RATE).performClick();
        assertEquals("Unable to find Play Store app", ShadowToast.getTextOfLatestToast());
        row(settings, PRIVACY).performClick();
        assertEquals("Unable to find an internet browser", ShadowToast.getTextOfLatestToast());
        // The privacy and more-apps rows show the same text, so clearing the toast first is what
        // proves that the last click raised one of its own.
        ShadowToast.reset();
        row(settings, MORE_APPS).performClick();
        assertEquals("Unable to find an internet browser", ShadowToast.getTextOfLatestToast());
    }
}
