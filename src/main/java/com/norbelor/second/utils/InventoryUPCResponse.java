/*
 * Looks up the current inventory of one UPC in a background task. A non-cancelable progress dialog
 * blocks the screen while the UPC and session token are posted to "/store/ItemCurrInv". The
 * reply's item key, quantity and UPC go into the shared DataSingleton fields. Success and message
 * pass from the background step to the UI step through instance fields, and the task's result is
 * unused. On the UI thread the dialog closes and the quantity and UPC fields of whichever fragment
 * was given are filled, or an error alert is shown.
 */
package com.norbelor.second.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.R;
import com.norbelor.second.fragments.FragmentAdjustment;
import com.norbelor.second.fragments.FragmentQuickInv;

import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryUPCResponse extends AsyncTask<String, Integer, String> {

    Context context;
    ProgressDialog progDialog;
    FragmentQuickInv quickInv;
    FragmentAdjustment adjustment;
    String upcStr;

    DataSingleton data;

    String message = "";
    boolean isSuccess = false;

    /**
     * Each constructor sets exactly one of the two fragments, and onPostExecute picks which views
     * to update by checking which one is non-null.
     */
    public InventoryUPCResponse(Context context, FragmentAdjustment adjustment, String upcStr) {
        this.context = context;
        this.quickInv = null;
        this.adjustment = adjustment;
        this.upcStr = upcStr;
    }

    public InventoryUPCResponse(Context context, FragmentQuickInv quickInv, String upcStr) {
        this.context = context;
        this.quickInv = quickInv;
        this.adjustment = null;
        this.upcStr = upcStr;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progDialog = new ProgressDialog(context);
        progDialog.setTitle("Loading");
        progDialog.setMessage("Please wait...");
        progDialog.setIndeterminateDrawable(this.context.getResources().getDrawable(R.drawable.my_progress_indeterminate));
        // Not cancelable, so the user cannot leave the screen half-updated while the request runs.
        progDialog.setCancelable(false);
        progDialog.show();
    }

    @Override
    protected String doInBackground(String... urls) {

        LinkedList<NameValuePair> params = new LinkedList<NameValuePair>();
        this.data = DataSingleton.getSessionData(this.context);

        params.add(new BasicNameValuePair("UPC", this.upcStr));
        params.add(new BasicNameValuePair("SToken", data.getSToken()));

        // getting JSON string from URL
        ServerResponse serverResponse = new ServerResponse();
        String jsonResponse = serverResponse.callPostResponse("/store/ItemCurrInv", params);
        JSONObject json;

        try {
            json = new JSONObject(jsonResponse);
            // optString gives "" for a missing key, so these fields are non-null afterwards;
            // onPostExecute depends on that when it calls equals and length.
            this.data.invItemKey = json.optString("ItemKey");
            this.data.invQty = json.optString("ItemQty");
            this.data.upc = json.optString("UPC");

            this.isSuccess = json.optBoolean("IsSuccess");
            this.message = json.optString("Message");

        } catch (JSONException e) {
            e.printStackTrace();
            this.isSuccess = false;
            this.message = "Invalid response from server.";
        }
        // The result is always null; onPostExecute uses isSuccess, message and data instead of its
        // argument.
        return null;
    }

    @Override
    protected void onPostExecute(String xml) {
        super.onPostExecute(xml);

        if (progDialog != null && progDialog.isShowing())
            progDialog.dismiss();

        if(this.isSuccess){
            if(!message.equals("")){
                Toast.makeText(this.context, this.message, Toast.LENGTH_LONG).show();
            }
            if(this.adjustment != null){
                // A quantity of "0" shows as blank and anything else as sent; for example, "5"
                // shows "5".
                this.adjustment.qtyTV.setText(!this.data.invQty.equals("0") ? this.data.invQty : "");
                // Only an 11-character UPC from the server replaces the text field; for any other
                // length, the user's typed text is set back as it was.
                this.adjustment.upcET.setText(this.data.upc.length() == 11 ? this.data.upc : this.adjustment.upcET.getText());
            }
            // getView is null once the fragment's view is gone, and this check avoids touching a
            // destroyed layout.
            if(this.quickInv != null && this.quickInv.getView() != null){
                ((TextView) this.quickInv.getView().findViewById(R.id.qtyTV)).setText(!this.data.invQty.equals("0") ? this.data.invQty : "");
                this.quickInv.upcET.setText(this.data.upc.length() == 11 ? this.data.upc : this.quickInv.upcET.getText());
            }
        }else{
            if(!message.equals("")){
                MyAlertDialog.simpleMessageAlert(this.context, "Error", this.message);
            }
            // After a failed lookup, only the adjustment screen clears its UPC field; quick
            // inventory keeps what was typed.
            if(this.quickInv == null && this.adjustment != null) {
                this.adjustment.upcET.setText("");
            }
        }

    }
}
