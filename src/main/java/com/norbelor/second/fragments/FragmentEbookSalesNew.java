/*
 * Shows a one-day store sales summary as a four-column table that is reloaded whenever the chosen
 * date changes. onCreateView builds the header, puts today's date in dateTV and starts a
 * SalesSummaryService. Later dates come from DateDialog writing into dateTV, whose TextWatcher
 * starts a new fetch. Each task reads the date text on the UI thread and posts it with the session
 * token. It turns the JSON reply into five fixed rows and hands them to serverData. DetailAdapter
 * renders those rows, using a row-type flag to choose plain or highlighted styling, while
 * formatNumCurr and formatNum turn numeric strings into grouped two-decimal text.
 */
package com.norbelor.second.fragments;

import android.app.ProgressDialog;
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
import android.widget.LinearLayout;
import android.widget.ListView;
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
import java.util.LinkedList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FragmentEbookSalesNew extends Fragment {
    private DataSingleton dataSingleton;
    private ProgressDialog progDialog;
    /**
     * Static handle to the most recently created instance; it is set in onCreateView and cleared
     * in onDestroy only while it still points to this instance.
     */
    public static FragmentEbookSalesNew fragSales;
    private LayoutInflater inflater;
    private ListView list;
    /**
     * Rows in display order, each a list of five strings: label, row type ("1" or "2"), daily,
     * monthly and over/short.
     */
    private ArrayList<ArrayList<String>> serverData;
    private DetailAdapter adapter;
    private TextView dateTV;
    /**
     * Shared by all instances and replaced on every onCreateView; DetailAdapter applies it to each
     * cell it fills.
     */
    private static TypefaceFormatter formatter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ebook, null);
        this.inflater = inflater;
        fragSales = FragmentEbookSalesNew.this;
        dataSingleton = DataSingleton.getSessionData(getActivity());
        formatter = new TypefaceFormatter(getActivity());
        serverData = new ArrayList<ArrayList<String>>();
        dateTV = (TextView)view.findViewById(R.id.dateText);
        // The adapter wraps the same serverData list that onPostExecute refills in place, so
        // notifyDataSetChanged is enough to show new rows.
        adapter = new DetailAdapter(serverData);
        list = (ListView)view.findViewById(R.id.list);
        list.setAdapter(adapter);
        LinearLayout listTopLayout = (LinearLayout)view.findViewById(R.id.listTopLayout);
        listTopLayout.setVisibility(View.VISIBLE);
        TextView columnOneTV = (TextView)view.findViewById(R.id.column_one);
        TextView columnTwoTV = (TextView)view.findViewById(R.id.column_two);
        TextView columnThreeTV = (TextView)view.findViewById(R.id.column_three);
        TextView columnFourTV = (TextView)view.findViewById(R.id.column_four);
        columnOneTV.setText("Fuel Type");
        columnTwoTV.setText("Daily");
        columnThreeTV.setText("Monthly");
        columnFourTV.setText("Ov/Sh");
        // These header weights (0.3, 0.25, 0.25, 0.2, summing to 1) are the same ones getView sets
        // on each row, so header and cells line up.
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams)columnOneTV.getLayoutParams();
        params1.weight = 0.3F;
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams)columnTwoTV.getLayoutParams();
        params2.weight = 0.25F;
        LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams)columnThreeTV.getLayoutParams();
        params3.weight = 0.25F;
        LinearLayout.LayoutParams params4 = (LinearLayout.LayoutParams)columnFourTV.getLayoutParams();
        params4.weight = 0.2F;
        Calendar calender = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd yyyy", Locale.getDefault());
        // The date is set before the TextWatcher is attached below, so this first value does not
        // trigger a fetch; the explicit call after the listener handles the initial load.
        dateTV.setText(sdf.format(calender.getTime()));
        dateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker writes the chosen date into dateTV in the same pattern, and that text
                // change fires the TextWatcher that reloads the table.
                DateDialog.createDatePicker(dateTV, getActivity(), "EEE, MMM dd yyyy");
            }
        });
        dateTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every text change, so each date pick starts a fresh task. Earlier tasks
                // are not cancelled, and each one refills serverData when it finishes.
                if(ConnectionDetector.isConnectedToInternet(getActivity()))
                    new SalesSummaryService().execute();
                else
                    MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, Please check your internet connectivity");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Initial load for today's date, since the setText above happened before the watcher
        // existed.
        if(ConnectionDetector.isConnectedToInternet(getActivity()))
        	new SalesSummaryService().execute();
        else
            MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, Please check your internet connectivity");

        return view;
    }
    /**
     * Keeps its own request date, parsed rows and outcome, so the background step never touches
     * serverData. doInBackground fills rows and onPostExecute publishes them on the UI thread.
     */
    public class SalesSummaryService extends AsyncTask<String, Integer, String> {
        ProgressDialog dialog;
        String message = "" ;
        String dateStr = "";
        ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
        boolean isSuccess = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only one progress dialog is kept in progDialog; a still-visible one from an earlier
            // task is closed before the new one is shown.
            if(progDialog != null && progDialog.isShowing())
                progDialog.dismiss();
            progDialog = new ProgressDialog(getActivity());
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();
            // The task keeps its own dialog reference so onPostExecute closes the dialog it
            // opened, even after a newer task has replaced progDialog.
            dialog = progDialog;
            // The date is read here on the UI thread because doInBackground runs on a worker
            // thread and must not touch the view.
            dateStr = dateTV.getText().toString();
        }

        @Override
        protected String doInBackground(String... params) {
            LinkedList<NameValuePair> parms = new LinkedList<NameValuePair>();
            parms.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
            parms.add(new BasicNameValuePair("Date", dateStr));
            ServerResponse response = new ServerResponse();
            String result = response.callPostResponse("/Store/GetCOADailySaleSummary", parms);
            System.out.println("Response=====>"+result);
            try {
                isSuccess = false;
                // Any parse failure, including a reply that is not a JSON object, lands in the
                // catch block with isSuccess false and the fixed error message set.
                JSONObject data = new JSONObject(result);
                // Rows are collected in a separate list so each response replaces the table instead
                // of adding to it.
                rows.clear();

                ArrayList<String> li;
                String[] arrStr;

                li = new ArrayList<String>();
                // optString returns an empty string for a missing key, and formatNumCurr then
                // yields "$" alone for that cell.
                arrStr = new String[] {"Daily Sales", "1", formatNumCurr(data.optString("DailySales_Daily")),
                        formatNumCurr(data.optString("DailySales_Monthly")),
                        formatNum(data.optString("DailySales_OvSh"))};
                li.addAll(Arrays.asList(arrStr));
                rows.add(li);

                li = new ArrayList<String>();
                arrStr = new String[] {"Deli Sales", "1", formatNumCurr(data.optString("DeliSales_Daily")),
                        formatNumCurr(data.optString("DeliSales_Monthly")),
                        formatNum(data.optString("DeliSales_OvSh"))};
                li.addAll(Arrays.asList(arrStr));
                rows.add(li);

                // This is the only row with type "2", which getView draws on a gray background in
                // bold.
                li = new ArrayList<String>();
                arrStr = new String[] {"Total", "2", formatNumCurr(data.optString("TotalSales_Daily")),
                        formatNumCurr(data.optString("TotalSales_Monthly")),
                        formatNum(data.optString("TotalSales_OvSh"))};
                li.addAll(Arrays.asList(arrStr));
                rows.add(li);

                li = new ArrayList<String>();
                // Gallons are shown exactly as sent, without grouping or rounding, and have no
                // over/short value.
                arrStr = new String[] {"Fuel Gallons", "1", data.optString("FuelGallons_Daily"),
                        data.optString("FuelGallons_Monthly"),""};
                li.addAll(Arrays.asList(arrStr));
                rows.add(li);

                li = new ArrayList<String>();
                // Lottery likewise has no over/short figure, so its last cell is an empty string.
                arrStr = new String[] {"Lottery", "1", formatNumCurr(data.optString("Lottery_Daily")),
                        formatNumCurr(data.optString("Lottery_Monthly")),
                        "",
                        };
                li.addAll(Arrays.asList(arrStr));
                rows.add(li);

                isSuccess = true;
            } catch (Exception e) {
                isSuccess = false;
                message = "Unable to load the sales summary for this date, please try again";
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(isSuccess){
                // serverData is refilled and the adapter notified here on the UI thread, after the
                // worker thread has built the rows.
                serverData.clear();
                serverData.addAll(rows);
                adapter.notifyDataSetChanged();
                if(!message.equals(""))
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }else {
                // On failure the table is emptied rather than left showing the previous date's
                // figures.
                serverData.clear();
                adapter.notifyDataSetChanged();
                if(!message.equals(""))
                    MyAlertDialog.simpleMessageAlert(getActivity(), "Error", message);
            }
            if(dialog != null && dialog.isShowing())
                dialog.dismiss();
        }

    }
    /**
     * Caches the four cell views and the row container of a row view, so a recycled row skips
     * findViewById.
     */
    static class ViewHolder
    {
        TextView labelTV, dailyTV, monthlyTV, ovShTV;
        LinearLayout parentLL;
    }
    public class DetailAdapter extends BaseAdapter
    {
        ArrayList<ArrayList<String>> data;
        public DetailAdapter(ArrayList<ArrayList<String>> list)
        {
            data = list;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public ArrayList<String> getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so rows cannot be told apart by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ArrayList<String> item = getItem(position);
            ViewHolder holder;
            // A row view is inflated only when no recycled view is offered, and the column weights
            // are set once, at creation.
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.custom_pos_row, null);
                holder = new ViewHolder();
                holder.labelTV = (TextView)convertView.findViewById(R.id.column_one);
                holder.dailyTV = (TextView)convertView.findViewById(R.id.column_two);
                holder.monthlyTV = (TextView)convertView.findViewById(R.id.column_three);
                holder.ovShTV = (TextView)convertView.findViewById(R.id.column_four);
                holder.parentLL = (LinearLayout)convertView.findViewById(R.id.parentLL);

                LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams)holder.labelTV.getLayoutParams();
                params1.weight = 0.3F;
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams)holder.dailyTV.getLayoutParams();
                params2.weight = 0.25F;
                LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams)holder.monthlyTV.getLayoutParams();
                params3.weight = 0.25F;
                LinearLayout.LayoutParams params4 = (LinearLayout.LayoutParams)holder.ovShTV.getLayoutParams();
                params4.weight = 0.2F;
                convertView.setTag(holder);

            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }
            // "1" is a regular row, "2" a highlighted total row
            int rowType = Integer.parseInt(item.get(1));
            switch (rowType){
                case 1:
                    // Every cell and the background are set in both branches because a recycled
                    // view may last have shown the other row type.
                    holder.parentLL.setBackgroundColor(getResources().getColor(R.color.white));
                    holder.labelTV.setText(item.get(0));
                    holder.dailyTV.setText(item.get(2));
                    holder.monthlyTV.setText(item.get(3));
                    holder.ovShTV.setText(item.get(4));
                    formatter.setTypeface(holder.labelTV);
                    formatter.setTypeface(holder.dailyTV);
                    formatter.setTypeface(holder.monthlyTV);
                    formatter.setTypeface(holder.ovShTV);
                    break;
                case 2:
                    holder.parentLL.setBackgroundColor(getResources().getColor(R.color.gray_shade_11));
                    holder.labelTV.setText(Html.fromHtml("<b><font color='#0000000'>"+item.get(0)+"</font></b>"));
                    holder.dailyTV.setText(Html.fromHtml("<b><font color='#0000000'>"+item.get(2)+"</font></b>"));
                    holder.monthlyTV.setText(Html.fromHtml("<b><font color='#0000000'>"+item.get(3)+"</font></b>"));
                    holder.ovShTV.setText(Html.fromHtml("<b><font color='#0000000'>"+item.get(4)+"</font></b>"));
                    formatter.setTypeface(holder.labelTV);
                    formatter.setTypeface(holder.dailyTV);
                    formatter.setTypeface(holder.monthlyTV);
                    formatter.setTypeface(holder.ovShTV);
                    break;
            }

            return convertView;
        }
    }

    /**
     * Parses the string as a double and formats it with grouping and two decimals, so "1234.5"
     * becomes "$1,234.50". Unparseable input, such as an empty string, is kept as is with "$"
     * prefixed. Grouping and decimal marks follow the default locale.
     */
    private String formatNumCurr(String dbl) {
        try{
            double num = Double.parseDouble(dbl);
            dbl = String.format("%,.2f", num);
        } catch (Exception ex){}
        dbl = "$"+dbl;
        return dbl;
    }

    /**
     * Same formatting as formatNumCurr without the "$", so "-12.3" becomes "-12.30" and
     * unparseable text is returned unchanged.
     */
    private String formatNum(String dbl) {
        try{
            double num = Double.parseDouble(dbl);
            dbl = String.format("%,.2f", num);
        } catch (Exception ex){}
        return dbl;
    }

    @Override
    public void onDestroy() {
        // Clears the static handle only if no newer instance has replaced it.
        if (fragSales == this)
            fragSales = null;
        super.onDestroy();
    }
}
