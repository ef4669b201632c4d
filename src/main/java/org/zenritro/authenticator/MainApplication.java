package org.zenritro.authenticator;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;

import org.zenritro.authenticator.activities.PasswordQueryActivity;
import org.zenritro.authenticator.services.DataManager;

public class MainApplication extends Application {

    private ApplicationLifecycleObserver lifecycleListener = new ApplicationLifecycleObserver();
    /**
     * Each class appears once, in order of its first add. getTopActivityButNoQueryPw relies on
     * that order.
     */
    private ArrayList<Class> runningActivities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();

        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleListener);
        FirebaseApp.initializeApp(getApplicationContext());

        /* listen to lifecycle callbacks */
        ApplicationLifecycleObserver.setListener(new ApplicationLifecycleObserver.Callback() {
            @Override
            public void onForeground() {

                DataManager dataManager = DataManager.getInstance();

                // Locks the app on every return to foreground while secure storage exists. The
                // back stack check stops a second query screen from being stacked on the first.
                if (dataManager.secureObjectExists() &&
                    !isActivityInBackStack(PasswordQueryActivity.class)){

                    Intent pqIntent = new Intent(MainApplication.this, PasswordQueryActivity.class);
                    // NEW_TASK is needed to start from the application context. CLEAR_TASK drops
                    // the existing task, so back cannot skip the password query.
                    pqIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(pqIntent);
                }
            }

            @Override
            public void onBackground() {

                DataManager dataManager = DataManager.getInstance();
                // Storage is closed on background, so the next foreground has to pass the query
                // again.
                if (dataManager.isSecureObjectEnabled()){

                    /* Application went to background, close password storage */
                    dataManager.closeManager();
                }
            }
        });
    }

    /**
     * Adds Activity to running activity list.
     * It is used to query if activity is running.
     * @param activityClass class name of activity
     */
    public void addThisActivityToRunningActivities(Class activityClass) {

        // A duplicate add is ignored and keeps the class at its original position.
        if (!runningActivities.contains(activityClass)){
            runningActivities.add(activityClass);
        }
    }

    /**
     * Removes Activity from running activity list.
     * @param activityClass class name of activity
     */
    public void removeThisActivityFromRunningActivities(Class activityClass) {

        if (runningActivities.contains(activityClass)){
            runningActivities.remove(activityClass);
        }
    }

    /**
     * Checks if activity is from activity list.
     * @param activityClass class name of activity
     */
    public boolean isActivityInBackStack(Class activityClass) {

        if (runningActivities.contains(activityClass)){
            return true;
        }
        return false;
    }

    /**
     * Returns the most recently added running Activity, except PasswordQueryActivity.
     * @return class type of that activity, returns null if no other
     *         Activity is running.
     */
    public Class getTopActivityButNoQueryPw(){

        // A copy, so removing the query screen leaves the live list untouched.
        ArrayList<Class> tempList = new ArrayList<>(runningActivities);
        /*remove query password activity */
        tempList.remove(PasswordQueryActivity.class);

        // Null when the list is empty or holds only PasswordQueryActivity.
        if(tempList.size() == 0){
            return null;
        }
        return tempList.get(tempList.size()-1);
    }
}
