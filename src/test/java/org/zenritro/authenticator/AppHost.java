package org.zenritro.authenticator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.zenritro.authenticator.services.DataManager;

/**
 * The Android host's part under Robolectric: it creates the manifest's providers as a process
 * start does, starts the launcher as a tap on the icon does, and keeps the app's task as the
 * system would: each screen the app asks for is started on top, the one below is stopped,
 * finished screens are destroyed, CLEAR_TASK empties the task and singleTop reuses the top.
 */
public final class AppHost {

    private static final List<ActivityController<? extends Activity>> TASK = new ArrayList<>();
    private static final List<Intent> OUTSIDE = new ArrayList<>();
    private static Application providersOf;
    private static final ExecutorService NETWORK = Executors.newCachedThreadPool();
    private static final AtomicInteger RUNNING = new AtomicInteger();

    private AppHost() {
    }

    /** Launches the manifest's launcher activity, with optional extras, and follows the screens it opens. */
    public static Activity launch(Intent extras) {
        Application app = RuntimeEnvironment.getApplication();
        if (providersOf != app) {
            installProviders(app);
            ShadowPausedAsyncTask.overrideExecutor(task -> {
                RUNNING.incrementAndGet();
                NETWORK.execute(() -> {
                    try {
                        task.run();
                    } finally {
                        RUNNING.decrementAndGet();
                    }
                });
            });
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            launch.putExtras(extras);
        }
        start(launch);
        return follow();
    }

