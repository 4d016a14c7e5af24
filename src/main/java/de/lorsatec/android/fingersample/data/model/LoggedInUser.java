package de.lorsatec.android.fingersample.data.model;

/**
 * The signed-in user, as the backend knows it.
 */
public class LoggedInUser {

    private final String userId;
    private final String displayName;

    /**
     * Both values are kept as given, with no check for null or empty.
     */
    public LoggedInUser(String userId, String displayName) {
        this.userId = userId;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
