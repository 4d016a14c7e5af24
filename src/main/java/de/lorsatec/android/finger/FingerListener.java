package de.lorsatec.android.finger;

/** Hears the result of a fingerprint authentication that Finger listens for. */
public interface FingerListener {

    /**
     * Called for a recognised finger, after the dialog is closed.
     */
    void onFingerprintAuthenticationSuccess();

    /** The system's message and code, or the library's own message for an unrecognised finger. */
    void onFingerprintAuthenticationFailure(String errorMessage, int errorCode);
}
