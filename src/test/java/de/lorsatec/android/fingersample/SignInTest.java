/*
 * Robolectric tests of signing in and out. launchAndSignIn registers EMAIL, starts the activity
 * that the manifest's launcher intent names, and signs in with the given password. The tests
 * expect MainActivityJava and the stored user after the right password, and a failure toast with
 * no started activity after a wrong one. They also expect logout to clear Global and reopen
 * LoginActivity.
 */
package de.lorsatec.android.fingersample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import de.lorsatec.android.fingersample.classes.Global;
import de.lorsatec.android.fingersample.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTest {

    private Activity launchAndSignIn(String password) throws Exception {
        register("phone-1");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is read from the launcher intent, so the test follows the manifest; signIn
        // then expects that screen to have the sign-in fields.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        signIn(activity, password);
        return activity;
    }

    @Test
    public void launcherSignsInAndOpensMain() throws Exception {
        launchAndSignIn(PASSWORD);
        assertEquals(MainActivityJava.class.getName(), nextStarted().getComponent().getClassName());
        // "1" is the id the backend gives its first user, and the username comes from the login
        // token's claims.
        assertEquals("1", Global.getVal("user_id", ""));
        assertEquals(EMAIL, Global.getVal("username", ""));
    }

    @Test
    public void wrongPasswordShowsErrorAndStays() throws Exception {
        Activity activity = launchAndSignIn("Wrong#123");
        assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void logoutClearsUserAndOpensSignIn() {
        // Stored directly, so the main screen opens as signed in without a backend call.
        Global.setVal("user_id", "1");
        Global.setVal("email", EMAIL);
        MainActivityJava activity = Robolectric.buildActivity(MainActivityJava.class).setup().get();
        activity.findViewById(R.id.logout_button).performClick();
        assertEquals("", Global.getVal("user_id", ""));
        assertEquals("", Global.getVal("email", ""));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The main screen is expected to finish, not stay behind the sign-in screen.
        assertTrue(activity.isFinishing());
    }
}
