/*
 * Lets the user enter a six-digit one-time code and sends it to the web service along with the
 * stored request email and android_id. On success it checks the returned signed token, stores the
 * user's id, name, email and password through Global, and opens the main activity. The submit
 * button is enabled only while the field holds exactly six characters. A countdown, whose length
 * comes from the stored request_otp_retry value, enables the retry button when it ends. A code
 * that arrives in a new intent's "message" extra is filled in and submitted automatically.
 */
package de.lorsatec.android.fingersample;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.lorsatec.android.fingersample.classes.Global;
import de.lorsatec.android.fingersample.classes.WebService;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import org.json.JSONObject;

public class VerifyOTPActivity extends AppCompatActivity {

    EditText txtOTP;
    Button submit;
    Button retry;
    /**
     * Countdown shown on the retry button; created in onCreate, replaced after each successful
     * resend and cancelled in onDestroy.
     */
    CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_otp);

        txtOTP = findViewById(R.id.txtOTP);
        submit = findViewById(R.id.submit);
        retry = findViewById(R.id.retry);

        TextWatcher afterTextChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Exactly six characters enables submit; any other length, including an empty
                // field, disables it and shows the disabled colour.
                if (txtOTP.getText().toString().length() == 6) {
                    // setBackground exists only from API 16, so older devices only change the
                    // enabled state.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        submit.setBackground(getResources().getDrawable(R.drawable.shape));
                    }
                    submit.setEnabled(true);
                }
                else{
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        submit.setBackground(getResources().getDrawable(R.color.colorDisable));
                    }
                    submit.setEnabled(false);
                }
            }
        };
        txtOTP.addTextChangedListener(afterTextChangedListener);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               submit();
            }
        });
        // Wait in seconds before a resend is allowed, with a default of 86400 when nothing is
        // stored; a non-numeric stored value makes parseInt throw here.
        int otp_retry = Integer.parseInt(Global.getVal("request_otp_retry", "86400"));
        // The millisecond product is computed in int, so waits up to 2147483 seconds fit; the
        // default gives 86,400,000 ms with one tick per second.
        timer = new CountDownTimer(otp_retry * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                // Hours are not wrapped at 24, so the full default wait shows 24:00:00; for 3725
                // seconds HH=1, mm=125/60=2 and ss=5, giving "01:02:05".
                long HH = seconds/(60*60);
                long mm = seconds % 3600 / 60;
                long ss = seconds % 60;
                String timeString = String.format("%02d:%02d:%02d", HH, mm, ss);
                retry.setText(getString(R.string.prompt_resend_after) + " "+ timeString);
            }
            // Only the end of the countdown re-enables retry and restores its normal label.
            public void onFinish() {
                retry.setEnabled(true);
                retry.setText(getString(R.string.action_retry));
            }
        }.start();

        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
    }
    /**
     * Both runnables are posted to the calling thread's looper, so the 10 ms one disables submit
     * before the 100 ms one builds and sends the request.
     */
    void submit(){
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    submit.setBackground(getResources().getDrawable(R.color.colorDisable));
                }
                submit.setEnabled(false);
            }
        }, 10);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    String email = Global.getVal("request_email","");
                    String android_id = Global.getVal("android_id", "");
                    JSONObject jsonobj = new JSONObject();
                    // The request carries the command, the email saved earlier under
                    // request_email, the device's android_id and the text currently in the field.
                    jsonobj.put("command","verify-otp");
                    jsonobj.put("username", email);
                    jsonobj.put("android_id", android_id);
                    jsonobj.put("otp", txtOTP.getText().toString());
                    JSONObject resp = WebService.POST(jsonobj);
                    // A null response is reported as a system error rather than as a wrong code.
                    if (resp != null) {
                        // Only the exact string "false" counts as a failure, and the server's
                        // message is shown; any other value is taken as success, and a missing key
                        // makes get throw into the catch below.
                        if (resp.get("success").toString().equals("false")) {
                            String message = resp.get("message").toString();
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        } else {
                            String token = resp.get("token").toString();
                            // The token's signature is checked with the bytes of Global.jwtKey; an
                            // invalid token or a missing claim throws and ends in the catch below,
                            // so no values are stored.
                            Claims claims = Jwts.parser().setSigningKey(Global.jwtKey.getBytes()).parseClaimsJws(token).getBody();
                            String user_id = claims.get("user_id").toString();
                            String username = claims.get("username").toString();
                            String password = claims.get("user_password").toString();
                            // The email comes from request_email and is saved under "email"
                            // together with the password claim, so later screens read the stored
                            // credentials from Global.
                            Global.setVal("email", email);
                            Global.setVal("password", password);
                            Global.setVal("user_id", user_id);
                            Global.setVal("username", username);
                            // This activity is not finished, so execution continues and submit is
                            // re-enabled below.
                            Intent next = new Intent(getApplicationContext(), MainActivityJava.class);
                            startActivity(next);
                        }
                    }
                    else{
                        Toast.makeText(getApplicationContext(), getString(R.string.msg_system_error), Toast.LENGTH_LONG).show();
                    }
                    // Reached after a rejection, a null response or a success, so the user can
                    // submit again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        submit.setBackground(getResources().getDrawable(R.drawable.shape));
                    }
                    submit.setEnabled(true);
                } catch (Exception e) {
                    // Any failure shows the generic error text followed by the exception's
                    // message, then restores the button.
                    Toast.makeText(getApplicationContext(), getString(R.string.error) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        submit.setBackground(getResources().getDrawable(R.drawable.shape));
                    }
                    submit.setEnabled(true);
                }
            }
        }, 100);
    }
    /**
     * Follows the same 10 ms disable and 100 ms request pattern as submit, but sends send-otp
     * without a code.
     */
    void retry(){
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    retry.setBackground(getResources().getDrawable(R.color.colorDisable));
                }
                retry.setEnabled(false);
            }
        }, 10);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    String email = Global.getVal("request_email", "");
                    String android_id = Global.getVal("android_id", "");
                    JSONObject jsonobj = new JSONObject();
                    jsonobj.put("command", "send-otp");
                    jsonobj.put("username", email);
                    jsonobj.put("android_id", android_id);
                    JSONObject resp = WebService.POST(jsonobj);
                    if (resp != null) {
                        String success = resp.get("success").toString();
                        if(success.equals("false")){
                            String message = resp.get("message").toString();
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                        else {
                            String token = resp.get("token").toString();
                            Claims claims = Jwts.parser().setSigningKey(Global.jwtKey.getBytes()).parseClaimsJws(token).getBody();
                            // The new wait comes from the token's otp_retry claim and is stored,
                            // so a later onCreate starts its countdown from this value.
                            String otp_retry = claims.get("otp_retry").toString();
                            Global.setVal("request_otp_retry", otp_retry);
                            // Starting a new countdown keeps retry disabled until onFinish; the
                            // return below skips the immediate re-enable.
                            timer = new CountDownTimer(Integer.parseInt(otp_retry) * 1000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    long seconds = millisUntilFinished / 1000;
                                    long HH = seconds / (60 * 60);
                                    long mm = seconds % 3600 / 60;
                                    long ss = seconds % 60;
                                    String timeString = String.format("%02d:%02d:%02d", HH, mm, ss);
                                    retry.setText(getString(R.string.prompt_resend_after) + " " + timeString);
                                }

                                public void onFinish() {
                                    retry.setEnabled(true);
                                    retry.setText(getString(R.string.action_retry));
                                }
                            }.start();
                            // The timer enables the button again when it ends.
                            return;
                        }
                    }
                    else{
                        Toast.makeText(getApplicationContext(), getString(R.string.msg_system_error), Toast.LENGTH_LONG).show();
                    }
                    // On a rejection or a null response the button is re-enabled at once, without
                    // a countdown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        retry.setBackground(getResources().getDrawable(R.drawable.shape));
                    }
                    retry.setEnabled(true);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        retry.setBackground(getResources().getDrawable(R.drawable.shape));
                    }
                    retry.setEnabled(true);
                }
            }
        }, 100);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its ticks no longer update the retry button after the activity is
        // gone.
        timer.cancel();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // If the intent has no "message" extra, message is null and the contains call in
        // onSMSReceived throws.
        String message = intent.getStringExtra("message");
        onSMSReceived(message);
    }
    // Takes the code out of an incoming SMS text and submits it.
    private void onSMSReceived(String message) {
        // Only texts containing "Trixie" are used; the "Trixie : " prefix is removed and
        // whitespace trimmed, so "Trixie : 123456 " becomes "123456".
        if(message.contains("Trixie")){
            String otp = message.replace("Trixie : ","");
            otp = otp.trim();
            txtOTP.setText(otp);
            // submit is called directly, so the request goes out even if the extracted text is not
            // six characters long.
            submit();
        }
    }
}
