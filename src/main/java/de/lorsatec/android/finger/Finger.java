/*
 * Wraps the platform FingerprintManager so a caller hears one result per finger on the sensor.
 * subscribe cancels any earlier listening, then starts an authentication only when hardware is
 * present and a finger is enrolled. Its callback closes the dialog that showDialog may have opened
 * and passes success or failure to the FingerListener. The current CancellationSignal and dialog
 * are the state that subscribe, unSubscribe, showDialog and the callbacks share. showDialog does
 * not start listening, so callers pair it with subscribe.
 */
package de.lorsatec.android.finger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/** Listens for a finger on the sensor and reports the result to a FingerListener. */
public class Finger {

    /** The code reported with the library's own message for an unrecognised finger. */
    private static final int ERROR_NOT_RECOGNIZED = -1;

    /** The texts of the dialog that showDialog shows. */
    public static class DialogStrings {
        final String title;

        public DialogStrings(String title) {
            this.title = title;
        }
    }

    private final Context context;
    private final FingerprintManager fingerprintManager;
    /**
     * The signal of the current listening, or null when none runs; unSubscribe cancels it and
     * clears the field.
     */
    private CancellationSignal cancellationSignal;
    /**
     * The dialog from showDialog, or null once closed; each reporting callback closes it before it
     * tells the listener.
     */
    private AlertDialog dialog;

    public Finger(Context context) {
        this.context = context;
        // hasFingerprintEnrolled treats a null manager as no finger enrolled, so the other methods
        // need no null check of their own.
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /**
     * True only when the manager exists, hardware is detected and at least one finger is enrolled;
     * subscribe starts nothing otherwise.
     */
    public boolean hasFingerprintEnrolled() {
        return fingerprintManager != null && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    /** Starts listening for a finger, in place of any listening before. */
    public void subscribe(final FingerListener listener) {
        // Cancelling first keeps a single authentication running; the older callback then sees its
        // own signal cancelled and stays silent.
        unSubscribe();
        if (!hasFingerprintEnrolled()) {
            // With no sensor or no enrolled finger no callback ever comes, so the listener hears
            // nothing and an open dialog stays open.
            return;
        }
        // Held in a final local so that each callback checks the signal of its own call, not a
        // later one stored in the field.
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        fingerprintManager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                closeDialog();
                listener.onFingerprintAuthenticationSuccess();
            }

            @Override
            public void onAuthenticationFailed() {
                closeDialog();
                listener.onFingerprintAuthenticationFailure(context.getString(R.string.error_not_recognized), ERROR_NOT_RECOGNIZED);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // A cancelled signal means the error came from unSubscribe, so it is neither
                // reported nor allowed to close the dialog.
                if (signal.isCanceled()) {
                    return; // our own unSubscribe
                }
                closeDialog();
                listener.onFingerprintAuthenticationFailure(errString.toString(), errorCode);
            }
        }, null);
    }

    public void unSubscribe() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /** Shows a dialog while it listens; the result closes it. */
    public void showDialog(Activity activity, DialogStrings strings) {
        // Closing first keeps a single tracked dialog; an earlier one would otherwise stay on
        // screen out of reach of closeDialog.
        closeDialog();
        // The cancel button has no listener, so it only dismisses the dialog and leaves the
        // listening running.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(strings.title)
                .setMessage(R.string.fingerprint_hint)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
