package com.module.callrecorder;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.module.callrecorder.activity.MainActivity;
import com.module.callrecorder.callback.PhoneStateReceiver;
import com.module.callrecorder.config.AppConstants;
import com.module.callrecorder.database.CallDatabase;
import com.module.callrecorder.service.ServicePlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The host's part for the tests: the phone's clock, rights, files, service binding and taps. */
public final class TestHost {
    public static final long DAY = 86400000L;

    /** A fresh phone: today's clock, an empty recording folder, no open database, the app just started. */
    public static Application phone() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // A phone keeps one external storage; Robolectric makes a new folder for every test.
        ShadowEnvironment.setExternalStorageDirectory(
                new File(AppConstants.recordingDir).getParentFile().getParentFile().toPath());
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
        clearStatic(CallDatabase.class, "instance");
        // The app registers its call-state listener when it starts, but Robolectric keeps the one
        // of the test before: that one is dropped and the app's start runs again.
        Application application = RuntimeEnvironment.getApplication();
        Field listener = PhoneStateReceiver.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE))
                .listen((PhoneStateListener) listener.get(null), PhoneStateListener.LISTEN_NONE);
        listener.set(null, null);
        File[] old = new File(AppConstants.recordingDir).listFiles();
        if (old != null) {
            for (File file : old) {
                file.delete();
            }
        }
        new File(AppConstants.recordingDir).mkdirs();
        application.onCreate();
        return application;
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        if (field.get(null) instanceof AutoCloseable) {
            ((AutoCloseable) field.get(null)).close();
        }
        field.set(null, null);
    }

    public static void grantRights(Application application) {
        shadowOf(application).grantPermissions(AppConstants.requiredPermissions);
    }

    /** The ServicePlayer that the last bindablePlayer created. */
    public static ServicePlayer player;

    /** Android's part of bindService: the real ServicePlayer, created, hands over its binder. */
    public static ServicePlayer bindablePlayer(Application application) {
        player = Robolectric.buildService(ServicePlayer.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, ServicePlayer.class), player.onBind(null));
        return player;
    }

    /** A recording file of the given size whose duration the phone's decoder reports. */
    public static File recording(String name, long durationMs, int size) throws IOException {
        File file = new File(AppConstants.recordingDir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
        // The phone's media scanner indexes the file.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /** Whether the media store still holds a row for the file. */
    public static boolean mediaRow(File file) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DATA + " = ?",
                new String[]{file.getPath()}, null)) {
            return cursor.getCount() > 0;
        }
    }

    /** Rights granted, player bindable, MainActivity started and its list loaded. */
    public static MainActivity startMain(Application application, int rows) {
        grantRights(application);
        bindablePlayer(application);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() >= Math.min(rows, 2));
        return controller.get();
    }

    /** Lets the phone's clock and main looper run until the condition holds, while background tasks finish. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not reached");
    }

    /** A finger tap on the list row at position. */
    public static void tapRow(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown dialog of the fragment with that tag. */
    public static AlertDialog dialog(FragmentActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        Dialog dialog = fragment == null ? null : fragment.getDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no dialog " + tag);
        }
        return (AlertDialog) dialog;
    }

    /** Taps item which of a list dialog. */
    public static void choose(FragmentActivity activity, String tag, int which) {
        ListView list = dialog(activity, tag).getListView();
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button (AlertDialog.BUTTON_POSITIVE or NEGATIVE) of a dialog. */
    public static void press(FragmentActivity activity, String tag, int button) {
        dialog(activity, tag).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
