/*
 * Edits the cash and credit price of one fuel grade, posts the change to the server and returns
 * the entered values to the caller. onCreate fills the labels and hints from the extras the list
 * screen supplied. The save button requires text in at least one field and then starts
 * EditFuelPriceResponse. On success the screen sets RESULT_OK with the ID and any non-empty prices
 * and finishes; on failure it stays open.
 */
package com.norbelor.second;

import android.app.Activity;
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
import com.norbelor.second.utils.UtilityFunctions;

import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FuelPriceEditActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backIV,logoutIV,newCrPriceCancel,newPriceCancel;
    private TextView layTitle,saveButton,currentPriceTV,currentCrPriceTV,fuelTypeTV;
    private EditText newPriceET,newCrPriceET;

    private ProgressDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fuellprice_edit_sendpos);

        backIV = (ImageView)findViewById(R.id.backIV);
        logoutIV = (ImageView)findViewById(R.id.logoutIV);

        layTitle = (TextView)findViewById(R.id.layTitle);
        saveButton = (TextView)findViewById(R.id.saveButton);

        newPriceET = (EditText)findViewById(R.id.newPrice);
        newCrPriceET = (EditText)findViewById(R.id.newCrPrice);
        currentPriceTV = (TextView)findViewById(R.id.currentPrice);
        currentCrPriceTV = (TextView)findViewById(R.id.currentCrPrice);
        fuelTypeTV = (TextView)findViewById(R.id.fuelType);

        newPriceCancel = (ImageView)findViewById(R.id.newPriceCancel);
        newCrPriceCancel = (ImageView)findViewById(R.id.newCrPriceCancel);

        newCrPriceCancel.setOnClickListener(this);
        newPriceCancel.setOnClickListener(this);


        layTitle.setText("Edit Fuel Price");
        layTitle.setVisibility(View.VISIBLE);

        backIV.setOnClickListener(this);
        backIV.setVisibility(View.VISIBLE);

        logoutIV.setImageResource(R.drawable.ic_logout);
        // The logout icon gets an image but is hidden with GONE.
        logoutIV.setVisibility(View.GONE);

        saveButton.setOnClickListener(this);


        fuelTypeTV.setText(getIntent().getStringExtra("POSGradeName"));
        currentPriceTV.setText("$"+getIntent().getStringExtra("CurrentSalesPrice"));
        currentCrPriceTV.setText("$"+getIntent().getStringExtra("CurrentCreditPrice"));
        // New prices are placed only as hints, so both fields start empty and a field left
        // untouched counts as no change.
        newPriceET.setHint("$"+getIntent().getStringExtra("NewSalesPrice"));
        newCrPriceET.setHint("$"+getIntent().getStringExtra("NewCreditPrice"));


    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen pauses, including when it finishes after a
        // save.
        UtilityFunctions.hideKeyboard(FuelPriceEditActivity.this);
    }

    @Override
    public void onClick(View v) {
        if(v==backIV)
        {
            onBackPressed();
        }

        else if(v==logoutIV)
        {
            startActivity(new Intent(FuelPriceEditActivity.this,LoginActivity.class));
            finish();
        }

        else if(v==saveButton)
        {
            String newPriceStr = newPriceET.getText().toString();
            String crPriceStr = newCrPriceET.getText().toString();

            // Only the case where both fields are empty is rejected. The text is not checked for
            // being a number, so it is sent exactly as typed.
            if(newPriceStr.isEmpty()&&crPriceStr.isEmpty())
            {
                MyAlertDialog.simpleMessageAlert(FuelPriceEditActivity.this,getString(R.string.app_name),"Please enter new cash price or new credit price to update");
            }

            else
            {
                if(ConnectionDetector.isConnectedToInternet(FuelPriceEditActivity.this)) {
                    new EditFuelPriceResponse().execute();
                }

                else
                {
                    MyAlertDialog.simpleMessageAlert(FuelPriceEditActivity.this,"Error","Unable to connect, please check you internet connectivity");
                }

            }
        }
        else if(v==newCrPriceCancel){
            // Clearing a field causes that price to be left out of both the request and the
            // returned result.
            newCrPriceET.setText("");
        }
        else if(v==newPriceCancel){
            newPriceET.setText("");
        }
    }

    /**
     * Sends one update request. message is set in the background step and read in onPostExecute.
     */
    class EditFuelPriceResponse extends AsyncTask<String,String,Boolean> {
        String newPriceStr,crPriceStr;
        String message = "";
        /**
         * Before starting background thread
         * Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progDialog = new ProgressDialog(FuelPriceEditActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();

            // The field text is copied on the UI thread before the background step runs.
            newPriceStr = newPriceET.getText().toString();
            crPriceStr = newCrPriceET.getText().toString();

        }

        @Override
        protected Boolean doInBackground(String... params) {
            LinkedList<NameValuePair> dataList = new LinkedList<NameValuePair>();
            DataSingleton dataSingleton = DataSingleton.getSessionData(FuelPriceEditActivity.this);
            String token = dataSingleton.getSToken();

            dataList.add(new BasicNameValuePair("SToken",token));
            // ID and storeId come from the launching intent. The list screen puts storeId as a
            // String, so getStringExtra reads it back.
            dataList.add(new BasicNameValuePair("ID",getIntent().getStringExtra("ID")));

            // Each price is included only when its field had text. allUpdate is always "False" for
            // a single-grade edit.
            if(!newPriceStr.isEmpty())
                dataList.add(new BasicNameValuePair("Price",newPriceStr));

            if(!crPriceStr.isEmpty())
            dataList.add(new BasicNameValuePair("NewCredit",crPriceStr));

            dataList.add(new BasicNameValuePair("allUpdate","False"));
            dataList.add(new BasicNameValuePair("StoreId",getIntent().getStringExtra("storeId")));

            ServerResponse responseObj = new ServerResponse();
            String responses = responseObj.callPostResponse("/store/UpdateFuelPriceV2",dataList);
            boolean isSuccess = false;

            System.out.println("Response edit:"+responses);
            try {
                // The response must be a JSON object. A parse failure returns false with a
                // generic error message.
                JSONObject jObj = new JSONObject(responses);
                message = jObj.optString("Message");
                isSuccess = jObj.optBoolean("IsSuccess");


            } catch (JSONException e) {
                isSuccess = false;
                message = "Unable to update fuel price, please try again";
                e.printStackTrace();
            }

            // A response without IsSuccess reads as false through optBoolean.
            return isSuccess;
        }

        /**
         * After completing background task
         */
        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);

            // The toast shows the server's message when there is one and a default text otherwise.
            if(isSuccess)
            {
                if(!message.equals(""))
                    Toast.makeText(FuelPriceEditActivity.this, message, Toast.LENGTH_LONG).show();

                else
                    Toast.makeText(FuelPriceEditActivity.this, "Fuel price updated.", Toast.LENGTH_LONG).show();

                if(progDialog!=null&&progDialog.isShowing())
                    progDialog.dismiss();

                // The fields are read again at this point, and only non-empty ones are added.
                // These keys match the null checks in FuelPriceActivity.onActivityResult, and ID
                // is always returned so the caller can find the row.
                Intent intent = new Intent();
                if(!newPriceET.getText().toString().isEmpty())
                {
                    intent.putExtra("NewSalesPrice",newPriceET.getText().toString());
                }

                if(!newCrPriceET.getText().toString().isEmpty())
                {
                    intent.putExtra("NewCreditPrice",newCrPriceET.getText().toString());
                }

                intent.putExtra("ID",getIntent().getStringExtra("ID"));

                setResult(Activity.RESULT_OK,intent);
                finish();

            }

            else
            {
                // On failure the screen stays open with its input kept. An alert appears only if
                // there is a message to show.
                if(progDialog!=null&&progDialog.isShowing())
                    progDialog.dismiss();

                if(!message.equals(""))
                MyAlertDialog.simpleMessageAlert(FuelPriceEditActivity.this,"Error", message);
            }
        }
    }
}
