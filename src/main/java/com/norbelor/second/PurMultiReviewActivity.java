/*
 * Shows a purchase's line items as a scrolling list of cards and offers edit, document, upload and
 * close actions for them. The launching intent supplies a JSON array of items, which
 * parsePurchaseReviewList turns into one string map per row inside serverData, plus an optional
 * purchase header whose RowId is passed to the document screens. DetailAdapter holds that same
 * list, so reparsing refills it in place and only needs notifyDataSetChanged. Tapping a row's edit
 * icon copies the row into the session DataSingleton and opens the edit screen for result code 1,
 * and onActivityResult reparses the returned rows. ReviewService posts a save request on a
 * background thread behind a progress dialog and closes the screen after a successful save.
 */
package com.norbelor.second;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is showing scanned code information. This activity shows lots
 * of information to the user like Upc code, item description, order quantity,
 * department, case cost, case discount, extended cost etc.
 */
public class PurMultiReviewActivity extends Activity {

    /** Instance the list view. */
    private ListView                                          list;

    /** Instance the ImageView. */
    private ImageView                                         backIV, ivDocs;

    /** Instance the LinkedHashMap ArrayList. */
    private ArrayList<LinkedHashMap<String, String>>          serverData;

    /** Instance the JsonObject. */
    private JSONObject                                        mainDetails;

    /** Instance the DataSingleton. */
    private DataSingleton                                     dataSingleton;

    /** Instance the ProgressDialog. */
    private ProgressDialog                                    progDialog;

    /** Instance the DetailAdapter. */
    private DetailAdapter                                     adapter;

    /** Instance the TypefaceFormatter. */
    private TypefaceFormatter                                 formatter;

    /** Instance the boolean condition. */
    private boolean                                           isNewPurchaseItem = false;

    /** Instance the TextView. */
    private TextView                                          scanAndUpload;

    /**
     * Reads the intent extras into serverData and mainDetails, then builds the list and wires the
     * back, upload, documents and close handlers; the handlers that read mainDetails assume the
     * header extra was present.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_review);
        Bundle bundleExtras = getIntent().getExtras();
        if (bundleExtras != null) {
            try {
                // The list is created before parsing because parsePurchaseReviewList clears and
                // fills this field rather than making its own list.
                serverData = new ArrayList<LinkedHashMap<String, String>>();
                // The header is optional; without it mainDetails stays null.
                if (bundleExtras.getString("MainDetails") != null) {
                    mainDetails = new JSONObject(bundleExtras.getString("MainDetails"));
                }

                parsePurchaseReviewList(bundleExtras.getString("JsonObject"));
                // Bundle.getBoolean yields false when the key is absent, so a missing flag is
                // treated as an existing purchase.
                isNewPurchaseItem = bundleExtras.getBoolean("IsNewPurchaseItem");
            } catch (Exception e) {
                e.printStackTrace();
                // A malformed header JSON ends up here and closes the screen through back
                // handling, but the rest of this method still runs in this call.
                onBackPressed();
            }
        } else
            finish();

        // Session-wide data holder shared with other screens; the edit handler writes the chosen
        // row into it and the save request reads its fields.
        dataSingleton = DataSingleton.getSessionData(this);

        formatter = new TypefaceFormatter(this);

        // The adapter keeps this exact list instance, so every later reparse of serverData shows
        // up after a notifyDataSetChanged without a new adapter.
        adapter = new DetailAdapter(serverData);

        list = (ListView) findViewById(R.id.list);
        // Divider height is given in pixels, 12 here.
        list.setDividerHeight(12);
        list.setAdapter(adapter);

        scanAndUpload = (TextView) findViewById(R.id.saveButton);
        // The review layout's save button is relabelled and reused as the entry to document
        // upload.
        scanAndUpload.setText("Scan & Upload");
        ((TextView) findViewById(R.id.layTitle)).setText("Purchase Review");
        backIV = (ImageView) findViewById(R.id.backIV);
        backIV.setVisibility(View.VISIBLE);

        backIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes only this screen and returns to whatever is below it in the back stack.
                finish();
            }
        });

        scanAndUpload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PurMultiReviewActivity.this, CreateAndUploadDocActivity.class);
                // optString returns an empty string when the header has no RowId, so the upload
                // screen then receives an empty purchase id.
                intent.putExtra("Purchase", mainDetails.optString("RowId"));
                startActivity(intent);
            }
        });

        ivDocs = (ImageView) findViewById(R.id.ivDocs);
        ivDocs.setVisibility(View.VISIBLE);

        ivDocs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentUpload = new Intent(PurMultiReviewActivity.this, PurchaseDocsActivity.class);
                // Same purchase key as the upload screen, so both screens work on the same
                // purchase.
                intentUpload.putExtra("Purchase", mainDetails.optString("RowId"));
                startActivity(intentUpload);
            }
        });

        TextView closebtn = (TextView) findViewById(R.id.closeButton);
        closebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PurMultiReviewActivity.this, PurchaseActivity.class);
                // With CLEAR_TOP, if the purchase screen is already in the back stack, every
                // activity above it, this one included, is removed and it comes back to the front.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    /**
     * Reformats a numeric string to two decimals in the default locale, for example "12.5" becomes
     * "12.50" (or "12,50" in a comma locale) and "3" becomes "3.00"; input that does not parse as
     * a double, such as an empty string, is returned unchanged because the exception is swallowed.
     */
    private String formatNum(String num) {
        try {
            double reviewdMgn = Double.parseDouble(num);
            num = String.format(Locale.getDefault(), "%.2f", reviewdMgn);
        } catch (Exception ex) {
        }
        return num;
    }

