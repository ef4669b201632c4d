/*
 * Pairs tokens and answers challenges end to end against a local BankServer. QR texts built by the
 * server are handed to MainActivity as if scanned, and each test follows the resulting screens,
 * checking both what they show and what the server recorded. A QR-TAN token is paired by scanning
 * a pairing code and then a pairing challenge. A push token is confirmed when the main screen's
 * refresh fetches its challenge. The serial field carries the token serial from pairing to the
 * calls that add challenges, and Tokens.getInstance().get(0) is read as the token the test
 * created, or null if none was stored.
 */
package org.zenritro.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import de.zalratec.zenritro.Token;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.zenritro.authenticator.activities.ErrorActivity;
import org.zenritro.authenticator.activities.MainActivity;
import org.zenritro.authenticator.activities.PasswordQueryActivity;
import org.zenritro.authenticator.activities.ProgressActivity;
import org.zenritro.authenticator.activities.ShowTanActivity;
import org.zenritro.authenticator.activities.ValidateChallengeActivity;
import org.zenritro.authenticator.views.ExpandableTextView;

import stubs.secobj.Protocol;
import stubs.server.BankServer;

/** J8 to J12 and J17: tokens and challenges against the bank server stand-in. */
public class TokenJobsTest extends AppTest {

    private BankServer server;

