package org.zenritro.authenticator;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

/**
 * Registered with ProcessLifecycleOwner in MainApplication, so ON_START and ON_STOP here track the
 * whole app, not a single activity.
 */
public class ApplicationLifecycleObserver implements LifecycleObserver {

    /** shows if some activity of Application is in background */
    private static boolean inBackground = true;
    /**
     * Only one listener is held; setting a new one replaces the old. It may be null, and then
     * events only update inBackground.
     */
    private static Callback listener;

    /**
     * Returns Listener which receives callbacks if Application is
     * switching to background or foreground.
     * @return Lifecycle Callback Listener
     **/
    public static Callback getListener() {
        return listener;
    }

    /**
     * Adds a listener to receive callback if application is
     * switching in background or foreground.
     **/
    public static void setListener(Callback listener) {
        ApplicationLifecycleObserver.listener = listener;
    }

    /**
     * This is true until the first ON_START arrives.
     */
    public static boolean isInBackground() {
        return inBackground;
    }

    /**
     * Puts Application in foreground and callback listener.
     * Called by Android. Don't call manually.
     **/
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {

        // Application is now in Foreground
        inBackground = false;

        // Read into a local so a setListener(null) between the null check and the call cannot
        // cause a NullPointerException.
        Callback listener = ApplicationLifecycleObserver.listener;
        if (listener != null){
            listener.onForeground();
        }
    }

    /**
     * Puts Application in background and callback listener.
     * Called by Android. Don't call manually.
     **/
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {

        // Application is now in Background
        inBackground = true;

        Callback listener = ApplicationLifecycleObserver.listener;
        if (listener != null){
            listener.onBackground();
        }
    }

    /**
     * Pause and resume are received but change nothing; only start and stop move the state.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {

    }

    /**  Listener for Application Lifecycle */
    public interface Callback{
        /** called on foreground */
        void onForeground();
        /** called on background */
        void onBackground();
    }
}
