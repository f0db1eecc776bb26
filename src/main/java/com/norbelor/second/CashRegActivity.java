/*
 * Shows a cash-register report for the selected store over a date range, as a per-cashier list
 * ending in a totals row and a three-bar chart of sales count, void amount and cancel amount.
 * onCreate sets both date fields to today, and the first load plus every later change of either
 * field starts a RegisterService task when a connection is available. The task reads the dates on
 * the UI thread, posts them with the session token in the background, and parses the JSON array
 * into row maps and running totals. Back on the UI thread it redraws the chart through addBarChart
 * and swaps the rows into serverData, the list that ListAdapter reads.
 */
package com.norbelor.second;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.DateDialog;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashRegActivity extends BaseActivity implements View.OnClickListener {
    private ProgressDialog progDialog;
    public static final String TYPE = "type";
    private ImageView backIV, logoutIV;
    private TextView layTitle, sDateTV, eDateTV;
    private DataSingleton localData;
    /**
     * Shared backing list of the adapter; it must be changed in place (clear/addAll) rather than
     * reassigned, or the ListView keeps showing the old list.
     */
    private ArrayList<LinkedHashMap<String, String>> serverData;
    private ListAdapter adapter;
    private GraphicalView mChartView;
    /**
     * Renderer and dataset are created once and reused on every reload; addBarChart empties them
     * before refilling, and the chart view keeps references to these same objects.
     */
    private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
    XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_register);

        // Session data supplies the store name shown here and the SToken sent with each request.
        this.localData = DataSingleton.getSessionData(this);
        serverData = new ArrayList<>();
        adapter = new ListAdapter(serverData);

        this.backIV = (ImageView) this.findViewById(R.id.backIV);
        this.logoutIV = (ImageView) this.findViewById(R.id.logoutIV);
        this.layTitle = (TextView) this.findViewById(R.id.layTitle);

        this.backIV.setOnClickListener(this);
        this.backIV.setVisibility(View.VISIBLE);
        this.logoutIV.setOnClickListener(this);
        this.logoutIV.setVisibility(View.VISIBLE);

        this.layTitle.setText("Cash Register");
        this.layTitle.setVisibility(View.VISIBLE);

        TextView storeTitle = (TextView) this.findViewById(R.id.storeTitle);
        storeTitle.setText(localData.getSelectedStore());

        ListView list = (ListView) this.findViewById(R.id.list1);
        list.setAdapter(adapter);

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);

        // Calendar.MONTH is zero-based, so January gives 0 and is shown as 1; the text is not
        // zero-padded, unlike the "MM/dd/yyyy" pattern handed to the date picker.
        String currentDate = (month + 1) + "/" + day + "/" + year;

        sDateTV = (TextView) this.findViewById(R.id.fromDateText);
        eDateTV = (TextView) this.findViewById(R.id.toDateText);

        // These setText calls run before the text watchers are attached, so they trigger no
        // request; the first load is started explicitly at the end of onCreate.
        sDateTV.setText(currentDate);
        eDateTV.setText(currentDate);

        sDateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateDialog.createDatePicker(sDateTV, CashRegActivity.this, "MM/dd/yyyy");
            }
        });

        eDateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateDialog.createDatePicker(eDateTV, CashRegActivity.this, "MM/dd/yyyy");
            }
        });

        sDateTV.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            // Runs on every text change of the start date, so each new date starts a fresh task;
            // onPreExecute replaces any progress dialog already showing.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(ConnectionDetector.isConnectedToInternet(CashRegActivity.this)) {
                    new RegisterService().execute();
                } else {
                    MyAlertDialog.simpleMessageAlert(CashRegActivity.this, "Error", "Unable to connect, please check you internet connectivity");
                }
            }
        });

        eDateTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(ConnectionDetector.isConnectedToInternet(CashRegActivity.this)) {
                    new RegisterService().execute();
                } else {
                    MyAlertDialog.simpleMessageAlert(CashRegActivity.this, "Error", "Unable to connect, please check you internet connectivity");
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Initial load for today's range, needed because the dates were set before the watchers
        // existed.
        if(ConnectionDetector.isConnectedToInternet(this)) {
            new RegisterService().execute();
        } else {
            MyAlertDialog.simpleMessageAlert(CashRegActivity.this, "Error", "Unable to connect, please check you internet connectivity");
        }
    }

    /**
     * On later calls it first empties the shared dataset and renderer, then builds three one-point
     * series at x 0, 1 and 2 and pairs each with its own coloured renderer. The y axis gets 10%
     * headroom above max, so max 200 gives a top of 220.
     */
    private void addBarChart(int totalSales, double totalVoid, double totalCancel, int totalCustomers, float max) {
        // Both are null-checked because on the first call no chart view exists yet; without this
        // clearing, each reload would add three more series, giving 6, then 9.
        if (mRenderer != null && mChartView != null) {
            mRenderer.removeAllRenderers();
            dataSet.clear();
            mChartView.repaint();
        }

        XYSeries series = new XYSeries("No Sales");
        series.add(0, totalSales);

        XYSeries series1 = new XYSeries("Void");
        series1.add(1, totalVoid);

        XYSeries series2 = new XYSeries("Cancel");
        series2.add(2, totalCancel);

        dataSet.addSeries(series);
        dataSet.addSeries(series1);
        dataSet.addSeries(series2);

        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setColor(Color.rgb(25, 129, 242));
        renderer.setDisplayChartValues(true);
        renderer.setChartValuesTextSize(getResources().getDimension(R.dimen.one_five));

        XYSeriesRenderer renderer1 = new XYSeriesRenderer();
        renderer1.setColor(Color.rgb(251, 186, 0));
        renderer1.setDisplayChartValues(true);
        renderer1.setChartValuesTextSize(getResources().getDimension(R.dimen.one_five));

        XYSeriesRenderer renderer2 = new XYSeriesRenderer();
        renderer2.setColor(Color.rgb(112, 199, 248));
        renderer2.setDisplayChartValues(true);
        renderer2.setChartValuesTextSize(getResources().getDimension(R.dimen.one_five));

        // achartengine pairs renderers with series by index, so this order must match the
        // addSeries order above.
        mRenderer.addSeriesRenderer(renderer);
        mRenderer.addSeriesRenderer(renderer1);
        mRenderer.addSeriesRenderer(renderer2);

        // Disable Zoom buttons
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setShowLegend(true);
        mRenderer.setShowGrid(false);
        mRenderer.setAntialiasing(true);
        mRenderer.setInScroll(false);
        mRenderer.setXAxisMax(9);
        mRenderer.setZoomEnabled(false);
        mRenderer.setMargins(new int[]{(int) getResources().getDimension(R.dimen.one_nine), (int) getResources().getDimension(R.dimen.six_zero), 0, (int) getResources().getDimension(R.dimen.one_nine)}); //top, left, bottom, right
        mRenderer.setExternalZoomEnabled(false);
        // Extra 10% above the tallest bar leaves room for the value labels drawn on top, e.g. max
        // 50 gives 55.
        mRenderer.setYAxisMax(max + (.1*max));
        mRenderer.setXAxisMin(-5.5);
        mRenderer.setLabelsColor(Color.BLACK);
        mRenderer.setLabelsTextSize(getResources().getDimension(R.dimen.one_five));
        mRenderer.setAxesColor(Color.BLACK);
        mRenderer.setYLabelsColor(0, Color.BLACK);
        mRenderer.setMarginsColor(Color.WHITE);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setBarWidth(getResources().getDimension(R.dimen.abc_action_button_min_width_material));
        // Numeric x labels are turned off; the legend names the bars instead.
        mRenderer.setXLabels(0);
        mRenderer.addXTextLabel(0, "");
        mRenderer.setPanEnabled(false, false);
        mRenderer.setFitLegend(true);
        mRenderer.setLegendTextSize(getResources().getDimension(R.dimen.one_five));
        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setBackgroundColor(Color.WHITE);
        // The view is built and added to the layout only once; afterwards a repaint is enough,
        // because it draws from the dataSet and mRenderer that were just refilled in place.
        if (mChartView == null) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.chart);

            // You need mRenderer present before you call this.
            mChartView = ChartFactory.getBarChartView(this, dataSet, mRenderer, BarChart.Type.DEFAULT);
            mChartView.setBackgroundColor(Color.WHITE);

            layout.addView(mChartView, new ViewGroup.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layout.setBackgroundColor(Color.WHITE);
        } else {
            mChartView.repaint();
        }
    }

    /**
     * Renders each map in data as a five-column row, inflating a new row view on every call
     * without reusing the recycled view.
     */
    public class ListAdapter extends BaseAdapter {

        ArrayList<LinkedHashMap<String, String>> data;

        public ListAdapter(ArrayList<LinkedHashMap<String, String>> data) {
            this.data = data;
        }
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public LinkedHashMap<String, String> getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater mInflater = getLayoutInflater();
            View itemView = null;
            LinkedHashMap<String, String> current_item_map = getItem(i);

            if(getCount() >= 1) {
                itemView = mInflater.inflate(R.layout.custom_pos_reg_row, null);

                TextView column_one = (TextView) itemView.findViewById(R.id.column_one);
                TextView column_two = (TextView) itemView.findViewById(R.id.column_two);
                TextView column_three = (TextView) itemView.findViewById(R.id.column_three);
                TextView column_four = (TextView) itemView.findViewById(R.id.column_four);
                TextView column_five = (TextView) itemView.findViewById(R.id.column_five);

                column_one.setText(current_item_map.get("CashierName"));
                column_two.setText(current_item_map.get("NoSales"));
                column_three.setText(current_item_map.get("NoOfVoid"));
                column_four.setText(current_item_map.get("NoOfCancel"));
                column_five.setText(current_item_map.get("NoOfCustomer"));

                // The last row holds the totals
                if(getCount() - 1 == i) {
                    LinearLayout parent = (LinearLayout) itemView.findViewById(R.id.parentLL);
                    parent.setBackgroundColor(getResources().getColor(R.color.total_bg));
                    column_two.setText(Html.fromHtml("<b>" + column_two.getText() + "</b>"));
                    column_three.setText(Html.fromHtml("<b>" + column_three.getText() + "</b>"));
                    column_four.setText(Html.fromHtml("<b>" + column_four.getText() + "</b>"));
                    column_five.setText(Html.fromHtml("<b>" + column_five.getText() + "</b>"));
                }
            }
            return itemView;
        }
    }

    @Override
    public void onClick(View view) {
        // The back icon returns to POSActivity and finishes this screen; the logout icon calls
        // toggle() inherited from BaseActivity.
        if(view == this.backIV) {
            startActivity(new Intent(this, POSActivity.class));
            finish();
        } else if (view == this.logoutIV) {
            toggle();
        }
    }

    /**
     * Fields carry state across the three phases: onPreExecute on the UI thread, doInBackground on
     * a worker thread, and onPostExecute back on the UI thread. An AsyncTask runs once, so every
     * reload creates a new instance with its own rows list.
     */
    public class RegisterService extends AsyncTask<String, Integer, String> {
        String message = "";
        boolean isSuccess = false;
        String sDate, eDate;
        int totalSales, totalcustomer;
        double totalVoid, totalCancel;
        float max;
        ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            totalSales = 0;
            totalcustomer = 0;
            totalVoid = 0;
            totalCancel = 0;
            // The old dialog is dismissed before the field is overwritten, otherwise it would stay
            // on screen with nothing left to close it.
            if(progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }

            progDialog = new ProgressDialog(CashRegActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();

            // The dates are read here on the UI thread so the background phase never touches
            // views.
            sDate = sDateTV.getText().toString();
            eDate = eDateTV.getText().toString();
        }

        @Override
        protected String doInBackground(String... str) {
            LinkedList<NameValuePair> params = new LinkedList<NameValuePair>();

            params.add(new BasicNameValuePair("SToken", localData.getSToken()));
            params.add(new BasicNameValuePair("SDate", sDate));
            params.add(new BasicNameValuePair("EDate", eDate));

            ServerResponse serverResponse = new ServerResponse();
            // The reply must be a JSON array; any other text makes the constructor throw
            // JSONException, handled below.
            String response = serverResponse.callPostResponse("/store/GetCashRegister", params);

            try {
                JSONArray jarr = new JSONArray(response);

                rows.clear();
                isSuccess = false;

                for(int i = 0; i < jarr.length(); i++) {
                    JSONObject obj = jarr.getJSONObject(i);

                    LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

                    map.put("CashierName", obj.optString("CashierName"));
                    map.put("NoSales", obj.optString("NoSales"));
                    // Amounts are shown with a dollar sign, thousands separators and two decimals,
                    // so 1234.5 becomes "$1,234.50". A missing amount makes optDouble return NaN
                    // here, while the running total below counts it as 0.
                    map.put("NoOfVoid", "$" + String.format("%,.2f", obj.optDouble("NoOfVoid")));
                    map.put("NoOfCancel", "$" + String.format("%,.2f", obj.optDouble("NoOfCancel")));
                    map.put("NoOfCustomer", obj.optString("NoOfCustomer"));

                    rows.add(map);

                    // optInt yields 0 for a missing or non-numeric value, so such rows add nothing
                    // to the counts.
                    totalSales += obj.optInt("NoSales");
                    totalVoid += obj.optDouble("NoOfVoid", 0);
                    totalCancel += obj.optDouble("NoOfCancel", 0);
                    totalcustomer += obj.optInt("NoOfCustomer");
                }

                LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

                // The chart height follows the largest of the three bars, e.g. sales 12, void 30.5
                // and cancel 8 give 30.5; this local shadows the field and is copied into
                // this.max.
                float max = totalSales;

                float tempFloat = (float) Math.max(totalVoid, totalCancel);

                if (max >= tempFloat) {
                    this.max = max;
                } else {
                    this.max = tempFloat;
                }

                // The totals row leaves the cashier column blank.
                map.put("CashierName", "");
                map.put("NoSales", "" + totalSales);
                map.put("NoOfVoid", "$" + String.format("%,.2f", totalVoid));
                map.put("NoOfCancel", "$" + String.format("%,.2f", totalCancel));
                map.put("NoOfCustomer", "" + totalcustomer);

                // Totals are appended only when at least one cashier row exists, so an empty reply
                // gives an empty list, and one cashier gives two rows.
                if(rows.size() >= 1) {
                    rows.add(map);
                }

                // An empty array still counts as success, so the chart is drawn with three zero
                // bars and a y maximum of 0.
                isSuccess = true;
            } catch (JSONException e) {
                // message is set only on this path, so after a success the Toast branch in
                // onPostExecute finds it empty and shows nothing.
                isSuccess = false;
                message = "Unable to load data, please try again";
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(this.isSuccess) {
                // Each amount is rounded to two decimals by formatting and parsing it back.
                // Locale.US keeps a dot as the decimal separator, which parseDouble needs; a comma
                // locale would produce "12,50" and make the parse throw.
                addBarChart(totalSales, Double.parseDouble(String.format(Locale.US, "%.2f", totalVoid)),
                        Double.parseDouble(String.format(Locale.US, "%.2f", totalCancel)), totalcustomer, max);

                // Refills the list the adapter already holds and then notifies it, so the ListView
                // redraws with the new rows plus the totals row.
                serverData.clear();
                serverData.addAll(rows);
                adapter.notifyDataSetChanged();

                System.out.println("Data Size==" + serverData.size());
                if(!message.equals("")) {
                    Toast.makeText(CashRegActivity.this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                if(!message.equals("")) {
                    MyAlertDialog.simpleMessageAlert(CashRegActivity.this, "Error", message);
                }
            }

            // The dialog is closed on both the success and the failure path.
            if(progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the dialog when the screen leaves the foreground; a running task still reaches
        // onPostExecute, which checks isShowing before dismissing again.
        if(progDialog != null && progDialog.isShowing()) {
            progDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // System back goes to POSActivity explicitly and finishes this screen, the same as the
        // back icon.
        startActivity(new Intent(this, POSActivity.class));
        finish();
    }
}
