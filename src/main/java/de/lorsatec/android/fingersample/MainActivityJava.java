/*
 * Shows whether a fingerprint is enrolled and, once the user passes the fingerprint prompt, sends
 * a "check-auth" request to the web service. The request carries the android_id, user_id and
 * url_request_id values that onCreate reads from Global. onResume subscribes this activity to
 * Finger for authentication results, and onPause unsubscribes it, so results only arrive while the
 * screen is in front. The success and failure callbacks each subscribe again after handling a
 * result. When a request id is stored and fingerprints are enrolled, the prompt opens by itself on
 * resume. After a successful check the process ends three seconds later.
 */
package de.lorsatec.android.fingersample;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import de.lorsatec.android.finger.Finger;
import de.lorsatec.android.finger.FingerListener;
import de.lorsatec.android.fingersample.classes.Global;
import de.lorsatec.android.fingersample.classes.WebService;
import de.lorsatec.android.fingersample.ui.login.LoginActivity;

import org.json.JSONObject;

public class MainActivityJava extends AppCompatActivity implements FingerListener {

    /**
     * Assigned in onResume, so the callbacks use the view looked up on the last resume.
     */
    private ImageView fingerprintIcon;
    private Drawable iconFingerprintEnabled;
    private Drawable iconFingerprintError;

    private Finger finger;

    /**
     * Read once in onCreate, with an empty string as the default when Global has no value; a
     * non-empty url_request_id makes onResume open the prompt by itself.
     */
    String url_request_id = "";
    String android_id = "";
    String user_id = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        url_request_id = Global.getVal("url_request_id", "");
        android_id = Global.getVal("android_id", "");
        user_id = Global.getVal("user_id", "");

        iconFingerprintEnabled = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_fingerprint_on, getTheme());
        iconFingerprintError = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_fingerprint_off, getTheme());

        // One Finger per activity instance; it is tied to the resumed state by subscribe in
        // onResume and unSubscribe in onPause.
        finger = new Finger(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribing before the automatic showDialog below means the listener is registered when
        // that prompt can report a result.
        finger.subscribe(MainActivityJava.this);
        // Checked on every resume, so coming back from the security settings opened by enroll()
        // updates the icon and buttons.
        final boolean fingerprintsEnabled = finger.hasFingerprintEnrolled();

        fingerprintIcon = findViewById(R.id.login_fingerprint_icon);
        fingerprintIcon.setImageDrawable(fingerprintsEnabled ? iconFingerprintEnabled : iconFingerprintError);
        Button showDialogButton = findViewById(R.id.show_dialog_button);
        Button enrollButton = findViewById(R.id.enroll);

        showDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        enrollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enroll();
            }
        });

        // Exactly one of the two buttons is visible: enroll when nothing is enrolled, the prompt
        // button otherwise.
        if (!fingerprintsEnabled) {
            Toast.makeText(MainActivityJava.this, R.string.error_override_hw_unavailable, Toast.LENGTH_LONG).show();
            showDialogButton.setVisibility(View.INVISIBLE);
            enrollButton.setVisibility(View.VISIBLE);
        } else {
            showDialogButton.setVisibility(View.VISIBLE);
            enrollButton.setVisibility(View.INVISIBLE);
            if(!url_request_id.equals("")){
                showDialog();
            }
        }

        Button logoutButton = findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });


    }

    private void logout() {
        // Global.logout runs before LoginActivity starts, and finish removes this screen from the
        // back stack.
        Global.logout();
        Intent main = new Intent(MainActivityJava.this, LoginActivity.class);
        MainActivityJava.this.startActivity(main);
        finish();
    }

    private void enroll(){
        // On return from the settings screen, onResume checks enrollment again.
        startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));

    }

    @Override
    protected void onPause() {
        super.onPause();
        finger.unSubscribe();
    }

    @Override
    public void onFingerprintAuthenticationSuccess() {
        fingerprintIcon.setImageDrawable(iconFingerprintEnabled);
        // Subscribes again after a result, as the failure callback also does.
        finger.subscribe(MainActivityJava.this);

        try {
            JSONObject jsonobj;
            JSONObject resp;

            jsonobj = new JSONObject();
            jsonobj.put("command", "check-auth");
            jsonobj.put("android_id", android_id);
            jsonobj.put("user_id", user_id);
            jsonobj.put("request_id", url_request_id);

            resp = WebService.POST(jsonobj);
            if (resp != null) {
                // "success" is compared as text, so a boolean false and the string "false" both
                // take this branch. A missing "success" or "message" key makes get throw, which
                // the catch below reports.
                if (resp.get("success").toString().equals("false")) {
                    String message = resp.get("message").toString();
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                } else {

                    Toast.makeText(getApplicationContext(), R.string.msg_success_auth, Toast.LENGTH_LONG).show();
                    // The Handler posts to the current thread's looper; after 3000 ms the process
                    // is killed, so the success toast shows first.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }, 3000);

                }

            } else {
                // A null response from WebService.POST is shown as a generic system error.
                Toast.makeText(getApplicationContext(), getString(R.string.msg_system_error), Toast.LENGTH_LONG).show();
            }


        } catch (Exception e) {
            // Any failure while building, sending or reading the request ends here, with the
            // exception message appended to the error text.
            Toast.makeText(getApplicationContext(), getString(R.string.error) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
        }


    }

    @Override
    public void onFingerprintAuthenticationFailure(String errorMessage, int errorCode) {
        Toast.makeText(MainActivityJava.this, errorMessage, Toast.LENGTH_SHORT).show();
        fingerprintIcon.setImageDrawable(iconFingerprintError);
        finger.subscribe(MainActivityJava.this);
    }

    private void showDialog() {
        // Opens the Finger prompt with the text_fingerprint string as its message.
        finger.showDialog(MainActivityJava.this, new Finger.DialogStrings(getString(R.string.text_fingerprint)));
    }


}
