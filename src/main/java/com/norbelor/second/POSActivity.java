/*
 * Shows per-store point-of-sale figures from the server, either a live view for the current day or
 * a closing view over a chosen date range, chosen by the isPosLive intent extra. onCreate sets up
 * the list header, the title and the date fields, then calls getDataFromWebservice. That method's
 * background task posts the session token and the dates, parses the JSON array into StoreData
 * objects and passes them to prepareListView. ListAdapter draws each store with one of two row
 * layouts and opens the detail, fuel-price, transaction or fuel-inventory screens. Editing a date
 * field fetches again, unless isServiceRunning shows a fetch is already in progress.
 */
package com.norbelor.second;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.DateDialog;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.UtilityFunctions;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POSActivity extends AppCompatActivity implements View.OnClickListener {

    private ListView listView;
    private DataSingleton dataSingleton;
    /**
     * True from a task's onPreExecute until its onPostExecute. The date-field watchers start no
     * fetch while it is set.
     */
    private boolean isServiceRunning;
    /**
     * Read once from the launching intent. It selects the live endpoint, today's date as the only
     * request date, the hidden date row and the extra list header.
     */
    private boolean isPosLive = false;
    private String startDate = null;
    private String endDate = null;
    private boolean isAdapterChanged = false;
    private ImageView backIV;
    private TextView sDateTV, eDateTV;
    /**
     * Holds the last progress dialog shown by a fetch, so onDestroy can dismiss it.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos);
        // Session data whose SToken is sent with every request.
        dataSingleton = DataSingleton.getSessionData(POSActivity.this);
        isPosLive = getIntent().getBooleanExtra("isPosLive", false);

        backIV = (ImageView) findViewById(R.id.backIV);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(this);
        setListHeaders();
        // The title comes from DashboardActivity.sectionName and goes through the overridden
        // setTitle below.
        setTitle(DashboardActivity.sectionName);
        // In live mode the date row is hidden, but setupDatePicker still runs, so both fields hold
        // yesterday's date and that text is passed to the detail screen.
        if (isPosLive) {
            hideDatePicker();
        } else {
            sDateTV = (TextView) findViewById(R.id.fromDateText);
            eDateTV = (TextView) findViewById(R.id.toDateText);
        }

        setupDatePicker();
        getDataFromWebservice();
    }

    private void setListHeaders() {
        listView = (ListView) findViewById(R.id.pos_listview);
        if (isPosLive) {
            // Live mode puts an empty header row above the stores. It is added here, before
            // prepareListView sets any adapter.
            listView.addHeaderView(View.inflate(POSActivity.this, R.layout.empty_header, null));
        }
    }

    private void hideDatePicker() {
        RelativeLayout parent = (RelativeLayout) findViewById(R.id.date_picker_pos);
        parent.setVisibility(View.GONE);
    }

    private void setupDatePicker() {
        sDateTV = (TextView) findViewById(R.id.fromDateText);
        eDateTV = (TextView) findViewById(R.id.toDateText);

        Calendar calendar = Calendar.getInstance();
        // Both fields start at yesterday (now minus one day), in the same MMM dd yyyy pattern that
        // doInBackground later parses.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy");
        String date = format.format(calendar.getTime());
        sDateTV.setText(date);
        eDateTV.setText(date);

        sDateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is given the field and the MMM dd yyyy pattern that doInBackground
                // uses to parse the field's text.
                DateDialog.createDatePicker(sDateTV, POSActivity.this, "MMM dd yyyy");
            }
        });

        eDateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateDialog.createDatePicker(eDateTV, POSActivity.this, "MMM dd yyyy");
            }
        });

        // The watchers are added after the default dates are set, so those setText calls start no
        // fetch. A later change fetches again if the device is online and no fetch is running.
        // Offline, it shows an error alert. During a fetch, it is ignored.
        sDateTV.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (ConnectionDetector.isConnectedToInternet(POSActivity.this)) {

                    if (!isServiceRunning)
                        getDataFromWebservice();
                } else {
                    MyAlertDialog.simpleMessageAlert(POSActivity.this, "Error", "Unable to connect, please check you internet connectivity");
                }
            }
        });

        eDateTV.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (ConnectionDetector.isConnectedToInternet(POSActivity.this)) {

                    if (!isServiceRunning)
                        getDataFromWebservice();
                } else {
                    MyAlertDialog.simpleMessageAlert(POSActivity.this, "Error", "Unable to connect, please check you internet connectivity");
                }
            }
        });
    }

    /**
     * Each call starts a new background task. The task shows its own progress dialog, copies the
     * date texts, posts to the server and then either fills the list or shows a toast.
     */
    private void getDataFromWebservice() {
        new AsyncTask<Void, ArrayList<StoreData>, ArrayList<StoreData>>() {

            private String startDate, endDate;
            private ProgressDialog progDialog = null;

            @Override
            protected void onPreExecute() {
                // Set before the early return, so date edits made while this task is pending start
                // no second fetch.
                isServiceRunning = true;
                super.onPreExecute();
                if (POSActivity.this.isFinishing())
                    return;

                if (progDialog != null) {
                    progDialog.dismiss();
                }
                progDialog = new ProgressDialog(POSActivity.this);
                progDialog.setTitle("Loading");
                progDialog.setMessage("Please wait...");
                progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
                progDialog.show();
                progressDialog = progDialog;

                // The date texts are read here on the UI thread, because doInBackground runs on
                // another thread and must not touch views.
                startDate = sDateTV.getText().toString();
                endDate = eDateTV.getText().toString();

            }

            @Override
            protected ArrayList<StoreData> doInBackground(Void... params) {

                ServerResponse sr = new ServerResponse();
                List<NameValuePair> params1 = new LinkedList<>();

                params1.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                // Non-live requests turn the shown MMM dd yyyy text into MM-dd-yyyy for FromDate
                // and ToDate. Live requests send only Date, the current day in MM-dd-yyyy.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy");
                try {
                    SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
                    if (isPosLive) {

                        Date date = new Date();
                        params1.add(new BasicNameValuePair("Date", format.format(date)));
                    } else {
                        Date date = sdf.parse(startDate);
                        params1.add(new BasicNameValuePair("FromDate", format.format(date)));

                        Date date1 = sdf.parse(endDate);
                        params1.add(new BasicNameValuePair("ToDate", format.format(date1)));
                    }

                } catch (ParseException e) {

                    // A parse failure is only logged. If the start date fails, neither range field
                    // is added. If only the end date fails, FromDate is sent without ToDate.
                    e.printStackTrace();
                }
                String path = "";
                if (isPosLive) {
                    path = "/store/poslive";
                } else {
                    path = "/store/POSClosing";
                }
                // A blocking POST of the collected form fields to the live or closing endpoint.
                // The reply is read as a JSON array of store objects.
                String response = sr.callPostResponse(path, params1);
                System.out.println("Dana==response of PosActivity=POS_LIVE_URL/POS_CLOSSING_LIVE_URL=== " + response);


                ArrayList<StoreData> listData = null;
                try {
                    // A reply that is not a JSON array throws here and leaves listData null, which
                    // onPostExecute reports as no data.
                    JSONArray jArray = new JSONArray(response);
                    listData = new ArrayList<>(jArray.length());

                    for (int i = 0; i < jArray.length(); i++) {
                        StoreData storedata = new StoreData();

                        JSONObject jobj = jArray.optJSONObject(i);

                        // Every key read here is required. A missing or wrongly typed field throws
                        // JSONException and ends the loop at that entry.
                        storedata.StoreName = jobj.getString("StoreName");
                        storedata.StoreId = jobj.getInt("StoreId");
                        storedata.TotalGrocerySales = jobj.getDouble("TotalGrocerySales");
                        storedata.TotalFuelSales = jobj.getDouble("TotalFuelSales");
                        storedata.CashRegisterVoid = jobj.getDouble("CashRegisterVoid");
                        storedata.CashRegisterCancel = jobj.getDouble("CashRegisterCancel");
                        storedata.CashRegisterRefund = jobj.getDouble("CashRegisterRefund");
                        storedata.CashRegisterAvgCust = jobj.getDouble("CashRegisterAvgCust");
                        storedata.NoSales = jobj.getDouble("NoSales");
                        storedata.IsFuelInv = jobj.getBoolean("IsFuelInv");
                        storedata.IsFuelPrice = jobj.getBoolean("IsFuelPrice");
                        storedata.IsTransaction = jobj.getBoolean("IsTransaction");
                        listData.add(storedata);
                    }
                    return listData;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // stores parsed before a malformed entry are still returned
                return listData;
            }

            @Override
            protected void onPostExecute(ArrayList<StoreData> listData) {
                // Cleared before the result checks, so after a failed or empty fetch the next date
                // change can still fetch.
                isServiceRunning = false;
                if (progDialog != null && progDialog.isShowing()) {
                    progDialog.dismiss();
                }
                // On a null or empty result, any earlier adapter stays in place and only a toast
                // is shown.
                if (listData == null || listData.size() == 0) {
                    Toast.makeText(POSActivity.this, "Server Error !! No Data !!", Toast.LENGTH_SHORT).show();
                    return;
                }

                prepareListView(listData);
            }
        }.execute();
    }

    protected void prepareListView(ArrayList<StoreData> listData) {

        // Each successful fetch gets a new adapter that replaces the old one, so rows never mix
        // results from two requests.
        ListAdapter adapter = new ListAdapter(listData);
        listView.setAdapter(adapter);
    }

    /**
     * One store's figures from a single JSON entry. The field names are the JSON keys read in
     * doInBackground.
     */
    class StoreData implements Serializable {

        String StoreName;
        int StoreId;
        double TotalGrocerySales;
        double TotalFuelSales;
        double CashRegisterVoid, CashRegisterCancel, CashRegisterRefund, CashRegisterAvgCust;
        double NoSales;
        boolean IsFuelInv;
        boolean IsFuelPrice, IsTransaction;
    }

    /**
     * Serves the fetched StoreData list. getItemId returns the store id, and getView picks the row
     * layout from the three link flags.
     */
    class ListAdapter extends BaseAdapter {

        class Holder {
            TextView storeName, customer, fuelGallon, lineVoid, Void, refund, mSale, noSale, showDetail;
        }

        private ArrayList<StoreData> result;

        public ListAdapter(ArrayList<StoreData> list) {
            result = list;
        }

        @Override
        public int getCount() {

            return result.size();
        }

        @Override
        public Object getItem(int position) {

            return result.get(position);
        }

        @Override
        public long getItemId(int position) {

            return result.get(position).StoreId;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // stores with fuel or transaction links use the full row, the rest the closing row
            if (result.get(position).IsFuelInv || result.get(position).IsFuelPrice || result.get(position).IsTransaction) {

                // A recycled view is kept only if its root id shows it came from the layout needed
                // here. Otherwise a new row is inflated, so the two row types never swap contents.
                if (convertView == null || convertView.getId() != R.id.pos_base) {
                    convertView = View.inflate(POSActivity.this, R.layout.post_list_row, null);
                }
                // A reused full row still has the links of the store it showed: clear them all.
                for (int id : new int[]{R.id.fuel_price, R.id.transaction, R.id.fuel_inv}) {
                    convertView.findViewById(id).setEnabled(false);
                    convertView.findViewById(id).setOnClickListener(null);
                }
            } else {
                if (convertView == null || convertView.getId() != R.id.pos_closing_base) {
                    convertView = View.inflate(POSActivity.this, R.layout.post_closing_list_row, null);
                }
            }


            // The views are looked up again on every call. Both row layouts must contain each of
            // these ids, because every one is used without a null check.
            Holder holder = new Holder();
            holder.customer = ((TextView) convertView.findViewById(R.id.customersValue));
            holder.fuelGallon = ((TextView) convertView.findViewById(R.id.fuelValue));
            holder.lineVoid = ((TextView) convertView.findViewById(R.id.lineVoidValue));
            holder.Void = ((TextView) convertView.findViewById(R.id.voidValue));
            holder.mSale = ((TextView) convertView.findViewById(R.id.mSaleValue));
            holder.noSale = ((TextView) convertView.findViewById(R.id.noSalesValue));
            holder.refund = ((TextView) convertView.findViewById(R.id.refundValue));
            holder.storeName = ((TextView) convertView.findViewById(R.id.store_name));
            holder.showDetail = ((TextView) convertView.findViewById(R.id.showDetail));
            convertView.setTag(holder);

            // Average customers and no-sales are shown as whole numbers through the int cast, so
            // 12.7 shows as 12.
            holder.customer.setText((int) result.get(position).CashRegisterAvgCust + "");
            holder.fuelGallon.setText(UtilityFunctions.getDecimalFormatedValue(result.get(position).TotalFuelSales));
            holder.lineVoid.setText(UtilityFunctions.getFormatedPrice(result.get(position).CashRegisterCancel));
            holder.Void.setText(UtilityFunctions.getFormatedPrice(result.get(position).CashRegisterVoid));
            holder.mSale.setText(UtilityFunctions.getFormatedPrice(result.get(position).TotalGrocerySales));
            holder.noSale.setText((int) result.get(position).NoSales + "");
            holder.refund.setText(UtilityFunctions.getFormatedPrice(result.get(position).CashRegisterRefund));
            holder.storeName.setText(result.get(position).StoreName);
            // The detail screen gets the live flag, the store id under the key StoreData, the
            // store name and both date texts as they are shown now.
            holder.showDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(POSActivity.this, POSDetail.class);
                    intent.putExtra("isPosLive", isPosLive);
                    intent.putExtra(StoreData.class.getSimpleName(), result.get(position).StoreId);
                    intent.putExtra("storeName", result.get(position).StoreName);
                    intent.putExtra("startDate", sDateTV.getText().toString());
                    intent.putExtra("endDate", eDateTV.getText().toString());
                    startActivity(intent);
                }
            });
            // The fuel-price, transaction and fuel-inventory links are enabled only when their
            // flag is set. That flag also selected post_list_row above.
            if (result.get(position).IsFuelPrice) {
                TextView fuel = ((TextView) convertView.findViewById(R.id.fuel_price));
                fuel.setEnabled(true);
                fuel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The fuel-price, transaction and fuel-inventory screens get only
                        // storeName and storeId.
                        Intent i = new Intent(POSActivity.this, FuelPriceActivity.class);
                        i.putExtra("storeName", result.get(position).StoreName);
                        i.putExtra("storeId", result.get(position).StoreId);
                        startActivity(i);
                    }
                });
            }
            if (result.get(position).IsTransaction) {
                TextView transnation = ((TextView) convertView.findViewById(R.id.transaction));
                transnation.setEnabled(true);
                transnation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(POSActivity.this, TransactionActivity.class);
                        i.putExtra("storeName", result.get(position).StoreName);
                        i.putExtra("storeId", result.get(position).StoreId);
                        startActivity(i);

                    }
                });
            }
            if (result.get(position).IsFuelInv) {
                TextView fuelInv = ((TextView) convertView.findViewById(R.id.fuel_inv));
                fuelInv.setEnabled(true);
                fuelInv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(POSActivity.this, FuelInvActivity.class);
                        i.putExtra("storeId", result.get(position).StoreId);
                        i.putExtra("storeName", result.get(position).StoreName);
                        startActivity(i);

                    }
                });
            }


            return convertView;
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes to the layout's own layTitle view, and super is not called.
        TextView titleTV = (TextView) findViewById(R.id.layTitle);
        titleTV.setText(title);
    }

    @Override
    public void onClick(View v) {
        if (v == backIV) {
            onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // A fetch may still be showing its dialog when the activity is destroyed. Dismissing it
        // here keeps the dialog's window from outliving the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Each press pops one fragment and resets the title to POS Sales. With no fragments left,
        // the activity finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            setTitle("POS Sales");
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }
}
