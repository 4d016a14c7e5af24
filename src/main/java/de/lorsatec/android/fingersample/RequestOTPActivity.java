/*
 * Asks the web service to send a one-time code to the number entered at registration. onCreate
 * reads the email, mobile number and android_id that earlier screens stored in Global, and it
 * shows the mobile number in the label. A submit click greys out and disables the button, then
 * sends a "send-otp" command 100 ms later. On success the returned token is parsed as a signed
 * JWT, and its otp_retry claim is stored before VerifyOTPActivity opens. The button is enabled
 * again after every outcome.
 */
package de.lorsatec.android.fingersample;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.lorsatec.android.fingersample.classes.Global;
import de.lorsatec.android.fingersample.classes.WebService;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import org.json.JSONObject;

public class RequestOTPActivity extends AppCompatActivity {
    Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_otp);

        // Read once here and captured by the click handler, so changes made to these Global keys
        // later are not seen by this screen.
        String email = Global.getVal("request_email","");
        String mobile = Global.getVal("request_mobile","");
        String android_id = Global.getVal("android_id","");

        String otp_request_msg = getString(R.string.otp_request_msg) + ": " + mobile;

        TextView label = findViewById(R.id.labelDisplay);
        label.setText(otp_request_msg);

        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The zero-delay step disables the button before the request step posted 100 ms
                // later runs on the same looper.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            submitButton.setBackground(getResources().getDrawable(R.color.colorDisable));
                        }
                        submitButton.setEnabled(false);
                    }
                }, 000);

                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        try {

                            JSONObject jsonobj;
                            JSONObject resp;

                            jsonobj = new JSONObject();
                            jsonobj.put("command", "send-otp");
                            jsonobj.put("username", email);
                            jsonobj.put("android_id", android_id);

                            // The request identifies the user by the stored email and device id
                            // only.
                            resp = WebService.POST(jsonobj);
                            if (resp != null) {
                                if (resp.get("success").toString().equals("false")) {
                                    String message = resp.get("message").toString();
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                } else {
                                    String token = resp.get("token").toString();

                                    // The signature is checked with the bytes of Global.jwtKey. A
                                    // token that is malformed, expired or signed with another key
                                    // makes parseClaimsJws throw, and the catch below reports it.
                                    Claims claims = Jwts.parser()
                                            .setSigningKey(Global.jwtKey.getBytes())
                                            .parseClaimsJws(token).getBody();
                                    // A token without an otp_retry claim makes get return null, so
                                    // toString throws and the catch reports the error.
                                    String otp_retry = claims.get("otp_retry").toString();

                                    // Stored as text in Global for the next screen,
                                    // VerifyOTPActivity, before it starts.
                                    Global.setVal("request_otp_retry", otp_retry);

                                    Intent next = new Intent(getApplicationContext(), VerifyOTPActivity.class);
                                    startActivity(next);
                                }

                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.msg_system_error), Toast.LENGTH_LONG).show();
                            }

                            // The button is restored after any response, whether the send failed
                            // or the next activity started.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                submitButton.setBackground(getResources().getDrawable(R.drawable.shape));
                            }
                            submitButton.setEnabled(true);

                        } catch (Exception e) {
                            // Shows the exception message after the generic error text and
                            // re-enables the button so the user can retry.
                            Toast.makeText(getApplicationContext(), getString(R.string.error) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                submitButton.setBackground(getResources().getDrawable(R.drawable.shape));
                            }
                            submitButton.setEnabled(true);
                        }
                    }
                }, 100);

            }
        });

    }
}
