/*
 * Runs the login screen: it collects a username and password, offers remember-me and Touch ID
 * opt-in toggles, and on Android M and above can start fingerprint authentication when session
 * data says it is enabled. onCreate wires the views and reloads any remembered credentials,
 * onResume starts fingerprint listening, and onPause stops it. A login runs through loginUser,
 * which starts a LoginResponse task. That task builds the form fields on the UI thread, posts them
 * in the background, and writes the token, access level and store name into DataSingleton. Its
 * completion then opens the fingerprint confirmation, store selection or dashboard screen.
 */
package com.norbelor.second;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.utils.AppTypeConfigurationManager;
import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.FingerprintHandler;
import com.norbelor.second.utils.FingerprintUtils;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles every clickable view, dispatching on view id, so each new control needs both
 * a listener registration in onCreate and a case in the switch.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private EditText usernameET, passwordET;
    /**
     * checkboxTV and touchIdCheckTV are toggles kept in their selected state rather than real
     * checkboxes; that state is read later for the remember-me flag, the BRem field and the Touch
     * ID registration route.
     */
    private TextView loginTV, checkboxTV, touchIdCheckTV, clearTV;
    private DataSingleton dataSingleton;
    /**
     * Holds the "Login with Touch ID" prompt so initFingerprint does not stack a second one and so
     * onPause and loginUser can dismiss it.
     */
    private AlertDialog alertDialog;
    /**
     * Shared with LoginResponse, which creates it in onPreExecute and dismisses it in
     * onPostExecute.
     */
    private ProgressDialog progDialog;
    /**
     * Fetched only in onResume on M and above when fingerprint login is enabled; while null,
     * initFingerprint reports that there is no sensor.
     */
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    private ImageView fingerIV;
    /**
     * The current authentication session; it is stopped before being replaced and whenever the
     * activity pauses.
     */
    private FingerprintHandler fingerprintHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        usernameET = (EditText) findViewById(R.id.usernameET);
        passwordET = (EditText) findViewById(R.id.pwdET);
        loginTV = (TextView) findViewById(R.id.loginTV);
        checkboxTV = (TextView) findViewById(R.id.checkboxTV);
        touchIdCheckTV = (TextView) findViewById(R.id.touchIdCheckTV);
        clearTV = (TextView) findViewById(R.id.clear);
        fingerIV = (ImageView) findViewById(R.id.fingerprint);

        // clearAll runs before getSessionData, so the field holds the instance obtained after
        // clearing, and the remember-me values below are read from it.
        DataSingleton.clearAll();

        dataSingleton = DataSingleton.getSessionData(this);

        loginTV.setOnClickListener(this);
        checkboxTV.setOnClickListener(this);
        touchIdCheckTV.setOnClickListener(this);
        fingerIV.setOnClickListener(this);
        clearTV.setOnClickListener(this);
        configurePrivacyTextView((TextView) findViewById(R.id.textViewPolicy));

        // handle all run time permission of Android M and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The prompt is asynchronous, so onCreate carries on without waiting; request code 111
            // identifies this request in the permission result callback.
            requestPermissions(
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    111);
        }

        // Remember-me is stored as an int, 1 or 0, and is written in onClick each time a login is
        // attempted with both fields filled and a connection present.
        if (dataSingleton.getRememberMe() == 1) {
            usernameET.setText(dataSingleton.getUsername());
            passwordET.setText(dataSingleton.getPassword());
            checkboxTV.setSelected(true);
        }

        // On NameNotFoundException the exception is only logged and the version label keeps its
        // layout text.
        try {
            String versionNAme = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.versionTV)).setText("Version: " + versionNAme.trim());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void configurePrivacyTextView(TextView view) {
        final String privacyPolicy = getString(R.string.privacy_policy_text);
        final String term_and_condition = getString(R.string.terms_and_conditions_text);
        String fullText = String.format(getString(R.string.term_condition_login_text), privacyPolicy, term_and_condition);
        SpannableString spannableString = new SpannableString(fullText);
        ClickableSpan clickableSpanPolicy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                intent.putExtra("Title", privacyPolicy);
                intent.putExtra("Url", "https://company.example/privacy/");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Removes the default underline and uses the app's link colour, so the phrases
                // look like coloured text.
                ds.setUnderlineText(false);
                ds.setColor(getResources().getColor(R.color.color_link));
            }
        };
        int startIndexPolicy = fullText.indexOf(privacyPolicy);
        int endIndexPolicy = startIndexPolicy + privacyPolicy.length();
        spannableString.setSpan(clickableSpanPolicy, startIndexPolicy, endIndexPolicy, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan clickableSpanTerm = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                intent.putExtra("Title", term_and_condition);
                intent.putExtra("Url", "https://company.example/terms-and-conditions/");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(getResources().getColor(R.color.color_link));
            }
        };
        int startIndexTerm = fullText.indexOf(term_and_condition);
        int endIndexTerm = startIndexTerm + term_and_condition.length();
        spannableString.setSpan(clickableSpanTerm, startIndexTerm, endIndexTerm, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        view.setText(spannableString);
        // LinkMovementMethod is what delivers taps to the ClickableSpans; a highlight colour of 0
        // is transparent, so tapping shows no highlight box.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setHighlightColor(0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // FingerprintManager exists only from API 23, so older devices hide both the fingerprint
        // row and the Touch ID toggle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            findViewById(R.id.fingerprintTR).setVisibility(View.GONE);
            touchIdCheckTV.setVisibility(View.GONE);
        } else {
            // When fingerprint login is enabled, authentication restarts on every resume, so the
            // prompt reappears each time the screen returns to the foreground.
            if (dataSingleton.getFingerprint()) {


                // The system services are looked up once per activity instance and reused on later
                // resumes.
                if (fingerprintManager == null) {
                    keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                    fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
                }
                initFingerprint();
                findViewById(R.id.fingerprintTR).setVisibility(View.VISIBLE);


            } else {
                findViewById(R.id.fingerprintTR).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops listening on the sensor while the screen is in the background and closes the Touch
        // ID prompt, matching the restart in onResume.
        if (fingerprintHandler != null) {
            fingerprintHandler.stopAuth();
        }

        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.loginTV:
                // The check below compares with the empty string only, so whitespace-only input
                // passes it.
                String username = usernameET.getText().toString();
                String password = passwordET.getText().toString();
                if (username.equals("") || password.equals("")) {
                    MyAlertDialog.simpleMessageAlert(this, "Error", "All fields are compulsary, please provide the details.");
                } else {

                    // The task runs asynchronously, so the credentials and remember-me flag are
                    // saved into session data before the server replies, whatever the outcome.
                    if (ConnectionDetector.isConnectedToInternet(this)) {
                        loginUser(username, password, false);
                        dataSingleton.setUsername(usernameET.getText().toString());
                        dataSingleton.setPassword(passwordET.getText().toString());
                        dataSingleton.setRememberMe(checkboxTV.isSelected() ? 1 : 0);
                    } else {
                        MyAlertDialog.simpleMessageAlert(this, "Error", "Unable to connect, please check you internet connectivity");
                    }
                }
                break;
            case R.id.checkboxTV:

                // Flips the selected state; LoginResponse reads it when building the BRem field.
                if (checkboxTV.isSelected()) {
                    checkboxTV.setSelected(false);
                } else {
                    checkboxTV.setSelected(true);
                }

                break;
            case R.id.touchIdCheckTV:

                if (touchIdCheckTV.isSelected()) {
                    touchIdCheckTV.setSelected(false);

                } else {
                    touchIdCheckTV.setSelected(true);
                }

                break;
            case R.id.fingerprint:

                // Tapping the fingerprint icon restarts authentication; initFingerprint stops any
                // running handler first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    initFingerprint();
                }
                break;

            case R.id.clear:

                // Disables fingerprint login and blanks the stored fingerprint credentials.
                // Fingerprint login is offered again only after a manual login with the Touch ID
                // toggle selected, which routes to FingerPrintConfirmationActivity.
                dataSingleton.setFingerprint(false);
                dataSingleton.setFingerprintUsername("");
                dataSingleton.setFingerprintPassword("");
                findViewById(R.id.fingerprintTR).setVisibility(View.GONE);
                Toast.makeText(LoginActivity.this, "Register Touch ID again to use fingerprint login", Toast.LENGTH_LONG).show();

                break;

        }

    }

    /**
     * Checks in order for a manager, a sensor, the USE_FINGERPRINT permission, enrolled
     * fingerprints and a secure lock screen, and the first failure shows an error and stops. When
     * all pass it generates the key, initialises the cipher held in session data, wraps it in a
     * CryptoObject and hands it to a new FingerprintHandler. If cipherInit returns false, nothing
     * further happens.
     */
    private void initFingerprint() {

        if (fingerprintManager != null) {

            if (!fingerprintManager.isHardwareDetected()) {
                MyAlertDialog.simpleMessageAlert(LoginActivity.this, "Error", "Your Device does not have a Fingerprint Sensor");

            } else {

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {

                    MyAlertDialog.simpleMessageAlert(this, "Error", "Fingerprint authentication permission not enabled");
                } else {

                    if (fingerprintManager.hasEnrolledFingerprints()) {

                        if (!keyguardManager.isKeyguardSecure()) {
                            MyAlertDialog.simpleMessageAlert(this, "Error", "Lock screen security not enabled in Settings");
                        } else {

                            KeyStore keyStore = FingerprintUtils.generateKey(); // Generate the key
                            // This local variable shadows the field of the same name; the cipher
                            // that cipherInit prepares is read from this instance.
                            DataSingleton dataSingleton = DataSingleton.getSessionData(this);
                            if (FingerprintUtils.cipherInit(keyStore, dataSingleton)) { // Initialise the Cipher object

                                FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(dataSingleton.cipher); // Create a crypto object
                                // Stops the previous session so a resume followed by an icon tap
                                // does not leave two authentications running.
                                if (fingerprintHandler != null) {
                                    fingerprintHandler.stopAuth();
                                }
                                fingerprintHandler = new FingerprintHandler(this);

                                fingerprintHandler.startAuth(fingerprintManager, cryptoObject); // starts the authentication procedure
                                // Shows the prompt only if none is visible, so repeated calls do
                                // not stack dialogs.
                                if (alertDialog == null || !alertDialog.isShowing()) {
                                    alertDialog = MyAlertDialog.simpleMessageAlert(this, getResources().getString(R.string.app_name), "Login with Touch ID.");
                                }
                            }
                        }
                    } else {
                        MyAlertDialog.simpleMessageAlert(LoginActivity.this, "Error", "Register at least one fingerprint in Settings");

                    }
                }
            }
        } else {
            MyAlertDialog.simpleMessageAlert(LoginActivity.this, "Error", "Your Device does not have a Fingerprint Sensor");

        }
    }

    /**
     * Public entry point for the login request; onClick passes false, and a caller passing true
     * skips the Touch ID registration screen on success. The dialog is dismissed right after
     * execute returns, before the request completes.
     */
    public void loginUser(String username, String password, boolean isLoginFromTouch) {

        LoginResponse response = new LoginResponse();
        response.username = username;
        response.password = password;
        response.isLoginFromTouch = isLoginFromTouch;
        response.execute();

        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * The String type parameters are unused; the outcome travels in the message and isSuccess
     * fields, and loginUser sets username, password and isLoginFromTouch before execute.
     */
    class LoginResponse extends AsyncTask<String, Integer, String> {

        String username, password, message = "";
        boolean isSuccess = false;
        LinkedList<NameValuePair> list;
        boolean isLoginFromTouch;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progDialog = new ProgressDialog(LoginActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();

            // The fields are built in onPreExecute because it runs on the UI thread and reads
            // checkboxTV; BRem is sent as "1" or "0".
            list = new LinkedList<>();
            list.add(new BasicNameValuePair("UName", username));
            list.add(new BasicNameValuePair("UPwd", password));
            list.add(new BasicNameValuePair("AppType", AppTypeConfigurationManager.getAppTypeString()));

            list.add(new BasicNameValuePair("BRem", "" + (checkboxTV.isSelected() ? 1 : 0)));

        }

        @Override
        protected String doInBackground(String... arg0) {

            // Making a request to URL and getting response
            ServerResponse jsonParser = new ServerResponse();
            // The response is parsed with opt* getters, which return "", false or 0 for missing
            // keys, so a reply without IsSuccess counts as a failure. A JSONException sets the
            // invalid-response message, and any other exception sets the connectivity message.
            String json = jsonParser.callPostResponse("/login/login", list);

            try {
                JSONObject jsonObj = new JSONObject(json);
                message = jsonObj.optString("Message");
                isSuccess = jsonObj.optBoolean("IsSuccess");
                dataSingleton.setAcl(jsonObj.optInt("Acl"));
                dataSingleton.setSToken(jsonObj.optString("SToken"));
                dataSingleton.isMultiStore = true;
                dataSingleton.setSelectedStore(jsonObj.optString("SName"));

            } catch (JSONException e) {
                e.printStackTrace();
                message = "Invalid response from server, please try again.";
            } catch (Exception e) {
                e.printStackTrace();
                message = "Unable to connect, please check you internet connectivity";
            }

            // The returned value is ignored by onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Closes the progress dialog before showing any result so it does not sit over the
            // next screen or error.
            if (progDialog != null) {
                if (progDialog.isShowing()) {
                    progDialog.dismiss();
                }
            }

            // On success the server message is shown. A manual login with the Touch ID toggle
            // selected goes to fingerprint confirmation; otherwise the route depends on
            // isMultiStore.
            if (isSuccess) {


                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();

                if (touchIdCheckTV.isSelected() && !isLoginFromTouch) {

                    Intent intent = new Intent(LoginActivity.this, FingerPrintConfirmationActivity.class);
                    startActivity(intent);

                } else {

                    if (dataSingleton.isMultiStore) { /// selection of store exist

                        Intent intent = new Intent(LoginActivity.this, SelectStoreActivity.class);
                        startActivity(intent);


                    } else {
                        // Without store selection the store list is set empty before the dashboard
                        // opens.
                        dataSingleton.setStoresList(new ArrayList<>());
                        Intent intent = new Intent(LoginActivity.this, DashboardActivity.class);
                        startActivity(intent);

                    }

                }
            } else {

                // The message is either the server's Message value or one of the two texts set in
                // doInBackground's catch blocks.
                MyAlertDialog.simpleMessageAlert(LoginActivity.this, "Error", message);
            }

        }
    }


}
