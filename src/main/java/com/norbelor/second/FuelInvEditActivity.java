/*
 * Collects opening stick and delivered gallons for four fuel grades and posts them for the store
 * named in the intent. The save button checks connectivity and that none of the eight fields is
 * empty before starting ClassData. Its onPreExecute builds the parameter list from the fields on
 * the main thread, doInBackground posts it and reads IsSuccess and Message, and onPostExecute
 * shows a toast or an alert. Back opens the inventory screen for the same store and finishes this
 * one.
 */
package com.norbelor.second;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;

import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FuelInvEditActivity extends AppCompatActivity implements View.OnClickListener {

    EditText regularGallons, regularGallonsDel, plusGallons, plusGallonsDel, superGallons, superGallonsDel, dieselGallons, dieselGallonsDel;
    private ImageView logoutIV, backIV;
    private ProgressDialog progDialog;
    private DataSingleton dataSingleton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_opening_gallon);
        ((TextView) findViewById(R.id.layTitle)).setText("Edit Opening Gallons");
        logoutIV = (ImageView) findViewById(R.id.logoutIV);
        dataSingleton = DataSingleton.getSessionData(this);
        ((TextView) findViewById(R.id.two)).setText(getIntent().getStringExtra("storeName"));
        logoutIV.setImageResource(R.drawable.ic_logout);
        logoutIV.setVisibility(View.GONE);
        backIV = (ImageView) findViewById(R.id.backIV);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(this);

        regularGallons = (EditText) findViewById(R.id.regStickGallons);
        regularGallonsDel = (EditText) findViewById(R.id.regGallonsDelivered);
        plusGallons = (EditText) findViewById(R.id.plusStickGallons);
        plusGallonsDel = (EditText) findViewById(R.id.plusGallonsDelivered);
        superGallons = (EditText) findViewById(R.id.superStickGallons);
        superGallonsDel = (EditText) findViewById(R.id.superGallonsDelivered);
        dieselGallons = (EditText) findViewById(R.id.dieselStickGallons);
        dieselGallonsDel = (EditText) findViewById(R.id.dieselGallonsDelivered);

        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ConnectionDetector.isConnectedToInternet(FuelInvEditActivity.this)) {
                    // Only empty text is rejected; whitespace or non-numeric input passes and is
                    // sent to the server as typed.
                    if (regularGallons.getText().toString().equals("") || regularGallonsDel.getText().toString().equals("") || plusGallons.getText().toString().equals("") || plusGallonsDel.getText().toString().equals("")
                            || superGallons.getText().toString().equals("") || superGallonsDel.getText().toString().equals("") || dieselGallons.getText().toString().equals("") || dieselGallonsDel.getText().toString().equals(""))
                        MyAlertDialog.simpleMessageAlert(FuelInvEditActivity.this, "Error", "All fields are compulsary, please provide the details.");
                    else new ClassData().execute();
                } else MyAlertDialog.simpleMessageAlert(FuelInvEditActivity.this, "Error", "Unable to connect, please check you internet connectivity");
            }
        });
    }

    /**
     * Returns one of three results: "" on success, "Error" when the server rejects the data with a
     * message, and null when the response cannot be parsed.
     */
    class ClassData extends AsyncTask<String, String, String> {

        LinkedList<NameValuePair> list;
        String message="";
        boolean isSuccess = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progDialog != null && progDialog.isShowing())
                progDialog.dismiss();
            progDialog = new ProgressDialog(FuelInvEditActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(FuelInvEditActivity.this.getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();
            // The list is built here because reading EditText values must happen on the UI thread;
            // doInBackground only uses the finished list.
            list = new LinkedList<>();
            list.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
            // Read as a String because FuelInvActivity puts storeId as a String extra.
            list.add(new BasicNameValuePair("StoreId", getIntent().getStringExtra("storeId")));
            list.add(new BasicNameValuePair("RegularGallons", regularGallons.getText().toString()));
            list.add(new BasicNameValuePair("RegularGallonsDel", regularGallonsDel.getText().toString()));
            list.add(new BasicNameValuePair("PlusGallons", plusGallons.getText().toString()));
            list.add(new BasicNameValuePair("PlusGallonsDel", plusGallonsDel.getText().toString()));
            list.add(new BasicNameValuePair("SuperGallons", superGallons.getText().toString()));
            list.add(new BasicNameValuePair("SuperGallonsDel", superGallonsDel.getText().toString()));
            list.add(new BasicNameValuePair("DieselGallons", dieselGallons.getText().toString()));
            list.add(new BasicNameValuePair("DieselGallonsDel", dieselGallonsDel.getText().toString()));
        }

        @Override
        protected String doInBackground(String... params) {
            String response;
            response = new ServerResponse().callPostResponse("/store/EditOpenGallonsV2", list);
            try {
                JSONObject object = new JSONObject(response);
                // getBoolean throws if IsSuccess is missing or not a boolean, which leads to the
                // catch and a null result.
                if(object.getBoolean("IsSuccess")) {
                    return "";
                }
                else {
                    // optString returns an empty string when Message is absent, so the alert can
                    // show no text.
                    message = object.optString("Message");
                    return "Error";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // null covers every unparseable response; onPostExecute reports it as a connectivity
            // problem.
            return null;
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            if(string != null) {
                // The result is compared with the same "Error" text that doInBackground returns
                // for a rejected save.
                if(string.equals("Error"))
                    MyAlertDialog.simpleMessageAlert(FuelInvEditActivity.this, "Error", message );
                else
                    Toast.makeText(FuelInvEditActivity.this, "Success", Toast.LENGTH_LONG).show();
            } else
                MyAlertDialog.simpleMessageAlert(FuelInvEditActivity.this, "Error", "Please check your internet connectivity.");
            // Runs after every branch, so the dialog always closes once the result is shown.
            progDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        if(view == logoutIV) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else if(view == backIV) {
            // A new FuelInvActivity reloads the figures of the store this edit was opened for.
            Intent intent = new Intent(this, FuelInvActivity.class);
            // FuelInvActivity reads storeId with getIntExtra, so the string is parsed back to an
            // int; a non-numeric id makes parseInt throw NumberFormatException.
            intent.putExtra("storeId", Integer.parseInt(getIntent().getStringExtra("storeId")));
            intent.putExtra("storeName", getIntent().getStringExtra("storeName"));
            startActivity(intent);
            // finish removes this edit screen after the inventory screen is started.
            finish();
        }
    }
}
