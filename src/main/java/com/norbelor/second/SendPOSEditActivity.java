/*
 * Lets the user edit one item's retail price, department and tax level, starting from the item
 * fields held in the shared session object. When online, onCreate runs ListDeptResponse, which
 * fetches department and tax lists, fills the spinners and preselects the entries whose IDs match
 * the item's current values. Save checks both spinners and runs EditPosResponse, which turns the
 * selected positions back into IDs and posts them with the retail text; on success it returns to
 * SendPOSActivity. Both tasks share the single progDialog field, and onDestroy dismisses it if it
 * is still showing.
 */
package com.norbelor.second;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendPOSEditActivity extends AppCompatActivity implements View.OnClickListener{


    private TextView layTitle, twoTV, saveButton;
    private ImageView backIV, retailCancel;
    private Spinner deptSpinner, taxSpinner;
    private EditText retailET;
    private int seletedDeptIndex, selectedTaxIndex;
    /**
     * Display names for the spinners, replaced with empty lists at the start of each load; index i
     * here is filled in the same loop pass as index i of the matching complete list.
     */
    private ArrayList<String> deptList, taxList;
    ArrayAdapter<String> deptAdapter;
    ArrayAdapter<String> prodAdapter, taxAdapter;
    private ProgressDialog progDialog;

    /**
     * One map per server entry with keys "ID" and "Name", aligned by position with the spinner
     * lists so a spinner position can be turned back into an ID when saving.
     */
    private ArrayList<LinkedHashMap<String, String>> deptCompleteList, taxCompleteList;

    private DataSingleton data;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sendpos);

        // Session object that supplies the token and the item being edited (UPC, retail,
        // department, tax, item key); both tasks read it.
        data=DataSingleton.getSessionData(this);

        backIV=(ImageView)findViewById(R.id.backIV);

        layTitle=(TextView)findViewById(R.id.layTitle);
        twoTV=(TextView)findViewById(R.id.two);

        deptSpinner=(Spinner)findViewById(R.id.deptSpinner);
        taxSpinner=(Spinner)findViewById(R.id.taxSpinner);
        retailET=(EditText)findViewById(R.id.retailsET);

        saveButton=(TextView)findViewById(R.id.saveButton);

        retailCancel=(ImageView)findViewById(R.id.retailCancel);


        layTitle.setText("Edit Item");
        layTitle.setVisibility(View.VISIBLE);

        backIV.setOnClickListener(this);
        backIV.setVisibility(View.VISIBLE);

        saveButton.setOnClickListener(this);

        retailCancel.setOnClickListener(this);

        twoTV.setText("UPC: "+ data.sPosUpc);
        retailET.setText(data.sPosretail);
        // Without a connection no adapter is ever set, so each spinner reports position -1 and
        // Save stops at the department check.
        if(ConnectionDetector.isConnectedToInternet(this))
        {
            new ListDeptResponse().execute();
        }
        else
        {
            MyAlertDialog.simpleMessageAlert(SendPOSEditActivity.this,"Error","Unable to connect, please check you internet connectivity");
        }
    }

    @Override
    public void onClick(View view)
    {
        if(view==backIV)
        {
            // Starts SendPOSActivity afresh and finishes this screen rather than relying on the
            // back stack.
            Intent intent=new Intent(SendPOSEditActivity.this,SendPOSActivity.class);
            startActivity(intent);
            finish();
        }
        else if(view==saveButton)
        {

            if(ConnectionDetector.isConnectedToInternet(this))
            {

                // Position 0 is the server's "Select" entry, and a negative position means the list
                // is empty: either way nothing is chosen.
                if(deptSpinner.getSelectedItemPosition()<=0)
                {
                    MyAlertDialog.simpleMessageAlert(SendPOSEditActivity.this,"Error","Please select department");
                }
                else
                if(taxSpinner.getSelectedItemPosition()<=0)
                {
                    MyAlertDialog.simpleMessageAlert(SendPOSEditActivity.this,"Error","Please select tax");
                }
                else
                {
                    // Reached only when both spinners sit above position 0, so the IDs read in the
                    // task come from real entries.
                    new EditPosResponse().execute();
                }

            }
            else
            {
                MyAlertDialog.simpleMessageAlert(SendPOSEditActivity.this,"Error","Unable to connect, please check you internet connectivity");
            }

        }
        else if(retailCancel==view)
        {
            // Clears only the text field; the value sent is whatever the field holds when Save is
            // pressed, including an empty string.
            retailET.setText("");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent=new Intent(SendPOSEditActivity.this,SendPOSActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Loads departments and taxes on a background thread and binds them to the spinners on the UI
     * thread, leaving any JSON failure in message for display after binding.
     */
    class  ListDeptResponse extends  AsyncTask<String, Integer, String>
    {
        /**
         * Stays empty on success; either parse failure sets the same text.
         */
        String message="";
        /**
         * Both default to 0, so when no ID matches, the spinner stays on its first entry; when
         * several match, the last match wins.
         */
        int deptPosition, taxPosition;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDialog=new ProgressDialog(SendPOSEditActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(SendPOSEditActivity.this.getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();

            deptList = new ArrayList<>();
            taxList = new ArrayList<>();
        }

        @Override
        protected String doInBackground(String... strings) {

            List<NameValuePair> nameValuePairs = new LinkedList<>();
            nameValuePairs.add(new BasicNameValuePair("SToken", data.getSToken()));

            ServerResponse response = new ServerResponse();

            // Both requests reuse the same token list and run one after the other on the
            // background thread.
            String deptOut = response.callPostResponse("/store/gettaxdepts",nameValuePairs);

            String taxOut = response.callPostResponse("/store/getitemtaxlevels",nameValuePairs);

            try {

                JSONArray array = new JSONArray(deptOut);

                deptCompleteList = new ArrayList<>();
                for (int i = 0; i < array.length(); i++)
                {
                    deptList.add(array.getJSONObject(i).optString("Name"));
                    LinkedHashMap items = new LinkedHashMap();
                    items.put("ID", array.getJSONObject(i).optString("ID"));
                    items.put("Name", array.getJSONObject(i).optString("Name"));
                    deptCompleteList.add(items);
                    // Matching is by ID string; for example, with sPosDept "7" and entry IDs "0",
                    // "3", "7", deptPosition becomes 2.
                    if(data.sPosDept.equals(items.get("ID")))
                    {
                        deptPosition=i;
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                // Entries added before the failing element stay in the lists, so the spinner can
                // show a partial list alongside the error.
                message="Unable to load departments and taxes, please try again";
            }

            try {

                JSONArray array = new JSONArray(taxOut);

                taxCompleteList = new ArrayList<>();
                for (int i = 0; i < array.length(); i++)
                {
                    taxList.add(array.getJSONObject(i).optString("Name"));
                    LinkedHashMap items = new LinkedHashMap();
                    items.put("ID", array.getJSONObject(i).optString("ID"));
                    items.put("Name", array.getJSONObject(i).optString("Name"));
                    taxCompleteList.add(items);

                    if(data.sPosTax.equals(items.get("ID")))
                    {
                        taxPosition=i;
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                message="Unable to load departments and taxes, please try again";
            }
            // The result is unused; the outcome travels through message, the lists and the two
            // positions.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Adapters are built here on the UI thread from the lists filled in the background.
            deptAdapter = new ArrayAdapter<String>(SendPOSEditActivity.this, android.R.layout.simple_spinner_item,deptList);
            deptAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            deptSpinner.setAdapter(deptAdapter);

            taxAdapter = new ArrayAdapter<String>(SendPOSEditActivity.this, android.R.layout.simple_spinner_item,taxList);
            taxAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            taxSpinner.setAdapter(taxAdapter);


            // Selection is applied after the adapters are set, since a spinner can only select a
            // position its adapter holds.
            deptSpinner.setSelection(deptPosition);
            taxSpinner.setSelection(taxPosition);


            if(progDialog!=null)
            {
                if(progDialog.isShowing())
                {
                    progDialog.dismiss();
                }

            }
            // The error is shown after the dialog is dismissed and the spinners are bound, so any
            // entries that did load are still offered.
            if(!message.equals(""))
            {
                MyAlertDialog.simpleMessageAlert(SendPOSEditActivity.this,"Error",message);
            }
        }
    }

    /**
     * Sends the edited retail price, department ID and tax ID for the session's item key, then
     * either returns to the list screen or shows the error.
     */
    class EditPosResponse extends AsyncTask<String, String, Boolean>
    {
        String message = "";
        String retailStr;
        int deptPosition, taxPosition;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDialog = new ProgressDialog(SendPOSEditActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(SendPOSEditActivity.this.getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();

            // Views are read here on the UI thread so that doInBackground works only from these
            // copied values.
            retailStr = retailET.getText().toString();
            deptPosition = deptSpinner.getSelectedItemPosition();
            taxPosition = taxSpinner.getSelectedItemPosition();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("SToken", data.getSToken()));
            nameValuePairs.add(new BasicNameValuePair("ItemKey", data.sPosItemKey));
            nameValuePairs.add(new BasicNameValuePair("UnitRetail", retailStr));
            // The spinner position indexes the complete list directly; for example, tax position 2
            // sends the ID of the third tax entry.
            String deptId = deptCompleteList.get(deptPosition).get("ID");
            String taxId = taxCompleteList.get(taxPosition).get("ID");
            nameValuePairs.add(new BasicNameValuePair("TaxDept", deptId));
            nameValuePairs.add(new BasicNameValuePair("TaxRate", taxId));

            boolean success = false;
            ServerResponse response = new ServerResponse();
            // The reply is expected as a JSON object carrying "Message" and "IsSuccess".
            String UploadOut = response.callPostResponse("/store/EditItemAtSendToPOS", nameValuePairs);
            try {
                JSONObject jsonObject = new JSONObject(UploadOut);
                message = jsonObject.optString("Message");
                // optBoolean gives false when the flag is missing, so a reply without it counts as
                // a failure.
                success = jsonObject.optBoolean("IsSuccess");
            }
            catch (JSONException e) {
                e.printStackTrace();
                // A reply that is not a JSON object leaves success false and shows this text.
                message = "Unable to save item, please try again";
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            super.onPostExecute(success);
            // On success the server's message, if any, is toasted before this screen closes, so
            // the user sees it on the next screen.
            if(success)
            {
                if(!message.equals(""))
                {
                    Toast.makeText(SendPOSEditActivity.this, message, Toast.LENGTH_LONG).show();
                }

                if (progDialog != null) {
                    if (progDialog.isShowing()) {
                        progDialog.dismiss();
                    }
                }

                Intent intent = new Intent(SendPOSEditActivity.this, SendPOSActivity.class);
                startActivity(intent);
                finish();

            }
            else
            {
                if(progDialog!=null)
                {
                    if(progDialog.isShowing())
                    {
                        progDialog.dismiss();
                    }

                }
                if(!message.equals(""))
                {
                    MyAlertDialog.simpleMessageAlert(SendPOSEditActivity.this,"Error",message);
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog left open by a task still running when the activity is destroyed, so
        // it is not left attached to a window that no longer exists.
        if (progDialog != null && progDialog.isShowing()) {
            progDialog.dismiss();
        }
        super.onDestroy();
    }
}
