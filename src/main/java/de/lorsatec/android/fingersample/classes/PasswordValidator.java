/*
 * Accepts 8 to 20 non-space characters including a digit, a lowercase letter, an uppercase letter
 * and a symbol.
 */
package de.lorsatec.android.fingersample.classes;

/** The password rule of msg_password_error. */
public class PasswordValidator {

    private static final String PASSWORD_PATTERN =
            "(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[^A-Za-z0-9\\s])\\S{8,20}";

    public static boolean isValid(String password) {
        return password.matches(PASSWORD_PATTERN);
    }
}
