/*
 * Receives the results of a fingerprint scan that startAuth begins, and stopAuth can cancel it.
 * Every callback passes its outcome to update. On success, update either logs in with the saved
 * fingerprint credentials, when the context is LoginActivity, or copies the current username and
 * password into the fingerprint slots and turns the fingerprint flag on. On failure or help, it
 * shows the message as a long toast.
 */
package com.norbelor.second.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.norbelor.second.LoginActivity;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback{

    private Context context;
    private CancellationSignal cancellationSignal;

    // Constructor
    public FingerprintHandler(Context mContext) {
        context = mContext;
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {

        // A fresh signal for each scan lets stopAuth cancel the current one; flags are 0 and the
        // handler is null, so callbacks arrive on the main looper.
        cancellationSignal = new CancellationSignal();
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) !=
                PackageManager.PERMISSION_GRANTED) {
            // Without the permission no scan starts and no callback ever fires.
            return;
        }
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void stopAuth() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Clearing the signal makes a second stopAuth call do nothing.
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // a cancelled operation is not reported
        if(errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            this.update("Fingerprint Authentication error\n" + errString, false);
        }

    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        this.update("Help:\n" + helpString, false);
    }

    @Override
    public void onAuthenticationFailed() {
        this.update("Fingerprint Authentication failed.", false);
    }

    @Override
    public void onAuthenticationSucceeded(
            FingerprintManager.AuthenticationResult result) {

        this.update("Fingerprint Authentication succeeded.", true);
    }

    public void update(String message, Boolean isSuccessful) {

        // The message is shown only on failure or in the enrollment branch; a successful login
        // never displays it.
        if (isSuccessful){

            DataSingleton data = DataSingleton.getSessionData(context);

            if(context instanceof LoginActivity) {
                //login
                String username = data.getFingerprintUsername();
                String password = data.getFingerprintPassword();
                // Checked before the login call so that an offline device gets an alert instead of
                // a login attempt.
                Boolean isConnected = ConnectionDetector.isConnectedToInternet(context);

                if (isConnected) {
                    ((LoginActivity) context).loginUser(username, password, true);
                } else {
                    MyAlertDialog.simpleMessageAlert(context, "Error", "Unable to connect, please check you internet connectivity");
                }
            } else {
                // Enrollment: the credentials from the last normal login become the ones used for
                // later fingerprint logins.
                data.setFingerprint(true);
                data.setFingerprintPassword(data.getPassword());
                data.setFingerprintUsername(data.getUsername());
                data.cipher = null;
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
