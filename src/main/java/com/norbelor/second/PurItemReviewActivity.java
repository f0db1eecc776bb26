/*
 * Shows the line items of a purchase for review, reloading them from the server each time the
 * screen resumes. From here the user can edit an item, view or upload documents, or go back to the
 * purchase screen. onCreate decides whether this is a new purchase (no extras) or an existing one
 * (a JSON string under "JsonObject"), and that choice picks which request ReviewService sends.
 * ReviewService posts form fields and parses the reply into row maps on a background thread. On
 * the main thread it then copies those rows into serverData, which DetailAdapter shares by
 * reference, and updates the total-cost label. Tapping edit on a row copies its fields into the
 * session DataSingleton before the edit screen opens.
 */
package com.norbelor.second;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PurItemReviewActivity extends AppCompatActivity {

    private TypefaceFormatter formatter;
    private ListView list;
    /**
     * Row maps shown by the list; the same list object is handed to DetailAdapter, so it must be
     * cleared and refilled in place rather than replaced.
     */
    private ArrayList<LinkedHashMap<String, String>> serverData;
    private DetailAdapter adapter;
    private DataSingleton dataSingleton;
    private TextView scanAndUpload, noteTV;
    /**
     * True when the activity was started without extras; selects the new-purchase request and
     * stops the purchase JSON from being passed on to the edit screen.
     */
    private boolean isNewPurchaseItem;
    /**
     * Purchase header parsed from the launching intent; stays null for a new purchase, and both
     * document buttons do nothing while it is null.
     */
    private JSONObject mainDetails;
    private ImageView ivDocs;
    private ImageView backIV;
    /**
     * Running total of every row's ExtdCaseCost; written on the background thread in
     * doInBackground and read in onPostExecute to fill noteTV.
     */
    private float extdCaseCost;
    /**
     * Created once on the first load and reused by later ReviewService runs, so repeated resumes
     * do not stack new dialogs.
     */
    private ProgressDialog progDialog;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_review);
        dataSingleton = DataSingleton.getSessionData(this);
        serverData = new ArrayList<LinkedHashMap<String, String>>();
        formatter = new TypefaceFormatter(this);
        Bundle bundle = getIntent().getExtras();
        // Any extras at all count as an existing purchase, so the "JsonObject" string must hold
        // valid JSON; if parsing fails, the stack trace is printed and back navigation is
        // triggered.
        if (bundle != null) {
            try {
                mainDetails = new JSONObject(bundle.getString("JsonObject"));
                isNewPurchaseItem = false;
            } catch (Exception e) {
                e.printStackTrace();
                onBackPressed();
            }
        } else
            isNewPurchaseItem = true;
        adapter = new DetailAdapter(serverData);
        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        scanAndUpload = (TextView) findViewById(R.id.saveButton);
        noteTV = (TextView) findViewById(R.id.noteTV);
        // noteTV is reused as a left-aligned footer holding the summed extended case cost;
        // onPostExecute fills in the amount and hides it when only the placeholder row is present.
        noteTV.setVisibility(View.VISIBLE);
        noteTV.setText("Total Extd Case Cost:");
        noteTV.setGravity(Gravity.LEFT);
        noteTV.setPadding(10, 5, 5, 5);
        TextView titleTV = (TextView) findViewById(R.id.layTitle);
        titleTV.setText("Purchase Review");
        backIV = (ImageView) findViewById(R.id.backIV);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ivDocs = (ImageView) findViewById(R.id.ivDocs);
        ivDocs.setVisibility(View.VISIBLE);
        ivDocs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both document buttons pass the purchase's RowId under the extra key "Purchase".
                if (mainDetails != null && mainDetails.optString("RowId") != null) {
                    Intent intent = new Intent(PurItemReviewActivity.this, PurchaseDocsActivity.class);
                    intent.putExtra("Purchase", mainDetails.optString("RowId"));
                    startActivity(intent);
                }
            }
        });
        scanAndUpload.setText("Scan & Upload");
        scanAndUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainDetails != null && mainDetails.optString("RowId") != null) {
                    Intent intent = new Intent(PurItemReviewActivity.this, CreateAndUploadDocActivity.class);
                    intent.putExtra("Purchase", mainDetails.optString("RowId"));
                    startActivity(intent);
                }
            }
        });
        TextView closeTV = (TextView) findViewById(R.id.closeButton);
        closeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PurItemReviewActivity.this, PurchaseActivity.class);
                // With CLEAR_TOP, if a PurchaseActivity is already in the back stack, the
                // activities above it are finished and it is brought to the front rather than
                // stacked again.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ConnectionDetector.isConnectedToInternet(PurItemReviewActivity.this)) {
            // Loading in onResume rather than onCreate means the list and total are fetched again
            // each time the user comes back, for example from PurReviewEditActivity after editing
            // a row.
            new ReviewService().execute(1);
        } else {
            MyAlertDialog.simpleMessageAlert(PurItemReviewActivity.this, "Error", "Unable to connect, please check you internet connectivity");
        }
    }

    /**
     * Normalises a numeric string to two decimals, e.g. "12.5" becomes "12.50" and "3" becomes
     * "3.00"; anything that does not parse, including "" or null, comes back as "0.00".
     */
    private String formatNum(String num) {
        String ret = "0.00";
        try {
            double rate = Double.parseDouble(num);
            ret = String.format("%.2f",rate);
        } catch (Exception ex) {}
        return ret;
    }

    /**
     * Runs one server call chosen by the integer passed to execute: 1 loads the item list and 4
     * saves the purchase; any other value sends nothing. Results are kept in the task's fields and
     * applied in onPostExecute.
     */
    class ReviewService extends AsyncTask<Integer, Integer, String> {
        boolean isSuccess = false;
        /**
         * Remembers which call ran, so onPostExecute knows whether to replace the rows (1) or
         * close the screen (4).
         */
        int CaseNum;
        String message = "";
        /**
         * Rows are built here off the main thread and copied into serverData only on success, so a
         * failed load leaves the list as it was.
         */
        ArrayList<LinkedHashMap<String, String>> loaded = new ArrayList<LinkedHashMap<String, String>>();


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Three cases: the dialog exists but is hidden (show it again), it is already showing
            // (do nothing), or it does not exist yet (build it with the custom spinner drawable,
            // then show it).
            if (progDialog != null && !progDialog.isShowing()) {
                progDialog.show();
            } else if (progDialog == null) {
                progDialog = new ProgressDialog(PurItemReviewActivity.this);
                progDialog.setTitle("Loading");
                progDialog.setMessage("Please wait...");
                progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
                progDialog.show();
            }
        }

        @Override
        protected String doInBackground(Integer... params) {
            ServerResponse serverResponse = new ServerResponse();
            CaseNum = params[0];
            String url;
            // true when the response carries the item list, false when it carries a save result
            boolean isDetailCall = false;
            LinkedList<NameValuePair> list = null;
            // Each branch sets url and the form fields; case 1 also sets isDetailCall so the reply
            // is parsed as an item list rather than as a save result.
            switch (params[0]) {
                case 1:
                    list = new LinkedList<NameValuePair>();
                    list.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                    if (isNewPurchaseItem) {
                        url = "/store/GetNewPurchaseDetailItemsAndSummary";
                    } else {
                        // optString yields "" for keys missing from the purchase JSON, so absent
                        // header fields are sent as empty values instead of failing.
                        list.add(new BasicNameValuePair("TxnType", mainDetails.optString("TxnType")));
                        list.add(new BasicNameValuePair("RowId", mainDetails.optString("RowId")));
                        list.add(new BasicNameValuePair("PayeeId", mainDetails.optString("PayeeId")));
                        list.add(new BasicNameValuePair("Date", mainDetails.optString("Date")));
                        url = "/store/GetExistingPurchaseDetailItemsAndSummary";
                    }
                    isDetailCall = true;
                    break;
                case 4:
                    url = "/store/SavePurchase";
                    list = new LinkedList<NameValuePair>();
                    list.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                    list.add(new BasicNameValuePair("TranType", dataSingleton.transTypeID));
                    list.add(new BasicNameValuePair("Payee", dataSingleton.payeeID));
                    // Bank and check number are sent only when the session says the optional bank
                    // section is active.
                    if (dataSingleton.isOptBankActive) {
                        list.add(new BasicNameValuePair("Bank", dataSingleton.bankID));
                        list.add(new BasicNameValuePair("Check", dataSingleton.checkNum));
                    }
                    break;
                default:
                    url = "";
            }
            String response;
            // An empty url skips the network call; the empty response then fails JSON parsing in
            // the save branch, leaving isSuccess false and message empty, so no alert is shown.
            if (url.equals(""))
                response = "";
            else
                response = serverResponse.callPostResponse(url, list);
            if (isDetailCall) {
                try {
                    isSuccess = false;
                    System.out.println("Trace=====>" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jArray = jsonObject.optJSONArray("Data");
                    // Both the buffer and the total are reset before parsing, so a repeated load
                    // does not add to the previous run's rows or sum.
                    loaded.clear();
                    extdCaseCost=0;
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject object = jArray.getJSONObject(i);
                        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
                        map.put("ID", object.optString("ID"));
                        map.put("UPC", object.optString("UPC"));
                        map.put("Description", object.optString("Description"));
                        map.put("OrderQty", object.optString("OrderQty"));
                        map.put("TaxDepart", object.optString("TaxDepart"));
                        map.put("DeptName", object.optString("DeptName"));
                        map.put("UnitsPerCase", object.optString("UnitsPerCase"));
                        // Money fields are normalised to two decimals for display, while OrderQty,
                        // UnitsPerCase and CaseDiscount keep the server's text as sent.
                        map.put("CaseCost", formatNum(object.optString("CaseCost")));
                        map.put("CaseDiscount", object.optString("CaseDiscount"));
                        map.put("UnitRetail", formatNum(object.optString("UnitRetail")));
                        map.put("ExtdCaseCost", formatNum(object.optString("ExtdCaseCost")));
                        map.put("Margin", formatNum(object.optString("Margin")));
                        loaded.add(map);
                        // The total uses the raw server value, not the formatted one; if any row's
                        // value does not parse, the exception ends the loop and the whole load is
                        // marked failed.
                        extdCaseCost+=Float.parseFloat(object.optString("ExtdCaseCost"));
                    }
                    // The placeholder row has no "ID" key, so its edit button returns early, and
                    // its Description marker lets onPostExecute hide the total label.
                    if (jArray.length() < 1) {
                        // placeholder row shown when there are no items
                        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
                        map.put("UPC", "No Items.");
                        map.put("Description", "EmptyMarker");
                        loaded.add(map);
                    }
                    isSuccess = true;
                } catch (Exception e) {
                    isSuccess = false;
                    e.printStackTrace();
                }
            } else {
                // The save reply must carry a boolean IsSuccess; an optional Message is shown as a
                // toast on success or as an error dialog on failure.
                try {
                    isSuccess = false;
                    JSONObject jsonObject = new JSONObject(response);
                    isSuccess = jsonObject.getBoolean("IsSuccess");
                    message = jsonObject.optString("Message");
                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (isSuccess) {
                if (!message.equals("")) {
                    Toast.makeText(PurItemReviewActivity.this, message, Toast.LENGTH_LONG).show();
                }
                // Only the load call replaces the rows; after a save, the current rows stay as
                // they are until the activity finishes.
                if (CaseNum == 1) {
                    serverData.clear();
                    serverData.addAll(loaded);
                }
                adapter.notifyDataSetChanged();
                // Sets a static flag on PurchaseOldActivity after every successful call.
                PurchaseOldActivity.isFreshScreen = true;
                // The float total goes through formatNum by way of its string form, e.g. 25.5f
                // becomes "25.5" and then "25.50".
                noteTV.setText("Total Extd Case Cost: "+formatNum(extdCaseCost+""));
                // Reads the first row to tell the placeholder apart from real items; on a
                // successful load there is always at least one row, either items or the
                // placeholder.
                String description = serverData.get(0).get("Description");
                if (description.equals("EmptyMarker")) {
                    noteTV.setVisibility(View.GONE);
                } else {
                    noteTV.setVisibility(View.VISIBLE);
                }
                if (CaseNum == 4) {
                    finish();
                }
            } else {
                // A failed load leaves message empty, so no alert appears; only the progress
                // dialog is dismissed.
                if (!message.equals("")) {
                    MyAlertDialog.simpleMessageAlert(PurItemReviewActivity.this, "Error", message);
                }
            }
            if (progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }
        }
    }

    /**
     * Binds each row map to a recycled item view; its list is the activity's serverData object
     * itself, so notifyDataSetChanged is enough to show new rows.
     */
    public class DetailAdapter extends BaseAdapter {

        ArrayList<LinkedHashMap<String, String>> adapterData;

        public DetailAdapter(ArrayList<LinkedHashMap<String, String>> serverData) {
            this.adapterData = serverData;
        }

        @Override
        public int getCount() {
            return adapterData.size();
        }

        @Override
        public LinkedHashMap<String, String> getItem(int position) {
            return adapterData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are identified by position and by the "ID" value inside
            // their map.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LinkedHashMap<String, String> data = getItem(position);
            ViewHolder holder;
            // Inflates and looks up the child views only when no recycled view is offered; a
            // recycled view brings its ViewHolder back through its tag.
            if (convertView == null) {
                convertView = getLayoutInflater()
                        .inflate(R.layout.custom_purchase_review, null);
                holder = new ViewHolder();
                holder.upcTV = (TextView) convertView
                        .findViewById(R.id.upcTV);
                holder.descTV = (TextView) convertView
                        .findViewById(R.id.descTV);
                holder.qtyTV = (TextView) convertView
                        .findViewById(R.id.qtyTV);
                holder.departmentTV = (TextView) convertView.findViewById(R.id.departmentTV);
                holder.unitPerCaseTV = (TextView) convertView.findViewById(R.id.unitPerCaseTV);
                holder.caseCostTV = (TextView) convertView.findViewById(R.id.caseCostTV);
                holder.caseDiscTV = (TextView) convertView.findViewById(R.id.caseDiscTV);
                holder.extdCaseCostTV = (TextView) convertView.findViewById(R.id.extdCaseCostTV);
                holder.unitRetailTV = (TextView) convertView.findViewById(R.id.unitRetailTV);
                holder.marginTV = (TextView) convertView.findViewById(R.id.marginTV);
                holder.editIV = (ImageView) convertView
                        .findViewById(R.id.editIV);
                holder.errorTV = (TextView) convertView.findViewById(R.id.error);
                holder.tl = (TableLayout) convertView.findViewById(R.id.tl);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Each label is a localised heading plus a space plus the map value; missing keys
            // render as "null", which is how the placeholder row's empty fields appear.
            String upc = getResources().getString(R.string.scan_code_heading_text)+" "+data.get("UPC");
            String desc = getResources().getString(R.string.desc_short_heading_text)+" "+data.get("Description");
            String qty = getResources().getString(R.string.qty_heading_text)+" "+data.get("OrderQty");
            String department = getResources().getString(R.string.department_heading_text)+" "+data.get("DeptName");
            String unitPerCase = getResources().getString(R.string.units_per_case_heading_text)+" "+data.get("UnitsPerCase");
            String caseCost = getResources().getString(R.string.case_cost_heading_text)+" "+data.get("CaseCost");
            String caseDisc= getResources().getString(R.string.case_discount_short_heading_text)+" "+data.get("CaseDiscount");
            String extdCaseCost= getResources().getString(R.string.extd_case_cost_heading_text)+" "+data.get("ExtdCaseCost");
            String unitRetail= getResources().getString(R.string.units_retail_heading_text)+" "+data.get("UnitRetail");
            String margin= getResources().getString(R.string.margin_heading_text)+" "+data.get("Margin");
            holder.upcTV.setText(upc);
            holder.descTV.setText(desc);
            holder.qtyTV.setText(qty);
            holder.departmentTV.setText(department);
            holder.unitPerCaseTV.setText(unitPerCase);
            holder.caseCostTV.setText(caseCost);
            holder.caseDiscTV.setText(caseDisc);
            holder.extdCaseCostTV.setText(extdCaseCost);
            holder.unitRetailTV.setText(unitRetail);
            holder.marginTV.setText(margin);
            // The listener is set again on every bind because recycled views would otherwise keep
            // the listener, and so the row, of an earlier position.
            holder.editIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skips the placeholder row, which has no "ID" key.
                    if (!data.containsKey("ID")) {
                        return;
                    }
                    // The edit screen receives the row through shared session fields, not intent
                    // extras; these values are overwritten on each tap.
                    dataSingleton.id = data.get("ID");
                    dataSingleton.upc = data.get("UPC");
                    dataSingleton.desc = data.get("Description");
                    dataSingleton.invQty = data.get("OrderQty");
                    dataSingleton.taxDepart = data.get("TaxDepart");
                    dataSingleton.departName = data.get("DeptName");
                    dataSingleton.unitsPerCase = data.get("UnitsPerCase");
                    dataSingleton.caseCost = data.get("CaseCost");
                    dataSingleton.caseDiscount = data.get("CaseDiscount");
                    dataSingleton.unitRetail = data.get("UnitRetail");
                    dataSingleton.extCaseCost = data.get("ExtdCaseCost");
                    dataSingleton.margin = data.get("Margin");
                    Intent intent = new Intent(PurItemReviewActivity.this, PurReviewEditActivity.class);
                    // For an existing purchase the header JSON is forwarded so the edit screen
                    // gets the same purchase context; a new purchase sends no extras.
                    if (!isNewPurchaseItem) {
                        intent.putExtra("JsonObject", mainDetails.toString());
                    }
                    startActivity(intent);
                }
            });

            formatter.setTypeface(holder.upcTV);
            formatter.setTypeface(holder.qtyTV);
            formatter.setTypeface(holder.caseCostTV);
            formatter.setTypeface(holder.extdCaseCostTV);
            formatter.setTypeface(holder.marginTV);
            formatter.setTypeface(holder.descTV);
            return convertView;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Caches a row layout's child views so recycled rows skip the view lookups.
     */
    static class ViewHolder {
        TextView upcTV, descTV, qtyTV, departmentTV, unitPerCaseTV, caseCostTV, caseDiscTV, extdCaseCostTV, unitRetailTV, marginTV, errorTV;

        ImageView editIV;
        TableLayout tl;
    }
}
