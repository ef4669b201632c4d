/*
 * Runs the password tasks end to end through AppHost: setting, unlocking, wrong attempts, leaving
 * the app, changing, resetting and rotating. Every test starts from the launcher wizard through
 * setPassword and checks the screen it ends on, toasts, DataManager's state and whether the store
 * file exists. AppTest ends the process after each test, so each one starts as a new install. The
 * package-visible constants and the setPassword, logIn and openSettings helpers are shared with
 * BiometricsJobTest.
 */
package org.zenritro.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.zenritro.authenticator.activities.FirstStartActivity;
import org.zenritro.authenticator.activities.MainActivity;
import org.zenritro.authenticator.activities.PasswordChangeActivity;
import org.zenritro.authenticator.activities.PasswordQueryActivity;
import org.zenritro.authenticator.activities.PasswordSetActivity;
import org.zenritro.authenticator.activities.SecondStartActivity;
import org.zenritro.authenticator.activities.SettingsActivity;
import org.zenritro.authenticator.services.DataManager;

/** J3, J4, J5, J7 and J13: the password jobs from the launcher. */
public class PasswordJobsTest extends AppTest {

    /**
     * Package-visible so BiometricsJobTest uses the same two passwords.
     */
    static final String PASSWORD = "Sommer2024x";
    static final String NEW_PASSWORD = "Winter2025y";

    @Test
    public void settingThePasswordWritesTheStoreAndOpensTheMainScreen() {
        Activity main = setPassword(PASSWORD);
        assertEquals(MainActivity.class, main.getClass());
        // The store file's existence shows the password step wrote it; the reset tests check the
        // opposite.
        assertTrue(secureObjectFile().exists());
    }

    @Test
    public void aRotationKeepsNoTypedPassword() {
        Activity set = AppHost.tap(AppHost.launch(null), R.string.first_start_next);
        AppHost.type(set, R.id.editTextPassword, PASSWORD);
        AppHost.type(set, R.id.editTextPWValidation, PASSWORD);

        // rotate recreates the top screen from its saved state; both fields must come back empty.
        set = AppHost.rotate();
        assertEquals("", ((EditText) set.findViewById(R.id.editTextPassword)).getText().toString());
        assertEquals("", ((EditText) set.findViewById(R.id.editTextPWValidation)).getText().toString());
    }

    @Test
    public void unlockingWithThePasswordOpensTheStoreAndTheMainScreen() {
        setPassword(PASSWORD);
        Activity login = AppHost.relaunch();
        assertEquals(PasswordQueryActivity.class, login.getClass());
        // After a relaunch the store stays closed until the right password is entered.
        assertFalse(DataManager.getInstance().isSecureObjectEnabled());

        Activity main = logIn(login, PASSWORD);
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(DataManager.getInstance().isSecureObjectEnabled());
    }

    @Test
    public void wrongPasswordsWarnAndTheLastAllowedOneResetsTheApp() {
        setPassword(PASSWORD);
        Activity login = AppHost.relaunch();
        // A wrong password opens nothing, so follow returns the same login screen.
        assertEquals(login, logIn(login, "Falsch12345"));
        // The attempts count down: after the first wrong entry the screen shows three left, after
        // the third one left, and the fourth resets the app.
        assertTrue(AppHost.visibleTexts(login).contains(login.getString(R.string.three_attempts_left)));
        logIn(login, "Falsch12345");
        logIn(login, "Falsch12345");
        assertTrue(AppHost.visibleTexts(login).contains(login.getString(R.string.one_attempt_left)));

        Activity reset = logIn(login, "Falsch12345");
        assertEquals(SecondStartActivity.class, reset.getClass());
        // getIntExtra falls back to 0, so a missing STEP extra fails this check as well.
        assertEquals(3, reset.getIntent().getIntExtra("STEP", 0));
        assertFalse(secureObjectFile().exists());
    }

    @Test
    public void leavingTheAppClosesTheStoreAndReturningShowsTheLogin() {
        setPassword(PASSWORD);
        // background moves the top screen to CREATED and runs the main looper for one second
        // before the store is checked.
        AppHost.background();
        assertFalse(DataManager.getInstance().isSecureObjectEnabled());
        assertEquals(PasswordQueryActivity.class, AppHost.foreground().getClass());
    }

