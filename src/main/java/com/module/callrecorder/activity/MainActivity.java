/*
 * Shows the recorded calls as a list, filters it by phone number, plays entries through a bound
 * player service and handles per-item actions and multi-select deletion. CallLogLoadTask hands the
 * loaded list to onListLoaded, which fills allRecordings, sorts it newest first and copies it into
 * displayedRecordings. The adapter and the player service both hold displayedRecordings itself, so
 * adapter positions and service indexes refer to the same entries. Most UI refreshes are posted as
 * integer codes to MessageHandler and handled in dispatchMessage. The service is bound in onStart
 * (and after permissions are granted) and unbound in onStop, on the exiting back press and before
 * opening settings. Dialogs are found again by fragment tag and call back through weakly
 * referenced listeners.
 */
package com.module.callrecorder.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.module.callrecorder.R;
import com.module.callrecorder.adapter.CallLogAdapter;
import com.module.callrecorder.callback.ListCallback;
import com.module.callrecorder.callback.PlaybackCallback;
import com.module.callrecorder.callback.RecyclerItemClickListener;
import com.module.callrecorder.config.AppConstants;
import com.module.callrecorder.config.Preferences;
import com.module.callrecorder.data.CallLogData;
import com.module.callrecorder.data.SampleRateData;
import com.module.callrecorder.database.CallDatabase;
import com.module.callrecorder.dlg.DialogInput;
import com.module.callrecorder.dlg.DialogList;
import com.module.callrecorder.dlg.DialogMessage;
import com.module.callrecorder.dlg.DialogMsgCb;
import com.module.callrecorder.service.ServiceListen;
import com.module.callrecorder.service.ServicePlayer;
import com.module.callrecorder.task.CallLogLoadTask;
import com.module.callrecorder.util.AppUtils;
import com.module.callrecorder.util.FileUtils;
import com.module.callrecorder.util.InterstitialAdManager;
import com.module.callrecorder.util.RewardedAdManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("all")
public class MainActivity extends BaseActivity implements ServiceConnection, ActionMode.Callback, View.OnClickListener,
        ListCallback, PlaybackCallback {
    private ProgressBar loadingProgressBar;
    private RecyclerView recyclerView;
    private CallLogAdapter recordingAdapter = null;
    private LinearLayoutManager layoutManager;
    private RelativeLayout playerLayout;
    private LinearLayout buttonsLayout;
    private LinearLayout playbackSpeedLayout;
    private SeekBar playbackSeekBar;
    private ImageView playToggleButton;
    private ImageView adImage;
    private TextView fileNameText;
    private TextView seekTimeText;
    private TextView totalTimeText;
    private TextView playbackSpeedText;
    /**
     * The complete loaded list, sorted by date descending; search filtering always rebuilds
     * displayedRecordings from this list, so deleting search characters widens the result again.
     */
    private ArrayList<CallLogData> allRecordings = new ArrayList<>();
    /**
     * This exact list object is given to the adapter in onCreate and to the service in
     * onServiceConnected, so it is only ever changed in place with clear/addAll/remove; assigning
     * a new list here would leave both of them showing old data.
     */
    private ArrayList<CallLogData> displayedRecordings = new ArrayList<>();
    /**
     * Non-null only between onServiceConnected and an unbind or disconnect; every call into the
     * service checks it first, because the player may be unbound or replaced by an external app.
     */
    private ServicePlayer.PlayerBinder playerBinder;
    private ActionMode actionMode;
    private View actionModeCloseButton;
    private MessageHandler handler = null;
    private InterstitialAdManager interstitialAdHelper;
    private RewardedAdManager rewardAdHelper;
    /**
     * Counts how many times message 360 has re-polled for a loaded rewarded ad; onResume resets it
     * to 0 so each resume gets a fresh set of retries.
     */
    private int rewardRetryCount = 0;
    /**
     * Set right after an interstitial is shown, so the onResume that follows the ad closing loads
     * the next ad instead of scheduling another show at once.
     */
    private boolean interstitialPending = false;
    private boolean searchMode = false;
    /**
     * Adapter position of the last item tapped outside selection mode; the options, memo and
     * delete dialogs read it later, after the dialog closes, rather than receiving the item.
     */
    private int selectedPosition = 0;
    /**
     * Kept between 0.5 and 2.0 in steps of 0.1 by onClick, and overwritten with the service's own
     * speed whenever message 320 restores the player state.
     */
    private float playbackSpeed = 1.0f;
    private boolean backPressedOnce = false;
    /**
     * Time of the first back press; -1 means none, and onResume resets both fields so a press made
     * before leaving the screen does not count.
     */
    private long lastBackPressTime = -1;
    /**
     * Orders recordings newest first by their date value: with dates 200 and 100, compare returns
     * -1 for (200, 100), so 200 sorts ahead; equal dates give 0 and keep their relative order.
     */
    private final Comparator<CallLogData> dateComparator = new Comparator<CallLogData>() {
        @Override
        public int compare(CallLogData o1, CallLogData o2) {
            return compareStartTime(o1, o2);
        }

        public int compareStartTime(CallLogData data1, CallLogData data2) {
            return (data1.getStartTime() > data2.getStartTime() ? -1 : (data1.getStartTime() < data2.getStartTime() ? 1 : 0));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);

        // Initializes the mobile ads SDK before the interstitial and rewarded ad managers below
        // start loading.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        setToolbar(R.id.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setLogo(R.drawable.ic_logo);
            actionBar.setTitle(R.string.toolbar_title);
        }

        // Created before the list listener and the load task exist, because both post refresh
        // messages to it; it is built on the main thread, so its messages run there.
        handler = new MessageHandler(MainActivity.this);

        // The supported recording rates are probed only once, the first time the database holds
        // none.
        List<SampleRateData> sampleRates = CallDatabase.getInstance().getAllSampleRates();
        if (sampleRates.size() == 0) {
            saveSupportedSampleRates();
        }

        adImage = findViewById(R.id.main_iv_ad);
        adImage.setOnClickListener(this);

        // Ads are loaded only when the stored ad-video time is not today; otherwise the ad image
        // is hidden and both helpers stay null, which is why every ad path later checks them for
        // null.
        if (!DateUtils.isToday(Preferences.getShowAdVideoTime(this))) {
            interstitialAdHelper = new InterstitialAdManager(this);
            interstitialAdHelper.loadAd();

            rewardAdHelper = new RewardedAdManager(this);
            rewardAdHelper.loadAd();
        } else {
            adImage.setVisibility(View.GONE);
        }

        playerLayout = findViewById(R.id.filelist_rl_player);
        buttonsLayout = findViewById(R.id.linear_buttons);
        playbackSpeedLayout = findViewById(R.id.player_ll_playback_speed);

        // The speed controls are shown only from Android M onward; below that the buttons stay
        // hidden, so onClick never sees the speed ids there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            playbackSpeedLayout.setVisibility(View.VISIBLE);
        } else {
            playbackSpeedLayout.setVisibility(View.GONE);
        }

        loadingProgressBar = findViewById(R.id.pb_loading);

        playbackSeekBar = findViewById(R.id.data_sb_progress);
        // Stays disabled until the service reports playback through message 330 or the state
        // restore in 320 enables it.
        playbackSeekBar.setEnabled(false);
        fileNameText = findViewById(R.id.filelist_tv_name);
        seekTimeText = findViewById(R.id.data_tv_seek);
        totalTimeText = findViewById(R.id.data_tv_total);
        playbackSpeedText = findViewById(R.id.player_tv_playback_speed);

        findViewById(R.id.player_iv_button_speed_down).setOnClickListener(this);
        findViewById(R.id.player_iv_button_speed_up).setOnClickListener(this);
        findViewById(R.id.player_iv_button_prev).setOnClickListener(this);
        findViewById(R.id.player_iv_button_next).setOnClickListener(this);
        playToggleButton = findViewById(R.id.player_iv_button_toggle);
        playToggleButton.setOnClickListener(this);
        playbackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {
            }

            // Seeks only when the finger is lifted, so dragging the thumb sends one seek with the
            // final position instead of one per step.
            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
                if (playerBinder != null) {
                    playerBinder.getService().seekTo(seekbar.getProgress());
                }
            }
        });

        findViewById(R.id.button_delete).setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recordingAdapter = new CallLogAdapter(displayedRecordings);
        recyclerView.setAdapter(recordingAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // In selection mode a tap flips that item's checkbox, and the list is
                        // redrawn after a 100 ms delay through message 310.
                        if (recordingAdapter.isSelectionMode()) {
                            recordingAdapter.setItemChecked(position, !recordingAdapter.isItemChecked(position));
                            handler.sendEmptyMessageDelayed(310, 100);
                        } else {
                            // Outside selection mode the position is remembered for the option
                            // dialog, which reads the item back from the adapter when an entry is
                            // chosen.
                            selectedPosition = position;

                            showOptionMenu();
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                }));

        // If any of the four permissions is missing, loading is skipped here and done later in
        // onRequestPermissionsResult once the user grants them.
        if (!hasRequiredPermissions()) {
            showAccessRightsDialog();
        } else {
            // Makes sure the thumbnail directory exists before the load task runs.
            File thumbnailDir = new File(AppConstants.thumbnailDir);

            if (!thumbnailDir.exists()) {
                thumbnailDir.mkdirs();
            }

            loadingProgressBar.setVisibility(View.VISIBLE);

            // The task reports back through onListLoaded, which hides the progress bar again.
            new CallLogLoadTask(this).execute();

            // On Android O and later the listening service is started from here when the
            // record-all-calls preference is on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (Preferences.getRecordAllCalls(this)) {
                    startService(new Intent(this, ServiceListen.class));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 410 is the one passed to requestPermissions in onPermissionDialogResult.
        if (requestCode == 410) {
            // Repeats the loading path of onCreate and also binds the player, because onStart
            // already ran without permissions and took its stop-service branch.
            if (hasRequiredPermissions()) {
                File thumbnailDir = new File(AppConstants.thumbnailDir);

                if (!thumbnailDir.exists()) {
                    thumbnailDir.mkdirs();
                }

                loadingProgressBar.setVisibility(View.VISIBLE);

                new CallLogLoadTask(this).execute();

                if (!Preferences.getExternalPlayer(this)) {
                    Intent intent = new Intent(this, ServicePlayer.class);
                    startService(intent);
                    bindService(intent, this, Context.BIND_AUTO_CREATE);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (Preferences.getRecordAllCalls(this)) {
                        startService(new Intent(this, ServiceListen.class));
                    }
                }
            } else {
                // If any permission is still refused, the screen closes after the toast.
                Toast.makeText(this, R.string.toast_must_accept_required, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        AppUtils.logDebug("[onStart]");

        // Binds only with all permissions granted and the built-in player selected; otherwise the
        // player service is stopped, which also covers returning from settings after switching to
        // an external player.
        if (hasRequiredPermissions() && !Preferences.getExternalPlayer(this)) {
            Intent intent = new Intent(this, ServicePlayer.class);
            startService(intent);
            bindService(intent, this, Context.BIND_AUTO_CREATE);
        } else {
            stopService(new Intent(this, ServicePlayer.class));
        }
    }

    @Override
    public void onResume() {
        backPressedOnce = false;
        lastBackPressTime = -1;

        super.onResume();

        AppUtils.logDebug("[onResume]");

        // The built-in player bar is shown only when playback is not handed to an external app.
        if (Preferences.getExternalPlayer(this)) {
            playerLayout.setVisibility(View.GONE);
        } else {
            playerLayout.setVisibility(View.VISIBLE);
        }

        // Hidden on every resume; the 360 poll shows it again once a rewarded ad has loaded.
        adImage.setVisibility(View.GONE);

        if (!DateUtils.isToday(Preferences.getShowAdVideoTime(this))) {
            // Returning from a shown interstitial only reloads the next ad and clears the flag, so
            // two ads are never shown back to back.
            if (interstitialPending) {
                if (interstitialAdHelper != null) {
                    interstitialAdHelper.loadAd();
                }

                interstitialPending = false;
            } else {
                // Otherwise an interstitial is scheduled one second later on about half of
                // resumes, chosen by whether the current millisecond count is even; removing
                // pending 370 messages first keeps at most one queued.
                if (hasRequiredPermissions() && System.currentTimeMillis() % 2 == 0) {
                    if (handler != null) {
                        handler.removeMessages(370);
                        handler.sendEmptyMessageDelayed(370, 1000);
                    }
                }
            }

            // Restarts polling for a loaded rewarded ad with a fresh retry budget.
            if (rewardAdHelper != null) {
                rewardAdHelper.onResume();

                rewardRetryCount = 0;

                if (handler != null) {
                    handler.removeMessages(360);
                    handler.sendEmptyMessageDelayed(360, 1000);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        AppUtils.logDebug("[onStop]");

        if (playerBinder != null) {
            // The playback listener is cleared before unbinding so the service stops calling into
            // a stopped activity; the same three steps appear wherever the activity unbinds.
            playerBinder.getService().setPlaybackListener(null);
            unbindService(this);

            playerBinder = null;
        }
    }

    @Override
    public void onPause() {
        if (rewardAdHelper != null) {
            rewardAdHelper.onPause();
        }

        if (handler != null) {
            // Stops the rewarded-ad poll so it cannot show the ad image while the screen is
            // paused.
            handler.removeMessages(360);
        }

        super.onPause();

        AppUtils.logDebug("[onPause]");

        if (playerBinder != null) {
            ServicePlayer player = playerBinder.getService();

            // While the screen is hidden, a notification is shown if the service has recordings to
            // play; onServiceConnected hides it again with showNotification(false).
            if (player.getCallLogData().size() > 0) {
                player.showNotification(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        AppUtils.logDebug("[onDestroy]");

        // With the built-in player the service is stopped when the screen is destroyed; with an
        // external player it was already stopped in onStart.
        if (!Preferences.getExternalPlayer(this)) {
            stopService(new Intent(this, ServicePlayer.class));
        }

        if (rewardAdHelper != null) {
            rewardAdHelper.onDestroy();
        }

        if (handler != null) {
            // Drops queued ad messages so they do not act after the activity is gone.
            handler.removeMessages(370);
            handler.removeMessages(360);
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In search mode Back only leaves the search and never counts toward exiting.
        if (searchMode) {
            toggleSearchMode();
        } else {
            // Exits only on a second press within 3000 ms of the first: a press at t and another
            // at t+2500 exits, while one at t+3500 only shows the toast again and restarts the
            // window.
            if (backPressedOnce && (System.currentTimeMillis() - lastBackPressTime) < 3000) {
                if (playerBinder != null) {
                    playerBinder.getService().setPlaybackListener(null);
                    unbindService(this);

                    playerBinder = null;
                }

                super.onBackPressed();
            } else {
                backPressedOnce = true;
                lastBackPressTime = System.currentTimeMillis();

                Toast.makeText(this, R.string.toast_backpressed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // In search mode every item is hidden; toggleSearchMode calls invalidateOptionsMenu so
        // this runs again whenever the mode changes.
        if (searchMode) {
            int size = menu.size();

            for (int i=0; i<size; i++) {
                menu.getItem(i).setVisible(false);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is shown only while searching, so tapping it leaves search mode; returning
        // false here skips the superclass handling.
        if (item.getItemId() == android.R.id.home) {
            toggleSearchMode();

            return false;
        } else if (item.getItemId() == R.id.menu_search) {
            toggleSearchMode();
        } else if (item.getItemId() == R.id.menu_delete) {
            // Delete mode needs at least one visible recording; when a search shows nothing, a
            // toast is shown instead.
            if (displayedRecordings != null && displayedRecordings.size() > 0) {
                startDeleteActionMode();
            } else {
                Toast.makeText(MainActivity.this, R.string.toast_empty_recording_file, Toast.LENGTH_SHORT).show();
            }
        } else if (item.getItemId() == R.id.menu_settings) {
            // Unbinds before opening settings; when this screen returns, onStart binds again or
            // stops the service according to the possibly changed player preference.
            if (playerBinder != null) {
                playerBinder.getService().setPlaybackListener(null);
                unbindService(this);

                playerBinder = null;
            }

            Intent intent = new Intent(MainActivity.this, SettingActivity.class);

            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    private void toggleSearchMode() {
        final ActionBar actionBar = getSupportActionBar();

        // The mode flips only when an action bar exists, so searchMode and the visible bar cannot
        // disagree.
        if (actionBar != null) {
            searchMode = !searchMode;

            if (searchMode) {
                // Builds the search bar as a custom action bar view containing the text field and
                // a close icon.
                View customNav = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_actionmode_search, null);
                final EditText editText1 = customNav.findViewById(R.id.edittext1);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                editText1.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        AppUtils.logDebug("[onTextChanged] " + s.toString());

                        // Rebuilds the filtered list from scratch on every change with a substring
                        // match on the phone number, so typing 55 keeps an entry numbered 5551234;
                        // an empty field restores every recording.
                        if (s != null && s.toString().length() > 0) {
                            displayedRecordings.clear();

                            for (int i=0; i<allRecordings.size(); i++) {
                                CallLogData data = allRecordings.get(i);

                                if (data.getPhoneNumber().contains(s.toString())) {
                                    displayedRecordings.add(data);
                                }
                            }

                            handler.sendEmptyMessage(310);
                        } else {
                            displayedRecordings.clear();
                            displayedRecordings.addAll(allRecordings);

                            handler.sendEmptyMessage(310);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                customNav.findViewById(R.id.imageview1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleSearchMode();
                    }
                });

                // Rebuilds the menu so onCreateOptionsMenu hides its items while the search bar is
                // shown.
                invalidateOptionsMenu();

                actionBar.setCustomView(customNav);
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            } else {
                // Leaving search restores the full list, the logo title bar and hides the keyboard
                // if a view still has focus.
                invalidateOptionsMenu();

                displayedRecordings.clear();
                displayedRecordings.addAll(allRecordings);

                handler.sendEmptyMessage(310);

                actionBar.setLogo(R.drawable.ic_logo);
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);

                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

                if (getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onListLoaded(ArrayList<CallLogData> list) {
        // Replaces both lists in place; only allRecordings is sorted, then copied, so the
        // displayed list gets the same newest-first order.
        allRecordings.clear();
        allRecordings.addAll(list);
        displayedRecordings.clear();

        Collections.sort(allRecordings, dateComparator);

        displayedRecordings.addAll(allRecordings);

        handler.sendEmptyMessage(310);

        loadingProgressBar.setVisibility(View.GONE);

        // Debug builds also dump every call row from the database with its formatted date.
        if (AppConstants.debug) {
            List<CallLogData> calls = CallDatabase.getInstance().getAllCalls();

            for (CallLogData data : calls) {
                String dateString = new SimpleDateFormat(getResources().getString(R.string.format_call_date)).format(new Date(data.getStartTime()));

                AppUtils.logDebug("[loadCallRecordingsFromDir]phonenumber = " + data.getPhoneNumber() + ", lock = " + data.getLock() + ", memo = " + data.getMemo() + ", time = " + dateString + ", filepath = " + data.getFilePath());
            }
        }
    }

    public void saveSupportedSampleRates() {
        // Candidate rates are tried from highest to lowest; getMinBufferSize gives a positive size
        // only for a rate, mono channel and 16-bit PCM combination the device accepts, and only
        // those rates are stored, each with the current time.
        int[] rates = new int[]{44100, 32000, 22050, 16000, 11025, 8000};

        for (int rate : rates) {
            int buffer = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            if (buffer > 0) {
                SampleRateData sampleRateData = new SampleRateData();

                sampleRateData.setSampleRate(rate);
                sampleRateData.setTimestamp(System.currentTimeMillis());

                CallDatabase.getInstance().addSampleRate(sampleRateData);
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Keeps the binder for later calls; it stays set until unbinding or onServiceDisconnected
        // clears it.
        playerBinder = (ServicePlayer.PlayerBinder)service;

        ServicePlayer servicePlayer = playerBinder.getService();
        servicePlayer.setPlaybackListener(MainActivity.this);
        // Passes the same list object the adapter shows, which lets playAt(selectedPosition) and
        // the service's next and previous steps use adapter positions directly.
        servicePlayer.setCallLogData(displayedRecordings);
        // The notification is hidden while this screen is bound and visible; onPause shows it
        // again.
        servicePlayer.showNotification(false);

        // Posts message 320 so the speed, title, progress and play button are restored from the
        // service.
        handler.sendEmptyMessage(320);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        AppUtils.logDebug("[onServiceDisconnected]");

        // Only drops the reference; the player UI keeps its last state until the service connects
        // again.
        playerBinder = null;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        AppUtils.logDebug("[onCreateActionMode]");

        // Enters selection mode: the adapter shows checkboxes, the delete button bar slides in and
        // the player bar is hidden while the mode lasts.
        getMenuInflater().inflate(R.menu.menu_actionmode_option, menu);

        recordingAdapter.setSelectionMode(true);

        buttonsLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom));
        buttonsLayout.setVisibility(View.VISIBLE);

        if (!Preferences.getExternalPlayer(MainActivity.this)) {
            playerLayout.setVisibility(View.GONE);
        }

        handler.sendEmptyMessage(310);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the framework the action mode menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // Finishing the mode leads to onDestroyActionMode, which undoes everything
        // onCreateActionMode set up.
        if (menuItem.getItemId() == R.id.menu_cancel)
            actionMode.finish();

        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Clears the references and reverses onCreateActionMode: selection off, button bar hidden
        // and the player bar shown again unless an external player is used.
        this.actionMode = null;
        this.actionModeCloseButton = null;

        recordingAdapter.setSelectionMode(false);

        buttonsLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shrink_from_bottom));
        buttonsLayout.setVisibility(View.GONE);

        if (!Preferences.getExternalPlayer(MainActivity.this)) {
            playerLayout.setVisibility(View.VISIBLE);
        }

        handler.sendEmptyMessage(310);
    }

    private void startDeleteActionMode() {
        AppUtils.logDebug("[startActionMode]");

        // Starts the contextual bar with this activity as its callback, then looks up the
        // framework's close button by its resource id.
        actionMode = startSupportActionMode(this);
        actionModeCloseButton = findViewById(R.id.action_mode_close_button);

        if (actionModeCloseButton != null) {
            // the close button toggles "select all"
            actionModeCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks every item unless all are already checked, in which case it unchecks
                    // them all.
                    boolean allChecked = recordingAdapter.isAllChecked();

                    recordingAdapter.setAllChecked(!allChecked);

                    handler.sendEmptyMessage(310);
                }
            });
        }

        actionMode.setTitle(R.string.action_label_delete);

        // The button bar is made visible again here in addition to onCreateActionMode.
        buttonsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.player_iv_button_prev) {
            if (playerBinder != null) {
                playerBinder.getService().playPrevious();
            }
        } else if (view.getId() == R.id.player_iv_button_next) {
            if (playerBinder != null) {
                playerBinder.getService().playNext();
            }
        } else if (view.getId() == R.id.player_iv_button_toggle) {
            if (playerBinder != null) {
                playerBinder.getService().togglePlayback();
            }
        } else if (view.getId() == R.id.player_iv_button_speed_down) {
            // Lowers the speed by 0.1 and clamps it at 0.5: from 0.5 it drops to 0.4 and is set
            // back to 0.5; the %.1f format hides float rounding such as 0.90000004.
            playbackSpeed -= 0.1f;

            if (playbackSpeed < 0.5) {
                playbackSpeed = 0.5f;
            }

            playbackSpeedText.setText(String.format("%.1fx", playbackSpeed));

            // The new speed is sent only when bound; otherwise it only changes the label and is
            // replaced by the service speed on the next 320.
            if (playerBinder != null) {
                playerBinder.getService().setSpeed(playbackSpeed);
            }
        } else if (view.getId() == R.id.player_iv_button_speed_up) {
            // Raises the speed by 0.1 and clamps it at 2.0, so pressing at 2.0 leaves it
            // unchanged.
            playbackSpeed += 0.1f;

            if (playbackSpeed > 2.0) {
                playbackSpeed = 2.0f;
            }

            playbackSpeedText.setText(String.format("%.1fx", playbackSpeed));

            if (playerBinder != null) {
                playerBinder.getService().setSpeed(playbackSpeed);
            }
        } else if (view.getId() == R.id.button_delete) {
            // The delete button belongs to the selection-mode bar and opens the multiple-delete
            // confirmation.
            showDeletesDialog();
        } else if (view.getId() == R.id.main_iv_ad) {
            showAdFreeDialog();
        }
    }

    @Override
    public void onStateChanged(boolean enable, int duration, int progress) {
        // Packs the service's report into a Bundle and posts it as message 330, so the seek bar
        // and time labels are changed on the handler's thread rather than the caller's.
        Bundle bundle = new Bundle();

        bundle.putBoolean("KEYS_BUNDLE_ENABLE", enable);
        bundle.putInt("KEYS_BUNDLE_DURATION", duration);
        bundle.putInt("KEYS_BUNDLE_POSITION", progress);

        handler.sendMessage(handler.obtainMessage(330, bundle));
    }

    @Override
    public void onPlayStateChanged(int stateCode) {
        // Forwards the playback state code as message 340; dispatchMessage turns it into the play
        // or pause icon.
        handler.sendMessage(handler.obtainMessage(340, stateCode));
    }

    @Override
    public void onNameChanged(String name) {
        // Sets the title directly, unlike the other callbacks, which go through the handler.
        fileNameText.setText(name);
    }

    //region Permission

    private boolean hasRequiredPermissions() {
        // All four permissions must be granted; one refusal makes the whole check fail and the
        // screen goes back to the rights dialog path.
        int phonePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int audioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int contactPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);

        return (phonePermission == PackageManager.PERMISSION_GRANTED &&
                audioPermission == PackageManager.PERMISSION_GRANTED &&
                storagePermission == PackageManager.PERMISSION_GRANTED &&
                contactPermission == PackageManager.PERMISSION_GRANTED);
    }

    //endregion Permission

    //region Option Menu Dialog

    private void showOptionMenu() {
        // Looks the dialog up by tag first, so a second tap while it is open does not stack
        // another copy.
        DialogList dialog = (DialogList)getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_OPTIONMENU");

        if (dialog == null) {
            CallLogData selectedItem = recordingAdapter.getItem(selectedPosition);

            if (selectedItem == null)
                return;

            // The five entries are in the order onOptionSelected expects: 0 play, 1 lock or
            // unlock, 2 memo, 3 delete, 4 share.
            String[] items = new String[5];

            items[0] = getString(R.string.quick_play);

            // The second entry's label depends on whether the item is locked now (lock value 1).
            if (selectedItem.getLock() == 1) {
                items[1] = getString(R.string.quick_unlock);
            } else {
                items[1] = getString(R.string.quick_lock);
            }

            items[2] = getString(R.string.quick_memo);
            items[3] = getString(R.string.quick_delete);
            items[4] = getString(R.string.quick_share);

            dialog = DialogList.newInstance(0, items);
            dialog.setOnItemClickListener(new OptionMenuListener(this));

            dialog.show(getSupportFragmentManager(), "TAG_DIALOG_OPTIONMENU");
        }
    }

    /**
     * Holds the activity only weakly so the dialog fragment cannot keep a closed activity alive;
     * the dialog is dismissed even if the activity is gone.
     */
    private static class OptionMenuListener implements DialogInterface.OnClickListener {
        WeakReference<MainActivity> activityRef;

        OptionMenuListener(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            MainActivity activity = this.activityRef.get();

            if (activity != null) {
                activity.onOptionSelected(which);
            }

            dialog.dismiss();
        }
    }

    /**
     * Reads the item again from the adapter at selectedPosition, so a list that changed while the
     * dialog was open may yield a different item or null, which ends the action.
     */
    private void onOptionSelected(int which) {
        if (which == 0) {
            CallLogData selectedItem = recordingAdapter.getItem(selectedPosition);

            if (selectedItem == null)
                return;

            // With an external player the file is opened through a FileProvider content URI using
            // the package name plus .provider as authority, with read access granted to the
            // receiving app.
            if (Preferences.getExternalPlayer(MainActivity.this)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    File file = new File(selectedItem.getFilePath());

                    intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".provider", file), "audio/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, R.string.toast_exception_activity_not_found, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (playerBinder != null) {
                    // The built-in player plays the same position, because the service holds the
                    // list the adapter shows.
                    playerBinder.getService().playAt(selectedPosition);
                }
            }
        } else if (which == 1) {
            CallLogData selectedItem = recordingAdapter.getItem(selectedPosition);

            if (selectedItem == null)
                return;

            // Flips the lock between 1 and 0, saves it and redraws the row; locked rows are
            // skipped by the multiple delete unless its checkbox is set.
            if (selectedItem.getLock() == 1) {
                selectedItem.setLock(0);

                CallDatabase.getInstance().updateCallLog(selectedItem);
            } else {
                selectedItem.setLock(1);

                CallDatabase.getInstance().updateCallLog(selectedItem);
            }

            handler.sendEmptyMessage(310);
        } else if (which == 2) {
            showMemoDialog();
        } else if (which == 3) {
            showDeleteDialog();
        } else if (which == 4) {
            CallLogData selectedItem = recordingAdapter.getItem(selectedPosition);

            if (selectedItem == null)
                return;

            // Shares the file through a content URI with read access granted, letting the user
            // pick the target app from a chooser.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            File file = new File(selectedItem.getFilePath());

            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);

            intent.setType("audio/mp3");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            startActivity(Intent.createChooser(intent, getString(R.string.choose_sendto)));
        }
    }

    //endregion Option Menu Dialog

    //region Permission Dialog

    private void showAccessRightsDialog() {
        // If the dialog survived recreation it is reused, but the listeners below are attached
        // each time so they point to this activity instance.
        DialogMessage dialog = (DialogMessage)getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_ACCESS_RIGHTS");

        if (dialog == null) {
            dialog = DialogMessage.newInstance(
                    R.string.dialog_title_rights,
                    R.string.dialog_desc_access_rights,
                    R.string.button_ok,
                    0,
                    false);
            dialog.show(getSupportFragmentManager(), "TAG_DIALOG_ACCESS_RIGHTS");
        }

        // OK leads to the system permission request; cancelling the dialog closes the screen.
        dialog.setOnClickListener(new PermissionDialogListener(this));
        dialog.setOnCancelListener(new PermissionCancelListener(this));
    }

    private static class PermissionDialogListener implements DialogInterface.OnClickListener {
        WeakReference<MainActivity> activityRef;

        PermissionDialogListener(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            MainActivity activity = activityRef.get();

            if (activity != null) {
                activity.onPermissionDialogResult(dialog, which);
            }
        }
    }

    private void onPermissionDialogResult(DialogInterface dialog, int which) {
        if (which == Dialog.BUTTON_POSITIVE) {
            // The system answer arrives in onRequestPermissionsResult with code 410.
            ActivityCompat.requestPermissions(MainActivity.this, AppConstants.requiredPermissions, 410);
        }

        dialog.dismiss();
    }

    private class PermissionCancelListener implements DialogInterface.OnCancelListener {
        WeakReference<MainActivity> activityRef;

        PermissionCancelListener(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            MainActivity activity = activityRef.get();

            if (activity != null) {
                activity.onPermissionDialogCancelled(dialog);
            }
        }
    }

    /**
     * Leaving the rights dialog without choosing OK ends the activity, since the list cannot be
     * loaded without the permissions.
     */
    private void onPermissionDialogCancelled(DialogInterface dialog) {
        Toast.makeText(MainActivity.this, R.string.toast_must_accept_required, Toast.LENGTH_SHORT).show();

        finish();
    }

    //endregion Permission Dialog

    //region Memo Dialog

    private void showMemoDialog() {
        DialogInput dialog = (DialogInput)getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_MEMO");

        if (dialog == null) {
            CallLogData selectedItem = recordingAdapter.getItem(selectedPosition);

            if (selectedItem == null)
                return;

            // The input dialog opens prefilled with the current memo of the tapped item.
            dialog = DialogInput.newInstance(
                    R.string.quick_memo,
                    selectedItem.getMemo(),
                    0,
                    InputType.TYPE_CLASS_TEXT,
                    R.string.button_ok,
                    R.string.button_cancel,
                    true);
            dialog.show(getSupportFragmentManager(), "TAG_DIALOG_MEMO");
        }

        // The callback is attached whether the dialog is new or found by tag, so a restored dialog
        // still reports here.
        dialog.setInputCallback(new MemoInputListener(this));
    }

    private static class MemoInputListener implements DialogInput.InputCallback {
        WeakReference<MainActivity> activityRef;

        MemoInputListener(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onInput(DialogInterface dialog, int which, String s) {
            MainActivity activity = activityRef.get();

            if (activity != null) {
                activity.onMemoConfirmed(dialog, which, s);
            }
        }
    }

    private void onMemoConfirmed(DialogInterface dialog, int which, String text) {
        if (which == Dialog.BUTTON_POSITIVE) {
            // Only OK with non-empty text saves; an empty entry leaves the old memo unchanged, so
            // this dialog cannot clear a memo.
            if (text != null && text.length() > 0) {
                CallLogData selectedItem = recordingAdapter.getItem(selectedPosition);

                if (selectedItem != null) {
                    selectedItem.setMemo(text);

                    CallDatabase.getInstance().updateCallLog(selectedItem);

                    handler.sendEmptyMessage(310);
                }
            }
        }

        dialog.dismiss();
    }

    //endregion Memo Dialog

    //region Single Delete Dialog

    private void showDeleteDialog() {
        DialogMessage dialog = (DialogMessage)getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DELETE");

        if (dialog == null) {
            dialog = DialogMessage.newInstance(
                    R.string.dialog_title_delete,
                    R.string.dialogalert_delete_desc,
                    R.string.button_ok,
                    R.string.button_cancel,
                    false);
            dialog.show(getSupportFragmentManager(), "TAG_DIALOG_DELETE");
        }

        // Re-attached every time for the same reason as the other dialogs: a restored dialog must
        // report to the current activity.
        dialog.setOnClickListener(new SingleDeleteListener(this));
    }

    private static class SingleDeleteListener implements DialogInterface.OnClickListener {
        WeakReference<MainActivity> activityRef;

        SingleDeleteListener(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            MainActivity activity = activityRef.get();

            if (activity != null) {
                activity.onDeleteConfirmed(dialog, which);
            }
        }
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        if (which == Dialog.BUTTON_POSITIVE) {
            CallLogData selectedItem = recordingAdapter.getItem(selectedPosition);

            if (selectedItem != null) {
                String filePath = selectedItem.getFilePath();

                // The file is deleted first; the database row, the FileUtils cleanup and both list
                // entries are removed only if that succeeds, otherwise nothing changes and no
                // toast appears.
                if (new File(filePath).delete()) {
                    CallDatabase.getInstance().deleteCallLog(selectedItem.getStartTime());

                    FileUtils.deleteFilesByPath(this, filePath);

                    // The date serves as the item's key: each list loses its first entry with this
                    // date, and both lists are searched because displayedRecordings is a separate
                    // list from allRecordings.
                    long date = selectedItem.getStartTime();

                    for (int i=0; i<allRecordings.size(); i++) {
                        if (date == allRecordings.get(i).getStartTime()) {
                            allRecordings.remove(i);

                            break;
                        }
                    }

                    for (int i=0; i<displayedRecordings.size(); i++) {
                        if (date == displayedRecordings.get(i).getStartTime()) {
                            displayedRecordings.remove(i);

                            break;
                        }
                    }

                    handler.sendEmptyMessage(310);

                    Toast.makeText(MainActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
                }
            }
        }

        dialog.dismiss();
    }

    //endregion Single Delete Dialog

    //region Mutiple Delete Dialog

    private void showDeletesDialog() {
        DialogMsgCb dialog = (DialogMsgCb)getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DELETES");

        if (dialog == null) {
            dialog = DialogMsgCb.newInstance(
                    R.string.dialog_title_delete,
                    R.string.dialogalert_delete_desc,
                    R.string.check_delete_lock,
                    R.string.button_ok,
                    R.string.button_cancel,
                    false,
                    true);
            dialog.show(getSupportFragmentManager(), "TAG_DIALOG_DELETES");
        }

        // The checkbox in this dialog decides whether locked recordings are deleted too and
        // arrives as the checked flag of onResult.
        dialog.setCallback(new DeletesConfirmListener(this));
    }

    private static class DeletesConfirmListener implements DialogMsgCb.CheckCallback {
        WeakReference<MainActivity> activityRef;

        DeletesConfirmListener(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onResult(DialogInterface dialog, int which, boolean checked) {
            MainActivity activity = activityRef.get();

            if (activity != null) {
                activity.onDeletesConfirmed(dialog, which, checked);
            }
        }
    }

    private void onDeletesConfirmed(DialogInterface dialog, int which, boolean deleteLock) {
        if (which == Dialog.BUTTON_POSITIVE) {
            SparseBooleanArray checkedItems = recordingAdapter.getCheckedItems();
            ArrayList<String> list = new ArrayList<>();
            boolean delete = false;

            // Walks the checked keys from the last to the first so removing an adapter row does
            // not shift rows still to be handled: with positions 2 and 5 checked, 5 is removed
            // first, so 2 still refers to the same item.
            for (int i=checkedItems.size()-1; i>=0; i--) {
                // Keys whose value is false were unchecked again and are skipped.
                if (checkedItems.get(checkedItems.keyAt(i))) {
                    CallLogData callLogData = recordingAdapter.getItem(checkedItems.keyAt(i));

                    if (callLogData != null) {
                        String filePath = callLogData.getFilePath();
                        boolean deleted = false;

                        // locked recordings are only deleted when the checkbox is set
                        if (deleteLock) {
                            deleted = new File(filePath).delete();
                        } else {
                            if (callLogData.getLock() == 0) {
                                deleted = new File(filePath).delete();
                            }
                        }

                        // Only files actually deleted lose their database row and their rows in
                        // both lists, and their paths are collected for one batch FileUtils call
                        // afterwards.
                        if (deleted) {
                            CallDatabase.getInstance().deleteCallLog(callLogData.getStartTime());

                            list.add(callLogData.getFilePath());
                            recordingAdapter.removeItem(checkedItems.keyAt(i));
                            allRecordings.remove(callLogData);

                            delete = true;
                        }
                    }
                }
            }

            // Checks are cleared whatever the outcome, so a new selection starts empty.
            recordingAdapter.clearChecked();

            if (delete) {
                Toast.makeText(MainActivity.this, getString(R.string.delete_success), Toast.LENGTH_SHORT).show();

                FileUtils.deleteFilesByPath(this, list.toArray(new String[list.size()]));

                handler.sendEmptyMessage(310);

                AppUtils.logDebug("[DELETES] SIZE = " + displayedRecordings.size());
            }

            handler.sendEmptyMessage(310);
        }

        dialog.dismiss();
    }

    //endregion Mutiple Delete Dialog

    //region AdFree Dialog

    private void showAdFreeDialog() {
        DialogMessage dialog = (DialogMessage)getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_SHOW_AD_FREE");

        if (dialog == null) {
            dialog = DialogMessage.newInstanceWithText(
                    R.string.dialog_title_info,
                    getString(R.string.dialog_ad_free),
                    R.string.button_watch,
                    R.string.button_cancel,
                    false);
            dialog.show(getSupportFragmentManager(), "TAG_DIALOG_SHOW_AD_FREE");
        }

        dialog.setOnClickListener(new AdFreeClickListener(this));
    }

    private static class AdFreeClickListener implements DialogInterface.OnClickListener {
        WeakReference<MainActivity> activityRef;

        AdFreeClickListener(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            MainActivity activity = activityRef.get();

            if (activity != null) {
                activity.onAdFreeDialogResult(dialog, which);
            }
        }
    }

    private void onAdFreeDialogResult(DialogInterface dialog, int which) {
        if (which == Dialog.BUTTON_POSITIVE) {
            // OK posts message 350, which shows the rewarded video if the helper exists.
            handler.sendEmptyMessage(350);
        }

        dialog.dismiss();
    }

    //endregion AdFree Dialog

    private void dispatchMessage(Message msg) {
        // Every message code used in this activity is handled here on the handler's thread;
        // unknown codes are ignored.
        if (msg.what == 370) {
            // show the interstitial ad if ready, otherwise load it
            if (interstitialAdHelper != null) {
                if (interstitialAdHelper.isLoaded()) {
                    interstitialAdHelper.show();

                    // Marks the shown ad so the next onResume reloads rather than showing another
                    // one.
                    interstitialPending = true;
                } else {
                    interstitialAdHelper.loadAd();
                }
            }
        } else if (msg.what == 350) {
            // show the rewarded video
            if (rewardAdHelper != null) {
                rewardAdHelper.show();
            }
        } else if (msg.what == 360) {
            AppUtils.logDebug("[ADMOB] HANDLER_REWARD_IS_LOADED " + rewardRetryCount);

            // Shows the ad image once the rewarded ad is ready; otherwise re-polls each second
            // while the count is below 3, so with no ad there are four checks (counts 0 to 3)
            // before polling stops.
            if (rewardAdHelper != null && rewardAdHelper.isLoaded()) {
                adImage.setVisibility(View.VISIBLE);
            } else {
                if (rewardRetryCount++ < 3) {
                    handler.removeMessages(360);
                    handler.sendEmptyMessageDelayed(360, 1000);
                }
            }
        } else if (msg.what == 310) {
            // refresh the recording list
            if (recordingAdapter != null) {
                recordingAdapter.notifyDataSetChanged();
            }
        } else if (msg.what == 330) {
            Bundle bundle = (Bundle)msg.obj;
            boolean enable = bundle.getBoolean("KEYS_BUNDLE_ENABLE");
            int duration = bundle.getInt("KEYS_BUNDLE_DURATION");
            int position = bundle.getInt("KEYS_BUNDLE_POSITION");

            playbackSeekBar.setEnabled(enable);

            // A duration of 0 or less keeps the previous maximum and total label, and only the
            // position is updated.
            if (duration > 0) {
                playbackSeekBar.setMax(duration);
                totalTimeText.setText(AppUtils.formatDuration(duration));
            }

            playbackSeekBar.setProgress(position);

            seekTimeText.setText(AppUtils.formatDuration(position));
        } else if (msg.what == 340) {
            // playback state: 2001 and 2002 show play, 2000 shows pause
            int stateCode = (int)msg.obj;

            if (stateCode == 2001) {
                playToggleButton.setImageResource(R.drawable.ic_play);
            } else if (stateCode == 2002) {
                playToggleButton.setImageResource(R.drawable.ic_play);
            } else if (stateCode == 2000) {
                playToggleButton.setImageResource(R.drawable.ic_pause);
            }
        } else if (msg.what == 320) {
            // restore player state after the service is bound
            if (playerBinder != null) {
                ServicePlayer servicePlayer = playerBinder.getService();
                playbackSpeed = servicePlayer.getSpeed();

                playbackSpeedText.setText(String.format("%.1fx", playbackSpeed));

                CallLogData data = servicePlayer.getCurrentCallLog();

                if (data != null) {
                    String contactName = AppUtils.getContactName(this, data.getPhoneNumber());

                    if (contactName == null || contactName.length() == 0) {
                        contactName = getString(R.string.no_name);
                    }

                    // The title has the form name(number), using the no-name string when no
                    // contact name is found for the number.
                    StringBuilder nameBuilder = new StringBuilder(contactName);
                    nameBuilder.append("(");
                    nameBuilder.append(data.getPhoneNumber());
                    nameBuilder.append(")");

                    fileNameText.setText(nameBuilder.toString());

                    int total = 0;

                    try {
                        // A duration that is not a plain integer leaves the total at 0, which also
                        // makes the seek bar's maximum 0.
                        total = Integer.parseInt(data.getDuration());
                    } catch (NumberFormatException e) {
                        // keeps a total of 0
                    }

                    totalTimeText.setText(AppUtils.formatDuration(total));
                    playbackSeekBar.setMax(total);
                    playbackSeekBar.setProgress(servicePlayer.getCurrentPosition());

                    // The seek bar is enabled only while playing; when paused it stays disabled
                    // until a 330 report enables it.
                    if (servicePlayer.isPlaying()) {
                        playToggleButton.setImageResource(R.drawable.ic_pause);
                        playbackSeekBar.setEnabled(true);
                    } else {
                        playToggleButton.setImageResource(R.drawable.ic_play);
                        playbackSeekBar.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Static with a weak reference so delayed messages, such as the one-second ad messages, do not
     * keep a finished activity alive; messages arriving after the activity has been collected are
     * dropped.
     */
    public static class MessageHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

        public MessageHandler(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = this.activityRef.get();

            if (activity != null) {
                activity.dispatchMessage(msg);
            }
        }
    }
}
