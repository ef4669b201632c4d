package org.zenritro.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import de.zalratec.zenritro.Token;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.zenritro.authenticator.activities.MainActivity;
import org.zenritro.authenticator.activities.ProgressActivity;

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

        Activity progress = scan(main, pairing);
        assertEquals(ProgressActivity.class, progress.getClass());
        assertEquals(Token.TokenStatus.PAIRED, Tokens.getInstance().get(0).getStatus());
        main = AppHost.tap(progress, R.string.done);
        assertTrue(AppHost.visibleTexts(main).contains(main.getString(R.string.progress_2_label)));

        String serial = BankServer.serialOf(pairing);
        progress = scan(main, server.challengeQr(serial, "pair", "Freischaltung"));
        assertEquals(Token.TokenStatus.CONFIRMED, Tokens.getInstance().get(0).getStatus());
        assertTrue(server.isConfirmed(serial));
        assertTrue(AppHost.visibleTexts(progress).contains(progress.getString(R.string.activation_successful)));
    }

    static Activity scan(Activity main, String text) {
        ((MainActivity) main).barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        return AppHost.follow(main);
    }
}
