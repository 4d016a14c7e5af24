/*
 * Handles the registration form: email username, password with confirmation, first and last name,
 * country code and mobile number, and gender. onCreate preselects the country from the SIM's ISO
 * code, stores the device's ANDROID_ID in Global and clears request_register_user_id. A click on
 * the register button first disables the button in one posted step. It then validates every field
 * in a second step posted 100 ms later, marking each bad field with an error. Only when all checks
 * pass does it send a "register" command to the web service. On success it stores the email and
 * the full mobile number in Global and starts RequestOTPActivity. The button is enabled again
 * after every outcome.
 */
package de.lorsatec.android.fingersample;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hbb20.CountryCodePicker;

import de.lorsatec.android.fingersample.classes.Global;
import de.lorsatec.android.fingersample.classes.PasswordValidator;
import de.lorsatec.android.fingersample.classes.WebService;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    /**
     * Bound to their views in onCreate; register() reads all of them when it runs.
     */
    EditText txtMobile, txtPassword, txtConfirmPassword, txtUsername, txtFirstName, txtLastName;
    CountryCodePicker txtCountryCode;
    Spinner gender;

    Button registerButton;
    /**
     * Set in onCreate from Settings.Secure.ANDROID_ID and sent with the registration request.
     */
    String android_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM ISO code is upper-cased, for example "de" becomes "DE", and used as the picker's
        // default name code.
        String countryCode = tm.getSimCountryIso().toUpperCase();

        txtUsername = findViewById(R.id.username);
        txtPassword = findViewById(R.id.password);
        txtConfirmPassword = findViewById(R.id.confirm_password);
        txtFirstName = findViewById(R.id.firstName);
        txtLastName = findViewById(R.id.lastName);
        txtCountryCode = findViewById(R.id.countryCode);
        txtMobile = findViewById(R.id.mobile);
        gender = findViewById(R.id.gender);

        txtCountryCode.setDefaultCountryUsingNameCode(countryCode);
        // Applies the default just set, so the picker opens on the SIM's country.
        txtCountryCode.resetToDefaultCountry();

        registerButton = findViewById(R.id.register);

        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                register();
            }
        });

        android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Stored so later screens can read it; RequestOTPActivity loads "android_id" from Global.
        Global.setVal("android_id",android_id);
        // Resets this key to empty each time the registration screen is created.
        Global.setVal("request_register_user_id","");
    }

    public void ShowHidePass(View view) {    //View show password action

        ImageView showPassImage = findViewById(R.id.show_pass_img);

        // getInstance returns a shared instance, so the equals test tells whether the field is
        // currently masked; a masked field becomes plain text and its icon changes to the hide
        // image, otherwise it is masked again.
        if (txtPassword.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
            showPassImage.setImageResource(R.drawable.ic_hide_password);
            txtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            showPassImage.setImageResource(R.drawable.ic_show_password);
            txtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    public void ShowHideConfirmPass(View view) {    //Confirm View show password action

        ImageView showPassImage = findViewById(R.id.show_confirm_pass_img);

        // Same toggle as ShowHidePass, applied to the confirmation field and its own icon.
        if (txtConfirmPassword.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
            showPassImage.setImageResource(R.drawable.ic_hide_password);
            txtConfirmPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            showPassImage.setImageResource(R.drawable.ic_show_password);
            txtConfirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    private void register() {
        // Both steps are posted to the current thread's looper. The zero-delay step greys out and
        // disables the button before the validation and request step, which runs 100 ms later.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    registerButton.setBackground(getResources().getDrawable(R.color.colorDisable));
                }
                registerButton.setEnabled(false);
            }
        }, 000);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                String username = txtUsername.getText().toString().trim();
                String password = txtPassword.getText().toString().trim();
                String confirmPassword = txtConfirmPassword.getText().toString().trim();
                String firstname = txtFirstName.getText().toString().trim();
                String lastname = txtLastName.getText().toString().trim();
                // Whitespace is removed inside the number too, for example " 0171 234 " becomes
                // "0171234".
                String mobile = txtMobile.getText().toString().trim().replaceAll("\\s", "");
                String gndr = gender.getSelectedItem().toString().trim();

                // Every check below runs even after one fails, so all invalid fields get their
                // error at once and allow ends up true only if all pass.
                Boolean allow = true;

                // The username must match Global.emailPattern and be non-empty.
                if (username.matches(Global.emailPattern) && username.length() != 0) {
                    txtUsername.setError(null);
                } else {
                    txtUsername.setError(getString(R.string.msg_email_error));
                    allow = false;
                }

                if (!PasswordValidator.isValid(password.trim())) {
                    txtPassword.setError(getString(R.string.msg_password_error));
                    allow = false;
                } else {
                    txtPassword.setError(null);
                }

                // Both values are already trimmed, so spaces at the ends do not make the two
                // passwords differ.
                if (!confirmPassword.equals(password)) {
                    txtConfirmPassword.setError(getString(R.string.msg_password_match_error));
                    allow = false;
                } else {
                    txtConfirmPassword.setError(null);
                }

                // A name must pass Global.isValidName and be 2 to 20 characters long after
                // trimming; last name uses the same rule below.
                if (Global.isValidName(firstname) && firstname.trim().length() <= 20 && firstname.trim().length() >= 2) {
                    txtFirstName.setError(null);
                } else {
                    txtFirstName.setError(getString(R.string.msg_first_name_error));
                    allow = false;
                }

                if (Global.isValidName(lastname) && lastname.trim().length() <= 20 && lastname.trim().length() >= 2) {
                    txtLastName.setError(null);
                } else {
                    txtLastName.setError(getString(R.string.msg_last_name_error));
                    allow = false;
                }


                if (Global.isInteger(mobile) && mobile.length() != 0) {
                    txtMobile.setError(null);
                } else {
                    txtMobile.setError(getString(R.string.msg_mobile_error));
                    allow = false;
                }
                // One leading zero is dropped before the country code is added. For example
                // "0171234" with a picker code of "49" gives "49171234". This happens even when
                // the number failed validation, but the value is only sent when allow is true.
                if (mobile.startsWith("0")) {
                    mobile = mobile.substring(1);
                }

                String countryCode = txtCountryCode.getSelectedCountryCode();
                String mobileWithCountryCode = countryCode + mobile;


                // On invalid input the shape background comes back and the button is enabled
                // again, so the user can correct the fields and retry.
                if (!allow) {
                    Toast.makeText(getApplicationContext(), R.string.msg_invalid_data, Toast.LENGTH_LONG).show();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        registerButton.setBackground(getResources().getDrawable(R.drawable.shape));
                    }
                    registerButton.setEnabled(true);

                } else {
                    try {

                        JSONObject jsonobj;
                        JSONObject resp;

                        jsonobj = new JSONObject();
                        jsonobj.put("command", "register");
                        jsonobj.put("username", username);
                        jsonobj.put("password", password);
                        jsonobj.put("first_name", firstname);
                        jsonobj.put("last_name", lastname);
                        jsonobj.put("mobile", mobileWithCountryCode);
                        // "phone" and "address" are always sent as empty strings; only the mobile
                        // number is collected.
                        jsonobj.put("phone", "");
                        jsonobj.put("address", "");
                        jsonobj.put("gender", gndr);
                        jsonobj.put("android_id", android_id);

                        resp = WebService.POST(jsonobj);
                        if (resp != null) {
                            // A text value of "false" shows the server's message and keeps the
                            // user on this screen.
                            if (resp.get("success").toString().equals("false")) {
                                String message = resp.get("message").toString();
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            } else {
                                // These two values are what RequestOTPActivity reads to build its
                                // label and its send-otp request.
                                Global.setVal("request_email", username);
                                Global.setVal("request_mobile", mobileWithCountryCode);
                                Intent main = new Intent(getApplicationContext(), RequestOTPActivity.class);
                                startActivity(main);
                            }

                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.msg_system_error), Toast.LENGTH_LONG).show();
                        }

                        // The button is restored after any response, including success, where the
                        // next activity has already been started.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            registerButton.setBackground(getResources().getDrawable(R.drawable.shape));
                        }
                        registerButton.setEnabled(true);

                    } catch (Exception e) {
                        // Covers JSON errors, such as a response without "success" or "message",
                        // as well as failures thrown by the request itself, and re-enables the
                        // button.
                        Toast.makeText(getApplicationContext(), getString(R.string.error) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            registerButton.setBackground(getResources().getDrawable(R.drawable.shape));
                        }
                        registerButton.setEnabled(true);
                    }
                }

            }
        }, 100);

    }

}
