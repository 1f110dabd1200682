/*
 * Settings list screen. It builds a fixed list of keyed ListItem rows, hands them to
 * DetailAdapter, and dispatches row clicks and switch toggles by key to mail, store, web and
 * dialog actions. The keep-awake switch writes straight to AppPreferences. The chord count is held
 * in playerCount, which starts from the launching intent and goes back to the caller as a result
 * on back press.
 */
package com.evderio.minitar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.minitar.adapter.DetailAdapter;
import com.evderio.minitar.base.BaseActivity;
import com.evderio.minitar.main.AdManager;
import com.evderio.minitar.main.AppPreferences;
import com.evderio.minitar.model.ListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends BaseActivity {
    private List<ListItem> settingItems = new ArrayList<>();
    private DetailAdapter adapter;
    /**
     * Chord count shown and edited here; it is 8 when the intent carries none.
     */
    private int playerCount;

    /**
     * Facebook
     */
    private void openFacebook() {
        Intent intent;
        // getPackageInfo throws when the Facebook app is not installed, and the catch then opens
        // the page in a browser.
        try {
            // facebook app
            getPackageManager().getPackageInfo("com.facebook.katana", 0);
            final String fb_id = "000000000000000";
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + fb_id));

        } catch (Exception e) {
            final String username = "examplepage";
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + username));
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Mail
     */
    private void sendSupportMail() {
        // Builds the mail subject as name Android, v and the app version, device with SDK level in
        // brackets, and 1 or 0 for premium, joined by bars. Locale.ENGLISH keeps the numbers in
        // ASCII digits whatever the device locale.
        String header = getString(R.string.app_name) + " Android";
        String device = "Unknown";
        int sdkVersion = 0;
        //device
        try {
            sdkVersion = Build.VERSION.SDK_INT;
            device = Build.MODEL;

            // Adds the maker unless the model already starts with it. Model M1 from maker Mk
            // becomes Mk M1, while model Mk M1 stays as it is.
            if (!device.startsWith(Build.MANUFACTURER)) {
                device = Build.MANUFACTURER + " " + device;
            }

        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        //format
        String subject = String.format(Locale.ENGLISH, "%s | v%s | %s (%d) | %d", header, this.appVersion, device, sdkVersion, (AppPreferences.isPremium(context) ? 1 : 0));

        //send
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startActivity(Intent.createChooser(emailIntent, "Send mail"));
    }

    private void openMoreApps() {
        try {
            // Tries the store app's search URI first and falls back to the web search page when no
            // activity can handle it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example Studio")));
        } catch (ActivityNotFoundException anfe) {
            openUrl("https://play.google.com/store/search?q=pub:Example Studio");
        }
    }

    /**
     * Offers counts 3 to 8 with the current one preselected. A count of 5 gives index 2; a count
     * outside the list gives -1, which is passed unchanged as the initial choice.
     */
    private void showPlayerCountDialog() {
        //values
        String[] values = {"3", "4", "5", "6", "7", "8"};
        //initial position
        int index = Arrays.asList(values).indexOf(playerCount + "");

        // show dialog
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(context);
        dialog.items(values);
        dialog.itemsCallbackSingleChoice(index, new MaterialDialog.ListCallbackSingleChoice() {
            @Override
            public boolean onSelection(@NonNull MaterialDialog dialog, @Nullable View view, int which, CharSequence text) {
                // Takes the count from the chosen text and updates row 1. This relies on the chord
                // row being the second item added in onCreate.
                playerCount = Integer.parseInt(text.toString());
                //update
                settingItems.get(1).setValue(playerCount + "");
                adapter.notifyDataSetChanged();
                return true;
            }
        });
        dialog.positiveText("Set");
        dialog.negativeText(android.R.string.cancel);
        dialog.show();
    }


    private void openPrivacyPolicy() {
        // open
        openUrl("https://app.example/policy/privacy");
    }

    /**
     * Opens this app's own store page; without a store app, only a toast is shown.
     */
    private void openPlayStore() {
        try {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Unable to find Play Store app", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Returns the chosen count with RESULT_OK. MainActivity reads the playerCount extra and
        // reloads its player only if the count changed.
        Intent intent = new Intent();
        intent.putExtra("playerCount", playerCount);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get count
        playerCount = getIntent().getIntExtra("playerCount", 8);

        // adapter init
        settingItems.add(new ListItem("awake", "Awake Screen", "Keep screen awake when playing taal", "For changes to take effect. Please restart the app", true, AppPreferences.isKeepAwake(context)));
        // Row order matters here, because showPlayerCountDialog updates index 1 directly.
        settingItems.add(new ListItem("player_count", "Chords", "Total number of chords shown", "Min 3 & Max 8", playerCount + ""));
        settingItems.add(new ListItem("mail", "Mail Us"));
        settingItems.add(new ListItem("rate", "Rate Us"));
        settingItems.add(new ListItem("fb", "Like us on Facebook"));
        settingItems.add(new ListItem("privacy", "Privacy Policy"));
        settingItems.add(new ListItem("more_apps", "More Apps"));
        settingItems.add(new ListItem("version", null, "Version: " + this.appVersion));

        // list view
        RecyclerView recyclerView = findViewById(R.id.listView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(context, layoutManager.getOrientation()));
        // adapter
        adapter = new DetailAdapter(context, settingItems);
        adapter.setListener(new DetailAdapter.DetailListener() {
            @Override
            public void onItemClick(int position) {
                // Clicks are dispatched by key, ignoring case. The awake and version rows have no
                // click action.
                String key = settingItems.get(position).getKey();

                if (key.equalsIgnoreCase("mail")) {
                    sendSupportMail();
                } else if (key.equalsIgnoreCase("rate")) {
                    openPlayStore();
                } else if (key.equalsIgnoreCase("fb")) {
                    openFacebook();
                } else if (key.equalsIgnoreCase("privacy")) {
                    openPrivacyPolicy();
                } else if (key.equalsIgnoreCase("more_apps")) {
                    openMoreApps();
                } else if (key.equalsIgnoreCase("player_count")) {
                    showPlayerCountDialog();
                }
            }

            @Override
            public void onItemChecked(int position, boolean isChecked) {
                String key = settingItems.get(position).getKey();

                // Only the awake row has a switch action. The value is saved at once, but the
                // window flag is applied when MainActivity next requests its layout.
                if (key.equalsIgnoreCase("awake")) {
                    //update awake
                    AppPreferences.setKeepAwake(context, isChecked);
                }
            }
        });

        // set adapter
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onPause() {
        if (!AppPreferences.isPremium(context)) {
            AdManager.getInstance().onPause(context, findViewById(R.id.adView));
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!AppPreferences.isPremium(context)) {
            AdManager.getInstance().onResume(context, findViewById(R.id.adView));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    protected String getToolbarTitle() {
        return "Settings";
    }
}
