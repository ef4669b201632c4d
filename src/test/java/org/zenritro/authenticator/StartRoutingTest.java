package org.zenritro.authenticator;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenritro.authenticator.activities.FirstStartActivity;

/** J1: the launcher routes by what is stored. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

    @Test
    public void launchWithNoStoredDataOpensTheWizard() {
        Activity screen = AppHost.launch(null);
        assertEquals(FirstStartActivity.class, screen.getClass());
    }
}
