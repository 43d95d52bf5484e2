/*
 * Sets up process-wide state when the application starts by initializing the shared context,
 * registering the phone-state receiver and creating notification channels on newer Android
 * versions.
 */
package kr.co.galbenix.callrecorder;

import android.app.Application;
import android.os.Build;

import com.module.callrecorder.callback.PhoneStateReceiver;
import com.module.callrecorder.util.AppContext;
import com.module.callrecorder.util.NotificationHelper;

public class CallRecorderApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this);
        PhoneStateReceiver.register(this);

        // Notification channels exist only from Android 8.0 (API 26), so older devices skip their
        // creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.createMessageChannel(this);
            NotificationHelper.createOngoingChannel(this);
        }
    }
}
