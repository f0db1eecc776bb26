/*
 * Loads a store's point-of-sale financial details from a web service and draws them as a stack of
 * tables, one per category. onCreate reads the mode, store and name from the launching intent,
 * then starts an AsyncTask whose background step posts the session token, date range and store id,
 * and runs one parser per category over the same JSON string into the activity's fields. Back on
 * the UI thread, onPostExecute calls the prepare methods in a fixed order. Each one appends its
 * table and a spacer to one shared container, so call order is screen order.
 */
package com.norbelor.second;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.norbelor.second.model.Fuel;
import com.norbelor.second.model.LineVoid;
import com.norbelor.second.model.MerchadiseSales;
import com.norbelor.second.model.NoSales;
import com.norbelor.second.model.PaidIn;
import com.norbelor.second.model.PaidOut;
import com.norbelor.second.model.Refund;
import com.norbelor.second.model.SafeDrops;
import com.norbelor.second.model.Tenders;
import com.norbelor.second.model.VoidModel;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.UtilityFunctions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the POS live or closing sales details of a store.
 */
public class POSDetail extends AppCompatActivity {

    /**
     * Merchandise rows grouped by department type. The TreeMap makes groups iterate in ascending
     * key order, which is also the order of their sub-headers. Like the other data fields, it is
     * assigned on the background thread in doInBackground and read only by the prepare methods
     * after onPostExecute. It is null when its parser caught a JSONException.
     */
    private TreeMap<String, ArrayList<MerchadiseSales>> merchadiseSales;
    /**
     * Fuel rows kept flat in the order the response lists them, so the fuel table has no per-group
     * sub-totals, only one footer.
     */
    private ArrayList<Fuel> fuel;
    /**
     * This map and the following ones through noSales are keyed by each entry's Cashier string.
     * Each table therefore shows one block of rows per cashier, in ascending string order of the
     * cashier values.
     */
    private TreeMap<String, ArrayList<VoidModel>> voidModel;
    private TreeMap<String, ArrayList<LineVoid>> lineVoid;
    private TreeMap<String, ArrayList<Refund>> refund;
    private TreeMap<String, ArrayList<SafeDrops>> safeDrops;
    private TreeMap<String, ArrayList<Tenders>> tenders;
    private TreeMap<String, ArrayList<PaidIn>> paidIn;
    private TreeMap<String, ArrayList<PaidOut>> paidOut;
    private TreeMap<String, ArrayList<NoSales>> noSales;
    private DataSingleton dataSingleton;
    /**
     * Sales tax read from FinancialData. It is NaN when the field is absent, because optDouble
     * defaults to NaN, and also when the response fails to parse, because parseSalesTax falls back
     * to NaN.
     */
    private double salesTax;
    /**
     * Vertical container that every prepare method appends to. Sections stack in the order those
     * methods are called.
     */
    private LinearLayout baseContainer;
    /**
     * Read from the launching intent and false when the extra is missing. It selects the live
     * endpoint with today's date or the closing endpoint with the intent's dates, and in live mode
     * it suppresses the tenders and sales tax sections.
     */
    private boolean isPosLive;
    /**
     * Store id from the intent extra whose key is the simple class name of POSActivity.StoreData.
     * It is 0 when that extra is missing.
     */
    private int storeId;
    /**
     * Holds the task's dialog so that onDestroy can dismiss it if the activity is torn down while
     * loading.
     */
    private ProgressDialog progressDialog;

