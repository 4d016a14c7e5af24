package de.lorsatec.android.fingersample.classes;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * The application: keeps the app's values in SharedPreferences, so that they survive a restart,
 * and holds the backend's settings and the rules of the input fields.
 */
public class Global extends Application {

    /** The backend's address: its stand-in in stubs/ on this machine. */
    public static final String serverUrl = "http://localhost:8088/api";
    /** The key of the backend's token signatures (HS256). */
    public static final String jwtKey = "fingersample-backend-token-signing-key";

    /**
     * Used with matches, so it must fit the whole text; "anna@example" fails for lack of a
     * two-letter ending.
     */
    public static final String emailPattern = "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";

    /**
     * Null until onCreate runs, so every static method here needs the Application created first.
     */
    private static SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("global", MODE_PRIVATE);
    }

    public static String getVal(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static void setVal(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /** Forgets the signed-in user. */
    public static void logout() {
        // Other keys stay, such as android_id and url_request_id.
        preferences.edit().remove("email").remove("password").remove("user_id").remove("username").apply();
    }

    /** Letters, words parted by a space, hyphen or apostrophe. */
    public static boolean isValidName(String name) {
        // "Anne-Marie" passes; "-Anna", "Anna1" and doubled separators fail.
        return name.matches("\\p{L}+([ '-]\\p{L}+)*");
    }

    /** Digits only, of any length (a phone number). */
    public static boolean isInteger(String text) {
        // Empty text fails, and so does "+491511234567" for its plus.
        return text.matches("[0-9]+");
    }
}