    @Test
    public void changingThePasswordOpensTheStoreWithTheNewOneOnly() {
        PasswordChangeActivity change = openPasswordChange(setPassword(PASSWORD));
        // submitNewPassword fills only the new password fields, so the old password is typed here
        // first.
        AppHost.type(change, R.id.editTextOldPassword, PASSWORD);
        Activity main = submitNewPassword(change, NEW_PASSWORD);

        assertEquals(MainActivity.class, main.getClass());
        assertEquals(change.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        assertFalse(DataManager.getInstance().verifyPassword(PASSWORD));
        assertTrue(DataManager.getInstance().verifyPassword(NEW_PASSWORD));
    }

    @Test
    public void thePasswordChangeScreenStillFollowsTheTypingAfterARotation() {
        // The rotation comes after the change screen opens, so the typing below reaches the
        // recreated screen.
        openPasswordChange(setPassword(PASSWORD));
        Activity change = AppHost.rotate();
        AppHost.type(change, R.id.editTextOldPassword, PASSWORD);
        AppHost.type(change, R.id.editTextPassword, NEW_PASSWORD);
        // A progress above 5 shows the strength bar reacts to typing on the recreated screen.
        assertTrue(((ProgressBar) change.findViewById(R.id.progressBarPassword)).getProgress() > 5);

        assertEquals(MainActivity.class, submitNewPassword(change, NEW_PASSWORD).getClass());
        assertTrue(DataManager.getInstance().verifyPassword(NEW_PASSWORD));
    }

    @Test
    public void theDefaultPasswordIsChangedWithoutAskingForTheOldOne() {
        setPassword(RuntimeEnvironment.getApplication().getString(R.string.default_password));
        Activity change = AppHost.relaunch();
        assertEquals(PasswordChangeActivity.class, change.getClass());
        // With the default password the relaunch opens the change screen directly, and it has no
        // old password field at all.
        assertEquals(null, change.findViewById(R.id.editTextOldPassword));

        assertEquals(MainActivity.class, submitNewPassword(change, NEW_PASSWORD).getClass());
        assertTrue(DataManager.getInstance().verifyPassword(NEW_PASSWORD));
        assertFalse(DataManager.getInstance().isDefaultPassword());
    }

    @Test
    public void aWrongOldPasswordChangesNothing() {
        PasswordChangeActivity change = openPasswordChange(setPassword(PASSWORD));
        AppHost.type(change, R.id.editTextOldPassword, "Falsch12345");
        AppHost.type(change, R.id.editTextPassword, NEW_PASSWORD);
        AppHost.type(change, R.id.editTextPWValidation, NEW_PASSWORD);
        // Clicked directly, not through submitNewPassword, so no confirmation dialog is answered;
        // the wrong old password is reported by a toast.
        change.findViewById(R.id.buttonSetPassword).performClick();

        assertEquals(change.getString(R.string.password_old_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(DataManager.getInstance().verifyPassword(PASSWORD));
        assertFalse(DataManager.getInstance().verifyPassword(NEW_PASSWORD));
    }

    @Test
    public void resettingTheAppDeletesTheStoreAndShowsTheWizardAgain() {
        Activity settings = openSettings(setPassword(PASSWORD));
        AppHost.tapPreference(settings, "reset");
        // Confirms the reset question; the app then goes back to FirstStartActivity with the store
        // file deleted.
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(FirstStartActivity.class, AppHost.follow().getClass());
        assertFalse(secureObjectFile().exists());
    }

    @Test
    public void theResetQuestionClosesOnARotationAndResetsNothing() {
        Activity settings = openSettings(setPassword(PASSWORD));
        AppHost.tapPreference(settings, "reset");

        // Recreating settings while the question is open must keep the settings screen and leave
        // the store file in place.
        assertEquals(SettingsActivity.class, AppHost.rotate().getClass());
        assertTrue(secureObjectFile().exists());
    }

    /**
     * From a fresh launch through the wizard to the password set screen, then sets the password,
     * declining biometrics where the device offers them.
     */
    static Activity setPassword(String password) {
        Activity set = AppHost.tap(AppHost.launch(null), R.string.first_start_next);
        assertEquals(PasswordSetActivity.class, set.getClass());
        submitNewPassword(set, password);
        // Lets the dialog appear before checking. If biometrics are offered, they are declined; if
        // not, nothing is tapped.
        ShadowLooper.idleMainLooper();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            AppHost.tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        }
        return AppHost.follow();
    }

    static Activity logIn(Activity login, String password) {
        AppHost.type(login, R.id.editTextPassword, password);
        // Taps whatever visible view shows the login text; on a wrong password follow returns the
        // same login screen.
        return AppHost.tap(login, R.string.login);
    }

    private static PasswordChangeActivity openPasswordChange(Activity main) {
        // The cast holds only if the password_change preference opens a PasswordChangeActivity.
        return (PasswordChangeActivity) AppHost.tapPreference(openSettings(main), "password_change");
    }

    static Activity openSettings(Activity main) {
        // The options button on the main screen opens settings, which follow returns.
        main.findViewById(R.id.imageButtonOptions).performClick();
        return AppHost.follow();
    }

    private static Activity submitNewPassword(Activity screen, String password) {
        AppHost.type(screen, R.id.editTextPassword, password);
        AppHost.type(screen, R.id.editTextPWValidation, password);
        screen.findViewById(R.id.buttonSetPassword).performClick();
        // Only the change screen has its confirmation dialog answered here; a dialog on the set
        // screen is left for setPassword to handle.
        if (screen instanceof PasswordChangeActivity) {
            AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        return AppHost.follow();
    }

    private static File secureObjectFile() {
        // The store file in the no-backup directory; its existence tells whether the store was
        // written or deleted.
        return new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "secobj.bin");
    }
}
