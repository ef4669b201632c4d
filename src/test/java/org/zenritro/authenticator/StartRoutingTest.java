/*
 * Checks which screen the launcher opens for each stored state: the wizard when nothing is stored,
 * the login for a stored password, and a forced change for the default password. The stored cases
 * set the password first and then relaunch.
 */
package org.zenritro.authenticator;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.zenritro.authenticator.activities.FirstStartActivity;
import org.zenritro.authenticator.activities.PasswordChangeActivity;
import org.zenritro.authenticator.activities.PasswordQueryActivity;

/** J1: the launcher routes by what is stored. */
public class StartRoutingTest extends AppTest {

    @Test
    public void launchWithNoStoredDataOpensTheWizard() {
        Activity screen = AppHost.launch(null);
        assertEquals(FirstStartActivity.class, screen.getClass());
    }

    @Test
    public void launchWithStoredDataShowsTheLogin() {
        PasswordJobsTest.setPassword(PasswordJobsTest.PASSWORD);
        assertEquals(PasswordQueryActivity.class, AppHost.relaunch().getClass());
    }

    @Test
    public void launchWhileTheDefaultPasswordIsSetForcesAPasswordChange() {
        PasswordJobsTest.setPassword(RuntimeEnvironment.getApplication().getString(R.string.default_password));
        assertEquals(PasswordChangeActivity.class, AppHost.relaunch().getClass());
    }

    @Test
    public void launchWithNoStoreWhileTheWizardIsOpenReturnsToTheWizard() {
        // A second launch while the wizard is open, with nothing yet stored, must give the wizard
        // again.
        AppHost.launch(null);
        assertEquals(FirstStartActivity.class, AppHost.launch(null).getClass());
    }
}
