/*
 * Asks the user whether to turn on fingerprint sign-in. Skip moves on to store selection, or
 * straight to the dashboard for a single store. Yes checks the hardware, the permission, enrolled
 * fingerprints and a secure lock screen in turn. It then creates a key, initialises a cipher kept
 * on DataSingleton and starts a fingerprint authentication with it through FingerprintHandler.
 * onDestroy stops any authentication still running.
 */
package com.norbelor.second;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.FingerprintHandler;
import com.norbelor.second.utils.FingerprintUtils;
import com.norbelor.second.utils.MyAlertDialog;

import java.security.KeyStore;
import java.util.ArrayList;

public class FingerPrintConfirmationActivity extends AppCompatActivity {

    private DataSingleton dataSingleton;

    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    private FingerprintHandler fingerprintHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint_permission);

        dataSingleton = DataSingleton.getSessionData(FingerPrintConfirmationActivity.this);
        ((TextView) findViewById(R.id.layTitle)).setText("Touch ID Setup");
        String description = String.format(getString(R.string.biometry_enable_description),
                getString(R.string.app_name));
        ((TextView) findViewById(R.id.text)).setText(description);
        // Both services are fetched once here and are used only by initFingerprint.
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /**
     * Dispatches by the id of the clicked view.
     */
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.skipTV:
                if(dataSingleton.isMultiStore)
                    startActivity(new Intent(FingerPrintConfirmationActivity.this, SelectStoreActivity.class));
                else {
                    // A single-store user skips the store picker, so the stores list is set to an
                    // empty list before the dashboard opens.
                    dataSingleton.setStoresList(new ArrayList<>());
                    startActivity(new Intent(FingerPrintConfirmationActivity.this, DashboardActivity.class));
                }
                // Closes this screen in both cases, so Back does not return to it.
                finish();
                break;

            case R.id.yesTV:
                // Below API 23 (M) the fingerprint path is not taken, so Yes does nothing there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    initFingerprint();
                break;
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    private void initFingerprint() {
        // The checks run in this order so the null check guards every later fingerprintManager
        // call. The first check that fails shows its message and stops the setup.
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            MyAlertDialog.simpleMessageAlert(FingerPrintConfirmationActivity.this, "Error", "Your Device does not have a Fingerprint Sensor");
        } else if (ActivityCompat.checkSelfPermission(FingerPrintConfirmationActivity.this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            MyAlertDialog.simpleMessageAlert(FingerPrintConfirmationActivity.this, "Error", "Fingerprint authentication permission not enabled");
        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            MyAlertDialog.simpleMessageAlert(FingerPrintConfirmationActivity.this, "Error", "Register at least one fingerprint in Settings");
        } else if (!keyguardManager.isKeyguardSecure()) {
            MyAlertDialog.simpleMessageAlert(FingerPrintConfirmationActivity.this, "Error", "Lock screen security not enabled in Settings");
        } else {
            // generateKey creates the key, and cipherInit fills dataSingleton.cipher with it. When
            // cipherInit returns false, nothing is started and no message is shown.
            KeyStore keyStore = FingerprintUtils.generateKey();
            DataSingleton dataSingleton = DataSingleton.getSessionData(FingerPrintConfirmationActivity.this);
            if (FingerprintUtils.cipherInit(keyStore, dataSingleton)) {
                FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(dataSingleton.cipher);
                fingerprintHandler = new FingerprintHandler(FingerPrintConfirmationActivity.this);
                fingerprintHandler.startAuth(fingerprintManager, cryptoObject);
                // The prompt is shown right after startAuth has begun listening.
                MyAlertDialog.simpleMessageAlert(FingerPrintConfirmationActivity.this, "Register Fingerprint", "Touch sensor to register.");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops listening so the authentication does not outlive the screen. The handler is null
        // when Yes never started it.
        if (fingerprintHandler != null) {
            fingerprintHandler.stopAuth();
        }
        super.onDestroy();
    }
}