    /** Starts every activity of this app asked for since the last call; returns the screen on top. */
    public static Activity follow() {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                start(next);
            } else {
                OUTSIDE.add(next);
            }
            idle();
        }
        settle();
        return TASK.isEmpty() ? null : top().get();
    }

    /** The last intent the app sent outside itself (a browser, the system settings, home). */
    public static Intent lastOutsideIntent() {
        return OUTSIDE.isEmpty() ? null : OUTSIDE.get(OUTSIDE.size() - 1);
    }

    /** Answers the app's last permission request as the user does in the system dialog. */
    public static Activity answerPermissionRequest(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return follow();
    }

    /** Sends the app to the background, as the home button does. */
    public static void background() {
        if (!TASK.isEmpty()) {
            moveTo(top(), Lifecycle.State.CREATED);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Brings the app back to the screen that was left; returns the screen then on top. */
    public static Activity foreground() {
        moveTo(top(), Lifecycle.State.RESUMED);
        return follow();
    }

    /** Leaves the app and closes all its screens, as swiping it away does. */
    public static void close() {
        background();
        for (ActivityController<? extends Activity> controller : TASK) {
            moveTo(controller, Lifecycle.State.DESTROYED);
        }
        TASK.clear();
    }

    /** Closes the app, then launches it again from its icon. */
    public static Activity relaunch() {
        close();
        return launch(null);
    }

    /** Turns the device: the screen on top is recreated from its saved state, as a rotation does. */
    public static Activity rotate() {
        top().recreate();
        return follow();
    }

    /** Presses the back button on the screen and follows what it opens. */
    public static Activity back(Activity activity) {
        activity.onBackPressed();
        return follow();
    }

    /**
     * Ends the app's process between tests: the next test starts as a new install in a new
     * process would, with the app's singletons, the process lifecycle and the keystore fresh.
     */
    public static void endProcess() throws Exception {
        TASK.clear();
        OUTSIDE.clear();
        setStatic(Tokens.class, "instance", new Tokens());
        setStatic(DataManager.class, "instance", new DataManager());
        LifecycleOwner process = ProcessLifecycleOwner.get();
        for (Field field : ProcessLifecycleOwner.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (field.getType() == int.class) {
                field.setInt(process, 0);
            } else if (field.getType() == boolean.class) {
                field.setBoolean(process, true);
            } else if (field.getType() == LifecycleRegistry.class) {
                field.set(process, new LifecycleRegistry(process));
            }
        }
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        for (String alias : Collections.list(keyStore.aliases())) {
            keyStore.deleteEntry(alias);
        }
    }

    /** Types the text into the EditText with the given id. */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the visible view that shows the given text, as a finger would, and follows what it opens. */
    public static Activity tap(Activity activity, int textId) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(textId));
        if (view == null) {
            throw new AssertionError("nothing shows " + activity.getString(textId));
        }
        view.performClick();
        return follow();
    }

    /** Taps the view with the given id and follows what it opens. */
    public static Activity click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return follow();
    }

    /** Taps an entry of the preference screen in settings_container and follows what it opens. */
    public static Activity tapPreference(Activity activity, String key) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_container);
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        return follow();
    }

    /** Types the text into the input field of the dialog shown last. */
    public static void typeInDialog(String text) {
        ShadowLooper.idleMainLooper();
        ((EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class)).setText(text);
    }

    /**
     * The user's finger on the sensor: the biometric prompt on screen succeeds. The app's callback
     * runs on its own executor; this waits until the condition holds, then follows what it opened.
     */
    public static Activity authenticate(Activity activity, BooleanSupplier done) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return follow();
    }

    /** True once the app has asked to start a screen. */
    public static boolean screenRequested() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
    }

    /** Taps a button of the dialog shown last (DialogInterface.BUTTON_POSITIVE and the others). */
    public static void tapDialogButton(int which) {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The texts of the visible TextViews of the activity's window, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The texts of the visible TextViews under the view, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    /** Runs the main looper until the app's background tasks (its requests) are done. */
    private static void idle() {
        do {
            while (RUNNING.get() > 0) {
                Thread.yield();
            }
            ShadowLooper.idleMainLooper();
        } while (RUNNING.get() > 0);
    }

    private static void start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> controller : TASK) {
                controller.get().finish();
            }
            settle();
        }
        try {
            ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            if (!TASK.isEmpty() && top().get().getClass().getName().equals(info.name)
                    && !top().get().isFinishing() && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
                top().newIntent(intent);
                return;
            }
            if (!TASK.isEmpty() && state(top()) == Lifecycle.State.RESUMED) {
                top().pause();
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
            TASK.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Destroys finished screens, stops the covered ones and resumes the one on top. */
    private static void settle() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(TASK)) {
            if (controller.get().isFinishing()) {
                moveTo(controller, Lifecycle.State.DESTROYED);
                TASK.remove(controller);
            }
        }
        for (int i = 0; i < TASK.size(); i++) {
            moveTo(TASK.get(i), i == TASK.size() - 1 ? Lifecycle.State.RESUMED : Lifecycle.State.CREATED);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void moveTo(ActivityController<? extends Activity> controller, Lifecycle.State target) {
        Lifecycle.State state = state(controller);
        if (state == Lifecycle.State.DESTROYED || state == target) {
            return;
        }
        if (target.isAtLeast(Lifecycle.State.STARTED)) {
            if (state == Lifecycle.State.CREATED) {
                controller.restart();
            }
            if (target == Lifecycle.State.RESUMED) {
                controller.resume();
            }
            return;
        }
        if (state == Lifecycle.State.RESUMED) {
            controller.pause();
        }
        if (state(controller) == Lifecycle.State.STARTED) {
            controller.stop();
        }
        if (target == Lifecycle.State.DESTROYED) {
            controller.destroy();
        }
    }

    private static Lifecycle.State state(ActivityController<? extends Activity> controller) {
        return ((LifecycleOwner) controller.get()).getLifecycle().getCurrentState();
    }

    private static ActivityController<? extends Activity> top() {
        return TASK.get(TASK.size() - 1);
    }

    /** Creates the content providers of the manifest, as the system does when the process starts. */
    @SuppressWarnings("unchecked")
    private static void installProviders(Application app) {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        providersOf = app;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The first visible view that shows the text (a String) or is of the type (a Class). */
    private static View find(View view, Object textOrType) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (textOrType instanceof Class ? ((Class<?>) textOrType).isInstance(view)
                : view instanceof TextView && ((String) textOrType).contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), textOrType);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
