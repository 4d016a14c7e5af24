/*
 * Runs the sign-in screen. onCreate stores the request id of an opening link in Global and wires
 * the sign-in and register buttons. login disables the button, then reads the fields in a posted
 * task and asks LoginDataSource. It then either greets the user and opens MainActivityJava or
 * shows a failure toast, and re-enables the button on both paths.
 */
package de.lorsatec.android.fingersample.ui.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.lorsatec.android.fingersample.MainActivityJava;
import de.lorsatec.android.fingersample.R;
import de.lorsatec.android.fingersample.RegisterActivity;
import de.lorsatec.android.fingersample.classes.Global;
import de.lorsatec.android.fingersample.data.LoginDataSource;
import de.lorsatec.android.fingersample.data.Result;
import de.lorsatec.android.fingersample.data.model.LoggedInUser;

public class LoginActivity extends AppCompatActivity {
    EditText txtEmail, txtPassword;
    Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // A web sign-in request opens the app with a link that carries its id.
        Uri link = getIntent().getData();
        // A launch without a link, or a link without request_id, gives null here.
        String request_id = link == null ? null : link.getQueryParameter("request_id");
        // An empty string is stored instead of skipping, so a plain launch overwrites an id left
        // by an earlier link.
        Global.setVal("url_request_id", request_id == null ? "" : request_id);

        txtEmail = findViewById(R.id.email);
        txtPassword = findViewById(R.id.password);
        loginButton = findViewById(R.id.login);

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                login();
            }
        });

        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
            }
        });
    }

    private void login() {
        // The grey, disabled button stops a second tap while a sign-in is running.
        loginButton.setBackground(getResources().getDrawable(R.color.colorDisable));
        loginButton.setEnabled(false);

        // The 100 ms delay posts the work to the main looper after the button's new look.
        // LoginDataSource.login then runs on the main thread inside this runnable, so the screen
        // waits for it.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The email is trimmed but the password is not, so spaces typed into a password
                // count.
                String email = txtEmail.getText().toString().trim();
                String password = txtPassword.getText().toString();
                Result<LoggedInUser> result = new LoginDataSource().login(email, password);
                // Anything but Success, Result.Error included, takes the failure branch.
                if (result instanceof Result.Success) {
                    LoggedInUser user = ((Result.Success<LoggedInUser>) result).getData();
                    LoggedInUserView view = new LoggedInUserView(user.getDisplayName());
                    Toast.makeText(getApplicationContext(), getString(R.string.welcome) + " " + view.getDisplayName(), Toast.LENGTH_LONG).show();
                    startActivity(new Intent(getApplicationContext(), MainActivityJava.class));
                } else {
                    Toast.makeText(getApplicationContext(), R.string.login_failed, Toast.LENGTH_LONG).show();
                }
                // Restored on both paths, so a failed sign-in can be tried again.
                loginButton.setBackground(getResources().getDrawable(R.drawable.shape));
                loginButton.setEnabled(true);
            }
        }, 100);
    }
}
