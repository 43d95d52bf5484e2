/*
 * Shows the recorder's settings screen and keeps each control in step with the values stored
 * through Preferences. onCreate reads every stored value once to set the switches and the
 * selected-value labels. The two switches write back on each toggle. The auto-delete, bitrate and
 * output-format rows each open a single-choice DialogList, whose click listener calls the matching
 * set method to store the chosen index and refresh its label. Each of these preferences is an
 * index, so the same order must hold in onCreate, in the show method's item array and in the set
 * method.
 */
package com.module.callrecorder.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.module.callrecorder.R;
import com.module.callrecorder.config.Preferences;
import com.module.callrecorder.dlg.DialogList;
import com.module.callrecorder.service.ServiceListen;
import com.module.callrecorder.util.AppUtils;

import java.lang.ref.WeakReference;

public class SettingActivity extends BaseActivity
        implements View.OnClickListener {

    private SwitchCompat recordSwitch;
    private SwitchCompat playerSwitch;

    /**
     * Label views are looked up once in onCreate and kept so the set methods can rewrite their
     * text after a dialog choice; they are null until onCreate has run.
     */
    private TextView autoDeleteView;
    private TextView audioSourceView;
    private TextView bitrateView;
    private TextView outputFormatView;
    private TextView versionView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_setting);

        setToolbar(R.id.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle(R.string.action_label_settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.settings_ll_autodelete).setOnClickListener(this);
        findViewById(R.id.settings_ll_audiobitrate).setOnClickListener(this);
        findViewById(R.id.settings_ll_outputformat).setOnClickListener(this);
        findViewById(R.id.settings_ll_filter).setOnClickListener(this);
        findViewById(R.id.settings_ll_privacy).setOnClickListener(this);

        recordSwitch = findViewById(R.id.settings_sc_recording);
        // The stored state is applied before the listener is attached, so restoring it neither
        // starts nor stops the service nor writes the preference again.
        recordSwitch.setChecked(Preferences.getRecordAllCalls(this));
        recordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Below Android O only the preference changes; on API 26 and above ServiceListen
                // is started or stopped first and the preference is written after.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                    if(isChecked){
                        SettingActivity.this.startService(new Intent(SettingActivity.this, ServiceListen.class));
                    }else{
                        SettingActivity.this.stopService(new Intent(SettingActivity.this, ServiceListen.class));
                    }
                }

                Preferences.setRecordAllCalls(SettingActivity.this, isChecked);
            }
        });

        playerSwitch = findViewById(R.id.settings_sc_player);
        // Set before the listener is attached, so restoring the stored value writes nothing back.
        playerSwitch.setChecked(Preferences.getExternalPlayer(this));
        playerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.setExternalPlayer(SettingActivity.this, isChecked);
            }
        });

        autoDeleteView = findViewById(R.id.settings_tv_selected_autodelete);
        // Stored index 0 to 4 picks the label; the same index drives CallLogLoadTask, where 1 to 4
        // keep unlocked recordings for 3, 7, 14 or 30 days and 0 turns deletion off. A value
        // outside 0 to 4 leaves the label as the layout set it.
        int autoDelete = Preferences.getAudioAutoDelete(SettingActivity.this);
        if(autoDelete == 0){
            autoDeleteView.setText(R.string.settings_notuse);
        }else if(autoDelete == 1){
            autoDeleteView.setText(R.string.settings_3daysafter);
        }else if(autoDelete == 2){
            autoDeleteView.setText(R.string.settings_1weekafter);
        }else if(autoDelete == 3){
            autoDeleteView.setText(R.string.settings_2weekafter);
        }else if(autoDelete == 4){
            autoDeleteView.setText(R.string.settings_1monthafter);
        }

        audioSourceView = findViewById(R.id.settings_tv_selected_audiosource);
        // No audio source preference is read here; the label always shows the automatic choice.
        audioSourceView.setText(R.string.settings_auto);

        bitrateView = findViewById(R.id.settings_tv_bitrate);
        // The local first holds the stored index and is then replaced by a string resource id, so
        // one setText call covers every branch; for example, index 2 becomes the 192 kbps label.
        int bitrate = Preferences.getAudioBitrate(SettingActivity.this);

        if(bitrate == 0){
            bitrate = R.string.settings_bitrate_320kbps;
        }else if(bitrate == 1){
            bitrate = R.string.settings_bitrate_256kbps;
        }else if(bitrate == 2){
            bitrate = R.string.settings_bitrate_192kbps;
        }else if(bitrate == 3){
            bitrate = R.string.settings_bitrate_160kbps;
        }else if(bitrate == 4){
            bitrate = R.string.settings_bitrate_128kbps;
        }else if(bitrate == 5){
            bitrate = R.string.settings_bitrate_96kbps;
        }else if(bitrate == 6){
            bitrate = R.string.settings_bitrate_64kbps;
        }else if(bitrate == 7){
            bitrate = R.string.settings_bitrate_32kbps;
        }
        bitrateView.setText(bitrate);

        outputFormatView = findViewById(R.id.settings_tv_selected_outputformat);
        // Same index-to-resource swap as the bitrate: 0 AMR, 1 3GP, 2 MP4, 3 MP3, matching the
        // item order in showOutputFormatDialog.
        int outputformat = Preferences.getOutputFormat(this);

        if(outputformat == 0){
            outputformat = R.string.settings_amr;
        }else if(outputformat == 1){
            outputformat = R.string.settings_3gp;
        }else if(outputformat == 2){
            outputformat = R.string.settings_mp4;
        }else if(outputformat == 3){
            outputformat = R.string.settings_mp3;
        }
        outputFormatView.setText(outputformat);

        versionView = findViewById(R.id.settings_tv_version);
        versionView.setText(AppUtils.getVersionName(this));
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, closes this screen rather than starting a
        // parent activity.
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Every row registered in onCreate lands here. The three preference rows open dialogs, the
        // filter row opens RecordFilterActivity, and the privacy row hands a web address to
        // whatever app handles ACTION_VIEW.
        if(view.getId() == R.id.settings_ll_autodelete){
            showAutoDeleteDialog();
        }else if(view.getId() == R.id.settings_ll_audiobitrate){
            showBitrateDialog();
        }else if(view.getId() == R.id.settings_ll_outputformat){
            showOutputFormatDialog();
        }else if(view.getId() == R.id.settings_ll_filter){
            startActivity(new Intent(SettingActivity.this, RecordFilterActivity.class));
        }else if(view.getId() == R.id.settings_ll_privacy){
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy_policy.html"));
            startActivity(intent);
        }
    }

    /**
     * 선택 다이얼로그 표시
     */
    private void showOutputFormatDialog(){
        // A fragment already attached under this tag means the list is showing, so nothing new is
        // created and no second copy stacks on top.
        DialogList dialogFragment = (DialogList)getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_AUDIO_FORMAT");

        if (dialogFragment == null) {
            String amr = getString(R.string.settings_amr);
            String _3gp = getString(R.string.settings_3gp);
            String mp4 = getString(R.string.settings_mp4);
            String mp3 = getString(R.string.settings_mp3);

            // Item positions are the stored indexes, so this order must match setOutputFormat and
            // onCreate.
            String items[] = new String[] {amr, _3gp, mp4, mp3};

            // The stored index preselects the current choice in the list.
            dialogFragment = DialogList.newSingleChoiceInstance(R.string.settings_outputformat,
                    items, Preferences.getOutputFormat(this));

            dialogFragment.setOnItemClickListener(new OutputFormatClickListener(SettingActivity.this));
            dialogFragment.show(getSupportFragmentManager(), "TAG_DIALOG_AUDIO_FORMAT");
        }
    }

    /**
     * 선택 다이얼로그값 반영
     */
    private void setOutputFormat(int which){
        // The index is saved before the label changes; which is the tapped position, 0 to 3.
        Preferences.setOutputFormat(this, which);

        int id = 0;
        if(which == 0){
            id = R.string.settings_amr;
        }else if(which == 1){
            id = R.string.settings_3gp;
        }else if(which == 2){
            id = R.string.settings_mp4;
        }else if(which == 3){
            id = R.string.settings_mp3;
        }
        outputFormatView.setText(id);
    }

    /**
     * 선택 다이얼로그 표시
     */
    private void showAutoDeleteDialog(){
        // No second dialog is created while one with this tag is already attached.
        DialogList dialogFragment = (DialogList)getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_AUTODELETE");

        if (dialogFragment == null) {
            String notuse = getString(R.string.settings_notuse);
            String day3 = getString(R.string.settings_3daysafter);
            String week1 = getString(R.string.settings_1weekafter);
            String weeks2 = getString(R.string.settings_2weekafter);
            String month1 = getString(R.string.settings_1monthafter);

            // Position n here is stored as auto-delete index n; for example, tapping the third
            // item stores 2, which CallLogLoadTask turns into a seven-day limit.
            String items[] = new String[] {notuse, day3, week1, weeks2, month1};

            dialogFragment = DialogList.newSingleChoiceInstance(R.string.settings_autodelete,
                    items, Preferences.getAudioAutoDelete(this));

            dialogFragment.setOnItemClickListener(new AutoDeleteClickListener(SettingActivity.this));
            dialogFragment.show(getSupportFragmentManager(), "TAG_DIALOG_AUTODELETE");
        }
    }

    /**
     * 선택 다이얼로그값 반영
     */
    private void setAutoDelete(int which){
        // Nothing is deleted here; the stored index takes effect when CallLogLoadTask next scans
        // the recordings.
        Preferences.setAudioAutoDelete(this, which);

        if(which == 0){
            autoDeleteView.setText(R.string.settings_notuse);
        }else if(which == 1){
            autoDeleteView.setText(R.string.settings_3daysafter);
        }else if(which == 2){
            autoDeleteView.setText(R.string.settings_1weekafter);
        }else if(which == 3){
            autoDeleteView.setText(R.string.settings_2weekafter);
        }else if(which == 4){
            autoDeleteView.setText(R.string.settings_1monthafter);
        }
    }

    /**
     * 선택 다이얼로그 표시
     */
    private void showBitrateDialog(){
        // Same tag check as the other dialogs, so the list is not opened twice while one is
        // attached.
        DialogList dialogFragment = (DialogList)getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_BITRATE");

        if (dialogFragment == null) {
            String bitrate320kbps = getString(R.string.settings_bitrate_320kbps);
            String bitrate256kbps = getString(R.string.settings_bitrate_256kbps);
            String bitrate192kbps = getString(R.string.settings_bitrate_192kbps);
            String bitrate160kbps = getString(R.string.settings_bitrate_160kbps);
            String bitrate128kbps = getString(R.string.settings_bitrate_128kbps);
            String bitrate96kbps = getString(R.string.settings_bitrate_96kbps);
            String bitrate64kbps = getString(R.string.settings_bitrate_64kbps);
            String bitrate32kbps = getString(R.string.settings_bitrate_32kbps);

            // Highest rate first: position 0 is 320 kbps and position 7 is 32 kbps, matching
            // setBitrate and onCreate.
            String items[] = new String[] {
                    bitrate320kbps, bitrate256kbps, bitrate192kbps, bitrate160kbps,
                    bitrate128kbps, bitrate96kbps, bitrate64kbps, bitrate32kbps};

            dialogFragment = DialogList.newSingleChoiceInstance(R.string.settings_audiobitrate,
                    items, Preferences.getAudioBitrate(this));

            dialogFragment.setOnItemClickListener(new BitrateClickListener(SettingActivity.this));
            dialogFragment.show(getSupportFragmentManager(), "TAG_DIALOG_BITRATE");
        }
    }

    /**
     * 선택 다이얼로그값 반영
     */
    private void setBitrate(int which){
        // Only the index is stored; turning it into an encoder bit rate is left to the code that
        // reads Preferences.getAudioBitrate.
        Preferences.setAudioBitrate(this, which);

        if(which == 0){
            bitrateView.setText(R.string.settings_bitrate_320kbps);
        }else if(which == 1){
            bitrateView.setText(R.string.settings_bitrate_256kbps);
        }else if(which == 2){
            bitrateView.setText(R.string.settings_bitrate_192kbps);
        }else if(which == 3){
            bitrateView.setText(R.string.settings_bitrate_160kbps);
        }else if(which == 4){
            bitrateView.setText(R.string.settings_bitrate_128kbps);
        }else if(which == 5){
            bitrateView.setText(R.string.settings_bitrate_96kbps);
        }else if(which == 6){
            bitrateView.setText(R.string.settings_bitrate_64kbps);
        }else if(which == 7){
            bitrateView.setText(R.string.settings_bitrate_32kbps);
        }
    }

    /**
     * Static and holding the activity through a WeakReference, so the dialog that keeps this
     * listener does not keep a finished activity from being collected. If the activity is already
     * gone, the choice is dropped and only the dialog closes.
     */
    private static class AutoDeleteClickListener implements DialogInterface.OnClickListener {
        WeakReference<SettingActivity> activityRef;

        AutoDeleteClickListener(SettingActivity activity){
            activityRef = new WeakReference<SettingActivity>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SettingActivity activity = activityRef.get();
            if(activity!=null){
                activity.setAutoDelete(which);
            }
            // Dismissed in every case, so a single tap both applies the choice and closes the
            // list.
            dialog.dismiss();
        }
    }

    /**
     * Same weak-reference pattern as AutoDeleteClickListener, routing the tapped index to
     * setOutputFormat.
     */
    private static class OutputFormatClickListener implements DialogInterface.OnClickListener {
        WeakReference<SettingActivity> activityRef;

        OutputFormatClickListener(SettingActivity activity){
            activityRef = new WeakReference<SettingActivity>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SettingActivity activity = activityRef.get();
            if(activity!=null){
                activity.setOutputFormat(which);
            }
            dialog.dismiss();
        }
    }

    /**
     * Same weak-reference pattern again, routing the tapped index to setBitrate.
     */
    private static class BitrateClickListener implements DialogInterface.OnClickListener {
        WeakReference<SettingActivity> activityRef;

        BitrateClickListener(SettingActivity activity){
            activityRef = new WeakReference<SettingActivity>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SettingActivity activity = activityRef.get();
            if(activity!=null){
                activity.setBitrate(which);
            }
            dialog.dismiss();
        }
    }
}
