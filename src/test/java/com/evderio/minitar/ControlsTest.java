/*
 * Drives the main screen's pattern dialog, tempo dialog and chord key picker. Each test checks the
 * text shown, the MusicEngine log, the saved preferences and a fresh start that reads them back.
 * The last test checks ChordPattern directly.
 */
package com.evderio.minitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.minitar.main.AppPreferences;
import com.evderio.minitar.model.ChordPattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Changing the pattern, the tempo and a chord's key from the main screen. */
public class ControlsTest extends AppTest {

    /**
     * Twelve key names indexed from C at 0; index 10 carries both spellings, and ChordPattern
     * names it A#.
     */
    private static final String[] KEYS = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A# / B\u266d", "B"};

    @Test
    public void patternChoiceStopsReloadsSavesAndIsUsedNextStart() {
        MainActivity activity = startMain();
        chord(activity, 1).performClick();
        activity.findViewById(R.id.playButton).performClick();
        activity.findViewById(R.id.patternChangeButton).performClick();
        MaterialDialog dialog = dialog();
        assertEquals(25, dialog.getItems().size());
        assertEquals(0, dialog.getSelectedIndex());
        assertEquals("Set", dialog.getActionButton(DialogAction.POSITIVE).getText().toString());

        // Counted before choosing, so exactly one new load of the players can be checked.
        int loads = count("MusicEngine", "setPlayers");
        dialog.setSelectedIndex(3);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals("Play", text(activity, R.id.playButton));
        assertEquals(loads + 1, count("MusicEngine", "setPlayers"));
        assertEquals("Campfire", text(activity, R.id.patternText));
        List<String> events = logs("FirebaseAnalytics");
        assertTrue(events.get(events.size() - 1).contains("selected-pattern"));
        // A second start of the main screen shows the saved choice.
        assertEquals("Campfire", text(startMain(), R.id.patternText));
    }

    @Test
    public void tempoButtonsSetPlayerSaveAndShowWithinRange() {
        MainActivity activity = startMain();
        activity.findViewById(R.id.tempoChangeButton).performClick();
        View view = dialog().getCustomView();
        SeekBar seekBar = view.findViewById(R.id.seekBar);
        assertTrue(dialog().isShowing());
        assertEquals(180, seekBar.getMax());
        // Progress 60 at the starting tempo 120 and a maximum of 180 fit a range of 60 to 240,
        // with progress equal to tempo minus 60.
        assertEquals(60, seekBar.getProgress());

        view.findViewById(R.id.inc5).performClick();
        assertEquals("125", text(activity, R.id.tempoText));
        // 125 against the starting 120 gives 125 / 120 = 1.0417, logged to three places.
        assertEquals("setTempo ratio=1.042", logs("MusicEngine").get(logs("MusicEngine").size() - 1));
        assertEquals(125, AppPreferences.getTempo(activity));
        assertEquals("125", ((android.widget.TextView) view.findViewById(R.id.dialogPercentDesc)).getText().toString());

        // Each step presses a button and checks the tempo shown. Doubling 126 clamps 252 to 240,
        // halving 114 gives 57 and clamps to 60, and steps past either end leave 240 or 60.
        int[][] steps = {{R.id.dialogIncButton, 126}, {R.id.doubleTempo, 240}, {R.id.dialogIncButton, 240}, {R.id.inc5, 240},
                {R.id.halfTempo, 120}, {R.id.dec5, 115}, {R.id.dialogDecButton, 114}, {R.id.halfTempo, 60},
                {R.id.halfTempo, 60}, {R.id.dec5, 60}, {R.id.dialogDecButton, 60}, {R.id.doubleTempo, 120}};
        for (int[] step : steps) {
            view.findViewById(step[0]).performClick();
            assertEquals(String.valueOf(step[1]), text(activity, R.id.tempoText));
        }
    }

    @Test
    public void longPressPicksKeySelectsChordAndIsRestored() {
        MainActivity activity = startMain();
        View button = chord(activity, 2);
        long down = SystemClock.uptimeMillis();
        // The button is pressed, the clock moves past the long-press timeout, and then the button
        // is released, so the long-press handler runs instead of a tap.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(button.isSelected());

        View picker = dialog().getCustomView();
        ListView keys = picker.findViewById(R.id.valuesList);
        ListView modes = picker.findViewById(R.id.modesList);
        // Chord 2 starts as B, index 11 in KEYS, with mode row 0 checked.
        assertTrue(((CheckedTextView) keys.getAdapter().getView(11, null, keys)).isChecked());
        assertTrue(((CheckedTextView) modes.getAdapter().getView(0, null, modes)).isChecked());

        int loads = count("MusicEngine", "setPlayers");
        // Key row 1 (C#) and mode row 1 give the label C#m.
        keys.performItemClick(null, 1, 1);
        modes.performItemClick(null, 1, 1);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals("C#m", chord(activity, 2).getText().toString());
        assertEquals(loads + 1, count("MusicEngine", "setPlayers"));
        assertEquals("C#m", chord(startMain(), 2).getText().toString());
    }

    @Test
    public void chordPatternPicksSetPitchAndResource() {
        ChordPattern aMinor = new ChordPattern("A", "Minor");
        // Resource bases are C or G, and the pitch is the semitone shift up from the base. A is
        // two above G (9 - 7), D# is three above C, and G itself needs none.
        assertEquals("guitar_3_g_mi", aMinor.getResourceName("3", KEYS));
        assertEquals(2, aMinor.getPitch(KEYS));
        assertEquals("Am", aMinor.getName());

        ChordPattern dSharp = new ChordPattern("D#", "Major");
        assertEquals("guitar_7_c", dSharp.getResourceName("7", KEYS));
        assertEquals(3, dSharp.getPitch(KEYS));

        ChordPattern g = new ChordPattern("G", "Major");
        assertEquals("guitar_7_g", g.getResourceName("7", KEYS));
        assertEquals(0, g.getPitch(KEYS));

        // The double-spelled key is named by its sharp.
        assertEquals("A#", new ChordPattern(KEYS[10], "Major").getName());
        assertEquals("A#m", new ChordPattern(KEYS[10], "Minor").getName());
    }
}
