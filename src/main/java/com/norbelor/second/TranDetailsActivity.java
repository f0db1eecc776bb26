/*
 * Loads one store transaction from the server and shows its item lines, totals and payment lines
 * in a single list. onCreate sets up the header and back button and binds TransAdapter to the
 * empty serverData list, then starts ServerCall if the device is online. ServerCall posts the
 * session token, transaction id and store id, then parses the JSON reply off the UI thread into
 * flat string maps, each tagged with a "type" from "1" to "4", plus the normalDetails header map.
 * onPostExecute copies those rows into the activity's list, refreshes the adapter and fills the
 * store and cashier header. TransAdapter uses each row's "type" to choose which table and labels a
 * row shows.
 */
package com.norbelor.second;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.UtilityFunctions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the store name and store id as intent extras; the transaction id comes from the session
 * data instead.
 */
public class TranDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    private DataSingleton dataSingleton;
    /**
     * Backing list for TransAdapter; its contents change only in ServerCall.onPostExecute on the
     * UI thread.
     */
    private ArrayList<LinkedHashMap<String, String>> serverData;
    private ListView listview;
    private TransAdapter transAdapter;
    /**
     * Header fields filled by ServerCall.doInBackground and read by onPostExecute to build the
     * store and cashier text.
     */
    private LinkedHashMap<String, String> normalDetails;
    /**
     * Shared so that a new ServerCall can dismiss a dialog that is still showing before it opens
     * its own.
     */
    private ProgressDialog progDialog;
    private ImageView backIV;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trans_details);
        // Session source of the SToken and TransID sent with the request.
        dataSingleton = DataSingleton.getSessionData(this);
        ((TextView) findViewById(R.id.layTitle)).setText("Transaction Details");
        backIV = (ImageView) findViewById(R.id.backIV);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(this);
        ((TextView) findViewById(R.id.storeTitle)).setText(getIntent().getStringExtra("storeName"));
        serverData = new ArrayList<>();
        transAdapter = new TransAdapter();
        listview = (ListView) findViewById(R.id.listView);
        // The list is attached while still empty, so it shows no rows until the fetch finishes.
        listview.setAdapter(transAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // When offline, no task starts and no progress dialog appears; the list stays empty and
        // only the alert is shown.
        if (ConnectionDetector.isConnectedToInternet(this)) {
            new ServerCall().execute();
        } else {
            MyAlertDialog.simpleMessageAlert(this, "Error", "Unable to connect, please check you internet connectivity");
        }
    }

    @Override
    public void onClick(View view) {
        // The back icon is the only view registered with this listener.
        if (view == backIV) {
            finish();
        }
    }

    /**
     * Caches per-row view lookups; the key and value text views of summary rows are not held here
     * and are looked up again on each bind.
     */
    private static class ViewHolder {
        TextView value1, value2, value3, value4, value5;
        TextView title1, title2, title3, title4, title5;
        TableLayout mainTL, summaryTL;
        TableRow row4, row5;
    }

    /**
     * Turns each row map into a view, choosing labels and visible tables from the map's "type"
     * key.
     */
    class TransAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return serverData.size();
        }

        @Override
        public LinkedHashMap<String, String> getItem(int i) {
            return serverData.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so the id passed to item click callbacks does not identify
            // the row.
            return 0;
        }

        @Override
        public View getView(int i, View pView, ViewGroup viewGroup) {

            LinkedHashMap<String, String> map = getItem(i);
            ViewHolder holder;
            View view;
            // A recycled view keeps whatever visibility and text its last row set, so every case
            // below sets the visibility of the tables it relies on.
            if (pView == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.custom_transdetails_row, null);
                holder.value1 = (TextView) view.findViewById(R.id.value1);
                holder.value2 = (TextView) view.findViewById(R.id.value2);
                holder.value3 = (TextView) view.findViewById(R.id.value3);
                holder.value4 = (TextView) view.findViewById(R.id.value4);
                holder.value5 = (TextView) view.findViewById(R.id.value5);
                holder.title1 = (TextView) view.findViewById(R.id.title1);
                holder.title2 = (TextView) view.findViewById(R.id.title2);
                holder.title3 = (TextView) view.findViewById(R.id.title3);
                holder.title4 = (TextView) view.findViewById(R.id.title4);
                holder.title5 = (TextView) view.findViewById(R.id.title5);
                holder.summaryTL = (TableLayout) view.findViewById(R.id.summaryTL);
                holder.mainTL = (TableLayout) view.findViewById(R.id.mainTL);
                holder.row4 = (TableRow) view.findViewById(R.id.tableRow4);
                holder.row5 = (TableRow) view.findViewById(R.id.tableRow5);
                view.setTag(holder);
            } else {
                view = pView;
                holder = (ViewHolder) view.getTag();
            }
            String status = "";
            // Every map built by ServerCall carries "1" to "4"; a value matching no case returns
            // the view as it was.
            switch (Integer.parseInt(map.get("type"))) {
                case 1:
                    // optString stores "" for a missing Status, so this never holds null; when it
                    // equals "cancel", each value is wrapped in a red font tag before
                    // Html.fromHtml.
                    status = map.get("Status");
                    // Rows 4 and 5 are shown again because a recycled fuel or no-sale row may have
                    // hidden them.
                    holder.row4.setVisibility(View.VISIBLE);
                    holder.row5.setVisibility(View.VISIBLE);
                    holder.mainTL.setVisibility(View.VISIBLE);
                    holder.summaryTL.setVisibility(View.GONE);
                    holder.value1.setText(Html.fromHtml(status.equals("cancel") ? redString(map.get("Qty")) : map.get("Qty")));
                    holder.value2.setText(Html.fromHtml(status.equals("cancel") ? redString(map.get("UPC")) : map.get("UPC")));
                    holder.value3.setText(Html.fromHtml(status.equals("cancel") ? redString(map.get("Dept")) : map.get("Dept")));
                    holder.value5.setText(Html.fromHtml(status.equals("cancel") ? redString(map.get("Amount")) : map.get("Amount")));
                    holder.value4.setText(Html.fromHtml(status.equals("cancel") ? redString(map.get("Desc")) : map.get("Desc")));
                    holder.title1.setText("Qty:");
                    holder.title2.setText("UPC:");
                    holder.title3.setText("Dept:");
                    holder.title4.setText("Desc:");
                    holder.title5.setText("Amount:");
                    break;
                // Fuel lines use three label/value pairs; rows 4 and 5 are hidden, leaving their
                // old text out of view.
                case 2:
                    holder.mainTL.setVisibility(View.VISIBLE);
                    holder.summaryTL.setVisibility(View.GONE);
                    holder.row4.setVisibility(View.GONE);
                    holder.row5.setVisibility(View.GONE);
                    holder.value1.setText(map.get("Qty"));
                    holder.value2.setText(map.get("Amount"));
                    holder.value3.setText(map.get("Price"));
                    holder.title1.setText("Qty:");
                    holder.title2.setText("Amount:");
                    holder.title3.setText("Price:");
                    break;
                // No-sale lines show cashier, amount and date string in the first three pairs.
                case 3:
                    holder.mainTL.setVisibility(View.VISIBLE);
                    holder.summaryTL.setVisibility(View.GONE);
                    holder.row4.setVisibility(View.GONE);
                    holder.row5.setVisibility(View.GONE);
                    holder.value1.setText(map.get("CashierID"));
                    holder.value2.setText(map.get("Amount"));
                    holder.value3.setText(map.get("DateString"));
                    holder.title1.setText("CashierID:");
                    holder.title2.setText("Amount:");
                    holder.title3.setText("DateString:");
                    break;
                // Summary rows hide the item table and show one key/value pair in the summary
                // table.
                case 4:
                    holder.mainTL.setVisibility(View.GONE);
                    holder.summaryTL.setVisibility(View.VISIBLE);
                    TextView keyTV = (TextView) view.findViewById(R.id.key_text_view);
                    TextView valueTV = (TextView) view.findViewById(R.id.value_text_view);
                    // summaryType "1" is used for SubTotal and "2" for Total, both bold with their
                    // own background; every other row resets to normal type on white so a recycled
                    // view loses earlier styling.
                    if (map.get("summaryType") != null && map.get("summaryType").equalsIgnoreCase("1")) {
                        keyTV.setTypeface(null, Typeface.BOLD);
                        valueTV.setTypeface(null, Typeface.BOLD);
                        holder.summaryTL.setBackgroundColor(getResources().getColor(R.color.segmentedSubTotalTableCellBackgroundColor));
                    } else if (map.get("summaryType") != null && map.get("summaryType").equalsIgnoreCase("2")) {
                        keyTV.setTypeface(null, Typeface.BOLD);
                        valueTV.setTypeface(null, Typeface.BOLD);
                        holder.summaryTL.setBackgroundColor(getResources().getColor(R.color.segmentedTotalTableCellBackgroundColor));
                    } else {
                        keyTV.setTypeface(null, Typeface.NORMAL);
                        valueTV.setTypeface(null, Typeface.NORMAL);
                        holder.summaryTL.setBackgroundColor(Color.WHITE);
                    }
                    keyTV.setText(map.get("key"));
                    valueTV.setText(map.get("value"));
                    break;
            }
            return view;
        }
    }

    /**
     * Builds an HTML snippet for Html.fromHtml, e.g. "5" becomes <font color="red">5</font>, which
     * renders as red text.
     */
    private String redString(String text) {
        return "<font color=\"red\">" + text + "</font>";
    }

    /**
     * Fetches and parses the transaction off the UI thread; returns "" on success and null on any
     * failure.
     */
    class ServerCall extends AsyncTask<String, String, String> {

        String message = "";
        /**
         * Task-local list, distinct from the activity field of the same name; it is filled in the
         * background and reaches the adapter only in onPostExecute, so the adapter never sees a
         * half-built list.
         */
        ArrayList<LinkedHashMap<String, String>> serverData = new ArrayList<>();
        int noOfPages;
        boolean isSuccess = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Avoids leaving an earlier progress dialog on screen when a new fetch begins.
            if (progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }
            progDialog = new ProgressDialog(TranDetailsActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = null;
            LinkedList<NameValuePair> params = new LinkedList<>();
            // Empties the task-local list before any rows are added.
            serverData.removeAll(serverData);
            params.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
            params.add(new BasicNameValuePair("TranID", dataSingleton.getTransID()));
            params.add(new BasicNameValuePair("StoreId", getIntent().getStringExtra("storeId")));
            ServerResponse sr = new ServerResponse();
            // If the reply is null or not a JSON object, the constructor below throws, and the
            // catch turns that into the error alert.
            response = sr.callPostResponse("/store/GetTransactionDetailsV2", params);
            try {
                JSONObject responseObj = new JSONObject(response);
                // optString stores "" for any header key absent from the reply.
                normalDetails = new LinkedHashMap<>();
                normalDetails.put("StoreName", responseObj.optString("StoreName"));
                normalDetails.put("Street", responseObj.optString("Street"));
                normalDetails.put("City", responseObj.optString("City"));
                normalDetails.put("StateCode", responseObj.optString("StateCode"));
                normalDetails.put("Zip", responseObj.optString("Zip"));
                normalDetails.put("TranDate", responseObj.optString("TranDate"));
                normalDetails.put("Cashier", responseObj.optString("Cashier"));
                normalDetails.put("SubTotal", responseObj.optString("SubTotal"));
                normalDetails.put("Tax", responseObj.optString("Tax"));
                normalDetails.put("Total", responseObj.optString("Total"));
                // getJSONArray throws when any of these three arrays is missing, which discards
                // the whole parse; TenderLines below is optional instead.
                JSONArray groceryObj = responseObj.getJSONArray("GroceryItems");
                JSONArray fuelObj = responseObj.getJSONArray("FuelItems");
                JSONArray noSaleObj = responseObj.getJSONArray("NoSaleItems");
                LinkedHashMap<String, String> objMap;
                JSONObject obj;

                // Grocery lines become type "1" rows; a missing Amount gives NaN from optDouble
                // before formatting.
                for (int i = 0; i < groceryObj.length(); i++) {
                    obj = groceryObj.getJSONObject(i);
                    objMap = new LinkedHashMap<>();
                    objMap.put("type", "1");
                    objMap.put("Qty", obj.optString("Qty"));
                    objMap.put("UPC", obj.optString("UPC"));
                    objMap.put("Dept", obj.optString("Dept"));
                    objMap.put("Amount", UtilityFunctions.doubleToString(obj.optDouble("Amount")));
                    objMap.put("Desc", obj.optString("Description"));
                    objMap.put("Status", obj.optString("Status"));
                    serverData.add(objMap);
                }

                for (int i = 0; i < fuelObj.length(); i++) {
                    obj = fuelObj.getJSONObject(i);
                    objMap = new LinkedHashMap<>();
                    objMap.put("type", "2");
                    objMap.put("Qty", obj.optString("Qty"));
                    objMap.put("Amount", UtilityFunctions.doubleToString(obj.optDouble("Amount")));
                    objMap.put("Price", obj.optString("Price"));
                    serverData.add(objMap);
                }

                for (int i = 0; i < noSaleObj.length(); i++) {
                    obj = noSaleObj.getJSONObject(i);
                    objMap = new LinkedHashMap<>();
                    objMap.put("type", "3");
                    objMap.put("CashierID", obj.optString("CashierID"));
                    objMap.put("Amount", UtilityFunctions.doubleToString(obj.optDouble("Amount")));
                    objMap.put("DateString", obj.optString("DateString"));
                    serverData.add(objMap);
                }

                // Both checks must pass: a missing key gives NaN, which is not 0, but its
                // optString is "", so no row is added; "Promotion": 0 fails the first check;
                // "Promotion": 1.5 adds a row.
                if (!(responseObj.optDouble("Promotion") == 0) && !responseObj.optString("Promotion").isEmpty()) {
                    serverData.add(getSummaryRow("Promotion", UtilityFunctions.doubleToString(responseObj.optDouble("Promotion")), "3"));
                }

                if (!(responseObj.optDouble("Discount") == 0) && !responseObj.optString("Discount").isEmpty()) {
                    serverData.add(getSummaryRow("Discount", UtilityFunctions.doubleToString(responseObj.optDouble("Discount")), "3"));
                }

                // SubTotal and Tax rows are added on every successful parse, in this order, after
                // the optional Promotion and Discount rows.
                serverData.add(getSummaryRow("SubTotal", UtilityFunctions.doubleToString(responseObj.optDouble("SubTotal")), "1"));
                serverData.add(getSummaryRow("Tax", UtilityFunctions.doubleToString(responseObj.optDouble("Tax")), "3"));

                if (!(responseObj.optDouble("LoyaltyDiscountAmount") == 0) && !responseObj.optString("LoyaltyDiscountAmount").isEmpty()) {
                    serverData.add(getSummaryRow("Loyalty Discount", UtilityFunctions.doubleToString(responseObj.optDouble("LoyaltyDiscountAmount")), "3"));
                }


                // Total is styled with summaryType "2" and follows the optional Loyalty Discount
                // row.
                serverData.add(getSummaryRow("Total", UtilityFunctions.doubleToString(responseObj.optDouble("Total")), "2"));

                if (!(responseObj.optDouble("EarnedAmount") == 0) && !responseObj.optString("EarnedAmount").isEmpty()) {
                    serverData.add(getSummaryRow("Earned", UtilityFunctions.doubleToString(responseObj.optDouble("EarnedAmount")), "3"));
                }
                if (!(responseObj.optDouble("RedeemAmount") == 0) && !responseObj.optString("RedeemAmount").isEmpty()) {
                    serverData.add(getSummaryRow("Redeemed", UtilityFunctions.doubleToString(responseObj.optDouble("RedeemAmount")), "3"));
                }

                // optJSONArray returns null when TenderLines is absent, so the loop is skipped
                // instead of failing.
                JSONArray tenderLines = responseObj.optJSONArray("TenderLines");
                if (tenderLines != null) {
                    for (int i = 0; i < tenderLines.length(); i++) {
                        obj = tenderLines.getJSONObject(i);
                        // Each tender is shown as a summary row labelled by its TenderCode.
                        serverData.add(getSummaryRow(obj.optString("TenderCode"), UtilityFunctions.doubleToString(obj.optDouble("Amount")), "3"));
                    }
                }

                // The empty string marks success; onPostExecute only tests for null.
                return "";
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Builds a type "4" row; summaryType selects bold and background in getView.
         */
        private LinkedHashMap<String, String> getSummaryRow(String key, String value, String summaryType) {
            LinkedHashMap<String, String> objMap2 = new LinkedHashMap<>();
            objMap2.put("type", "4");
            objMap2.put("key", key);
            objMap2.put("value", value);
            objMap2.put("summaryType", summaryType);
            return objMap2;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A null result means the request or parsing failed.
            if (s != null) {
                // The qualified name reaches the activity's list; the unqualified serverData here
                // is the task's own list.
                TranDetailsActivity.this.serverData.clear();
                TranDetailsActivity.this.serverData.addAll(serverData);
                transAdapter.notifyDataSetChanged();
                // This size check reads the task's list, not the activity's.
                if (serverData.size() > 0) {
                    // HTML with <br> breaks, e.g. "Store<br>1 Main St<br>Town, ST, 12345<br>date",
                    // rendered by Html.fromHtml.
                    String desc = normalDetails.get("StoreName") + "<br>" +
                            normalDetails.get("Street") + "<br>" +
                            normalDetails.get("City") + ", " +
                            normalDetails.get("StateCode") + ", " +
                            normalDetails.get("Zip") + "<br>" +
                            normalDetails.get("TranDate");
                    ((TextView) findViewById(R.id.desc)).setText(Html.fromHtml(desc));
                    ((TextView) findViewById(R.id.cashierName)).setText(normalDetails.get("Cashier"));
                    transAdapter.notifyDataSetChanged();
                } else {
                    MyAlertDialog.simpleMessageAlert(TranDetailsActivity.this, "Info", "No data found to show.");
                }
            } else {
                MyAlertDialog.simpleMessageAlert(TranDetailsActivity.this, "Error", "Please check your internet connectivity.");
            }
            // Runs after every outcome, so the dialog closes whether data, no data or an error was
            // shown.
            progDialog.dismiss();
        }
    }
}
