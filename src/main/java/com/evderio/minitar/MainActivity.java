/*
 * Main chord-player screen. It wires up to eight chord buttons, the play, pattern and tempo
 * controls, and a PlaybackController. The controller's listener callbacks write changes to
 * AppPreferences and then redraw the screen through refreshUi. Playback state lives in the
 * controller, while the pressed button and the chord slot being edited live in fields here. Setup
 * runs in a fixed order: the installer check, the buttons, the controller, the key picker, the
 * tempo controller, then billing. The billing result sets the premium flag, which decides whether
 * ads run and what play receives. Settings changes return through onActivityResult under request
 * code 101.
 */
package com.evderio.minitar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.Purchase;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.evderio.minitar.base.BaseActivity;
import com.evderio.minitar.main.AdManager;
import com.evderio.minitar.main.AppPreferences;
import com.evderio.minitar.main.BillingManager;
import com.evderio.minitar.main.KeyPickerDialog;
import com.evderio.minitar.main.PlaybackController;
import com.evderio.minitar.main.TempoController;
import com.evderio.minitar.model.ChordPattern;
import com.evderio.music.MusicEngine;

import hotchemi.android.rate.AppRate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnLongClickListener, PlaybackController.PlaybackListener {

    /**
     * Created in onCreate. setupKeyPicker and setupTempoController both read it, so they must run
     * after it exists.
     */
    private PlaybackController chordPlayer;
    /**
     * The highlighted chord button, null until the first tap. onPlay needs it to know which chord
     * to start.
     */
    private Button selectedChordButton;
    private Button[] chordButtons;

    private TempoController tempoController;
    private KeyPickerDialog keyPickerDialog;
    /**
     * Zero-based chord slot being edited in the key picker. It is set from the long-pressed
     * button's tag (tag 3 gives slot 2) and read when a key is picked.
     */
    private int selectedChordIndex = 0;

    private BillingManager billingHelper;


    /**
     * Ads are initialized and resumed only for non-premium users. Both billing listeners call
     * this, so after a successful purchase query the flag has already been refreshed.
     */
    private void showAdBanner() {
        if (!AppPreferences.isPremium(context)) {
            AdManager.getInstance().initialize(this, getString(R.string.app_id), getString(R.string.adunit_id), getString(R.string.test_device_id));
            AdManager.getInstance().onResume(context, findViewById(R.id.adView));
        }
    }

    private void bindControls() {
        findViewById(R.id.patternChangeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPatternChange(v);
            }
        });
        findViewById(R.id.tempoChangeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTempoChange(v);
            }
        });
        findViewById(R.id.playButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlay(v);
            }
        });
    }

    /**
     * Needs chordPlayer for the key labels. The listener applies the picked key and mode to the
     * slot in selectedChordIndex, so the picker always edits the last long-pressed button.
     */
    private void setupKeyPicker() {
        keyPickerDialog = new KeyPickerDialog(context, chordPlayer.getKeyLabels());
        keyPickerDialog.setListener(new KeyPickerDialog.OnSelectListener() {
            @Override
            public void onSelected(String key, String mode) {
                chordPlayer.setChordPattern(new ChordPattern(key, mode), selectedChordIndex);
            }
        });
    }

    /**
     * Checks ownership of the single premium SKU. On connection, result code 2 goes straight to
     * the ad banner. Any other code starts a purchase query, whose listener stores the premium
     * flag before showing the banner.
     */
    private void setupBilling() {
        final String premiumSku = getString(R.string.item_id);
        List<String> skuList = new ArrayList<>();
        skuList.add(premiumSku);
        billingHelper = new BillingManager(this, skuList);

        billingHelper.setConnectionListener(new BillingManager.ConnectionListener() {
            @Override
            public void onConnectionResult(int resultCode, @Nullable String errorMsg) {
                if(resultCode == 2) {
                    showAdBanner();
                } else {
                    // query purchases
                    billingHelper.queryPurchases();
                }
            }
        });

        billingHelper.setQueryListener(new BillingManager.QueryListener() {
            @Override
            public void onQueryStart() {
            }

            @Override
            public void onPurchasesQueried(List<Purchase> purchases, int resultCode, @Nullable String errorMsg) {
                // Only result code 0 updates the stored flag. On any other code the earlier stored
                // value stays, and showAdBanner uses it.
                if(resultCode == 0) {
                    boolean is_premium = false;
                    // If several purchases match the SKU, the last one in the list decides the
                    // flag. With no match the flag stays false, which clears a premium flag stored
                    // earlier.
                    for (Purchase purchase : purchases) {
                        if (purchase.getSku().equalsIgnoreCase(premiumSku)) {
                            // Purchase state 1 counts as active; any other state for this SKU
                            // counts as not premium.
                            boolean active = purchase.getPurchaseState() == 1;
                            if(active) {
                                is_premium = true;
                            } else {
                                // clear local premium
                                is_premium = false;
                            }
                        }
                    }
                    // store premium status
                    AppPreferences.setPremium(context, is_premium);
                }

                // Runs whether or not the query succeeded.
                showAdBanner();
            }
        });

    }

    /**
     * The listener only forwards the chosen tempo to the player. The stored tempo is written in
     * onTempoChanged.
     */
    private void setupTempoController() {
        tempoController = new TempoController(
                context,
                240,
                60,
                new TempoController.OnTempoSetListener() {
                    @Override
                    public void onTempoSet(int newTempo) {
                        chordPlayer.setTempo(newTempo);
                    }
                }
        );
    }

    /**
     * Counts a navigation for the ad manager, skipped for premium users. Called when playback
     * stops and when the store offer is declined.
     */
    private void countAdNavigation() {
        if (!AppPreferences.isPremium(context)) {
            AdManager.getInstance().onNavigate(context);
        }
    }

    private void setupRateDialog() {
        // monitor() records this launch with the library, and the prompt shows only once the
        // install-day and launch-count thresholds set here are met.
        AppRate.with( context )
                .setInstallDays(3)
                .setLaunchTimes(5)
                .setRemindInterval(1)
                .setShowLaterButton(true)
                .setDebug(false)
                .setShowNeverButton(true)
                .monitor();

        AppRate.showRateDialogIfMeetsConditions(this);
    }

    @SuppressLint("SetTextI18n")
    private void refreshUi() {
        ((TextView)findViewById(R.id.patternText)).setText(chordPlayer.getTrackName(AppPreferences.getPatternIndex(context)));
        ((TextView)findViewById(R.id.tempoText)).setText(String.valueOf(AppPreferences.getTempo(context)));

        // All eight buttons are hidden first, then the first playerCount are shown. With a count
        // of 5, buttons 0 to 4 show their key names and 5 to 7 stay gone.
        for(int i=0; i<8; i++) {
            chordButtons[i].setVisibility(View.GONE);
        }
        for(int i=0; i<AppPreferences.getPlayerCount(context); i++) {
            chordButtons[i].setVisibility(View.VISIBLE);
            chordButtons[i].setText(chordPlayer.getKey(i).getName());
        }

        ((Button)findViewById(R.id.playButton)).setText(chordPlayer.isPlaying() ? "Stop" : "Play");
    }

    /**
     * The dialog cannot be cancelled, so the user must answer. Yes opens StoreActivity; no counts
     * an ad navigation instead.
     */
    private void showStoreDialog(String msg) {
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(context);
        dialog.content(msg);
        dialog.positiveText(android.R.string.yes);
        dialog.negativeText(android.R.string.no);
        dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // start store
                Intent intent = new Intent(context, StoreActivity.class);
                // CLEAR_TOP brings back an existing StoreActivity in the task and closes anything
                // above it, instead of stacking a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        dialog.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                countAdNavigation();
            }
        });
        dialog.cancelable(false);
        dialog.show();
    }

    /**
     * Stores the count the controller reports and redraws, which changes how many chord buttons
     * show.
     */
    @Override
    public void onPlayerCountChanged(int playerCount) {
        // log
        logSelectContent("selected-player-count", playerCount+"");

        //update player count
        AppPreferences.setPlayerCount(context, playerCount);
        refreshUi();
    }

    @Override
    public void onPatternSelected(ChordPattern newPattern, int index) {
        // Persists the key and mode chosen for one chord slot, by its zero-based index.
        AppPreferences.setChordPattern(context, index, newPattern);
        refreshUi();
    }

    @Override
    public void onFocusChanged(int tabFocusIndex) {

    }

    /**
     * The app counts as store-installed only when the installer package is one of the two listed
     * names. A null installer, as for a sideloaded install, counts as other. Each call logs the
     * outcome.
     */
    boolean isInstalledFromPlayStore(Context context) {
        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if (installer != null && validInstallers.contains(installer)) {
            logSelectContent("installed-from", "google");
            return true;
        } else {
            logSelectContent("installed-from", "others");
            return false;
        }
    }

    /**
     * Persists the pattern index the controller reports, so the next launch starts with it and
     * refreshUi shows its name.
     */
    @Override
    public void onTrackChanged(int trackIndex, String trackName) {
        // log
        logSelectContent("selected-pattern", trackName);

        //update pattern index
        AppPreferences.setPatternIndex(context, trackIndex);
        refreshUi();
    }


    @Override
    public void onInitialized() {

    }

    @Override
    public void onTempoChanged(int newTempo) {
        // The tempo is persisted here, so the next launch passes it to the controller in onCreate.
        AppPreferences.setTempo(context, newTempo);
        refreshUi();
    }

    @Override
    public void onPlayersLoaded() {
        refreshUi();
    }

    @Override
    public void onTimeout() {
        String msg = "Playback is limited to 60 seconds.\n\nPlease purchase the Full pack for unlimited playback time. Do you want to go to the Store?";

        showStoreDialog(msg);
    }

    @Override
    public void onLoadFailed() {
        showAlert("Error: Unable to create player!");
    }

    @Override
    public void onPlaybackStarted() {
        refreshUi();
    }

    @Override
    public void onPlaybackStopped() {
        refreshUi();
    }

    /**
     * Handles the SettingsActivity result started under request code 101. A missing extra defaults
     * to 8. The player is reloaded only when the returned count differs from the stored one, so
     * backing out unchanged does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if(requestCode == 101) {
            //reload player
            if(data!=null) {
                int playerCount = data.getIntExtra("playerCount", 8);
                if (playerCount != AppPreferences.getPlayerCount(context)) {
                    if (chordPlayer != null) {
                        chordPlayer.reloadWithCount(playerCount);
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        chordPlayer.release();
        super.onBackPressed();
    }

    /**
     * Chord Button Click
     *
     * @param v view
     */
    public void onChords(View v) {
        // Tapping the already selected button during playback is ignored, so the engine index is
        // not set again.
        if(selectedChordButton == v && chordPlayer.isPlaying()) {
            // no need to process again
            return;
        }
        if(selectedChordButton!=null) {
            selectedChordButton.setSelected(false);
        }
        selectedChordButton = (Button)v;
        selectedChordButton.setSelected(true);

        // log
        logSelectContent("selected-chord", selectedChordButton.getText().toString());

        // While playing, the chord switches live. Button tags are 1-based, so tag 4 sets engine
        // index 3. When stopped, only the selection is kept, for onPlay to use.
        if(chordPlayer.isPlaying()) {
            int tag = Integer.parseInt(v.getTag().toString());
            MusicEngine.getInstance().setIndex(tag - 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // custom actionbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        // check source
        if (!isInstalledFromPlayStore(context)) {
            // show dialog
            MaterialDialog.Builder dialog = new MaterialDialog.Builder(context);
            // The only way out of this dialog is OK, which finishes the activity. show does not
            // block, so the setup below still runs. The rate prompt is set up only for store
            // installs.
            dialog.title("Piracy Alert!");
            dialog.content("This app was not downloaded from the Google Play Store. If you like the app, please download it from the Google Play Store.");
            dialog.positiveText(android.R.string.ok);
            dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    finish();
                }
            });
            dialog.cancelable(false);
            dialog.show();
        } else {
            setupRateDialog();
        }

        //bind events
        bindControls();

        // chord buttons
        chordButtons = new Button[8];
        // Buttons are looked up by the ids chord1_button to chord8_button. They must exist before
        // the controller is created, because its callbacks run refreshUi, which indexes this
        // array.
        for (int i = 0; i < 8; i++) {
            int resID = getResources().getIdentifier("chord" + (i + 1) + "_button", "id", getPackageName());
            chordButtons[i] = findViewById(resID);
            chordButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onChords(v);
                }
            });
            chordButtons[i].setOnLongClickListener(this);
        }

        // chord engine
        chordPlayer = new PlaybackController(
                context,
                AppPreferences.getPatternIndex(context),
                AppPreferences.getTempo(context),
                AppPreferences.getPlayerCount(context),
                this
        );
        // The key picker and tempo controller below read chordPlayer, so they must follow this
        // call.
        chordPlayer.initialize();

        // key picker
        setupKeyPicker();

        // tempo controller
        setupTempoController();

        // check premium item by user
        setupBilling();
    }

    /**
     * Closes the billing connection and frees the player before the base teardown.
     */
    @Override
    protected void onDestroy() {
        // destroy billing
        billingHelper.endConnection();
        // destroy engine
        chordPlayer.release();
        super.onDestroy();
    }

    /**
     * Chord key Selector
     *
     * @param v view
     * @return state
     */
    @Override
    public boolean onLongClick(View v) {
        // Tags are 1-based, so long-pressing the button tagged 2 edits slot 1. The picker opens
        // preselected on that slot's current key and mode. Returning false leaves the long press
        // unconsumed, so the click handler also runs on release and selects the button.
        int tag = Integer.parseInt(v.getTag().toString());
        selectedChordIndex = tag - 1;

        //get key position
        int selectedKey = chordPlayer.getKeyPosition(selectedChordIndex);
        //get mode position
        int selectedMode = chordPlayer.getModeIndex(selectedChordIndex);

        //show
        keyPickerDialog.showWithSelection(selectedKey, selectedMode);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Ids 1 and 2 are the items added in onPrepareOptionsMenu. Id 1 opens the store. Id 2
        // opens settings with the current chord count and waits for the result under request code
        // 101.
        if (item.getItemId() == 1) {
            // start store
            Intent intent = new Intent(context, StoreActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (item.getItemId() == 2) {
            // start settings
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("playerCount", AppPreferences.getPlayerCount(context));
            startActivityForResult(intent, 101);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists the track names with the stored pattern preselected. Choosing one only calls setTrack;
     * the stored index changes in onTrackChanged.
     */
    public void onPatternChange(View v) {
        // show
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(context);
        dialog.items(chordPlayer.getTrackNames());
        dialog.itemsCallbackSingleChoice(AppPreferences.getPatternIndex(context), new MaterialDialog.ListCallbackSingleChoice() {
            @Override
            public boolean onSelection(@NonNull MaterialDialog dialog, @Nullable View view, int which, CharSequence text) {
                chordPlayer.setTrack(which);
                return true;  // allow selection
            }
        });
        dialog.positiveText("Set");
        dialog.show();
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the banner is paused only for non-premium users.
        if (!AppPreferences.isPremium(context)) {
            AdManager.getInstance().onPause(context, findViewById(R.id.adView));
        }
        super.onPause();
    }

    /**
     * Toggles playback. Stopping also counts an ad navigation. Starting plays the selected
     * button's 1-based tag as a zero-based index and passes the premium flag. With nothing
     * selected, a dialog asks the user to pick a chord first.
     */
    public void onPlay(View v) {
        if (chordPlayer.isPlaying()) {
            chordPlayer.stop();
            countAdNavigation();
        } else {
            if (selectedChordButton != null) {
                // start
                int tag = Integer.parseInt(selectedChordButton.getTag().toString());
                chordPlayer.play(tag - 1, AppPreferences.isPremium(context));
            } else {
                // show
                MaterialDialog.Builder dialog = new MaterialDialog.Builder(context);
                dialog.content("Please select any chord below and then press the play button to start playing.");
                dialog.positiveText(android.R.string.ok);
                dialog.show();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps repeated menu preparation from adding the two items twice.
        menu.clear();

        // Id 1 is the cart icon that onOptionsItemSelected treats as the store entry.
        MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, "Info");
        // show on top
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // set icon
        IconicsDrawable iconDrawable = new IconicsDrawable(context);
        iconDrawable.icon(FontAwesome.Icon.faw_shopping_cart);
        iconDrawable.color(Color.WHITE);
        iconDrawable.actionBar();
        item.setIcon(iconDrawable);

        MenuItem item2 = menu.add(Menu.NONE, 2, Menu.NONE, "Settings");
        // show on top
        item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // set icon
        IconicsDrawable iconDrawable2 = new IconicsDrawable(context);
        iconDrawable2.icon(FontAwesome.Icon.faw_cog);
        iconDrawable2.color(Color.WHITE);
        iconDrawable2.actionBar();
        item2.setIcon(iconDrawable2);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!AppPreferences.isPremium(context)) {
            AdManager.getInstance().onResume(context, findViewById(R.id.adView));
        }

        // Purchases are re-queried only once billingHelper reports a past connection. This
        // refreshes the premium flag, for example after returning from the store, without querying
        // before billing is set up.
        if (billingHelper != null && billingHelper.isConnectedOnce()) {
            // query purchases
            billingHelper.queryPurchases();
        }
    }

    public void onTempoChange(View v) {
        // show tempo
        tempoController.show();
    }

    @Override
    protected int getLayoutId() {
        // keep awake
        if (AppPreferences.isKeepAwake(context)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        return R.layout.activity_main;
    }

    @Override
    protected String getToolbarTitle() {
        return getResources().getString(R.string.app_name);
    }
}
