/*
 * Drives the biometric unlock end to end through AppHost, with Robolectric's biometric manager and
 * prompt shadows acting as the sensor and the user's finger. Before every test the keyguard is
 * marked secure, and AppTest ends the process afterwards, so each test starts as a fresh install.
 * Most tests first set a password and accept biometrics, then relaunch and check whether the
 * prompt alone reaches MainActivity. The password values and the settings, login and set-password
 * helpers come from PasswordJobsTest, so both classes walk the same screens.
 */
package org.zenritro.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zenritro.authenticator.activities.MainActivity;
import org.zenritro.authenticator.activities.PasswordQueryActivity;
import org.zenritro.authenticator.activities.SettingsActivity;
import org.zenritro.authenticator.services.DataManager;
import org.zenritro.authenticator.utils.BiometricsHelper;

/** J6: biometrics, with Robolectric's biometric shadows as the sensor and the user's finger. */
public class BiometricsJobTest extends AppTest {

    private static final String PASSWORD = PasswordJobsTest.PASSWORD;

    /**
     * Runs before each test, so every test sees a device whose lock screen is secured.
     */
    @Before
    public void secureLockScreen() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    }

    @Test
    public void aPasswordSetWithBiometricsLetsALaterLaunchUnlockThroughThePromptAlone() throws Exception {
        assertEquals(MainActivity.class, setPasswordWithBiometrics().getClass());

        Activity login = AppHost.relaunch();
        assertEquals(PasswordQueryActivity.class, login.getClass());
        // Right after the relaunch the store must still be closed; only the prompt's success below
        // may open it.
        assertFalse(DataManager.getInstance().isSecureObjectEnabled());
        // authenticate succeeds the prompt, then polls screenRequested up to 1000 times at 10 ms.
        // It returns once the app has asked for a screen, here MainActivity.
        Activity main = AppHost.authenticate(login, AppHost::screenRequested);
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(DataManager.getInstance().isSecureObjectEnabled());
    }

    @Test
    public void aPasswordChangeCanceledAtThePromptKeepsTheBiometricUnlock() throws Exception {
        Activity settings = PasswordJobsTest.openSettings(setPasswordWithBiometrics());
        Activity change = AppHost.tapPreference(settings, "password_change");
        AppHost.type(change, R.id.editTextOldPassword, PASSWORD);
        AppHost.type(change, R.id.editTextPassword, PasswordJobsTest.NEW_PASSWORD);
        AppHost.type(change, R.id.editTextPWValidation, PasswordJobsTest.NEW_PASSWORD);
        change.findViewById(R.id.buttonSetPassword).performClick();
        // The positive button confirms the change. The prompt that follows is then ended with a
        // user-cancel error instead of a finger.
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "");

        // The relaunch still unlocks through the prompt alone, so the canceled change left the
        // earlier biometric unlock in place.
        Activity main = AppHost.authenticate(AppHost.relaunch(), AppHost::screenRequested);
        assertEquals(MainActivity.class, main.getClass());
    }

    @Test
    public void switchingBiometricsOffInSettingsBringsBackThePassword() throws Exception {
        Activity settings = PasswordJobsTest.openSettings(setPasswordWithBiometrics());
        // Biometrics are on at this point, so this tap switches them off, which the toast
        // confirms.
        AppHost.tapPreference(settings, "biometrics");
        assertEquals(settings.getString(R.string.biometrics_disabled_successful_text), ShadowToast.getTextOfLatestToast());

        // Clears the prompt shadow, so the null check below only sees a prompt shown after the
        // relaunch.
        ShadowBiometricPrompt.reset();
        Activity login = AppHost.relaunch();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertEquals(View.GONE, login.findViewById(R.id.biometrics_icon).getVisibility());
        assertEquals(MainActivity.class, PasswordJobsTest.logIn(login, PASSWORD).getClass());
    }

    @Test
    public void switchingBiometricsOnInSettingsTakesThePasswordAndThePrompt() throws Exception {
        Activity settings = PasswordJobsTest.openSettings(PasswordJobsTest.setPassword(PASSWORD));
        AppHost.tapPreference(settings, "biometrics");
        // Switching on asks for the password in a dialog before the prompt appears.
        AppHost.typeInDialog(PASSWORD);
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Settings opens no screen here, so the wait condition is the biometrics setting itself
        // rather than screenRequested.
        AppHost.authenticate(settings, () -> BiometricsHelper.isBiometricsEnabled(settings));
        assertTrue(BiometricsHelper.isBiometricsEnabled(settings));

        Activity main = AppHost.authenticate(AppHost.relaunch(), AppHost::screenRequested);
        assertEquals(MainActivity.class, main.getClass());
    }

    @Test
    public void biometricsEnrolledAfterSetupAreOfferedOnceOnTheMainScreen() throws Exception {
        ShadowBiometricManager sensor = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // The sensor cannot authenticate while the password is set and can afterwards, as if a
        // finger were enrolled later.
        sensor.setCanAuthenticate(false);
        PasswordJobsTest.setPassword(PASSWORD);
        sensor.setCanAuthenticate(true);

        Activity main = PasswordJobsTest.logIn(AppHost.relaunch(), PASSWORD);
        // The first login after enrolment shows a dialog on the main screen; its positive button
        // leads to SettingsActivity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingsActivity.class, AppHost.follow().getClass());

        // Clears the dialog shadow, so a null latest dialog proves the second login offered
        // nothing.
        ShadowDialog.reset();
        PasswordJobsTest.logIn(AppHost.relaunch(), PASSWORD);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Sets the password from the launcher, accepts biometrics and confirms with the finger. */
    private static Activity setPasswordWithBiometrics() throws Exception {
        Activity set = AppHost.tap(AppHost.launch(null), R.string.first_start_next);
        AppHost.type(set, R.id.editTextPassword, PASSWORD);
        AppHost.type(set, R.id.editTextPWValidation, PASSWORD);
        set.findViewById(R.id.buttonSetPassword).performClick();
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Returns once the app asks for the next screen after the finger succeeds.
        return AppHost.authenticate(set, AppHost::screenRequested);
    }
}
