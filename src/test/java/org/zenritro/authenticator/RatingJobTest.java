/*
 * Drives the rating prompt that follows a successful challenge against a local BankServer that
 * serves app settings with feedback enabled. Each test uses answerAChallenge to pair and confirm a
 * QR-TAN token, confirm a transfer challenge and open the satisfied dialog, then answers that
 * dialog with one of its three buttons. Every branch must end with the progress screen finishing.
 * The positive button must record that the store rating was offered, the negative one must lead to
 * a not-satisfied dialog, and the neutral one must postpone the prompt.
 */
package org.zenritro.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zenritro.authenticator.utils.Utils;

import stubs.server.BankServer;

/** J16: the rating prompt after a confirmed challenge succeeds, with the bank's feedback setting on. */
public class RatingJobTest extends AppTest {

    private BankServer server;

    @Before
    public void startServer() throws Exception {
        server = new BankServer(0);
        server.serveAppSettings(true);
        // Granted before any screen opens, so the main screen reached after setting the password
        // finds the camera allowed instead of asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aSatisfiedUserIsHandedToTheStoresReviewFlow() throws Exception {
        Activity progress = answerAChallenge();
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Utils.getAppStoreRatingOffered(progress));
        assertTrue(progress.isFinishing());
    }

    @Test
    public void anUnsatisfiedUserGetsTheNotSatisfiedDialog() throws Exception {
        Activity progress = answerAChallenge();
        AppHost.tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(progress.getString(R.string.user_not_satisfied_title)));
        // This second negative tap answers the not-satisfied dialog; only after it is the progress
        // screen expected to finish.
        AppHost.tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(progress.isFinishing());
    }

    @Test
    public void laterPostponesThePromptByThirtyDays() throws Exception {
        Activity progress = answerAChallenge();
        long now = System.currentTimeMillis();
        AppHost.tapDialogButton(DialogInterface.BUTTON_NEUTRAL);
        long postponed = Utils.getAppStoreRatingPostponedUntil(progress) - now;
        // The expected offset is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is above the
        // int maximum, hence the long literal. The 60,000 ms tolerance covers the time between
        // reading now and the tap.
        assertTrue(Math.abs(postponed - 30L * 24 * 60 * 60 * 1000) < 60_000);
        assertTrue(progress.isFinishing());
    }

    /** Pairs a QR-TAN token, confirms a challenge and taps done on the success screen. */
    private Activity answerAChallenge() throws Exception {
        Activity main = PasswordJobsTest.setPassword(PasswordJobsTest.PASSWORD);
        String pairing = server.pairingQr(false);
        String serial = BankServer.serialOf(pairing);
        main = AppHost.tap(TokenJobsTest.scan(main, pairing), R.string.done);
        main = AppHost.click(TokenJobsTest.scan(main, server.challengeQr(serial, "pair", "Freischaltung")), R.id.buttonProgress);
        Activity challenge = TokenJobsTest.scan(main, server.challengeQr(serial, "free", "Überweisung"));
        Activity progress = AppHost.tap(challenge, R.string.confirm);
        // Polls up to 200 times at 50 ms, ten seconds in all, until the feedback flag is stored.
        // The loop stops as soon as it is set. If it never is, the loop ends and the title
        // assertion below fails.
        for (int i = 0; i < 200 && !Utils.getFeedback1822Allowed(progress); i++) {
            Thread.sleep(50);
        }
        AppHost.click(progress, R.id.buttonProgress);
        assertEquals(progress.getString(R.string.user_satisfied_title), title(ShadowDialog.getLatestDialog()));
        return progress;
    }

    private static CharSequence title(Dialog dialog) {
        // Reads the title from the AppCompat alert layout's alertTitle view, so it only works for
        // AppCompat dialogs.
        return ((android.widget.TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText();
    }
}
