/*
 * Robolectric tests of registration and the SMS code flow: RegisterActivity's field checks and
 * sending, RequestOTPActivity, and VerifyOTPActivity's code check, resend countdown and SMS
 * fill-in. They also cover the rules of PasswordValidator and Global. fillIn fills every register
 * field, taps register and runs the posted work. sendOtp registers EMAIL, stores its email and a
 * 60-second retry in Global, posts send-otp and returns the code the backend stored.
 */
package de.lorsatec.android.fingersample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.TextView;

import com.android.internal.telephony.gsm.SmsMessage;

import de.lorsatec.android.fingersample.classes.Global;
import de.lorsatec.android.fingersample.classes.PasswordValidator;
import de.lorsatec.android.fingersample.classes.WebService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppTest {

    /**
     * The confirmation always equals the password and the names are fixed valid ones, so only
     * email, password and mobile vary between tests.
     */
    private RegisterActivity fillIn(String email, String password, String mobile) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        activity.txtUsername.setText(email);
        activity.txtPassword.setText(password);
        activity.txtConfirmPassword.setText(password);
        activity.txtFirstName.setText("Anna");
        activity.txtLastName.setText("Muster");
        activity.txtMobile.setText(mobile);
        activity.registerButton.performClick();
        idle(0);
        return activity;
    }

    @Test
    public void invalidFieldsShowErrorsAndSendNothing() {
        // "anna@example" has no dot and top-level domain, and "secret" is 6 characters with no
        // uppercase, digit or symbol. The mobile with a space is expected to pass.
        RegisterActivity activity = fillIn("anna@example", "secret", "0151 1234567");
        assertEquals(activity.getString(R.string.msg_email_error), activity.txtUsername.getError().toString());
        assertEquals(activity.getString(R.string.msg_password_error), activity.txtPassword.getError().toString());
        assertNull(activity.txtMobile.getError());
        assertEquals(activity.getString(R.string.msg_invalid_data), ShadowToast.getTextOfLatestToast());
        // Nothing reached the backend and no screen was opened.
        assertTrue(backend.users.isEmpty());
        assertNull(nextStarted());
    }

    @Test
    public void validFieldsRegisterWithCountryCodeAndAskForCode() throws Exception {
        // With SIM country "de", "0151 1234567" is expected to be stored as 491511234567, with the
        // space and leading 0 dropped and 49 put in front.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        RegisterActivity activity = fillIn(EMAIL, PASSWORD, "0151 1234567");
        JSONObject user = backend.users.get(EMAIL);
        assertEquals("491511234567", user.getString("mobile"));
        // No gender is filled in, yet Male is expected on the stored user.
        assertEquals("Male", user.getString("gender"));
        assertEquals(RequestOTPActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Each tap on the eye toggles between shown and hidden text, checked back and forth for
        // the password and once for the confirmation.
        activity.findViewById(R.id.show_pass_img).performClick();
        assertTrue(activity.txtPassword.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        activity.findViewById(R.id.show_pass_img).performClick();
        assertTrue(activity.txtPassword.getTransformationMethod() instanceof PasswordTransformationMethod);
        activity.findViewById(R.id.show_confirm_pass_img).performClick();
        assertTrue(activity.txtConfirmPassword.getTransformationMethod() instanceof HideReturnsTransformationMethod);
    }

    @Test
    public void requestOtpShowsNumberAndOpensVerify() throws Exception {
        register("phone-1");
        Global.setVal("request_email", EMAIL);
        Global.setVal("request_mobile", "491511234567");
        RequestOTPActivity activity = Robolectric.buildActivity(RequestOTPActivity.class).setup().get();
        // The label is expected to end with ": " and the number stored under request_mobile.
        assertTrue(((TextView) activity.findViewById(R.id.labelDisplay)).getText().toString().endsWith(": 491511234567"));
        activity.submitButton.performClick();
        idle(0);
        assertTrue(backend.users.get(EMAIL).has("otp"));
        // The code is expected only on the backend; request_otp stays empty in Global.
        assertEquals("", Global.getVal("request_otp", ""));
        assertEquals(VerifyOTPActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private String sendOtp() throws Exception {
        register("phone-1");
        Global.setVal("request_email", EMAIL);
        // 60 matches the backend's OTP_RETRY, and retryCountsDownAndSendsNewCode relies on exactly
        // 60 seconds.
        Global.setVal("request_otp_retry", "60");
        // Posted directly, so the code exists on the backend before VerifyOTPActivity opens.
        WebService.POST(new JSONObject().put("command", "send-otp").put("username", EMAIL));
        return backend.users.get(EMAIL).getString("otp");
    }

    @Test
    public void verifyOtpRefusesWrongCodeThenSignsIn() throws Exception {
        String otp = sendOtp();
        VerifyOTPActivity activity = Robolectric.buildActivity(VerifyOTPActivity.class).setup().get();
        // Five of the six digits that the backend's %06d format gives should leave submit
        // disabled.
        activity.txtOTP.setText(otp.substring(0, 5));
        assertFalse(activity.submit.isEnabled());
        // Picks a six-digit code sure to differ from the real one: 000000, or 111111 when the real
        // code is 000000.
        activity.txtOTP.setText(otp.equals("000000") ? "111111" : "000000");
        activity.submit.performClick();
        idle(0);
        // The toast shows the backend's refuse message for verify-otp.
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        activity.txtOTP.setText(otp);
        activity.submit.performClick();
        idle(0);
        // The backend numbers users by size plus one, so the only registered user gets id "1".
        assertEquals("1", Global.getVal("user_id", ""));
        // The verify-otp token carries user_password, and the app is expected to store it.
        assertEquals(PASSWORD, Global.getVal("password", ""));
        assertEquals(MainActivityJava.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void retryCountsDownAndSendsNewCode() throws Exception {
        sendOtp();
        VerifyOTPActivity activity = Robolectric.buildActivity(VerifyOTPActivity.class).setup().get();
        // idle(59) advances 59.2 s, so the retry button is still disabled with a zero countdown.
        // idle(1) brings the total to 60.4 s and enables it.
        idle(59);
        assertFalse(activity.retry.isEnabled());
        assertEquals(activity.getString(R.string.prompt_resend_after) + " 00:00:00", activity.retry.getText().toString());
        idle(1);
        assertTrue(activity.retry.isEnabled());
        // Removing the code lets the next assertion prove that retry asked the backend for a new
        // one.
        backend.users.get(EMAIL).remove("otp");
        activity.retry.performClick();
        idle(0);
        assertTrue(backend.users.get(EMAIL).has("otp"));
        assertFalse(activity.retry.isEnabled());
        // A resend disables retry again, and another 60 seconds enable it.
        idle(60);
        assertTrue(activity.retry.isEnabled());
    }

    @Test
    public void smsCodeIsFilledInAndSubmitted() throws Exception {
        String otp = sendOtp();
        ActivityController<VerifyOTPActivity> controller = Robolectric.buildActivity(VerifyOTPActivity.class).setup();
        // The body uses the same text the backend prints for its SMS, with the code at the end.
        SmsMessage.SubmitPdu sms = SmsMessage.getDeliverPdu(null, "+4930123456", "Trixie : " + otp, System.currentTimeMillis());
        // The extra leading zero byte is an SMSC address length of zero, which the 3GPP PDU format
        // puts before the message.
        byte[] pdu = new byte[sms.encodedMessage.length + 1];
        System.arraycopy(sms.encodedMessage, 0, pdu, 1, sms.encodedMessage.length);
        // SmsReceiver receives this broadcast and starts VerifyOTPActivity with the message body
        // as the "message" extra.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"));
        idle(0);
        // The started intent is delivered to the existing activity as a new intent, matching
        // SmsReceiver's SINGLE_TOP flag.
        controller.newIntent(nextStarted());
        idle(0);
        // The code should be taken out of the SMS, filled in and submitted, signing the user in.
        assertEquals(otp, controller.get().txtOTP.getText().toString());
        assertEquals("1", Global.getVal("user_id", ""));
        assertEquals(MainActivityJava.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void rulesOfTheFields() {
        // Ten characters with a digit, both cases and a symbol.
        assertTrue(PasswordValidator.isValid("Secret#123"));
        // Each fails a single rule: no uppercase, no lowercase, no digit, no symbol, 7 characters,
        // 22 characters, a space.
        for (String weak : new String[] {"secret#123", "SECRET#123", "Secret#abc", "Secret1234", "Sec#1ab", "Secret#123456789012345", "Secret #123"}) {
            assertFalse(weak, PasswordValidator.isValid(weak));
        }
        // The email pattern needs an @ and a top-level domain of at least two letters after a dot.
        assertTrue("anna.muster@mail.example.de".matches(Global.emailPattern));
        assertFalse("anna.example.de".matches(Global.emailPattern));
        assertFalse("anna@example".matches(Global.emailPattern));
        // A name must start with a letter, and a hyphen may only join two letter runs.
        assertTrue(Global.isValidName("Anne-Marie"));
        assertFalse(Global.isValidName("Anna1"));
        assertFalse(Global.isValidName("-Anna"));
        assertTrue(Global.isInteger("01511234567890"));
        // isInteger accepts digits of any length but rejects a leading +.
        assertFalse(Global.isInteger("+491511234567"));
    }
}