    @Before
    public void startServer() throws Exception {
        server = new BankServer(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void pairingAQrTanTokenTakesTwoScans() {
        Activity main = PasswordJobsTest.setPassword(PasswordJobsTest.PASSWORD);
        String pairing = server.pairingQr(false);

        // The first scan only pairs the token: it is stored as PAIRED, and after done the main
        // screen shows the label for the second step.
        Activity progress = scan(main, pairing);
        assertEquals(ProgressActivity.class, progress.getClass());
        assertEquals(Token.TokenStatus.PAIRED, Tokens.getInstance().get(0).getStatus());
        main = AppHost.tap(progress, R.string.done);
        assertTrue(AppHost.visibleTexts(main).contains(main.getString(R.string.progress_2_label)));

        // The second scan is a pair-type challenge for the same serial. Answering it makes the
        // token CONFIRMED and the server marks the serial confirmed.
        String serial = BankServer.serialOf(pairing);
        progress = scan(main, server.challengeQr(serial, "pair", "Freischaltung"));
        assertEquals(Token.TokenStatus.CONFIRMED, Tokens.getInstance().get(0).getStatus());
        assertTrue(server.isConfirmed(serial));
        assertTrue(AppHost.visibleTexts(progress).contains(progress.getString(R.string.activation_successful)));
    }

    @Test
    public void aQrTanChallengeIsShownAndItsTanSentToTheServer() {
        Activity main = pairQrTan();
        String qr = server.challengeQr(serial, "free", "Überweisung 100 EUR an Max Muster");
        Activity challenge = scan(main, qr);
        assertEquals(ValidateChallengeActivity.class, challenge.getClass());
        assertTrue(AppHost.visibleTexts(challenge).contains("Überweisung 100 EUR an Max Muster"));

        Activity progress = AppHost.tap(challenge, R.string.confirm);
        // The server files each answer under the challenge's tr parameter, read here from the chal
        // part of the lseqr QR text.
        assertEquals("accepted", server.answerOf(Protocol.lseqr(qr, "chal").get("tr")));
        assertTrue(AppHost.visibleTexts(progress).contains(progress.getString(R.string.send_success)));
    }

    @Test
    public void withAutoTanOffAndExpertModeOnTheTanIsShownToTypeInByHand() {
        // The two taps switch auto-TAN off and expert mode on.
        Activity settings = PasswordJobsTest.openSettings(pairQrTan());
        AppHost.tapPreference(settings, settings.getString(R.string.pref_key_autotan));
        AppHost.tapPreference(settings, settings.getString(R.string.pref_key_expert));
        Activity main = AppHost.back(settings);

        String qr = server.challengeQr(serial, "free", "Dauerauftrag ändern");
        Activity challenge = scan(main, qr);
        String tr = Protocol.lseqr(qr, "chal").get("tr");
        String tan = ((TextView) challenge.findViewById(R.id.textViewTan)).getText().toString();
        assertTrue(AppHost.visibleTexts(challenge).containsAll(List.of(tan, "127.0.0.1")));

        Activity shown = AppHost.tap(challenge, R.string.confirm);
        assertEquals(ShowTanActivity.class, shown.getClass());
        // The TAN is shown split after its third character, so 123456 would appear as "123 456".
        // Nothing is sent, so the server holds no answer, and the TAN is only accepted when
        // checked as typed.
        assertTrue(AppHost.visibleTexts(shown).contains(tan.substring(0, 3) + " " + tan.substring(3)));
        assertEquals(null, server.answerOf(tr));
        assertTrue(server.checkTypedTan(tr, tan));
    }

    @Test
    public void pairingAPushTokenIsConfirmedByTheRefresh() {
        Activity main = PasswordJobsTest.setPassword(PasswordJobsTest.PASSWORD);
        String pairing = server.pairingQr(true);
        serial = BankServer.serialOf(pairing);

        Activity progress = scan(main, pairing);
        assertEquals(Token.TokenStatus.PAIRED, Tokens.getInstance().get(0).getStatus());
        // After the scan a push token stays PAIRED and the progress screen shows the push
        // registration text. Only the refresh on the main screen confirms it.
        assertTrue(AppHost.visibleTexts(progress).contains(progress.getString(R.string.main_reg_start_push)));

        main = AppHost.tap(progress, R.string.done);
        main = AppHost.tap(main, R.string.refresh);
        assertEquals(Token.TokenStatus.CONFIRMED, Tokens.getInstance().get(0).getStatus());
        assertTrue(server.isConfirmed(serial));
    }

    @Test
    public void aPushTokenStaysPairedWhileItsConfirmationFails() {
        Activity main = PasswordJobsTest.setPassword(PasswordJobsTest.PASSWORD);
        String pairing = server.pairingQr(true);
        serial = BankServer.serialOf(pairing);
        scan(main, pairing);
        // The confirmation challenge is added and its URL read while the server still runs.
        // Stopping the server and closing the app then makes the later request fail.
        String url = server.challengeUrl(server.addPushChallenge(serial, "Aktivierung des Push-Tokens"));
        server.stop();
        AppHost.close();

        // Launching with a url extra, as a tapped notification does, leads past the login to that
        // challenge. With the server stopped, the request ends on ErrorActivity and the token
        // stays PAIRED.
        Activity login = AppHost.launch(new Intent().putExtra("url", url));
        assertEquals(ErrorActivity.class, PasswordJobsTest.logIn(login, PasswordJobsTest.PASSWORD).getClass());
        assertEquals(Token.TokenStatus.PAIRED, Tokens.getInstance().get(0).getStatus());
    }

    @Test
    public void aPushChallengeIsAcceptedWithOkAndRejectedWithDeny() {
        Activity main = pairPush();
        String accepted = server.addPushChallenge(serial, "Anmeldung im Onlinebanking");
        Activity challenge = AppHost.tap(main, R.string.refresh);
        assertEquals(ValidateChallengeActivity.class, challenge.getClass());
        // A push challenge offers deny beside confirm. Confirm records "accepted" and deny records
        // "rejected", each under the id that addPushChallenge returned.
        assertTrue(AppHost.visibleTexts(challenge).contains(challenge.getString(R.string.deny)));
        main = AppHost.tap(AppHost.tap(challenge, R.string.confirm), R.string.done);
        assertEquals("accepted", server.answerOf(accepted));

        String denied = server.addPushChallenge(serial, "Anmeldung von unbekanntem Gerät");
        AppHost.tap(AppHost.tap(main, R.string.refresh), R.string.deny);
        assertEquals("rejected", server.answerOf(denied));
    }

    @Test
    public void settingsForceAutoTanBackOnForAPushToken() {
        Activity settings = PasswordJobsTest.openSettings(PasswordJobsTest.setPassword(PasswordJobsTest.PASSWORD));
        // Auto-TAN is switched off before any token exists.
        AppHost.tapPreference(settings, settings.getString(R.string.pref_key_autotan));
        String pairing = server.pairingQr(true);
        serial = BankServer.serialOf(pairing);
        Activity main = AppHost.tap(AppHost.tap(scan(AppHost.back(settings), pairing), R.string.done), R.string.refresh);

        settings = PasswordJobsTest.openSettings(main);
        // Once a push token is confirmed, the settings no longer offer the qrtan preference, and a
        // push challenge is still answered to the server rather than shown for typing.
        assertEquals(null, ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.settings_container)).findPreference("qrtan"));
        String tr = server.addPushChallenge(serial, "Anmeldung im Onlinebanking");
        AppHost.tap(AppHost.tap(AppHost.back(settings), R.string.refresh), R.string.confirm);
        assertEquals("accepted", server.answerOf(tr));
    }