    /**
     * Wires the back arrow, reads the intent extras, then starts the load. onPostExecute cannot
     * run until this method returns on the UI thread, so the title is always set before any
     * section is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findViewById here, including the one inside the overridden
        // setTitle, since those lookups search this layout.
        setContentView(R.layout.pos_detail);
        ImageView backIV = (ImageView) findViewById(R.id.backIV);
        // Shows the back arrow and routes taps to the standard back navigation, which finishes
        // this screen.
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        baseContainer = (LinearLayout) findViewById(R.id.pos_container);
        isPosLive = getIntent().getBooleanExtra("isPosLive", false);
        storeId = getIntent().getIntExtra(POSActivity.StoreData.class.getSimpleName(), 0);
        String storeName = getIntent().getStringExtra("storeName");
        ((TextView) findViewById(R.id.storeName)).setText(storeName);
        // Session data supplies the SToken that the background request sends.
        dataSingleton = DataSingleton.getSessionData(this);
        // Must run after storeId, isPosLive and dataSingleton are assigned, because doInBackground
        // reads all three.
        makeCallToWebservice();
        // The overridden setTitle writes these strings into the layout's own title view.
        if (isPosLive) {
            setTitle("POS Live Sales");
        } else {
            setTitle("POS Closing Sales");
        }
    }

    /**
     * Call to web service to get data
     */
    private void makeCallToWebservice() {
        // The request and all parsing run off the UI thread, and all view building runs on the UI
        // thread in onPostExecute. The activity fields are the only hand-off between the two
        // steps.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // Dialog owned by this task, created in onPreExecute and dismissed at the end of
            // onPostExecute.
            private ProgressDialog progDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progDialog != null) {
                    progDialog.dismiss();
                }
                // Builds a fresh indeterminate dialog with the app's custom spinner drawable and
                // shows it before the background step begins.
                progDialog = new ProgressDialog(POSDetail.this);
                progDialog.setTitle("Loading");
                progDialog.setMessage("Please wait...");
                progDialog.setIndeterminateDrawable(getResources().
                        getDrawable(R.drawable.my_progress_indeterminate));
                progDialog.show();
                // Publishes the dialog to the activity so that onDestroy can reach it.
                progressDialog = progDialog;
            }

            @Override
            protected Void doInBackground(Void... voids) {
                ServerResponse response = new ServerResponse();
                String fromDate;
                String url;
                String endDate;
                // Form fields posted in this order: SToken, FromDate, ToDate and StoreId.
                LinkedList<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                // In live mode today's date, formatted as MM-dd-yyyy, is sent as both bounds, so
                // the request covers a single day. In closing mode the startDate and endDate
                // intent extras are forwarded unchanged.
                if (isPosLive) {
                    Date date = new Date();
                    SimpleDateFormat s = new SimpleDateFormat("MM-dd-yyyy");
                    url = "/store/GetPOSLiveDetails";
                    fromDate = s.format(date);
                    endDate = s.format(date);
                } else {
                    url = "/store/GetPOSClosingDetails";
                    fromDate = getIntent().getStringExtra("startDate");
                    endDate = getIntent().getStringExtra("endDate");
                }
                nameValuePairs.add(new BasicNameValuePair("FromDate", fromDate));
                nameValuePairs.add(new BasicNameValuePair("ToDate", endDate));
                // StoreId is sent as its decimal string, e.g. 42 becomes "42".
                nameValuePairs.add(new BasicNameValuePair("StoreId", storeId + ""));
                String jsonResponse = response.callPostResponse(url, nameValuePairs);
                // Each parser builds its own JSONObject from the same string. A parser that
                // catches a JSONException leaves its field null, or NaN for salesTax, and each map
                // or list prepare method checks for null before drawing rows.
                fuel = parseFuel(jsonResponse);
                merchadiseSales = parseMerchadiseSales(jsonResponse);
                noSales = parseNoSales(jsonResponse);
                paidIn = parsePaidIn(jsonResponse);
                paidOut = parsePaidOut(jsonResponse);
                refund = parseRefund(jsonResponse);
                safeDrops = parseSafeDrops(jsonResponse);
                tenders = parseTenders(jsonResponse);
                voidModel = parseVoid(jsonResponse);
                lineVoid = parseLineVoid(jsonResponse);
                salesTax = parseSalesTax(jsonResponse);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // If the user left while data was loading, only the dialog is dismissed and no
                // views are built into the finishing activity.
                if (isFinishing()) {
                    progDialog.dismiss();
                    return;
                }
                // Call order is display order: merchandise, fuel, void, line void, refund, no
                // sale, safe drop, paid out, paid in, tenders, then sales tax.
                prepareMerchandiseView();
                prepareFuelView();
                prepareVoidView();
                prepareLineVoidView();
                prepareRefundView();
                prepareNoSaleView();
                prepareSafeDropView();
                preparePaidOutView();
                preparePaidInView();
                prepareTenderView();
                prepareSaleTaxView();
                // The dialog stays up until every section has been appended.
                progDialog.dismiss();
            }
        };
        task.execute();
    }

    /**
     * Dismisses the loading dialog if it is still showing when the activity is destroyed, before
     * the superclass finishes teardown.
     */
    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Routes titles to the layout's layTitle TextView instead of the default title handling. It
     * depends on setContentView having already run, otherwise the lookup finds no view.
     */
    @Override
    public void setTitle(CharSequence title) {
        TextView titleTV = (TextView) findViewById(R.id.layTitle);
        titleTV.setText(title);
    }

    /**
     * Closing mode only. Builds a one-row table that reuses the no-sale layout, retitled "Sales
     * Tax", with a blank first header and salesTax formatted as a price under Amount.
     */
    protected void prepareSaleTaxView() {
        if (isPosLive) {
            return;
        }
        // The layout's title and sub-title views are overwritten, so the no-sale defaults do not
        // show here.
        View noSaleMainCon = View.inflate(POSDetail.this,
                R.layout.no_sale_view, null);
        ((TextView) noSaleMainCon.findViewById(R.id.title)).setText("Sales Tax");
        ((TextView) noSaleMainCon.findViewById(R.id.sub_title1)).setText("");
        ((TextView) noSaleMainCon.findViewById(R.id.sub_title2)).setText("Amount");
        TableLayout noSaleTableView = (TableLayout) noSaleMainCon.findViewById(R.id.tableView);
        baseContainer.addView(noSaleMainCon);
        // Spacer with width MATCH_PARENT and height margin_extra_large, placed below the section.
        // Every section appends the same kind of gap after its container.
        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.margin_extra_large));
        baseContainer.addView(new View(POSDetail.this), params);
        View dataRow = View.inflate(POSDetail.this, R.layout.two_col_row, null);
        // The single tax row takes the gray shade used for total rows elsewhere.
        dataRow.setBackgroundColor(getResources().getColor(R.color.gray_shade_11));
        ((TextView) dataRow.findViewById(R.id.text1)).setText("Tax");
        ((TextView) dataRow.findViewById(R.id.text2)).setText(UtilityFunctions.getFormatedPrice(salesTax));
        noSaleTableView.addView(dataRow);
    }

    /**
     * Paid In table. Within each cashier, rows are sorted by payee and followed by a sub-total
     * row, and one gray Total row ends the table. Example: cashier A with 5.00 and 3.50 and
     * cashier B with 2.00 gives A's two rows, sub-total 8.50, B's row, sub-total 2.00, then Total
     * 10.50.
     */
    protected void preparePaidInView() {
        // Reuses the void layout and relabels its second column header to "Payee".
        View renderVoidView = View.inflate(POSDetail.this,
                R.layout.void_view, null);
        ((TextView) renderVoidView.findViewById(R.id.title)).setText("Paid In");
        ((TextView) renderVoidView.findViewById(R.id.col2)).setText("Payee");
        TableLayout voidTableView = (TableLayout) renderVoidView.findViewById(R.id.tableView);
        baseContainer.addView(renderVoidView);
        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.margin_extra_large));
        baseContainer.addView(new View(POSDetail.this), params);
        // The header and spacer are already added, so with no data the section still shows, with
        // an empty table and no Total row.
        if ((paidIn == null) || paidIn.size() == 0) {
            return;
        }
        double total = 0;
        for (String key : paidIn.keySet()) {
            ArrayList<PaidIn> subList = paidIn.get(key);
            // Sorts the cashier's list in place by payee. String.compareTo is case-sensitive, so
            // payees starting with an uppercase letter come before lowercase ones.
            Collections.sort(subList, new Comparator<PaidIn>() {
                @Override
                public int compare(PaidIn lhs, PaidIn rhs) {
                    return lhs.payee.compareTo(rhs.payee);
                }
            });
            double subTotal = 0;
            for (int i = 0; i < subList.size(); i++) {
                View dataRow = View.inflate(POSDetail.this,
                        R.layout.three_col_row, null);
                ((TextView) dataRow.findViewById(R.id.text1)).setText(subList.get(i).cashier);
                ((TextView) dataRow.findViewById(R.id.text2)).setText(subList.get(i).payee);
                // The sub-total accumulates the raw double amounts, and formatting applies only to
                // displayed values.
                subTotal += subList.get(i).amount;
                ((TextView) dataRow.findViewById(R.id.text3)).setText(UtilityFunctions.getFormatedPrice(subList.get(i).amount));
                voidTableView.addView(dataRow);
            }
            View renderSubFooter = View.inflate(POSDetail.this,
                    R.layout.sub_footer_three_col, null);
            ((TextView) renderSubFooter.findViewById(R.id.text3)).setText(UtilityFunctions.getFormatedPrice(subTotal));
            total += subTotal;
            voidTableView.addView(renderSubFooter);
        }
        View renderFooter = View.inflate(POSDetail.this,
                R.layout.sub_footer_three_col, null);
        // Only the grand total gets the gray shade. Per-cashier sub-totals keep the footer
        // layout's own background.
        renderFooter.setBackgroundColor(getResources().getColor(R.color.gray_shade_11));
        ((TextView) renderFooter.findViewById(R.id.text3)).setText(UtilityFunctions.getFormatedPrice(total));
        ((TextView) renderFooter.findViewById(R.id.text1)).setText("Total");
        voidTableView.addView(renderFooter);
    }

    /**
     * Paid Out table, built the same way as Paid In but from paidOut: rows per cashier sorted by
     * payee, a sub-total per cashier, and a gray grand total.
     */
    protected void preparePaidOutView() {
        View renderVoidView = View.inflate(POSDetail.this,
                R.layout.void_view, null);
        ((TextView) renderVoidView.findViewById(R.id.title)).setText("Paid Out");
        ((TextView) renderVoidView.findViewById(R.id.col2)).setText("Payee");
        TableLayout voidTableView = (TableLayout) renderVoidView.findViewById(R.id.tableView);
        baseContainer.addView(renderVoidView);
        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.margin_extra_large));
        baseContainer.addView(new View(POSDetail.this), params);
        // An empty or null map leaves only the header and spacer on screen.
        if ((paidOut == null) || paidOut.size() == 0) {
            return;
        }
        double total = 0;
        for (String key : paidOut.keySet()) {
            ArrayList<PaidOut> subList = paidOut.get(key);
            // Payee order within each cashier, case-sensitive, mutating the list held in the
            // paidOut field.
            Collections.sort(subList, new Comparator<PaidOut>() {
                @Override
                public int compare(PaidOut lhs, PaidOut rhs) {
                    return lhs.payee.compareTo(rhs.payee);
                }
            });
            double subTotal = 0;
            for (int i = 0; i < subList.size(); i++) {
                View dataRow = View.inflate(POSDetail.this,
                        R.layout.three_col_row, null);
                ((TextView) dataRow.findViewById(R.id.text1)).setText(subList.get(i).cashier);
                ((TextView) dataRow.findViewById(R.id.text2)).setText(subList.get(i).payee);
                subTotal += subList.get(i).amount;
                ((TextView) dataRow.findViewById(R.id.text3)).setText(UtilityFunctions.getFormatedPrice(subList.get(i).amount));
                voidTableView.addView(dataRow);
            }
            View renderSubFooter = View.inflate(POSDetail.this,
                    R.layout.sub_footer_three_col, null);
            ((TextView) renderSubFooter.findViewById(R.id.text3)).setText(UtilityFunctions.getFormatedPrice(subTotal));
            total += subTotal;
            voidTableView.addView(renderSubFooter);
        }
        View renderFooter = View.inflate(POSDetail.this,
                R.layout.sub_footer_three_col, null);
        renderFooter.setBackgroundColor(getResources().getColor(R.color.gray_shade_11));
        ((TextView) renderFooter.findViewById(R.id.text3)).setText(UtilityFunctions.getFormatedPrice(total));
        ((TextView) renderFooter.findViewById(R.id.text1)).setText("Total");
        voidTableView.addView(renderFooter);
    }

    /**
     * Safe Drops table. It keeps the layout's default second-column header and shows each drop's
     * time there. Rows within a cashier are ordered by parsed time, with a sub-total per cashier
     * and a gray grand total.
     */
    protected void prepareSafeDropView() {
        View renderVoidView = View.inflate(POSDetail.this,
                R.layout.void_view, null);
        ((TextView) renderVoidView.findViewById(R.id.title)).setText("Safe Drops");
        TableLayout voidTableView = (TableLayout) renderVoidView.findViewById(R.id.tableView);
        baseContainer.addView(renderVoidView);
        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.margin_extra_large));
        baseContainer.addView(new View(POSDetail.this), params);
        // As in the other sections, an empty result skips rows and totals but keeps the header and
        // gap.
        if ((safeDrops == null) || safeDrops.size() == 0) {
            return;
        }
        double total = 0;
        for (String key : safeDrops.keySet()) {
            ArrayList<SafeDrops> subList = safeDrops.get(key);
            Collections.sort(subList, new Comparator<SafeDrops>() {
                @Override
                public int compare(SafeDrops lhs, SafeDrops rhs) {
                    // Parses both time strings with the pattern mm:ss and orders by the resulting
                    // Dates. If either side fails to parse, the exception is only logged and the
                    // pair compares as equal.
                    SimpleDateFormat format = new SimpleDateFormat("mm:ss");
                    try {
                        return format.parse(lhs.time).compareTo(format.parse(rhs.time));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });
            double subTotal = 0;
            for (int i = 0; i < subList.size(); i++) {
                View dataRow = View.inflate(POSDetail.this,
                        R.layout.three_col_row, null);
                ((TextView) dataRow.findViewById(R.id.text1)).setText(subList.get(i).cashier);
                ((TextView) dataRow.findViewById(R.id.text2)).setText(subList.get(i).time);
                subTotal += subList.get(i).amount;
                ((TextView) dataRow.findViewById(R.id.text3)).setText(UtilityFunctions.getFormatedPrice(subList.get(i).amount));
                voidTableView.addView(dataRow);
            }
            View renderSubFooter = View.inflate(POSDetail.this,
                    R.layout.sub_footer_three_col, null);
            ((TextView) renderSubFooter.findViewById(R.id.text3)).setText(UtilityFunctions.getFormatedPrice(subTotal));
            total += subTotal;
            voidTableView.addView(renderSubFooter);
        }
        View renderFooter = View.inflate(POSDetail.this,
                R.layout.sub_footer_three_col, null);
        renderFooter.setBackgroundColor(getResources().getColor(R.color.gray_shade_11));
        ((TextView) renderFooter.findViewById(R.id.text3)).setText(UtilityFunctions.getFormatedPrice(total));
        ((TextView) renderFooter.findViewById(R.id.text1)).setText("Total");
        voidTableView.addView(renderFooter);
    }

    /**
     * No-sale table with two columns, cashier and time, and no totals, because these entries carry
     * no amount. The title and headers come from the no_sale_view layout unchanged.
     */
    protected void prepareNoSaleView() {
        View noSaleMainCon = View.inflate(POSDetail.this,
                R.layout.no_sale_view, null);
        TableLayout noSaleTableView = (TableLayout) noSaleMainCon.findViewById(R.id.tableView);
        baseContainer.addView(noSaleMainCon);
        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.margin_extra_large));
        baseContainer.addView(new View(POSDetail.this), params);
        if ((noSales == null) || noSales.size() == 0) {
            return;
        }
        // Groups appear in ascending cashier order, and rows within each group are ordered by
        // their mm:ss-parsed time.
        for (String key : noSales.keySet()) {
            ArrayList<NoSales> subList = noSales.get(key);
            Collections.sort(subList, new Comparator<NoSales>() {
                @Override
                public int compare(NoSales lhs, NoSales rhs) {
                    SimpleDateFormat format = new SimpleDateFormat("mm:ss");
                    try {
                        return format.parse(lhs.time).compareTo(format.parse(rhs.time));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });
            for (int i = 0; i < subList.size(); i++) {
                View dataRow = View.inflate(POSDetail.this,
                        R.layout.two_col_row, null);
                ((TextView) dataRow.findViewById(R.id.text1)).setText(subList.get(i).cashier);
                ((TextView) dataRow.findViewById(R.id.text2)).setText(subList.get(i).time);
                noSaleTableView.addView(dataRow);
            }
        }
    }

    /**
     * Closing mode only. Unlike the other grouped sections, it draws no per-group sub-total: every
     * entry from every group is listed with its type and amount, and one gray Total row sums them
     * all. Example: amounts 100.00, 40.00 and 10.00 give Total 150.00.
     */
    private void prepareTenderView() {
        if (isPosLive) {
            return;
        }
        View noSaleMainCon = View.inflate(POSDetail.this,
                R.layout.no_sale_view, null);
        ((TextView) noSaleMainCon.findViewById(R.id.title)).setText("Tenders");
        ((TextView) noSaleMainCon.findViewById(R.id.sub_title1)).setText("Type");
        ((TextView) noSaleMainCon.findViewById(R.id.sub_title2)).setText("Amount");

        TableLayout noSaleTableView = (TableLayout) noSaleMainCon.findViewById(R.id.tableView);
        baseContainer.addView(noSaleMainCon);
        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.margin_extra_large));
        baseContainer.addView(new View(POSDetail.this), params);
        // In closing mode a null map here means parseTenders caught a JSONException. In live mode
        // this point is never reached.
        if ((tenders == null) || tenders.size() == 0) {
            return;
        }
        double total = 0;
        // Groups iterate in TreeMap key order and keep response order within each group, since
        // this section does no sorting.
        for (String key : tenders.keySet()) {
            ArrayList<Tenders> subList = tenders.get(key);
            for (int i = 0; i < subList.size(); i++) {
                View dataRow = View.inflate(POSDetail.this,
                        R.layout.two_col_row, null);
                ((TextView) dataRow.findViewById(R.id.text1)).setText(subList.get(i).type);
                ((TextView) dataRow.findViewById(R.id.text2)).setText(UtilityFunctions.getFormatedPrice(subList.get(i).amount));
                total += subList.get(i).amount;
                noSaleTableView.addView(dataRow);
            }
        }
        // Uses the two-column footer to match the two-column rows, with the label in the first
        // cell and the sum in the second.
        View renderSubFooter = View.inflate(POSDetail.this,
                R.layout.sub_footer_two_col, null);
        renderSubFooter.setBackgroundColor(getResources().getColor(R.color.gray_shade_11));
        ((TextView) renderSubFooter.findViewById(R.id.text1)).setText("Total");
        ((TextView) renderSubFooter.findViewById(R.id.text2)).setText(UtilityFunctions.getFormatedPrice(total) + "");
        noSaleTableView.addView(renderSubFooter);
    }

    /**
     * Refund table: rows per cashier ordered by mm:ss-parsed time, showing cashier, time and
     * amount, with a sub-total per cashier and a gray grand total.
     */
    protected void prepareRefundView() {
        View renderVoidView = View.inflate(POSDetail.this,
                R.layout.void_view, null);
        ((TextView) renderVoidView.findViewById(R.id.title)).setText("Refund");
        TableLayout voidTableView = (TableLayout) renderVoidView.findViewById(R.id.tableView);
        baseContainer.addView(renderVoidView);
        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.margin_extra_large));
        baseContainer.addView(new View(POSDetail.this), params);
        // A null map here means parseRefund caught a JSONException, and an empty one means the
        // Refunds array had no entries.
        if ((refund == null) || refund.size() == 0) {
            return;
        }
        double total = 0;
        for (String key : refund.keySet()) {
            ArrayList<Refund> subList = refund.get(key);
            // Sorting works in place on the list in the refund field, so the field itself ends up
            // in time order.
            Collections.sort(subList, new Comparator<Refund>() {
                @Override
                public int compare(Refund lhs, Refund rhs) {
                    SimpleDateFormat format = new SimpleDateFormat("mm:ss");
                    try {
                        return format.parse(lhs.time).compareTo(format.parse(rhs.time));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });
            double subTotal = 0;
            for (int i = 0; i < subList.size(); i++) {
                View dataRow = View.inflate(POSDetail.this,
                        R.layout.three_col_row, null);
                ((TextView) dataRow.findViewById(R.id.text1)).setText(subList.get(i).cashier);
                ((TextView) dataRow.findViewById(R.id.text2)).setText(subList.get(i).time);
                subTotal += subList.get(i).amount;
                ((TextView) dataRow.findViewById(R.id.text3)).setText(UtilityFunctions.getFormatedPrice(subList.get(i).amount));
                voidTableView.addView(dataRow);
            }
            View renderSubFooter = View.inflate(POSDetail.this,
                    R.layout.sub_footer_three_col, null);
            ((TextView) renderSubFooter.findViewById(R.id.text3)).setText(UtilityFunctions.getFormatedPrice(subTotal));
            total += subTotal;
            voidTableView.addView(renderSubFooter);
        }
        View renderFooter = View.inflate(POSDetail.this,
                R.layout.sub_footer_three_col, null);
        renderFooter.setBackgroundColor(getResources().getColor(R.color.gray_shade_11));
        ((TextView) renderFooter.findViewById(R.id.text3)).setText(UtilityFunctions.getFormatedPrice(total));
        ((TextView) renderFooter.findViewById(R.id.text1)).setText("Total");
        voidTableView.addView(renderFooter);
    }

    /**
     * Line Void table: rows per cashier ordered by time, showing cashier, time and amount, with a
     * sub-total per cashier and a final Total row.
     */
    protected void prepareLineVoidView() {
        View renderVoidView = View.inflate(POSDetail.this,
                R.layout.void_view, null);
        TableLayout voidTableView = (TableLayout) renderVoidView.findViewById(R.id.tableView);
        ((TextView) renderVoidView.findViewById(R.id.title)).setText("Line Void");
        baseContainer.addView(renderVoidView);
        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.margin_extra_large));
        baseContainer.addView(new View(POSDetail.this), params);
        // The spacer is already in place, so an empty result still leaves the titled header and
        // gap.
        if ((lineVoid == null) || lineVoid.size() == 0) {
            return;
        }
        double total = 0;
        for (String key : lineVoid.keySet()) {
            ArrayList<LineVoid> subList = lineVoid.get(key);
            Collections.sort(subList, new Comparator<LineVoid>() {
                @Override
                public int compare(LineVoid lhs, LineVoid rhs) {
                    SimpleDateFormat format = new SimpleDateFormat("mm:ss");
                    try {
                        return format.parse(lhs.time).compareTo(format.parse(rhs.time));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });
            double subTotal = 0;
            for (int i = 0; i < subList.size(); i++) {
                View dataRow = View.inflate(POSDetail.this,
                        R.layout.three_col_row, null);
                ((TextView) dataRow.findViewById(R.id.text1)).setText(subList.get(i).cashier);
                ((TextView) dataRow.findViewById(R.id.text2)).setText(subList.get(i).time);
                subTotal += subList.get(i).amount;
                ((TextView) dataRow.findViewById(R.id.text3)).setText(UtilityFunctions.getFormatedPrice(subList.get(i).amount));
                voidTableView.addView(dataRow);
            }
            View renderSubFooter = View.inflate(POSDetail.this,
                    R.layout.sub_footer_three_col, null);
            // In this section the gray shade goes on each per-cashier sub-total, while the final
            // Total row below keeps the footer layout's default background.
            renderSubFooter.setBackgroundColor(getResources().getColor(R.color.gray_shade_11));
            ((TextView) renderSubFooter.findViewById(R.id.text3)).setText(UtilityFunctions.getFormatedPrice(subTotal));
            total += subTotal;
            voidTableView.addView(renderSubFooter);
        }
        View renderFooter = View.inflate(POSDetail.this,
                R.layout.sub_footer_three_col, null);
        ((TextView) renderFooter.findViewById(R.id.text3)).setText(UtilityFunctions.getFormatedPrice(total));
        ((TextView) renderFooter.findViewById(R.id.text1)).setText("Total");
        voidTableView.addView(renderFooter);
    }

    /**
     * This function displays void view
     */
    protected void prepareVoidView() {
        // Void table: per cashier, rows are ordered by mm:ss-parsed time and show cashier, time
        // and amount, then a sub-total, then a gray grand total. The layout's default title and
        // headers are kept.
        View renderVoidView = View.inflate(POSDetail.this,
                R.layout.void_view, null);
        TableLayout voidTableView = (TableLayout) renderVoidView.findViewById(R.id.tableView);
        baseContainer.addView(renderVoidView);
        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.margin_extra_large));
        baseContainer.addView(new View(POSDetail.this), params);
        // A null or empty voidModel ends the section after its header and spacer.
        if ((voidModel == null) || voidModel.size() == 0) {
            return;
        }
        double total = 0;
        for (String key : voidModel.keySet()) {
            ArrayList<VoidModel> subList = voidModel.get(key);
            // Same time ordering as the other timed sections. Unparseable times compare as equal.
            Collections.sort(subList, new Comparator<VoidModel>() {
                @Override
                public int compare(VoidModel lhs, VoidModel rhs) {
                    SimpleDateFormat format = new SimpleDateFormat("mm:ss");
                    try {
                        return format.parse(lhs.time).compareTo(format.parse(rhs.time));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });
            double subTotal = 0;
            for (int i = 0; i < subList.size(); i++) {
                View dataRow = View.inflate(POSDetail.this,
                        R.layout.three_col_row, null);
                ((TextView) dataRow.findViewById(R.id.text1)).setText(subList.get(i).cashier);
                ((TextView) dataRow.findViewById(R.id.text2)).setText(subList.get(i).time);
                subTotal += subList.get(i).amount;
                ((TextView) dataRow.findViewById(R.id.text3)).setText(UtilityFunctions.getFormatedPrice(subList.get(i).amount));
                voidTableView.addView(dataRow);
            }
            View renderSubFooter = View.inflate(POSDetail.this,
                    R.layout.sub_footer_three_col, null);
            ((TextView) renderSubFooter.findViewById(R.id.text3)).setText(UtilityFunctions.getFormatedPrice(subTotal));
            total += subTotal;
            voidTableView.addView(renderSubFooter);
        }
        View renderFooter = View.inflate(POSDetail.this,
                R.layout.sub_footer_three_col, null);
        renderFooter.setBackgroundColor(getResources().getColor(R.color.gray_shade_11));
        ((TextView) renderFooter.findViewById(R.id.text3)).setText(UtilityFunctions.getFormatedPrice(total));
        ((TextView) renderFooter.findViewById(R.id.text1)).setText("Total");
        voidTableView.addView(renderFooter);
    }

    /**
     * This function displays fuel view
     */
    protected void prepareFuelView() {
        // Four-column fuel table of type, gallons, retail and amount, in response order. Only
        // gallons and amount are summed, into the footer's second and fourth cells. Example: 10.5
        // gallons for 31.50 and 4.5 gallons for 14.40 give footer values of 15.0 gallons and
        // 45.90.
        View renderFuelView = View.inflate(POSDetail.this,
                R.layout.fuel, null);
        TableLayout fuelTableView = (TableLayout) renderFuelView.findViewById(R.id.tableView);
        baseContainer.addView(renderFuelView);
        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.margin_extra_large));
        baseContainer.addView(new View(POSDetail.this), params);
        double gallonsTotal = 0;
        double amountTotal = 0;
        // The early return comes after the spacer is added, so an empty fuel list still shows the
        // header and gap but no footer.
        if ((fuel == null) || fuel.size() == 0) {
            return;
        }
        // The list is walked in response order, because parseFuel does no grouping or sorting.
        for (int i = 0; i < fuel.size(); i++) {
            View renderFuelRow = View.inflate(POSDetail.this,
                    R.layout.four_col_row, null);
            TextView fuelType = (TextView) renderFuelRow.findViewById(R.id.text1);
            fuelType.setText(fuel.get(i).fuelType);
            TextView gallons = (TextView) renderFuelRow.findViewById(R.id.text2);
            // gallens holds the response's Volume value and is shown with getDecimalFormatedValue,
            // not as a price.
            gallons.setText(UtilityFunctions.getDecimalFormatedValue(fuel.get(i).gallens) + "");
            gallonsTotal = gallonsTotal + fuel.get(i).gallens;
            TextView retail = (TextView) renderFuelRow.findViewById(R.id.text3);
            retail.setText(UtilityFunctions.getFormatedPrice(fuel.get(i).retail));
            TextView amount = (TextView) renderFuelRow.findViewById(R.id.text4);
            amount.setText(UtilityFunctions.getFormatedPrice(fuel.get(i).amount));
            amountTotal = amountTotal + fuel.get(i).amount;
            fuelTableView.addView(renderFuelRow);
        }

        // Retail prices are not totalled, so the footer's retail cell keeps whatever the layout
        // provides.
        View renderFuelFooter = View.inflate(POSDetail.this,
                R.layout.sub_footer_four_col, null);
        renderFuelFooter.setBackgroundColor(getResources().getColor(R.color.gray_shade_11));
        ((TextView) renderFuelFooter.findViewById(R.id.text2)).setText(UtilityFunctions.getDecimalFormatedValue(gallonsTotal) + "");
        ((TextView) renderFuelFooter.findViewById(R.id.text4)).setText(UtilityFunctions.getFormatedPrice(amountTotal));
        fuelTableView.addView(renderFuelFooter);
    }

    /**
     * Groups merchandise by department type. Each key gets a sub-header, then one row per
     * department with net sales and sales percentage, then a sub-total of net sales in the second
     * column. A gray Total row sums all groups, and percentages are shown as given, never summed.
     * Example: groups with 120.00 and 80.00, and with 50.00, give sub-totals 200.00 and 50.00,
     * then Total 250.00.
     */
    protected void prepareMerchandiseView() {
        View renderMCView = View.inflate(POSDetail.this,
                R.layout.merchadise_sales, null);
        TableLayout merchandiseView = (TableLayout) renderMCView.findViewById(R.id.tableView);
        baseContainer.addView(renderMCView);
        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.margin_extra_large));
        baseContainer.addView(new View(POSDetail.this), params);
        // A null map means parseMerchadiseSales caught a JSONException, and in that case no
        // sub-headers or totals are drawn.
        if ((merchadiseSales == null) || merchadiseSales.size() == 0) {
            return;
        }
        double total = 0;
        for (String key : merchadiseSales.keySet()) {
            ArrayList<MerchadiseSales> subList = merchadiseSales.get(key);
            View subView = View.inflate(POSDetail.this,
                    R.layout.sub_header, null);
            ((TextView) subView.findViewById(R.id.subText)).setText(key);
            merchandiseView.addView(subView);
            double subTotal = 0;
            for (int i = 0; i < subList.size(); i++) {
                View renderDepart = View.inflate(POSDetail.this,
                        R.layout.three_col_row, null);
                ((TextView) renderDepart.findViewById(R.id.text1)).setText(subList.get(i).depart);
                ((TextView) renderDepart.findViewById(R.id.text2)).setText(UtilityFunctions.getFormatedPrice(subList.get(i).netSales));
                // Only net sales feed the sub-total, and the percentage column is display-only.
                subTotal += subList.get(i).netSales;
                ((TextView) renderDepart.findViewById(R.id.text3)).setText(UtilityFunctions.getFormatedPrecentage(subList.get(i).salesPercent));
                merchandiseView.addView(renderDepart);
            }
            View renderSubFooter = View.inflate(POSDetail.this,
                    R.layout.sub_footer_three_col, null);
            ((TextView) renderSubFooter.findViewById(R.id.text2)).setText(UtilityFunctions.getFormatedPrice(subTotal));
            total += subTotal;
            merchandiseView.addView(renderSubFooter);
        }
        View renderFooter = View.inflate(POSDetail.this,
                R.layout.sub_footer_three_col, null);
        renderFooter.setBackgroundColor(getResources().getColor(R.color.gray_shade_11));
        ((TextView) renderFooter.findViewById(R.id.text2)).setText(UtilityFunctions.getFormatedPrice(total));
        ((TextView) renderFooter.findViewById(R.id.text1)).setText("Total");
        merchandiseView.addView(renderFooter);
    }

    /**
     * Reads FinancialData.LineVoids and groups the entries by Cashier into a TreeMap. It returns
     * null when the response is not valid JSON, since the JSONObject constructor then throws. A
     * missing Amount is stored as NaN, the default of optDouble.
     */
    protected TreeMap<String, ArrayList<LineVoid>> parseLineVoid(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject financialData = jsonObject.optJSONObject("FinancialData");
            JSONArray jsonArray = financialData.optJSONArray("LineVoids");
            TreeMap<String, ArrayList<LineVoid>> data = new TreeMap<String, ArrayList<LineVoid>>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                LineVoid entry = new LineVoid();
                String cashier = jsonObject1.optString("Cashier");
                // The first entry for a cashier creates that cashier's list, with capacity set to
                // the whole array's length as an upper bound. Later entries with the same cashier
                // append to that list, so duplicates accumulate rather than replace one another.
                if (data.get(cashier) == null) {
                    data.put(cashier, new ArrayList<LineVoid>(jsonArray.length()));
                }
                ArrayList<LineVoid> subList = data.get(cashier);
                // The entry keeps its own copy of the cashier string, which the rows display, and
                // also matches its map key.
                entry.cashier = jsonObject1.optString("Cashier");
                entry.amount = jsonObject1.optDouble("Amount");
                entry.time = jsonObject1.optString("Time");
                subList.add(entry);
            }
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same grouping as parseLineVoid, but reading FinancialData.Voids into VoidModel entries with
     * cashier, amount and time.
     */
    protected TreeMap<String, ArrayList<VoidModel>> parseVoid(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject financialData = jsonObject.optJSONObject("FinancialData");
            JSONArray jsonArray = financialData.optJSONArray("Voids");
            TreeMap<String, ArrayList<VoidModel>> data = new TreeMap<String, ArrayList<VoidModel>>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                VoidModel entry = new VoidModel();
                String cashier = jsonObject1.optString("Cashier");
                // One list per distinct Cashier value, created on first sight and sized to the
                // array's length.
                if (data.get(cashier) == null) {
                    data.put(cashier, new ArrayList<VoidModel>(jsonArray.length()));
                }
                ArrayList<VoidModel> subList = data.get(cashier);
                entry.cashier = jsonObject1.optString("Cashier");
                entry.amount = jsonObject1.optDouble("Amount");
                entry.time = jsonObject1.optString("Time");
                subList.add(entry);
            }
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * In live mode it returns null without parsing, and prepareTenderView draws nothing in that
     * mode. Otherwise it groups FinancialData.Tenders by Cashier, and each entry keeps only an
     * amount and a type.
     */
    protected TreeMap<String, ArrayList<Tenders>> parseTenders(String response) {
        if (isPosLive) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject financialData = jsonObject.optJSONObject("FinancialData");
            JSONArray jsonArray = financialData.optJSONArray("Tenders");
            TreeMap<String, ArrayList<Tenders>> data = new TreeMap<String, ArrayList<Tenders>>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                Tenders entry = new Tenders();
                String cashier = jsonObject1.optString("Cashier");
                if (data.get(cashier) == null) {
                    data.put(cashier, new ArrayList<Tenders>(jsonArray.length()));
                }
                ArrayList<Tenders> subList = data.get(cashier);
                entry.amount = jsonObject1.optDouble("Amount");
                // The type shown in the tenders table is taken from the entry's Cashier field, the
                // same value used as its group key.
                entry.type = jsonObject1.optString("Cashier");
                subList.add(entry);
            }
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Groups FinancialData.SafeDrops by Cashier. Each entry keeps cashier, amount and time, the
     * time being what the safe-drop comparator parses with mm:ss.
     */
    protected TreeMap<String, ArrayList<SafeDrops>> parseSafeDrops(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject financialData = jsonObject.optJSONObject("FinancialData");
            JSONArray jsonArray = financialData.optJSONArray("SafeDrops");
            TreeMap<String, ArrayList<SafeDrops>> data = new TreeMap<String, ArrayList<SafeDrops>>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                SafeDrops entry = new SafeDrops();
                String cashier = jsonObject1.optString("Cashier");
                if (data.get(cashier) == null) {
                    data.put(cashier, new ArrayList<SafeDrops>(jsonArray.length()));
                }
                ArrayList<SafeDrops> subList = data.get(cashier);
                entry.cashier = jsonObject1.optString("Cashier");
                entry.amount = jsonObject1.optDouble("Amount");
                entry.time = jsonObject1.optString("Time");
                subList.add(entry);
            }
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Groups FinancialData.Refunds by Cashier into Refund entries with cashier, amount and time.
     * It returns null when the response does not parse as JSON.
     */
    protected TreeMap<String, ArrayList<Refund>> parseRefund(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject financialData = jsonObject.optJSONObject("FinancialData");
            JSONArray jsonArray = financialData.optJSONArray("Refunds");
            TreeMap<String, ArrayList<Refund>> data = new TreeMap<String, ArrayList<Refund>>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                Refund entry = new Refund();
                String cashier = jsonObject1.optString("Cashier");
                if (data.get(cashier) == null) {
                    data.put(cashier, new ArrayList<Refund>(jsonArray.length()));
                }
                ArrayList<Refund> subList = data.get(cashier);
                entry.cashier = jsonObject1.optString("Cashier");
                entry.amount = jsonObject1.optDouble("Amount");
                entry.time = jsonObject1.optString("Time");
                subList.add(entry);
            }
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Groups FinancialData.PaidOuts by Cashier. Each entry keeps a payee instead of a time, and
     * prepare sorts on that payee.
     */
    protected TreeMap<String, ArrayList<PaidOut>> parsePaidOut(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject financialData = jsonObject.optJSONObject("FinancialData");
            JSONArray jsonArray = financialData.optJSONArray("PaidOuts");
            TreeMap<String, ArrayList<PaidOut>> data = new TreeMap<String, ArrayList<PaidOut>>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                PaidOut entry = new PaidOut();
                String cashier = jsonObject1.optString("Cashier");
                if (data.get(cashier) == null) {
                    data.put(cashier, new ArrayList<PaidOut>(jsonArray.length()));
                }
                ArrayList<PaidOut> subList = data.get(cashier);
                entry.cashier = jsonObject1.optString("Cashier");
                entry.amount = jsonObject1.optDouble("Amount");
                // Payee drives the within-cashier sort order and fills the second column of the
                // Paid Out rows.
                entry.payee = jsonObject1.optString("Payee");
                subList.add(entry);
            }
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Groups FinancialData.PaidIns by Cashier, keeping cashier, amount and payee, in the same way
     * as parsePaidOut.
     */
    protected TreeMap<String, ArrayList<PaidIn>> parsePaidIn(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject financialData = jsonObject.optJSONObject("FinancialData");
            JSONArray jsonArray = financialData.optJSONArray("PaidIns");
            TreeMap<String, ArrayList<PaidIn>> data = new TreeMap<String, ArrayList<PaidIn>>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                PaidIn entry = new PaidIn();
                String cashier = jsonObject1.optString("Cashier");
                if (data.get(cashier) == null) {
                    data.put(cashier, new ArrayList<PaidIn>(jsonArray.length()));
                }
                ArrayList<PaidIn> subList = data.get(cashier);
                entry.cashier = jsonObject1.optString("Cashier");
                entry.amount = jsonObject1.optDouble("Amount");
                entry.payee = jsonObject1.optString("Payee");
                subList.add(entry);
            }
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Groups FinancialData.NoSales by Cashier. Entries carry only cashier and time, with no
     * amount, which is why that table has no totals.
     */
    protected TreeMap<String, ArrayList<NoSales>> parseNoSales(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject financialData = jsonObject.optJSONObject("FinancialData");
            JSONArray jsonArray = financialData.optJSONArray("NoSales");
            TreeMap<String, ArrayList<NoSales>> data = new TreeMap<String, ArrayList<NoSales>>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                NoSales entry = new NoSales();
                String cashier = jsonObject1.optString("Cashier");
                if (data.get(cashier) == null) {
                    data.put(cashier, new ArrayList<NoSales>(jsonArray.length()));
                }
                ArrayList<NoSales> subList = data.get(cashier);
                entry.cashier = jsonObject1.optString("Cashier");
                // Time is kept as the raw string, and parsing with mm:ss happens only inside the
                // sort comparator.
                entry.time = jsonObject1.optString("Time");
                subList.add(entry);
            }
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the top-level Grocery array, not FinancialData. Each field has an alternate name in
     * the response, and entries are grouped by the resolved department type.
     */
    protected TreeMap<String, ArrayList<MerchadiseSales>> parseMerchadiseSales(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.optJSONArray("Grocery");
            TreeMap<String, ArrayList<MerchadiseSales>> data = new TreeMap<String, ArrayList<MerchadiseSales>>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                MerchadiseSales merchadiseSales = new MerchadiseSales();
                // The department type comes from DeptType, falling back to DepartType only when
                // DeptType is absent. The resolved value is both the map key and the sub-header
                // text.
                String deptType = jsonObject1.optString("DeptType", jsonObject1.optString("DepartType"));
                if (data.get(deptType) == null) {
                    data.put(deptType, new ArrayList<MerchadiseSales>(jsonArray.length()));
                }
                ArrayList<MerchadiseSales> subList = data.get(deptType);
                merchadiseSales.departType = deptType;
                // The department name comes from DepartmentName, or DeptName when DepartmentName
                // is absent.
                merchadiseSales.depart = jsonObject1.optString("DepartmentName", jsonObject1.optString("DeptName"));
                // Net sales uses NetSales when that key is present and otherwise Retail. Either
                // read yields NaN when its value is missing or not numeric.
                if (jsonObject1.has("NetSales"))
                    merchadiseSales.netSales = jsonObject1.optDouble("NetSales");
                else
                    merchadiseSales.netSales = jsonObject1.optDouble("Retail");
                // The sales percentage is stored as given and displayed through
                // getFormatedPrecentage. It is never summed.
                merchadiseSales.salesPercent = jsonObject1.optDouble("SalesPercent");
                subList.add(merchadiseSales);
            }
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the top-level Fuel array into a flat list in response order, storing Volume as gallons
     * alongside amount, fuel type and retail. It returns null when the response is not valid JSON.
     */
    protected ArrayList<Fuel> parseFuel(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Fuel sits at the top level of the response, beside Grocery, not inside
            // FinancialData.
            JSONArray jsonArray = jsonObject.optJSONArray("Fuel");
            // The list capacity is set to the array length, since every array element becomes
            // exactly one Fuel entry.
            ArrayList<Fuel> data = new ArrayList<Fuel>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                Fuel fuel = new Fuel();
                fuel.amount = jsonObject1.optDouble("Amount");
                fuel.fuelType = jsonObject1.optString("FuelType");
                fuel.gallens = jsonObject1.optDouble("Volume");
                fuel.retail = jsonObject1.optDouble("Retail");
                data.add(fuel);
            }
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns FinancialData.SalesTax as a double. The result is NaN both when the field is absent,
     * through optDouble's default, and when the response cannot be parsed.
     */
    protected double parseSalesTax(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject financialData = jsonObject.optJSONObject("FinancialData");
            // optDouble also converts a numeric string value, and gives NaN for anything it cannot
            // read as a number.
            return financialData.optDouble("SalesTax");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The NaN fallback flows into the salesTax field and is passed as-is to the price
        // formatter in prepareSaleTaxView.
        return Double.NaN;
    }
}
