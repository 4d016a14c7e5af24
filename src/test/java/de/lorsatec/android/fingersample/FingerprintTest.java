/*
 * Robolectric tests of fingerprint approval on MainActivityJava. signInFromLink gives the shadow
 * sensor hardware and one enrolled finger and registers the device. It then opens LoginActivity
 * from a link carrying request_id r42, signs in, and builds the main screen from the intent that
 * sign-in started. The tests then make the shadow sensor succeed or fail and check the dialog,
 * toast, icon and the backend's approved requests. A third test builds the main screen with no
 * sensor set up.
 */
package de.lorsatec.android.fingersample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import de.lorsatec.android.fingersample.classes.Global;
import de.lorsatec.android.fingersample.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest extends AppTest {

    /**
     * The shadow of the app's FingerprintManager lets a test set hardware and enrolled fingers and
     * trigger a result.
     */
    private ShadowFingerprintManager sensor() {
        return Shadow.extract(app.getSystemService(FingerprintManager.class));
    }

    /** Opens the web page's link on a phone with an enrolled finger, signs in and shows the main screen. */
    private MainActivityJava signInFromLink() throws Exception {
        sensor().setIsHardwareDetected(true);
        sensor().setDefaultFingerprints(1);
        // This must equal the android_id given at registration, because the backend's check-auth
        // approves only when user_id and android_id both match a known user.
        Global.setVal("android_id", "phone-1");
        register("phone-1");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fingersample://auth?request_id=r42"));
        // Checks that the manifest routes the link to LoginActivity, so building that activity
        // directly matches what opening the link would do.
        assertEquals(LoginActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        signIn(login, PASSWORD);
        // nextStarted pops the intent LoginActivity started; it is null when sign-in failed, and
        // the build would then fail.
        return Robolectric.buildActivity(MainActivityJava.class, nextStarted()).setup().get();
    }

    @Test
    public void recognisedFingerApprovesLinkRequest() throws Exception {
        MainActivityJava activity = signInFromLink();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.text_fingerprint), shadowOf(dialog).getTitle().toString());

        // A recognised finger should close the dialog, have the backend record r42 as approved and
        // show the success toast.
        sensor().authenticationSucceeds();
        assertFalse(dialog.isShowing());
        assertTrue(backend.approvedRequests.contains("r42"));
        assertEquals(activity.getString(R.string.msg_success_auth), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unrecognisedFingerShowsFailureAndErrorIcon() throws Exception {
        MainActivityJava activity = signInFromLink();
        // An unrecognised finger should show the library's own message, switch the icon to the off
        // drawable and approve nothing.
        sensor().authenticationFails();
        assertEquals(activity.getString(R.string.error_not_recognized), ShadowToast.getTextOfLatestToast());
        ImageView icon = activity.findViewById(R.id.login_fingerprint_icon);
        assertEquals(R.drawable.ic_fingerprint_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(backend.approvedRequests.isEmpty());
    }

    @Test
    public void noEnrolledFingerOffersSecuritySettings() {
        // No sensor is set up here, so the screen should report the hardware unavailable, hide the
        // dialog button and offer the security settings.
        MainActivityJava activity = Robolectric.buildActivity(MainActivityJava.class).setup().get();
        assertEquals(activity.getString(R.string.error_override_hw_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.show_dialog_button).getVisibility());
        activity.findViewById(R.id.enroll).performClick();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, nextStarted().getAction());
    }
}
