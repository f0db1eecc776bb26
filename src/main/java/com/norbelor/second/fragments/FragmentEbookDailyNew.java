/*
 * Shows one day's sales and revenue breakdown in a list, with three summary figures, loaded from
 * the server for the date shown in dateTV. onCreateView builds the views and starts a
 * DailySalesService task. It starts another task whenever the date text changes. Each task reads
 * the date on the UI thread and posts it with the session token. It parses SalesAccounts and
 * RevenueAccounts into rows of label, row type and formatted amount off the UI thread. Back on the
 * UI thread it fills the summary views and swaps the rows into the list that DetailAdapter shares
 * with the fragment.
 */
package com.norbelor.second.fragments;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.R;
import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.DateDialog;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentEbookDailyNew extends Fragment {

    /**
     * Static reference to the instance whose view was created most recently, reassigned on every
     * onCreateView.
     */
    public static FragmentEbookDailyNew fragDaily;

    /**
     * Rows shown by the list, each holding label, row type ("1", "2" or "3") and amount text. The
     * adapter holds this same list object, so it must be cleared and refilled rather than
     * replaced.
     */
    private ArrayList<ArrayList<String>> serverData;
    private DetailAdapter adapter;
    private ListView list;
    private DataSingleton dataSingleton;
    private ProgressDialog progDialog;
    /**
     * Its pattern also shapes the text that the task sends to the server as the "Date" parameter,
     * because the request reads that text straight from dateTV.
     */
    private SimpleDateFormat dateFormatter;
    private TextView dateTV;
    private TextView salesTV, revenueTV, ovShTV;
    /**
     * Original text colours, captured before any load, so non-negative values can go back to them
     * after an earlier load turned a view red.
     */
    private ColorStateList salesColors, revenueColors, ovShColors;

    /**
     * Running totals written by the background task and read in onPostExecute. They are reset to
     * zero at the start of each parse.
     */
    private Double salesVal;
    private Double revenueVal;
    private Double ovShVal;

    private LayoutInflater inflater;

    /**
     * Static and replaced on each onCreateView, so adapter rows always use the one built for the
     * latest activity.
     */
    private static TypefaceFormatter formatter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Dismissing here keeps a progress dialog from a pending load from staying on screen after
        // the fragment's view is gone.
        if (progDialog != null && progDialog.isShowing())
            progDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ebook, null);

        // Kept so DetailAdapter can inflate row layouts later.
        this.inflater = inflater;

        fragDaily = this;

        dataSingleton = DataSingleton.getSessionData(getActivity());
        formatter = new TypefaceFormatter(getActivity());

        serverData = new ArrayList<ArrayList<String>>();

        dateTV = (TextView) v.findViewById(R.id.dateText);


        adapter = new DetailAdapter(serverData);
        list = (ListView) v.findViewById(R.id.list);
        list.setAdapter(adapter);

        TableRow updateTR = (TableRow) v.findViewById(R.id.updateTR);
        updateTR.setVisibility(View.VISIBLE);

        salesTV = (TextView) v.findViewById(R.id.salesTV);
        revenueTV = (TextView) v.findViewById(R.id.revenueTV);
        ovShTV = (TextView) v.findViewById(R.id.ovShTV);
        salesColors = salesTV.getTextColors();
        revenueColors = revenueTV.getTextColors();
        ovShColors = ovShTV.getTextColors();

        Calendar newCalendar = Calendar.getInstance();

        dateFormatter = new SimpleDateFormat("EEE, MMM dd yyyy", Locale.getDefault());
        // The date is set before the TextWatcher below is attached, so this first setText does not
        // start a load; the explicit load further down covers the first display.
        dateTV.setText(dateFormatter.format(newCalendar.getTime()));

        TableRow dateRow = (TableRow) v.findViewById(R.id.datePickers);
        dateRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The same pattern as dateFormatter is passed so the picked date is displayed, and
                // therefore sent, in the same format.
                DateDialog.createDatePicker(dateTV, getActivity(), "EEE, MMM dd yyyy");
            }
        });

        // Reload data whenever a new date is picked.
        this.dateTV.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each text change starts a new, separate task; earlier tasks are not cancelled
                // and each one still updates the views when it finishes.
                if (ConnectionDetector.isConnectedToInternet(getActivity())) {
                    new DailySalesService().execute();
                } else {
                    MyAlertDialog.simpleMessageAlert(getActivity(), "Error",
                            "Unable to connect, Please check your internet connectivity");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Initial load for today's date.
        if (ConnectionDetector.isConnectedToInternet(getActivity())) {
            new DailySalesService().execute();
        } else {
            MyAlertDialog.simpleMessageAlert(getActivity(), "Error",
                    "Unable to connect, Please check your internet connectivity");
        }

        return v;
    }

    static class ViewHolder {
        TextView nameTV;
        TextView costTV;
        TableRow simpleRow;
        TextView titleTV;
    }

    /**
     * Adapts the shared row list. Each row's type, held in item.get(1), picks between a plain row,
     * a bold subtotal row and a title row.
     */
    class DetailAdapter extends BaseAdapter {
        ArrayList<ArrayList<String>> adaServerData;

        public DetailAdapter(ArrayList<ArrayList<String>> serverData) {
            adaServerData = serverData;
        }

        @Override
        public int getCount() {
            return adaServerData.size();
        }

        @Override
        public ArrayList<String> getItem(int i) {
            return adaServerData.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {

            ArrayList<String> item = getItem(pos);

            FragmentEbookDaily.ViewHolder holder;

            // Recycled rows reuse the holder stored in their tag, so the findViewById lookups run
            // only when a row view is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.custom_pandl_row, null);
                holder = new FragmentEbookDaily.ViewHolder();

                holder.nameTV = (TextView) convertView
                        .findViewById(R.id.nameTV);
                holder.costTV = (TextView) convertView
                        .findViewById(R.id.costTV);
                holder.simpleRow = (TableRow) convertView
                        .findViewById(R.id.simpleRow);
                holder.titleTV = (TextView) convertView
                        .findViewById(R.id.titleTV);
                convertView.setTag(holder);
            } else {
                holder = (FragmentEbookDaily.ViewHolder) convertView.getTag();
            }
            // 1 - for simple row
            // 2 - for sub total along with simple row
            // 3 - for title row
            int type = Integer.parseInt(item.get(1));
            // Because views are recycled, every case sets the visibility of both the title and the
            // plain row, and the background colour, instead of relying on the layout defaults. A
            // type other than 1, 2 or 3 leaves the recycled view showing what it last held.
            switch (type) {
                case 1:
                    // White resets the gray that a recycled subtotal row may still carry.
                    holder.simpleRow.setBackgroundColor(getResources().getColor(R.color.white));
                    holder.simpleRow.setVisibility(View.VISIBLE);
                    holder.titleTV.setVisibility(View.GONE);
                    holder.nameTV.setText(item.get(0));
                    holder.costTV.setText(item.get(2));

                    formatter.setTypeface(holder.nameTV);
                    formatter.setTypeface(holder.costTV);
                    break;
                case 2:
                    holder.simpleRow.setBackgroundColor(getResources().getColor(R.color.gray_shade_11));
                    holder.simpleRow.setVisibility(View.VISIBLE);
                    holder.titleTV.setVisibility(View.GONE);
                    // The label and amount are spliced into HTML, so a name containing markup
                    // characters is rendered as markup.
                    holder.nameTV.setText(Html.fromHtml("<b><font color='#000000'>" + item.get(0) + "</font></b>"));
                    holder.costTV.setText(Html.fromHtml("<b><font color='#000000'>" + item.get(2) + "</font></b>"));

                    formatter.setTypeface(holder.nameTV);
                    formatter.setTypeface(holder.costTV);
                    break;
                case 3:
                    holder.titleTV.setVisibility(View.VISIBLE);
                    holder.simpleRow.setVisibility(View.GONE);
                    holder.titleTV.setText(item.get(0));

                    formatter.setTypeface(holder.titleTV);
                    break;
            }
            return convertView;
        }
    }

    /**
     * Formats a numeric string with grouping and two decimals and prefixes "$". For example,
     * "1234.5" gives "$1,234.50" and -12.5 gives "$-12.50". Unparseable text such as "" or "abc"
     * is returned unchanged behind the "$", giving "$" or "$abc".
     */
    private String formatNum(String unformattedNum) {
        String formattedNum = unformattedNum;

        try {
            formattedNum = String.format("%,.2f", Double.parseDouble(formattedNum));
        } catch (Exception e) {
        }

        return "$" + formattedNum;
    }

    // Sorts jsonArray by "DisplayOrder" values.
    private JSONArray sortJsonArray(JSONArray jsonArray) {
        // Collections.sort is stable, so objects with equal DisplayOrder keep their order from the
        // server. For example, orders 3, 1, 3 come out as the 1 followed by the two 3s in their
        // original order. A null array throws here, which the calling task catches and reports as
        // a load failure.
        JSONArray sortedJsonArray = new JSONArray();

        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                jsonValues.add(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(jsonValues, new Comparator<JSONObject>() {

            private static final String KEY_NAME = "DisplayOrder";

            @Override
            public int compare(JSONObject a, JSONObject b) {

                int valA = 0;
                int valB = 0;

                try {
                    valA = a.getInt(KEY_NAME);
                    valB = b.getInt(KEY_NAME);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return valA - valB;
            }
        });

        for (int i = 0; i < jsonArray.length(); i++) {
            sortedJsonArray.put(jsonValues.get(i));
        }
        return sortedJsonArray;
    }

    // Calculate sales.
    private double calculateSales(JSONArray sortJsonArray) {
        // Only entries with COASubTypeID "9" count. For example, amounts 100 and 50 under id 9 and
        // 20 under id 4 give 150. A missing or non-numeric Amount on a matching entry throws
        // NumberFormatException to the caller.
        double total = 0;
        for (int i = 0; i < sortJsonArray.length(); i++) {
            JSONObject jObj = sortJsonArray.optJSONObject(i);
            String id = jObj.optString("COASubTypeID");
            if (id.equalsIgnoreCase("9")) {
                total += Double.valueOf(jObj.optString("Amount"));
            }
        }
        return total;
    }

    // Removes all items matched with COASubTypeID equals to 9 from the jsonArray.
    private JSONArray removeSalesItems(JSONArray sortJsonArray) {
        // Builds a new array, so the sorted input still holds every entry for the totals computed
        // from it.
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < sortJsonArray.length(); i++) {
            JSONObject jObj = sortJsonArray.optJSONObject(i);
            String id = jObj.optString("COASubTypeID");
            if (!id.equalsIgnoreCase("9")) {
                jsonArray.put(jObj);
            }
        }
        return jsonArray;
    }

    // Gets daily sales data from server.
    public class DailySalesService extends AsyncTask<String, Integer, String> {
        /**
         * This task's own dialog, so onPostExecute dismisses the one it showed even if a later
         * task has since replaced progDialog.
         */
        ProgressDialog dialog;

        boolean isSuccess = false;
        String message = "";
        String dateStr;
        // Rows are built in this list off the UI thread. It hides the fragment's list of the same
        // name, whose contents are replaced from it in onPostExecute.
        ArrayList<ArrayList<String>> serverData = new ArrayList<ArrayList<String>>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A still-showing dialog from an earlier task is closed first, so only one loading
            // dialog is on screen.
            if (progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }

            progDialog = new ProgressDialog(getActivity());
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();
            dialog = progDialog;

            // The date is read here on the UI thread, because doInBackground must not touch views.
            dateStr = dateTV.getText().toString();
        }

        @Override
        protected String doInBackground(String... params) {

            LinkedList<NameValuePair> data = new LinkedList<NameValuePair>();
            data.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
            data.add(new BasicNameValuePair("Date", dateStr));

            ServerResponse serverResponse = new ServerResponse();
            String respStr = serverResponse.callPostResponse("/Store/GetCOADailySale", data);
            System.out.println("Daily Respose String=====>" + respStr);

            try {
                // The shared totals are zeroed before parsing. If parsing fails partway, they hold
                // partial sums, but onPostExecute only shows them on success.
                isSuccess = false;

                salesVal = 0.0;
                revenueVal = 0.0;
                ovShVal = 0.0;

                JSONObject json = new JSONObject(respStr);

                // This clears the task's own list, and the rows added below are copied into the
                // adapter's list on the UI thread before notifyDataSetChanged.
                serverData.removeAll(serverData);
                // optJSONArray returns null for a missing key; sorting a null array throws and
                // sends control to the catch below.
                JSONArray salesArray = json.optJSONArray("SalesAccounts");
                JSONArray revenueArray = json.optJSONArray("RevenueAccounts");

                JSONArray sortedSalesArray = sortJsonArray(salesArray);
                JSONArray sortedRevenueArray = sortJsonArray(revenueArray);

                // Two different sales figures are built. salesSum covers only COASubTypeID 9
                // entries and becomes the "Sales" row. salesVal covers every sales entry and
                // becomes "Total Sales" and the summary. With the example above, the rows read
                // Sales $150.00, the id 4 item $20.00, and Total Sales $170.00.
                Double salesSum = calculateSales(sortedSalesArray);
                for (int i = 0; i < sortedSalesArray.length(); i++) {
                    JSONObject jsonObject = sortedSalesArray.getJSONObject(i);
                    String amount = jsonObject.optString("Amount");
                    salesVal += Double.valueOf(amount);
                }

                JSONArray salesItems = removeSalesItems(sortedSalesArray);
                serverData.add(new ArrayList<String>(Arrays.asList("Sales", "3", "")));
                serverData.add(new ArrayList<String>(Arrays.asList("Sales", "1", formatNum(String.valueOf(salesSum)))));

                for (int i = 0; i < salesItems.length(); i++) {
                    JSONObject jObj = salesItems.getJSONObject(i);
                    String astr = jObj.optString("Amount");
                    serverData.add(new ArrayList<String>(Arrays.asList(
                            jObj.optString("COAName"), "1", formatNum(astr))));
                }
                // Type "2" makes the adapter draw this as a bold subtotal on the gray background.
                serverData.add(new ArrayList<String>(Arrays.asList("Total Sales", "2", formatNum(String.valueOf(salesVal)))));

                serverData.add(new ArrayList<String>(Arrays.asList("Revenue", "3", "")));

                // Parsing Revenue response.
                for (int i = 0; i < sortedRevenueArray.length(); i++) {
                    JSONObject jsonObject = sortedRevenueArray.getJSONObject(i);
                    String amount = jsonObject.optString("Amount");
                    serverData.add(new ArrayList<String>(Arrays.asList(
                            jsonObject.optString("COAName"), "1", formatNum(amount))));
                    // A non-numeric or missing Amount throws NumberFormatException here, after its
                    // row was already added. The whole load then fails and the rows built so far
                    // are discarded.
                    revenueVal += Double.valueOf(amount);
                }
                serverData.add(new ArrayList<String>(Arrays.asList("Total Revenue", "2", formatNum(String.valueOf(revenueVal)))));

                // Calculating Over/Short.
                ovShVal = revenueVal - salesVal;

                serverData.add(new ArrayList<String>(Arrays.asList("Over/Short", "1", formatNum(String.valueOf(ovShVal)))));

                isSuccess = true;
            } catch (Exception e) {
                isSuccess = false;
                message = "Unable to load data, please try again.";
                e.printStackTrace();
            }
            // The result is unused; outcomes travel through isSuccess, message and the shared
            // totals.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The fragment may have been detached while the request ran. Without an activity, the
            // resource and dialog calls below would fail, so nothing is updated.
            if (getActivity() == null) {
                return;
            }
            if (isSuccess) {
                salesTV.setText(Html.fromHtml("<b>" + formatNum("" + String.valueOf(salesVal)) + "</b><br><small>Sales</small>"));
                revenueTV.setText(Html.fromHtml("<b>" + formatNum("" + String.valueOf(revenueVal)) + "</b><br><small>Revenue</small>"));
                ovShTV.setText(Html.fromHtml("<b>" + formatNum("" + String.valueOf(ovShVal)) + "</b><br><small>OvSh</small>"));

                // When the value is negative, the text set above is kept and only its colour
                // changes. Otherwise the original colour is restored and the text is rewritten
                // with a black font tag.
                if (salesVal < 0) {
                    salesTV.setTextColor(getActivity().getResources().getColor(R.color.red_text));
                } else {
                    salesTV.setTextColor(salesColors);
                    salesTV.setText(Html.fromHtml("<b><font color='#000000'>" + formatNum("" + String.valueOf(salesVal)) + "</font></b>" + "<br><small>Sales</small>"));
                }

                if (revenueVal < 0) {
                    revenueTV.setTextColor(getActivity().getResources().getColor(R.color.red_text));
                } else {
                    revenueTV.setTextColor(revenueColors);
                    revenueTV.setText(Html.fromHtml("<b><font color='#000000'>" + formatNum("" + String.valueOf(revenueVal)) + "</font></b>" + "<br><small>Revenue</small>"));
                }

                // Zero also counts here, so an exact balance of $0.00 is drawn in red, unlike
                // sales and revenue, which turn red only below zero.
                if (ovShVal <= 0) {
                    ovShTV.setTextColor(getActivity().getResources().getColor(R.color.red_text));
                } else {
                    ovShTV.setTextColor(ovShColors);
                    ovShTV.setText(Html.fromHtml("<b><font color='#000000'>" + formatNum("" + String.valueOf(ovShVal)) + "</font></b>" + "<br><small>OvSh</small>"));
                }

                // Replacing the contents of the shared list, rather than assigning a new list,
                // keeps the adapter pointing at the data it displays.
                FragmentEbookDailyNew.this.serverData.clear();
                FragmentEbookDailyNew.this.serverData.addAll(serverData);
                adapter.notifyDataSetChanged();

                if (!message.equals("")) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            } else {
                if (!message.equals("")) {
                    MyAlertDialog.simpleMessageAlert(getActivity(), "Error", message);
                }
            }

            // The dialog is closed on both the success and the failure path.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