    @Test
    public void aTappedNotificationOpensThePushChallengeAfterTheLogin() {
        pairPush();
        String tr = server.addPushChallenge(serial, "Zahlung freigeben");
        String url = server.challengeUrl(tr);
        AppHost.close();

        // With the url extra, the login screen comes first, and after the password the challenge
        // opens directly rather than the main screen.
        Intent notification = new Intent().putExtra("url", url);
        Activity login = AppHost.launch(notification);
        assertEquals(PasswordQueryActivity.class, login.getClass());
        Activity challenge = PasswordJobsTest.logIn(login, PasswordJobsTest.PASSWORD);
        assertEquals(ValidateChallengeActivity.class, challenge.getClass());
        AppHost.tap(challenge, R.string.confirm);
        assertEquals("accepted", server.answerOf(tr));
    }

    @Test
    public void aFailedRequestShowsTheErrorScreenWithDetailsThatExpand() {
        Activity main = PasswordJobsTest.setPassword(PasswordJobsTest.PASSWORD);
        String pairing = server.pairingQr(false);
        // The server is stopped before the scan, so the pairing request fails and no token may be
        // stored, leaving get(0) null.
        server.stop();

        Activity error = scan(main, pairing);
        assertEquals(ErrorActivity.class, error.getClass());
        assertTrue(AppHost.visibleTexts(error).contains(error.getString(R.string.message_error)));
        assertEquals(null, Tokens.getInstance().get(0));
        ExpandableTextView details = error.findViewById(R.id.expandable_text);
        // Each click on collapse_button toggles the details, first expanding and then collapsing
        // them.
        error.findViewById(R.id.collapse_button).performClick();
        assertTrue(details.isExpanded());
        error.findViewById(R.id.collapse_button).performClick();
        assertFalse(details.isExpanded());
    }

    @Test
    public void aChallengeTheServerRefusesShowsAsExpired() {
        Activity main = pairQrTan();
        String qr = server.challengeQr(serial, "free", "Überweisung 50 EUR");
        // The same QR is answered twice. The first confirm succeeds; the second is refused by the
        // server and reported as an expired challenge.
        main = AppHost.tap(AppHost.tap(scan(main, qr), R.string.confirm), R.string.done);

        Activity progress = AppHost.tap(scan(main, qr), R.string.confirm);
        assertTrue(AppHost.visibleTexts(progress).contains(progress.getString(R.string.challenge_expired)));
    }

    @Test
    public void aPairingTheServerRefusesShowsThePairingFailure() {
        Activity main = PasswordJobsTest.setPassword(PasswordJobsTest.PASSWORD);
        String pairing = server.pairingQr(false);
        // Keeps the text up to and including "&k=" and replaces the rest with a different
        // base64url value, so the server rejects the pairing. The token is stored but stays NEW.
        String forged = pairing.substring(0, pairing.indexOf("&k=") + 3) + Protocol.b64u(new byte[32]);

        Activity progress = scan(main, forged);
        assertTrue(AppHost.visibleTexts(progress).contains(progress.getString(R.string.message_pairing_request_fail)));
        assertEquals(Token.TokenStatus.NEW, Tokens.getInstance().get(0).getStatus());
    }

    /**
     * Serial of the most recently paired token. It is set by the pairing helpers and by tests that
     * pair a push token themselves, and read whenever challenges are added.
     */
    private String serial;

    /** A QR-TAN token paired and confirmed in two scans; returns the main screen. */
    private Activity pairQrTan() {
        Activity main = PasswordJobsTest.setPassword(PasswordJobsTest.PASSWORD);
        String pairing = server.pairingQr(false);
        serial = BankServer.serialOf(pairing);
        main = AppHost.tap(scan(main, pairing), R.string.done);
        return AppHost.click(scan(main, server.challengeQr(serial, "pair", "Freischaltung")), R.id.buttonProgress);
    }

    /** A push token paired and confirmed; returns the main screen. */
    private Activity pairPush() {
        Activity main = PasswordJobsTest.setPassword(PasswordJobsTest.PASSWORD);
        String pairing = server.pairingQr(true);
        serial = BankServer.serialOf(pairing);
        // Done leaves the pairing screen, and refresh on the main screen then confirms the push
        // token.
        return AppHost.tap(AppHost.tap(scan(main, pairing), R.string.done), R.string.refresh);
    }

    /**
     * Hands the text to MainActivity as a decoded QR result, bypassing the camera, and returns the
     * screen that AppHost.follow reports next. The caller must pass a MainActivity, or the cast
     * fails. Other test classes reuse this method.
     */
    static Activity scan(Activity main, String text) {
        ((MainActivity) main).barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        return AppHost.follow();
    }
}
