package com.module.callrecorder;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.module.callrecorder.config.AppConstants;
import com.module.callrecorder.service.ServicePlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would, under Robolectric: the manifest's launcher activity with
 * CallRecorderApplication and the four rights granted, two recordings in the recording folder.
 * Writes target/main-screen.png and prints the rows shown. Not a test: the README's start command
 * runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // The phone's clock shows today's date (Robolectric's own clock starts in 1970).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(AppConstants.requiredPermissions);

        long now = System.currentTimeMillis();
        addRecording("01012345678_incoming_" + (now - 3600000L) + "_.mp3", 65000);
        addRecording("0215551234_outgoing_" + (now - 86400000L) + "_.mp3", 3725000);

        // The host's part of binding: Android would create ServicePlayer and hand over its binder.
        ServicePlayer player = Robolectric.buildService(ServicePlayer.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, ServicePlayer.class), player.onBind(null));

        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < 200 && list.getChildCount() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Started " + launcher.getName() + " with " + application.getClass().getName());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("row " + i + ": " + text(row, R.id.item_tv_name) + " | " + text(row, R.id.item_tv_date)
                    + " | " + text(row, R.id.item_tv_duration) + " | " + text(row, R.id.item_tv_size));
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    /** A recording as the phone would hold it: the file, and the duration its decoder reports. */
    private static void addRecording(String name, long durationMs) throws Exception {
        File dir = new File(AppConstants.recordingDir);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[(int) (durationMs / 100)]);
        }
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
