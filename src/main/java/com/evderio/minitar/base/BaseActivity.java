/*
 * Provides a shared activity base that subclasses extend by supplying a layout and a toolbar
 * title. onCreate installs an icon-aware layout inflater, locks the screen to portrait, inflates
 * the layout and wires the toolbar. It also builds one reusable progress dialog and stores an
 * analytics handle and the version name. The helper methods rely on that state: showProgress and
 * hideProgress toggle the single prebuilt dialog, and logSelectContent and setUserProperty go
 * through the analytics instance. Those fields are set only in onCreate, so the helpers must not
 * run before it.
 */
package com.evderio.minitar.base;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.LayoutInflaterCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evderio.minitar.R;
import com.evderio.minitar.main.AppPreferences;

import com.mikepenz.iconics.context.IconicsLayoutInflater2;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Subclasses return the layout resource passed to setContentView; it must contain a Toolbar
     * with id toolbar. When the action bar is set, that toolbar must also hold a TextView with id
     * toolbarTitle, because its text is set without a null check.
     */
    protected abstract int getLayoutId();

    private Toolbar toolbar;
    private MaterialDialog progressDialog;
    private FirebaseAnalytics analytics;
    public String appVersion;

    /**
     * Returning null makes the toolbar show the app_name string instead; the method may be called
     * twice, so it should return the same value each time.
     */
    protected abstract String getToolbarTitle();

    public Context context;

    /******************* overrides **********************/

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory must be installed before super.onCreate, because a LayoutInflater accepts a
        // factory only once and AppCompat would otherwise install its own; passing the delegate
        // keeps AppCompat's widget handling.
        LayoutInflaterCompat.setFactory2(this.getLayoutInflater(),
                new IconicsLayoutInflater2(this.getDelegate()));
        super.onCreate(savedInstanceState);
        context = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(getLayoutId());
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // The built-in title is hidden because the text is placed into the custom toolbarTitle
            // view instead.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            TextView title = toolbar.findViewById(R.id.toolbarTitle);
            title.setText(getToolbarTitle() == null ? getString(R.string.app_name) : getToolbarTitle());
        }
        // The dialog is built once per activity and reused by showProgress and hideProgress; it is
        // indeterminate and not cancelable, so callers must call hideProgress to close it.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("Loading. Please wait ...");
        builder.progress(true, 0);
        builder.progressIndeterminateStyle(true);
        builder.cancelable(false);
        progressDialog = builder.build();
        analytics = FirebaseAnalytics.getInstance(context);
        // appVersion is an empty string when the package lookup fails.
        appVersion = getVersionName();
    }

    /**
     * The toolbar's up arrow behaves like the back button; returning true marks the navigation as
     * handled.
     */
    @Override public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /******************** public/utility methods **********************/

    public void showDefaultProgress() {
        // Passing null keeps the dialog's current content, which is the loading text set in
        // onCreate unless an earlier showProgress call replaced it.
        showProgress(null);
    }

    public void openUrl(String url) {
        try {
            // If no installed app can handle the view intent, the user gets a message instead of a
            // crash.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ex) {
            AppPreferences.showMessage(context, "Unable to find an internet browser");
        }
    }

    /**
     * The id goes under the item-id key and type under the content-type key, so swapped arguments
     * are logged under the wrong keys without any error.
     */
    public void logSelectContent(String type, String id) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * A new dialog is built on every call, so repeated calls stack alerts; the user can close each
     * with OK or by cancelling.
     */
    public void showAlert(String message) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.content(message);
        builder.positiveText(android.R.string.ok);
        builder.cancelable(true);
        builder.show();
    }

    public void setUserProperty(String name, String value) {
        // Each call replaces the earlier value stored under the same name.
        analytics.setUserProperty(name, value);
    }

    public void hideProgress() {

        // Any exception is printed and swallowed, so closing the dialog never fails the caller.
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * When the dialog is already showing, nothing happens and a new message is not applied. A
     * non-null message replaces the content for good, so later showDefaultProgress calls show it
     * too.
     */
    public void showProgress(String message) {

        try {
            if (!progressDialog.isShowing()) {
                if (message != null) {
                    progressDialog.setContent(message);
                }
                progressDialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public String getVersionName() {

        // Starting from an empty string makes the lookup-failure path return "" rather than null.
        String versionName = "";
        try {
            PackageInfo packageInfo = this
                    .getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;

    }

}
