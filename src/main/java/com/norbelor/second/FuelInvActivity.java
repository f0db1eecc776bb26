/*
 * Shows a store's fuel inventory snapshot as a list and a pie chart. onCreate takes the store id
 * and name from intent extras or from the session singleton and, when online, starts ClassData,
 * which posts the session token and store id to the fuel snapshot endpoint. The background step
 * turns the JSON array into formatted row maps and sums sold and net gallons into soldVal and
 * invVal. onPostExecute passes each row's net gallons to fillPieChart, appends a Total row and
 * refreshes the adapter. The send button opens the edit screen with the store id and name as
 * string extras.
 */
package com.norbelor.second;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FuelInvActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TYPE = "type";
    private ImageView backIV;
    /**
     * Rows shown by the list; after a non-empty load the last entry is the synthesized Total row,
     * which getView styles differently.
     */
    private ArrayList<LinkedHashMap<String, String>> serverData;
    private ProgressDialog progDialog;
    private ListAdapter adapter;
    private ListView list;
    private DataSingleton dataSingleton;
    private String storeId;
    private String storeName;
    /**
     * Running totals, reset in onPreExecute, summed on the background thread and read in
     * onPostExecute to build the Total row.
     */
    private double soldVal, invVal;
    // Pie Chart Variables
    private GraphicalView mChartView;
    /**
     * The series and renderer are held by the chart view by reference, so fillPieChart can clear
     * and refill them and a repaint shows the new slices.
     */
    private CategorySeries mSeries = new CategorySeries("");
    private DefaultRenderer mRenderer = new DefaultRenderer();
    /**
     * Slice colors cycle by slice index modulo the 13 entries, so the 14th slice reuses the first
     * color.
     */
    private static int[] COLORS = new int[] {Color.BLUE, Color.GREEN, Color.RED, Color.YELLOW, Color.GRAY, Color.MAGENTA,
            Color.BLACK, Color.CYAN, Color.LTGRAY, Color.LTGRAY, Color.DKGRAY, 0xFF191982, 0xFFDDA982};

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fuel_inv);
        ( (TextView) findViewById(R.id.layTitle)).setText(DashboardActivity.sectionName);
        dataSingleton = DataSingleton.getSessionData(this);
        if(getIntent().getExtras() != null) {
            storeName = getIntent().getStringExtra("storeName");
            // The int extra is turned into a string; a missing extra gives the default, so storeId
            // becomes "-1".
            storeId = "" + getIntent().getIntExtra("storeId", -1);
        } else {
            // This path is used when the activity starts without extras, from the dashboard tile.
            storeId = dataSingleton.getSelectedStoreID();
            storeName = dataSingleton.getSelectedStore();
        }
        serverData = new ArrayList<>();
        adapter = new ListAdapter();
        list = (ListView) findViewById(R.id.listView);
        list.setAdapter(adapter);
        backIV = (ImageView) findViewById(R.id.backIV);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(this);

        // onPostExecute is posted to the main thread, so it cannot run before this onCreate
        // returns; the chart view below therefore exists before fillPieChart is called.
        if (ConnectionDetector.isConnectedToInternet(FuelInvActivity.this))
            new ClassData().execute();
        else
            MyAlertDialog.simpleMessageAlert(this, "Error", "Unable to connect, please check you internet connectivity");

        // Pie chart application renderer
        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setBackgroundColor(Color.TRANSPARENT);
        mRenderer.setChartTitleTextSize(20);
        mRenderer.setLabelsTextSize(getResources().getDimension(R.dimen.one_five));
        mRenderer.setLegendTextSize(getResources().getDimension(R.dimen.one_nine));
        mRenderer.setShowLegend(false);
        mRenderer.setShowLabels(true);
        mRenderer.setMargins(new int[]{0, 0, 0, 0});
        mRenderer.setExternalZoomEnabled(true);
        mRenderer.setInScroll(true);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setFitLegend(true);
        mRenderer.setLabelsColor(Color.BLACK);
        mRenderer.setDisplayValues(false);
        mRenderer.setStartAngle(120f);
        if (mChartView == null) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.chart);
            // The view is built around mSeries and mRenderer, which are still empty here and
            // filled later by fillPieChart.
            mChartView = ChartFactory.getPieChartView(this, mSeries, mRenderer);
            // enable the chart click events
            mRenderer.setClickEnabled(true);
            mRenderer.setSelectableBuffer(10);
            layout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            mChartView.repaint();
        }

        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FuelInvActivity.this, FuelInvEditActivity.class);
                // storeId travels as a String here; the edit screen parses it back to an int when
                // it navigates back.
                intent.putExtra("storeId", storeId);
                intent.putExtra("storeName", storeName);
                startActivity(intent);
            }
        });
    }

    /**
     * Rebuilds the chart from scratch: all renderers and slices are removed, then one slice and
     * one renderer are added per index, so categories must be at least as long as values. Empty
     * arrays leave an empty chart, which the no-data branch relies on.
     */
    public void fillPieChart(double[] values, String[] categories) {
        // Clear old values
        mRenderer.removeAllRenderers();
        mSeries.clear();

        for (int i = 0; i < values.length; i++) {
            mSeries.add(categories[i], values[i]);
            SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
            // After the clear, getItemCount() - 1 equals i, so slice i gets COLORS[i % 13], for
            // example i = 13 gives the first color again.
            renderer.setColor(COLORS[(mSeries.getItemCount() - 1) % COLORS.length]);
            mRenderer.addSeriesRenderer(renderer);
            if (mChartView != null)
                mChartView.repaint();
        }
        if (mChartView != null)
            mChartView.repaint();
    }

    /**
     * Formats a numeric string with two decimals and grouping, e.g. "1234.5" becomes "1,234.50".
     * If the text does not parse, such as an empty string from optString, the catch swallows the
     * error and the input is returned unchanged.
     */
    private String formatNum(String val) {
        try {
            double mul = Double.parseDouble(val);
            // Fixed locale so the grouping separator is always ',' and can be stripped again for parsing
            val = String.format(Locale.US, "%,.2f", mul);
        } catch (Exception ex) {
        }
        return val;
    }

    /**
     * Reads serverData directly rather than a copy, so every reassignment of serverData must be
     * followed by notifyDataSetChanged.
     */
    class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return serverData.size();
        }

        @Override
        public LinkedHashMap<String,String> getItem(int index) {
            return serverData.get(index);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LinkedHashMap<String , String> map = getItem(i);
            View v = view;
            Holder holder;
            // Recycled rows reuse the Holder stored in their tag, which saves repeating the
            // findViewById lookups.
            if (view == null) {
                holder = new Holder();
                v = getLayoutInflater().inflate(R.layout.custom_fuel_inv_row, null);
                holder.title = (TextView) v.findViewById(R.id.columnName);
                holder.inv = (TextView) v.findViewById(R.id.columnInv);
                holder.sold = (TextView) v.findViewById(R.id.columnSold);
                v.setTag(holder);
            } else holder = (Holder) v.getTag();

            // The last position is the Total row appended in onPostExecute, shown bold with a
            // rounded bottom background. The else branch resets the background because a recycled
            // view may still carry that styling.
            if(i + 1 == getCount()) {
                holder.title.setText(Html.fromHtml("<b><font color='#0000000'>" + map.get("FuelType") + "</font></b>"));
                holder.sold.setText(Html.fromHtml("<b><font color='#0000000'>" + map.get("GallonsSoldToday") + "</font></b>"));
                holder.inv.setText(Html.fromHtml("<b><font color='#0000000'>" + map.get("NetGallons") + "</font></b>"));
                v.setBackgroundResource(R.drawable.light_gray_bottom_rounded_corner_bg);
            } else {
                holder.title.setText(map.get("FuelType"));
                holder.sold.setText(map.get("GallonsSoldToday"));
                holder.inv.setText(map.get("NetGallons"));
                v.setBackgroundColor(Color.TRANSPARENT);
            }
            return v;
        }
    }

    static class Holder {
        TextView title;
        TextView sold;
        TextView inv;
    }

    /**
     * Runs one snapshot load: rows are built off the main thread and only published to serverData
     * in onPostExecute.
     */
    class ClassData extends AsyncTask<String, String, String> {
        String message="";
        boolean isSuccess = false;
        ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progDialog != null && progDialog.isShowing())
                progDialog.dismiss();
            // Totals are zeroed so a repeated load does not add to the previous sums.
            serverData = new ArrayList<>();
            soldVal = 0;
            invVal = 0;
            progDialog = new ProgressDialog(FuelInvActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(FuelInvActivity.this.getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {
            String response;
            LinkedList<NameValuePair> list = new LinkedList<>();
            list.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
            list.add(new BasicNameValuePair("StoreId", storeId));
            // Runs on the background thread; a failed call yields a response that JSONArray cannot
            // parse, which ends in the catch below.
            response = new ServerResponse().callPostResponse("/store/FuelSnapShotV2", list);
            System.out.println("Response====" + response);
            try {
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject job = array.getJSONObject(i);
                    LinkedHashMap<String, String> map = new LinkedHashMap<>();
                    map.put("FuelType", job.optString("FuelType"));
                    map.put("GallonsSoldToday", formatNum(job.optString("GallonsSoldToday")));
                    map.put("NetGallons", formatNum(job.optString("NetGallons")));
                    // Totals are summed from the raw JSON numbers, not from the comma-formatted
                    // strings stored in the map.
                    soldVal+= job.optDouble("GallonsSoldToday");
                    invVal+= job.optDouble("NetGallons", 0);
                    rows.add(map);
                }
                // An empty string marks success and null marks any parse failure; onPostExecute
                // branches on exactly this.
                return "";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            if(string != null) {
                serverData = rows;
                if(serverData.size() > 0) {
                    double[] values = new double[serverData.size()];
                    String[] categories = new String[serverData.size()];
                    for(int i=0; i<serverData.size(); i++) {
                        double net;
                        try {
                            // The commas added by formatNum are stripped before parsing, e.g.
                            // "1,234.50" gives 1234.5; text formatNum left unparsed becomes 0.
                            net = Double.parseDouble(serverData.get(i).get("NetGallons").replace(",",""));
                        } catch (NumberFormatException ex) {
                            net = 0;
                        }
                        values[i] = net;
                        // The label shows the double as Java prints it, so 1234.5 appears as
                        // "(1234.5)" after the fuel type.
                        categories[i] = (serverData.get(i).get("FuelType") + " (" + net + ")");
                    }
                    // The chart is filled before the Total row is added, so the total never
                    // becomes a slice.
                    fillPieChart(values, categories);
                    LinkedHashMap<String ,String > map = new LinkedHashMap<>();
                    map.put("FuelType","Total");
                    map.put("GallonsSoldToday", formatNum(Double.toString(soldVal)));
                    map.put("NetGallons", formatNum(Double.toString(invVal)));
                    serverData.add(map);
                    adapter.notifyDataSetChanged();
                } else {
                    // Both arrays have length zero here, so this call only clears slices left from
                    // an earlier load.
                    double[] values = new double[serverData.size()];
                    String[] categories = new String[serverData.size()];
                    fillPieChart(values, categories);
                    MyAlertDialog.simpleMessageAlert(FuelInvActivity.this, "Info", "No data found to show.");
                }
            } else
                MyAlertDialog.simpleMessageAlert(FuelInvActivity.this, "Error", "Please try again. Server error.");
            // Runs after every branch, so the dialog closes on success, on no data and on error.
            progDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        if(view == backIV)
            onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog still showing when the activity is destroyed avoids leaking its
        // window.
        if (progDialog != null && progDialog.isShowing())
            progDialog.dismiss();
        super.onDestroy();
    }
}
