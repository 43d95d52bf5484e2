/*
 * Base activity shared by the app's screens. It colours the status bar, tints menu and action-mode
 * icons, closes the screen on the home button, and manages a banner ad. The banner is created in
 * onPostCreate only when the stored ad-video time is not today. The pause, resume, destroy and
 * configuration-change callbacks then forward to it whenever it exists. Subclasses call setToolbar
 * after their own setContentView.
 */
package com.module.callrecorder.activity;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.module.callrecorder.R;
import com.module.callrecorder.config.Preferences;
import com.module.callrecorder.util.BannerAdManager;
import com.module.callrecorder.util.MenuIconTinter;

public class BaseActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private BannerAdManager banner;

    /**
     * Looks the toolbar up in the already inflated layout, so it must run after setContentView, as
     * RecordFilterActivity does.
     */
    public void setToolbar(int idToolbar) {
        toolbar = findViewById(idToolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from API 21, and the colour takes effect only once the
        // window is flagged to draw system bar backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ResourcesCompat.getColor(getResources(),
                    R.color.DodgerBlue2_100_157EFB, null));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the subclass's onCreate has set its content view, so the banner
        // container can be found here.
        if (!DateUtils.isToday(Preferences.getShowAdVideoTime(this))) {
            banner = new BannerAdManager(this, findViewById(R.id.adview_rl_banner));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so items added or changed later are tinted too.
        MenuIconTinter.tintMenuIcons(menu, ResourcesCompat.getColor(getResources(),
                R.color.FloralWhite_100_FFFAF0, null));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        // Action-mode menus do not go through onPrepareOptionsMenu, so they are tinted here when
        // the mode starts.
        if (mode.getMenu() != null) {
            MenuIconTinter.tintMenuIcons(mode.getMenu(),
                    ResourcesCompat.getColor(getResources(), R.color.FloralWhite_100_FFFAF0, null));
        }
    }

    @Override
    protected void onPause() {
        if (banner != null) {
            banner.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume, so a banner created earlier is hidden and released once
        // the stored time falls on today.
        if (DateUtils.isToday(Preferences.getShowAdVideoTime(this))) {
            if (banner != null) {
                banner.hide();
                banner.onDestroy();
            }
        } else {
            if (banner != null) {
                banner.onResume();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (banner != null) {
            banner.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads the ad after a configuration change that the activity handles itself.
        if (banner != null) {
            banner.loadAd();
        }
    }
}
