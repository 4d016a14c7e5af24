package de.lorsatec.android.fingersample;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import backend.Backend;

import de.lorsatec.android.fingersample.classes.WebService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Starts the backend stand-in for each test, and helps to register a user and to run the app's posted work. */
public abstract class AppTest {
    static final String EMAIL = "anna@example.com";
    static final String PASSWORD = "Secret#123";

    Backend backend;
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        // A fresh backend per test starts with no users; stopping it in @After frees the port for
        // the next test.
        backend = new Backend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Registers EMAIL with the stand-in as the app does. */
    void register(String androidId) throws Exception {
        // Blocks until the backend answers; the answer is not checked.
        WebService.POST(new JSONObject().put("command", "register").put("username", EMAIL).put("password", PASSWORD)
                .put("mobile", "491511234567").put("android_id", androidId));
    }

    /** Types EMAIL and the password into the sign-in screen and signs in. */
    static void signIn(Activity login, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        // The sign-in is posted 100 ms after the click; idle(0) runs it.
        idle(0);
    }

    static void idle(long seconds) {
        // 200 ms beyond the given seconds: idle(0) passes the 100 ms delay, idle(59) advances 59.2
        // s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 + 200));
    }

    Intent nextStarted() {
        // Returns and removes the next started intent; null when none was started.
        return shadowOf(app).getNextStartedActivity();
    }
}
