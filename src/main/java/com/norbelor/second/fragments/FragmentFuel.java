/*
 * Shows today's fuel sales by fuel type as a four-column list with a bold totals row at the end.
 * onCreateView sets up the list and headers and starts a RegisterService with today's date. The
 * task posts that date and the session token, turns each element of the JSON array reply into a
 * map of display strings, and adds a totals map. It then swaps the result into serverData for
 * ListAdapter to draw. All Context use goes through the static context field, so setContext must
 * have been called before the view is created.
 */
package com.norbelor.second.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.R;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFuel extends Fragment {

    private DataSingleton localData;
    /**
     * Static and set only through setContext; it is used for the session data, the progress
     * dialog, toasts, alerts and the row inflater.
     */
    private static Context context;
    private ListAdapter adapter;
    private ProgressDialog progDialog;
    /**
     * Each map holds display-ready strings under FuelType, Volume, Amount and RetailPrice; the
     * last map is the totals row whenever any fuel row exists.
     */
    private ArrayList<LinkedHashMap<String, String>> serverData;

    public static void setContext(Context cntxt){
        context = cntxt;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pos_fragment, container,	false);
        localData = DataSingleton.getSessionData(context);
        serverData = new ArrayList<LinkedHashMap<String,String>>();
        adapter = new ListAdapter(serverData);
        ListView list = (ListView)rootView.findViewById(R.id.list1);
        list.setAdapter(adapter);
        Calendar calender = Calendar.getInstance();
        int yearF = calender.get(Calendar.YEAR);
        // Calendar months count from zero, hence the +1; the date is sent as month/day/year with
        // no zero padding.
        int monthF = (calender.get(Calendar.MONTH)+1);
        int dayF = calender.get(Calendar.DAY_OF_MONTH);

        final String startDate = monthF+"/"+dayF+"/"+yearF;

        TextView columnOneTV = (TextView)rootView.findViewById(R.id.column_one);
        TextView columnTwoTV = (TextView)rootView.findViewById(R.id.column_two);
        TextView columnThreeTV = (TextView)rootView.findViewById(R.id.column_three);
        TextView columnFourTV = (TextView)rootView.findViewById(R.id.column_four);
        columnOneTV.setText("Fuel Type");
        columnTwoTV.setText("Gallons");
        columnThreeTV.setText("Amount ($)");
        columnFourTV.setText("Retail ($)");
        new RegisterService().execute(startDate);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the loading dialog when the fragment pauses; the isShowing check in onPostExecute
        // avoids a second dismiss later.
        if(progDialog != null && progDialog.isShowing())
            progDialog.dismiss();
    }

    /**
     * Fetches one day's fuel sales. doInBackground builds rows off the UI thread, and
     * onPostExecute copies them into serverData.
     */
    public class RegisterService extends AsyncTask<String, Integer, String> {
        boolean isSuccess = false;
        String message = "" ;
        ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<LinkedHashMap<String, String>>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(progDialog != null && progDialog.isShowing())
                progDialog.dismiss();
            progDialog = new ProgressDialog(context);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            LinkedList<NameValuePair> parms = new LinkedList<NameValuePair>();
            parms.add(new BasicNameValuePair("SToken", localData.getSToken()));
            // EDate is sent empty, so the server is given only the start date.
            parms.add(new BasicNameValuePair("SDate", params.length > 0 ? params[0] : ""));
            parms.add(new BasicNameValuePair("EDate", ""));
            ServerResponse response = new ServerResponse();
            String result = response.callPostResponse("/store/GetFuelSales", parms);
            try {
                // The reply must be a JSON array; anything else raises JSONException and ends in
                // the failure branch.
                JSONArray responseArr = new JSONArray(result);
                rows.clear();
                isSuccess = false;
                double totalGallonSold = 0;
                double totalAmountSold = 0;
                for(int i = 0; i< responseArr.length(); i++)
                {
                    JSONObject data = responseArr.getJSONObject(i);
                    LinkedHashMap<String, String> hashMap = new LinkedHashMap<String, String>();
                    hashMap.put("FuelType", data.optString("FuelType"));
                    hashMap.put("Volume", String.format("%,.2f",data.optDouble("Volume")));
                    hashMap.put("Amount", "$"+String.format("%,.2f", data.optDouble("Amount")));

                    double volume = data.optDouble("Volume");
                    double amount = data.optDouble("Amount");
                    // Retail price is amount divided by volume, for example 90.00 / 30.00 = 3.00,
                    // shown as "$3.00". A zero volume leaves the retail column blank.
                    // The value is stored under "RetailPrice", which the adapter reads
                    // for the retail column.
                    double retailPrice = amount/volume;
                    hashMap.put("RetailPrice", volume != 0 ? "$"+String.format("%,.2f", retailPrice) : "");

                    // Totals add the raw doubles, not the rounded strings. For example, rows of 30
                    // and 10 gallons at $90 and $35 give a totals row of 40.00 and $125.00.
                    totalAmountSold += amount;
                    totalGallonSold += volume;
                    rows.add(hashMap);
                }
                // Totals row, only added when there is at least one fuel row
                LinkedHashMap<String, String> hashMap = new LinkedHashMap<String, String>();
                hashMap.put("FuelType", "");
                hashMap.put("Volume", String.format("%,.2f",totalGallonSold));
                hashMap.put("Amount", "$"+String.format("%,.2f", totalAmountSold));
                hashMap.put("RetailPrice", "");
                if(rows.size() >= 1)
                    rows.add(hashMap);
                isSuccess = true;
            } catch (JSONException e) {
                isSuccess = false;
                message = "Unable to load fuel sales. Please try again.";
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(isSuccess){
                serverData.clear();
                serverData.addAll(rows);
                adapter.notifyDataSetChanged();
                if(!message.equals(""))
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }else {
                // Unlike the success branch, failure leaves serverData untouched, so the list
                // keeps the last loaded rows.
                if(!message.equals(""))
                    MyAlertDialog.simpleMessageAlert(context, "Error", message);
            }
            // Dismisses whatever dialog progDialog holds now, which is the newest task's dialog if
            // tasks overlap.
            if(progDialog != null && progDialog.isShowing())
                progDialog.dismiss();
        }

    }

    public class ListAdapter extends BaseAdapter
    {
        ArrayList<LinkedHashMap<String, String>> data;
        public ListAdapter(ArrayList<LinkedHashMap<String, String>> list)
        {
            data = list;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public LinkedHashMap<String, String> getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call and convertView is not reused, so no
            // styling from an earlier row carries over.
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = null;
            final LinkedHashMap<String, String> item = getItem(position);
            if(getCount() >= 1)
            {
                v = inflater.inflate(R.layout.custom_pos_row, null);

                TextView descriptionTV = (TextView)v.findViewById(R.id.column_one);
                TextView quantityTV = (TextView)v.findViewById(R.id.column_two);
                TextView amountTV = (TextView)v.findViewById(R.id.column_three);
                TextView retailPriceTV = (TextView)v.findViewById(R.id.column_four);

                descriptionTV.setText(item.get("FuelType"));
                quantityTV.setText(item.get("Volume"));
                amountTV.setText(item.get("Amount"));
                retailPriceTV.setText(item.get("RetailPrice"));

                // Last row holds the totals
                if(getCount()-1 == position){
                    LinearLayout parentLL = (LinearLayout)v.findViewById(R.id.parentLL);
                    parentLL.setBackgroundColor(getResources().getColor(R.color.total_bg));
                    // Only the gallon and amount cells are bolded; the label and retail cells of
                    // the totals row hold empty strings.
                    quantityTV.setText(Html.fromHtml("<b>"+quantityTV.getText()+"</b>"));
                    amountTV.setText(Html.fromHtml("<b>"+amountTV.getText()+"</b>"));
                }
            }
            return v;
        }
    }

}
