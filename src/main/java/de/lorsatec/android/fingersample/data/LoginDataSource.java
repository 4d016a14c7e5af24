/*
 * Logs a user in by posting a login command with email and password to the web service, checking
 * the signed token it returns, and saving the user's id, name, email and password through Global.
 * A "false" success flag or a null response calls Global.logout and returns an error result, and
 * any thrown exception becomes an error result that wraps an IOException.
 */
package de.lorsatec.android.fingersample.data;

import de.lorsatec.android.fingersample.classes.Global;
import de.lorsatec.android.fingersample.classes.WebService;
import de.lorsatec.android.fingersample.data.model.LoggedInUser;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Class that handles authentication w/ login credentials and retrieves user information.
 */
public class LoginDataSource {


    /**
     * Returns Success holding a LoggedInUser built from the token's user_id and username claims.
     */
    public Result<LoggedInUser> login(String email, String password) {

        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("command","login");
            jsonobj.put("username", email);
            jsonobj.put("password", password);
            JSONObject resp = WebService.POST(jsonobj);
            if (resp != null) {
                if(resp.get("success").toString().equals("false")) {
                    Global.logout();
                    // The error has no message, so a rejected login and a null response look the
                    // same to callers.
                    Exception error = new Exception();
                    return new Result.Error(error);
                }
                else {
                    String token = resp.get("token").toString();
                    Claims claims = Jwts.parser().setSigningKey(Global.jwtKey.getBytes()).parseClaimsJws(token).getBody();
                    String user_id = claims.get("user_id").toString();
                    String username = claims.get("username").toString();
                    LoggedInUser currUser = new LoggedInUser(user_id,username);
                    Global.setVal("email", email);
                    Global.setVal("password", password);
                    Global.setVal("user_id", user_id);
                    Global.setVal("username", username);
                    return new Result.Success<>(currUser);
                }
            }
            else {
                Global.logout();
                Exception error = new Exception();
                return new Result.Error(error);
            }

        } catch (Exception e) {
            // Covers JSON access, token checks and missing claims, keeping the cause;
            // Global.logout is not called on this path.
            return new Result.Error(new IOException("Error logging in", e));
        }
    }

    /**
     * Does nothing; stored values are cleared only through Global.logout inside login.
     */
    public void logout() {
    }
}
