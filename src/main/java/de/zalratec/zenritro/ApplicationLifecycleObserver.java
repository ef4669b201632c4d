/*
 * Tracks whether the app is in the foreground by reacting to ON_START and ON_STOP events. The flag
 * and the single listener are static, so every instance and caller shares them. Each transition
 * sets the flag before it notifies the listener, so a callback that reads isInBackground already
 * sees the new state.
 */
package de.zalratec.zenritro;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

public class ApplicationLifecycleObserver implements LifecycleObserver {
    public interface Callback {
        void onForeground();
        void onBackground();
    }

    private static Callback listener = null;
    /**
     * Starts true, so the app counts as in the background until the first ON_START arrives.
     */
    private static boolean inBackground = true;

    public ApplicationLifecycleObserver() {
    }

    public static Callback getListener() {
        return listener;
    }

    public static void setListener(Callback listener) {
        ApplicationLifecycleObserver.listener = listener;
    }

    public static boolean isInBackground() {
        return inBackground;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        // app moved to foreground
        inBackground = false;
        // No listener may be set yet; the flag still updates.
        if (listener != null) {
            listener.onForeground();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        // app moved to background
        inBackground = true;
        if (listener != null) {
            listener.onBackground();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {

    }

}