    /**
     * This method will parse the purchase review list.
     */
    private ArrayList<LinkedHashMap<String, String>> parsePurchaseReviewList(String responseData) {
        // Each array element becomes one insertion-ordered map; optString returns an empty string
        // for keys the element lacks, and only CaseCost, UnitRetail, ExtdCaseCost and Margin pass
        // through formatNum while quantities and CaseDiscount are kept as sent.
        try {
            JSONArray jsonArray = new JSONArray(responseData);
            // Clearing happens only after the array has parsed, so text that is not a JSON array
            // leaves the previous rows in place.
            serverData.clear();
            System.out.println("Dana=====Multi Server>" + responseData);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

                map.put("ID", jsonObject.optString("ID"));
                map.put("UPC", jsonObject.optString("UPC"));
                map.put("Description", jsonObject.optString("Description"));
                map.put("OrderQty", jsonObject.optString("OrderQty"));
                map.put("TaxDepart", jsonObject.optString("TaxDepart"));
                map.put("DeptName", jsonObject.optString("DeptName"));
                map.put("UnitsPerCase", jsonObject.optString("UnitsPerCase"));
                map.put("CaseCost", formatNum(jsonObject.optString("CaseCost")));
                map.put("CaseDiscount", jsonObject.optString("CaseDiscount"));
                map.put("UnitRetail", formatNum(jsonObject.optString("UnitRetail")));
                map.put("ExtdCaseCost", formatNum(jsonObject.optString("ExtdCaseCost")));
                map.put("Margin", formatNum(jsonObject.optString("Margin")));
                serverData.add(map);
            }
            // An empty array yields one placeholder row holding only UPC and Description; it has
            // no ID, which makes its edit icon do nothing, and onPostExecute recognises it by its
            // Description to disable upload.
            if (jsonArray.length() < 1) {
                // Placeholder row shown when the list is empty
                LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
                map.put("UPC", "No Items.");
                map.put("Description", "AlexSample");
                serverData.add(map);
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Returns the same list it filled, so assigning the result to serverData rebinds the field
        // to the object it already holds.
        return serverData;
    }

    /**
     * This class holds the references to each row's view.
     */
    static class ViewHolder {
        /**
         * Cached child views for one row, stored as the row view's tag so recycled rows skip the
         * lookups.
         */
        TextView   upcTV;

        TextView   descTV;

        TextView   qtyTV;

        TextView   departmentTV;

        TextView   unitPerCaseTV;

        TextView   caseCostTV;

        TextView   caseDiscTV;

        TextView   extdCaseCostTV;

        TextView   unitRetailTV;

        TextView   marginTV;

        ImageView  editIV;

        TextView   errorTV;

        TableLayout tl;
    }

    /**
     * This adapter shows the purchase review items.
     */
    public class DetailAdapter extends BaseAdapter {

        /**
         * Shared with the activity's serverData, not a copy, so parsing in the activity changes
         * what this adapter reports.
         */
        ArrayList<LinkedHashMap<String, String>> adapterData;

        public DetailAdapter(ArrayList<LinkedHashMap<String, String>> data) {
            adapterData = data;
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
            // Every row reports id 0; BaseAdapter does not declare stable ids, so the list does
            // not rely on this value.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View v;

            final LinkedHashMap<String, String> data = getItem(position);
            if (convertView == null) {
                // Inflated without a parent, so the row takes its size from the list's default
                // layout parameters rather than the layout's root attributes.
                v = getLayoutInflater().inflate(R.layout.custom_purchase_review, null);

                holder = new ViewHolder();
                holder.upcTV = (TextView) v.findViewById(R.id.upcTV);
                holder.descTV = (TextView) v.findViewById(R.id.descTV);
                holder.qtyTV = (TextView) v.findViewById(R.id.qtyTV);
                holder.departmentTV = (TextView) v.findViewById(R.id.departmentTV);
                holder.unitPerCaseTV = (TextView) v.findViewById(R.id.unitPerCaseTV);
                holder.caseCostTV = (TextView) v.findViewById(R.id.caseCostTV);
                holder.caseDiscTV = (TextView) v.findViewById(R.id.caseDiscTV);
                holder.extdCaseCostTV = (TextView) v.findViewById(R.id.extdCaseCostTV);
                holder.unitRetailTV = (TextView) v.findViewById(R.id.unitRetailTV);
                holder.marginTV = (TextView) v.findViewById(R.id.marginTV);
                holder.editIV = (ImageView) v.findViewById(R.id.editIV);
                holder.errorTV = (TextView) v.findViewById(R.id.error);
                holder.tl = (TableLayout) v.findViewById(R.id.tl);

                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            // Each line is a localized heading, a space and the raw map value; a key the map lacks
            // is concatenated as the text null, so the placeholder row shows a quantity line
            // ending in null.
            String upcFinal = getResources().getString(R.string.scan_code_heading_text) + " " + data.get("UPC");
            String descFinal = getResources().getString(R.string.desc_short_heading_text) + " "
                    + data.get("Description");
            String qtyFinal = getResources().getString(R.string.qty_heading_text) + " " + data.get("OrderQty");
            String departmentFinal = getResources().getString(R.string.department_heading_text) + " "
                    + data.get("DeptName");
            String unitPerCaseFinal = getResources().getString(R.string.units_per_case_heading_text) + " "
                    + data.get("UnitsPerCase");
            String caseCostFinal = getResources().getString(R.string.case_cost_heading_text) + " "
                    + data.get("CaseCost");
            String caseDiscFinal = getResources().getString(R.string.case_discount_short_heading_text) + " "
                    + data.get("CaseDiscount");
            String extCaseCostFinal = getResources().getString(R.string.extd_case_cost_heading_text) + " "
                    + data.get("ExtdCaseCost");
            String unitRetailFinal = getResources().getString(R.string.units_retail_heading_text) + " "
                    + data.get("UnitRetail");
            String marginFinal = getResources().getString(R.string.margin_heading_text) + " " + data.get("Margin");

            holder.upcTV.setText(upcFinal);
            holder.descTV.setText(descFinal);
            holder.qtyTV.setText(qtyFinal);
            holder.departmentTV.setText(departmentFinal);
            holder.unitPerCaseTV.setText(unitPerCaseFinal);
            holder.caseCostTV.setText(caseCostFinal);
            holder.caseDiscTV.setText(caseDiscFinal);
            holder.extdCaseCostTV.setText(extCaseCostFinal);
            holder.unitRetailTV.setText(unitRetailFinal);
            holder.marginTV.setText(marginFinal);

            // A fresh listener is attached on every bind, replacing any left on a recycled view,
            // so the captured data always matches the row now shown.
            holder.editIV.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Placeholder rows carry no ID key, so tapping their edit icon does nothing.
                    if (!data.containsKey("ID")) {
                        return;
                    }

                    // The edit screen receives the row through these singleton fields rather than
                    // through intent extras.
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

                    Intent intent = new Intent(PurMultiReviewActivity.this, PurReviewEditActivity.class);
                    // The purchase header is forwarded only for an existing purchase; a new
                    // purchase item opens the editor without it.
                    if (!isNewPurchaseItem)
                        intent.putExtra("JsonObject", mainDetails.toString());
                    // Request code 1 is the value onActivityResult matches to reparse the edited
                    // rows.
                    startActivityForResult(intent, 1);
                }
            });

            // The custom typeface is applied to six of the ten text lines; the rest keep the
            // layout's font.
            formatter.setTypeface(holder.upcTV);
            formatter.setTypeface(holder.qtyTV);
            formatter.setTypeface(holder.caseCostTV);
            formatter.setTypeface(holder.extdCaseCostTV);
            formatter.setTypeface(holder.marginTV);
            formatter.setTypeface(holder.descTV);

            return v;
        }
    }

    /**
     * This class will help us to decide what service call has been called.
     */
    class ReviewService extends AsyncTask<Integer, Integer, String> {

        /**
         * isSuccess chooses the branch in onPostExecute; case 3 sets isValid to false, so the
         * reparse block after the switch does not run for it.
         */
        boolean isSuccess = false, isValid;

        String  message   = "";

        /**
         * Remembers the request number so onPostExecute can tell whether to close the screen.
         */
        int     caseNum;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Dismisses a dialog left from an earlier run before the field is pointed at a new
            // one.
            if (progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }

            progDialog = new ProgressDialog(PurMultiReviewActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();
        }

        @Override
        protected String doInBackground(Integer... params) {
            ServerResponse server = new ServerResponse();
            // The first parameter selects the request; only 3 is handled, and any other value
            // leaves the response empty and isSuccess false.
            caseNum = params[0];

            String response = "";
            switch (params[0]) {
                case 3: // Save purchase
                    isValid = false;
                    LinkedList<NameValuePair> listData = new LinkedList<NameValuePair>();
                    // Form fields come from the session; Bank and Check are sent only when the
                    // optional bank option is active.
                    listData.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                    listData.add(new BasicNameValuePair("TranType", dataSingleton.transTypeID));
                    listData.add(new BasicNameValuePair("Payee", dataSingleton.payeeID));
                    if (dataSingleton.isOptBankActive) {
                        listData.add(new BasicNameValuePair("Bank", dataSingleton.bankID));
                        listData.add(new BasicNameValuePair("Check", dataSingleton.checkNum));
                    }

                    // The blocking network call runs here on the background thread, never on the
                    // UI thread.
                    response = server.callPostResponse("/store/SavePurchase", listData);

                    try {
                        JSONObject object = new JSONObject(response);
                        // optBoolean gives false when IsSuccess is missing, and a response that is
                        // not a JSON object is caught below and also counts as failure.
                        isSuccess = object.optBoolean("IsSuccess");
                        message = object.optString("Message");

                    } catch (Exception e) {
                        isSuccess = false;
                        e.printStackTrace();
                    }
                    break;
            }

            // When set, the response is read as a fresh item array and success means it parsed
            // without throwing.
            if (isValid) {
                try {
                    isSuccess = false;
                    serverData = parsePurchaseReviewList(response);
                    isSuccess = true;

                } catch (Exception e) {
                    isSuccess = false;
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On success the server message is toasted unless it is empty or the literal text
            // null, which optString can return for a JSON null.
            if (isSuccess) {
                if (!message.equals("") && !message.equals("null"))
                    Toast.makeText(PurMultiReviewActivity.this, message, Toast.LENGTH_LONG).show();
                PurchaseOldActivity.isFreshScreen = true;
                // Detects the placeholder row that an empty item list produces and disables upload
                // when it is the first row.
                String description = serverData.get(0).get("Description");
                if (description.equals("AlexSample")) {
                    scanAndUpload.setEnabled(false);
                }
                // A successful save request closes the screen; the adapter refresh below still
                // runs before the activity goes away.
                if (caseNum == 3)
                    finish();
                adapter.notifyDataSetChanged();

            } else
            {
                // Failures raise an alert only when the server sent a message; otherwise the
                // failure is silent apart from the dialog closing.
                if (!message.equals(""))
                    MyAlertDialog.simpleMessageAlert(PurMultiReviewActivity.this, "Error", message);
            }

            // The progress dialog is closed in both branches, after any toast or alert has been
            // shown.
            if (progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK from the edit screen (request 1) updates the list; cancelled edits
        // leave the rows untouched.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) // In case of Edit Purchase Review
            {
                try {
                    String jsonString = data.getStringExtra("responseJson");
                    // The edit screen returns a JSON object whose Data array holds the updated
                    // rows, for example {"Data":[...]} becomes just the array text for parsing.
                    jsonString = new JSONObject(jsonString).getJSONArray("Data").toString();
                    // Refills the adapter's shared list in place; any exception, such as a missing
                    // Data key or a null extra, is caught and the old rows stay shown.
                    parsePurchaseReviewList(jsonString);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
