/*
 * Base for the Robolectric screen tests: it starts activities, drains the main looper, reads
 * ShadowLog messages and finds views. After each test it resets the static billing data and the
 * AdManager singleton, so tests do not leak state.
 */
package com.evderio.minitar;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.evderio.minitar.main.AdManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Starts screens as the app does and reads what they show and log. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Clears the purchases and response code that BillingClient keeps in static fields between
     * tests.
     */
    @After
    public void resetProcess() throws Exception {
        BillingClient.purchases.clear();
        BillingClient.responseCode = 0;
        // a new process starts with a new AdManager
        Field instance = AdManager.class.getDeclaredField("instance");
        Constructor<AdManager> constructor = AdManager.class.getDeclaredConstructor();
        instance.setAccessible(true);
        constructor.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    /**
     * setup drives create, start and resume; idling then runs whatever those steps posted to the
     * main looper before the test inspects the screen.
     */
    static <T extends Activity> ActivityController<T> start(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static MainActivity startMain() {
        return start(MainActivity.class).get();
    }

    /**
     * Messages for the tag, in logging order.
     */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** How many messages logged under the tag start with the call. */
    static int count(String tag, String call) {
        int count = 0;
        for (String message : logs(tag)) {
            count += message.startsWith(call) ? 1 : 0;
        }
        return count;
    }

    /**
     * Throws ClassCastException if the latest dialog is not a MaterialDialog.
     */
    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Resolves the id by name from the number, so chord(a, 2) finds chord2_button.
     */
    static Button chord(Activity activity, int number) {
        return activity.findViewById(activity.getResources().getIdentifier("chord" + number + "_button", "id", activity.getPackageName()));
    }
}
