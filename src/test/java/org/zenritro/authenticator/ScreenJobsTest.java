/*
 * Walks the screens around the token work: the first-start wizard and its two info pages, the info
 * screen with imprint, licence, version and help, the camera and notification permission requests,
 * and the double back press that leaves the app. Each test launches through AppHost and follows
 * the screen that each tap opens. Links that leave the app are checked through
 * AppHost.lastOutsideIntent. Only the notification test needs a BankServer, which it starts and
 * stops itself.
 */
package org.zenritro.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.zenritro.authenticator.activities.FirstStartActivity;
import org.zenritro.authenticator.activities.InfoActivity;
import org.zenritro.authenticator.activities.PasswordSetActivity;
import org.zenritro.authenticator.activities.SecondStartActivity;

import stubs.server.BankServer;

/** J2, J14, J15 and J18: the wizard, info and help, permissions and leaving the app. */
public class ScreenJobsTest extends AppTest {

    @Test
    public void theWizardShowsBothInfoPagesAndGoesOnToThePasswordScreen() throws Exception {
        Activity wizard = AppHost.launch(null);
        // Link 1 and link 2 must each open SecondStartActivity showing info1.html or info2.html
        // from the assets, and back must return to the same wizard instance.
        for (int link = 1; link <= 2; link++) {
            Activity page = AppHost.tap(wizard, link == 1 ? R.string.first_start_link1 : R.string.first_start_link2);
            assertEquals(SecondStartActivity.class, page.getClass());
            String url = shadowOf((WebView) page.findViewById(R.id.second_start_content)).getLastLoadedUrl();
            assertEquals("file:///android_asset/info" + link + ".html", url);
            // Opening the asset throws if the file is missing, so the URL check above cannot pass
            // on a file name alone.
            page.getAssets().open("info" + link + ".html").close();
            assertEquals(wizard, AppHost.tap(page, R.string.back));
        }
        assertEquals(PasswordSetActivity.class, AppHost.tap(wizard, R.string.first_start_next).getClass());
    }

    @Test
    public void infoListsImprintLicenceAndVersionAndItsEntriesAndHelpOpenTheirUrls() {
        Activity wizard = AppHost.launch(null);
        Activity info = AppHost.click(wizard, R.id.extra_button);
        assertEquals(InfoActivity.class, info.getClass());
        // The entries sit in a framework PreferenceFragment inside settings_container. The version
        // entry is only checked for having a summary, not for its text.
        PreferenceFragment entries = (PreferenceFragment) info.getFragmentManager().findFragmentById(R.id.settings_container);
        assertEquals(info.getString(R.string.imprint_title), entries.findPreference("imprint").getTitle());
        assertEquals(info.getString(R.string.license_title), entries.findPreference("license").getTitle());
        assertNotNull(entries.findPreference("version").getSummary());

        AppHost.tapPreference(info, "imprint");
        assertEquals(Uri.parse(info.getString(R.string.imprint_file)), AppHost.lastOutsideIntent().getData());
        AppHost.tapPreference(info, "license");
        assertEquals(Uri.parse(info.getString(R.string.license_file)), AppHost.lastOutsideIntent().getData());

        // Back from info must land on the wizard again, whose second link opens the page with the
        // help button.
        Activity page = AppHost.tap(AppHost.back(info), R.string.first_start_link2);
        AppHost.tap(page, R.string.help);
        assertEquals(Intent.ACTION_VIEW, AppHost.lastOutsideIntent().getAction());
        assertEquals(Uri.parse(page.getString(R.string.help_url)), AppHost.lastOutsideIntent().getData());
    }

    @Test
    public void aRefusedCameraLeadsToTheAppSettings() {
        Activity main = PasswordJobsTest.setPassword(PasswordJobsTest.PASSWORD);
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // Refusing the request hides the scanner view and shows the settings text. Its button must
        // open this app's details page in the system settings, addressed as package: plus the
        // package name.
        main = AppHost.answerPermissionRequest(main, false);
        assertEquals(View.GONE, main.findViewById(R.id.barcode_view).getVisibility());
        assertTrue(AppHost.visibleTexts(main).contains(main.getString(R.string.open_camera_settings_text)));
        AppHost.tap(main, R.string.open_camera_settings_button);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, AppHost.lastOutsideIntent().getAction());
        assertEquals("package:" + main.getPackageName(), AppHost.lastOutsideIntent().getDataString());
    }

    @Test
    public void aGrantedCameraShowsTheScanner() {
        Activity main = AppHost.answerPermissionRequest(PasswordJobsTest.setPassword(PasswordJobsTest.PASSWORD), true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.barcode_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.buttonGrantPermission).getVisibility());
    }

    @Test
    public void aPushTokenAsksToAllowNotifications() throws Exception {
        BankServer server = new BankServer(0);
        try {
            // The camera is granted first, so the last permission requested below can only be the
            // notification one.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            Activity main = PasswordJobsTest.setPassword(PasswordJobsTest.PASSWORD);
            // Passing true to pairingQr gives a push token. Leaving its progress screen with done
            // brings up the dialog asking to allow notifications.
            main = AppHost.tap(TokenJobsTest.scan(main, server.pairingQr(true)), R.string.done);

            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.notification_dialog_title), shadowOf(dialog).getTitle());
            AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                    shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        } finally {
            server.stop();
        }
    }

    @Test
    public void backTwiceWithinOneAndAHalfSecondsLeavesTheApp() {
        Activity wizard = AppHost.launch(null);
        wizard.onBackPressed();
        assertEquals(wizard.getString(R.string.message_back_to_exit), ShadowToast.getTextOfLatestToast());
        assertTrue(!wizard.isFinishing());

        // Two seconds is past the 1.5 second window, so this press counts as a new first press and
        // the wizard stays open.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        wizard.onBackPressed();
        assertTrue(!wizard.isFinishing());

        // One second falls inside the window opened by the previous press, so this back press
        // finishes the wizard and sends the home intent.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppHost.back(wizard);
        assertTrue(wizard.isFinishing());
        assertTrue(AppHost.lastOutsideIntent().hasCategory(Intent.CATEGORY_HOME));
    }
}
