package de.zalratec.zenritro;

import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Intent;

import com.google.firebase.FirebaseApp;

import de.zalratec.zenritro.activities.PasswordQueryActivity;

public class MainApplication extends Application {

    //create an observer that watches the app lifecycle
    private ApplicationLifecycleObserver lifecycleListener = new ApplicationLifecycleObserver();


    @Override public void onCreate() {
        super.onCreate();

        //subscribe our ApplicationLifecycleObserver to receive app lifecycle events
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleListener);

        FirebaseApp.initializeApp(getApplicationContext());
        // Every return to the foreground, the first start included, opens PasswordQueryActivity,
        // so the password is asked again after the app was in the background.
        ApplicationLifecycleObserver.setListener(new ApplicationLifecycleObserver.Callback() {

            @Override
            public void onForeground() {
                // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called on the
                // application, not from an activity.
                Intent intent = new Intent(MainApplication.this, PasswordQueryActivity.class);
                // kill all activities on top
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // restart activity as single top
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // forward result
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                // create new task
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // remove from history
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // remove from recent apps
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
            }

            // Nothing happens on background; the password query is shown on the next foreground.
            @Override
            public void onBackground() {}
        });
    }
}
