/*
 * Shows a day's lottery sales: it reads a title and date from the launching intent, loads game
 * statistics and the list of recorded sales from the server, and lets the user type or scan a game
 * number to record a sale or toggle a game's sold-out flag. All server work runs in the inner
 * LotteryService AsyncTask, whose action code (1 to 6) picks the requests. Parsed results go into
 * the activity's stat fields and the task's own rows list. onPostExecute then copies rows into
 * serverData, which DetailAdapter renders. A scanned code fills the game field, and moving focus
 * away from that field submits it as action 3.
 */
package com.norbelor.second.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.norbelor.second.R;
import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LotterySalesActivity extends AppCompatActivity {


    /**
     * Used both to parse the "date" extra and to format selectedDate into the date parameter of
     * every request, always as month/day/four-digit year.
     */
    private SimpleDateFormat dateFormatter;
    private EditText lotteryET;
    private TextView selectedDateTV, gamesEnteredTV, ticketSoldTV, ticketsValueTV;
    private Calendar selectedDate;
    /**
     * Static and replaced by each onCreate; DetailAdapter uses it to set the typeface on each
     * row's three cells.
     */
    private static TypefaceFormatter formatter;
    public static LotterySalesActivity fragSales;
    private DetailAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so its contents are replaced in place
     * (clear and addAll on the UI thread) rather than the field being reassigned.
     */
    private ArrayList<LinkedHashMap<String, String>> serverData;
    private ProgressDialog progDialog;
    private ListView list;
    /**
     * Written by gameStatsResponse on the background thread and read in onPostExecute only when
     * the finished action is 1.
     */
    private String gamesEntered, ticketSold, ticketsValue;
    private DataSingleton dataSingleton;

    /**
     * Set when lotteryET gains focus; a later loss of focus submits only if this flag is set, and
     * it is cleared first so one focus cycle sends at most one sale.
     */
    private boolean isChangingField;
    /**
     * Only used as a focus target after a scan, so that lotteryET loses focus and its listener
     * submits the scanned number.
     */
    private EditText valET;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery_details);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);


        // fragSales holds a static reference to the latest instance until it is destroyed.
        fragSales = this;
        dataSingleton = DataSingleton.getSessionData(this);
        formatter = new TypefaceFormatter(this);
        selectedDate = Calendar.getInstance();
        // Created before the adapter below, which keeps a reference to this exact list.
        serverData = new ArrayList<LinkedHashMap<String, String>>();

        ((findViewById(R.id.salesTitle))).setVisibility(View.VISIBLE);
        ((findViewById(R.id.otherTitle))).setVisibility(View.GONE);


        ((TextView) findViewById(R.id.column_one)).setText("Game No");
        ((TextView) findViewById(R.id.column_two)).setText("Pack No");
        ((TextView) findViewById(R.id.column_three)).setText("End No");
        (findViewById(R.id.salesSplLL)).setVisibility(View.VISIBLE);

        gamesEnteredTV = (TextView) findViewById(R.id.gamesEnteredTV);
        ticketSoldTV = (TextView) findViewById(R.id.ticketSoldTV);
        ticketsValueTV = (TextView) findViewById(R.id.ticketValueTV);

        valET = (EditText) findViewById(R.id.val);
        lotteryET = (EditText) findViewById(R.id.lotteryET);

        selectedDateTV = (TextView) findViewById(R.id.selectedDateTV);
        selectedDateTV.setVisibility(View.VISIBLE);

        imm.hideSoftInputFromWindow(lotteryET.getWindowToken(), 0);

        dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());

        adapter = new DetailAdapter(serverData);
        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);


        // Submits the entered game number once the field loses focus
        lotteryET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    isChangingField = true;
                else if (isChangingField && !hasFocus) {
                    isChangingField = false;


                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(lotteryET.getWindowToken(), 0);

                    // An empty field sends nothing. Without a connection an alert is shown and the
                    // entered text stays in place.
                    if (lotteryET.getText().length() > 0) {
                        if (ConnectionDetector.isConnectedToInternet(LotterySalesActivity.this))
                            new LotteryService().execute(3);
                        else
                            MyAlertDialog.simpleMessageAlert(LotterySalesActivity.this, "Error", "Unable to connect, please check you internet connectivity");
                    }

                }
            }
        });

        // If the date extra is missing or fails to parse, the exception is swallowed: selectedDate
        // keeps the current time and the display text is not set.
        Bundle args = getIntent().getExtras();
        try {
            if (args != null) {
                ((TextView) findViewById(R.id.layTitle)).setText(args.getString("title"));

                selectedDate.setTime(dateFormatter.parse(args.getString("date")));
                String dtDisplay = args.getString("dateStr");
                selectedDateTV.setText(dtDisplay);

            } else
                finish();
        } catch (Exception e) {
        }

        // Action 1 loads the stats and, when they parse, falls through to load the sales list as
        // well.
        if (ConnectionDetector.isConnectedToInternet(this))
            new LotteryService().execute(1);
        else
            MyAlertDialog.simpleMessageAlert(this, "Error", "Unable to connect, please check you internet connectivity");


        final ImageView img = (ImageView) findViewById(R.id.backIV);
        img.setVisibility(View.VISIBLE);
        img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // Only wires the scan button; no scan starts until it is tapped.
        scanBarcode();

    }


    @Override
    protected void onDestroy() {
        // Clears the static reference only if it still points to this instance, so destroying an
        // older instance does not wipe a newer one's.
        if (fragSales == this)
            fragSales = null;
        super.onDestroy();
    }

    /**
     * Each instance runs one action: 1 loads stats then the list, 2 loads the list, 3 records a
     * sale of the entered game then reloads the list, 4 opens a new day then reloads the list, and
     * 5 or 6 mark the game lotteryId as sold out or not sold out, then reload the list. A new
     * instance is created for every call.
     */
    public class LotteryService extends AsyncTask<Integer, Integer, String> {
        /**
         * lotteryId is set directly by the caller before execute and is read only by actions 5 and
         * 6; message is filled only by action 3.
         */
        String message, sDate, lottery, lotteryId;
        boolean isSuccess;
        /**
         * Remembers the action code so onPostExecute can choose what to show.
         */
        int curr;
        /**
         * Stays null unless listResponse runs; onPostExecute replaces the displayed list only when
         * it is non-null.
         */
        ArrayList<LinkedHashMap<String, String>> rows;

        public LotteryService() {
            message = "";
            sDate = "";
            lottery = "";
            isSuccess = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            // All tasks share one dialog field; a chained task (5 or 6 followed by 1) closes the
            // earlier dialog before showing its own.
            if (progDialog != null && progDialog.isShowing())
                progDialog.dismiss();

            progDialog = new ProgressDialog(LotterySalesActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();

            // The date and the typed game number are read here on the UI thread, so doInBackground
            // works only with these copies.
            sDate = dateFormatter.format(selectedDate.getTime());
            lottery = lotteryET.getText().toString();
        }

        @Override
        protected String doInBackground(Integer... params) {

            ServerResponse serverResponse = new ServerResponse();
            curr = params[0];
            switch (params[0]) {

                case 1: {
                    List<NameValuePair> keyValues = new LinkedList<NameValuePair>();
                    keyValues.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                    keyValues.add(new BasicNameValuePair("SDate", sDate));
                    String strResponse = serverResponse.callPostResponse("/Store/GetLotteryGameStats", keyValues);

                    // gameStatsResponse sets isSuccess to true whenever the body parses as a JSON
                    // object, whatever the server put in it.
                    gameStatsResponse(strResponse);
                    // On success falls through to also load the sales list
                    if (!isSuccess)
                        break;
                }

                case 2: {
                    List<NameValuePair> keyValues = new LinkedList<NameValuePair>();
                    keyValues.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                    keyValues.add(new BasicNameValuePair("Sdate", sDate));
                    String strResponse = serverResponse.callPostResponse("/store/GetLotterySales", keyValues);

                    listResponse(strResponse);

                }
                // Ends both a direct action 2 and the fall-through from action 1.
                break;

                case 3: {
                    List<NameValuePair> keyValues = new LinkedList<NameValuePair>();
                    keyValues.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                    keyValues.add(new BasicNameValuePair("Sdate", sDate));
                    keyValues.add(new BasicNameValuePair("GameNo", lottery));
                    String strResponse = serverResponse.callPostResponse("/store/SaleLottery", keyValues);


                    try {
                        // Reset before parsing so that an exception leaves the flag false. If the
                        // sale succeeds but the following list fails to parse, listResponse sets
                        // the flag back to false, so the final value reflects the list fetch.
                        isSuccess = false;
                        JSONObject jsonObj = new JSONObject(strResponse);
                        // getString throws when "Message" is absent, which lands in the catch with
                        // isSuccess false and message still empty.
                        message = jsonObj.getString("Message");
                        isSuccess = jsonObj.getBoolean("IsSuccess");
                        if (isSuccess) {

                            List<NameValuePair> kVal = new LinkedList<NameValuePair>();
                            kVal.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                            kVal.add(new BasicNameValuePair("Sdate", sDate));
                            String strRes = serverResponse.callPostResponse("/store/GetLotterySales", kVal);

                            listResponse(strRes);

                        }
                    } catch (Exception je) {
                        isSuccess = false;
                        je.printStackTrace();
                    }

                }
                break;

                case 4: {
                    List<NameValuePair> keyValues = new LinkedList<NameValuePair>();
                    keyValues.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                    String strResponse = serverResponse.callPostResponse("/store/OpenNewDay", keyValues);

                    // The new-day response is read as a stats object, so it overwrites the stat
                    // fields. The list reloads only if it parsed.
                    gameStatsResponse(strResponse);
                    if (isSuccess) {

                        List<NameValuePair> kVal = new LinkedList<NameValuePair>();
                        kVal.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                        kVal.add(new BasicNameValuePair("Sdate", sDate));
                        String strRes = serverResponse.callPostResponse("/store/GetLotterySales", kVal);

                        listResponse(strRes);

                    }
                }
                break;

                case 5: {
                    List<NameValuePair> keyValues = new LinkedList<NameValuePair>();
                    keyValues.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                    keyValues.add(new BasicNameValuePair("ID", lotteryId));
                    keyValues.add(new BasicNameValuePair("Sdate", sDate));
                    String strResponse = serverResponse.callPostResponse("/Store/MarkGameSoldOut", keyValues);
                    // optBoolean yields false when "IsSuccess" is missing, so the list reload is
                    // skipped.
                    soldResp(strResponse);
                    if (isSuccess) {
                        List<NameValuePair> kVal = new LinkedList<NameValuePair>();
                        kVal.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                        kVal.add(new BasicNameValuePair("Sdate", sDate));
                        String strRes = serverResponse.callPostResponse("/store/GetLotterySales", kVal);
                        listResponse(strRes);
                    }
                }
                break;

                case 6: {
                    List<NameValuePair> keyValues = new LinkedList<NameValuePair>();
                    keyValues.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                    keyValues.add(new BasicNameValuePair("ID", lotteryId));
                    keyValues.add(new BasicNameValuePair("Sdate", sDate));
                    String strResponse = serverResponse.callPostResponse("/Store/MarkGameUnSoldOut", keyValues);
                    soldResp(strResponse);
                    if (isSuccess) {
                        List<NameValuePair> kVal = new LinkedList<NameValuePair>();
                        kVal.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                        kVal.add(new BasicNameValuePair("Sdate", sDate));
                        String strRes = serverResponse.callPostResponse("/store/GetLotterySales", kVal);
                        listResponse(strRes);
                    }
                }
                break;


            }


            // The result string is always null; outcomes reach onPostExecute through the task's
            // fields instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progDialog != null && progDialog.isShowing())
                progDialog.dismiss();

            // rows is non-null whenever listResponse ran, even if parsing failed. In that case
            // rows is empty and the displayed list is cleared.
            if (rows != null) {
                serverData.clear();
                serverData.addAll(rows);
                adapter.notifyDataSetChanged();
            }

            if (isSuccess) {
                adapter.notifyDataSetChanged();
                // Only action 3 fills message, so in practice the toast appears after a successful
                // sale that returned a non-empty message.
                if (!message.equals("")) {
                    if (curr != 1)
                        Toast.makeText(LotterySalesActivity.this, message, Toast.LENGTH_LONG).show();
                }
                if (curr == 1) {
                    // Each stat is shown as a bold black value above a small caption.
                    gamesEnteredTV.setText(Html.fromHtml("<b><font color='#000000'>" + gamesEntered + "</font></b><br><small>Enter</small>"));
                    ticketSoldTV.setText(Html.fromHtml("<b><font color='#000000'>" + ticketSold + "</font></b><br><small># Sold</small>"));
                    ticketsValueTV.setText(Html.fromHtml("<b><font color='#000000'>" + ticketsValue + "</font></b><br><small>$ Sold<small>"));
                } else if (curr == 5 || curr == 6) {
                    // After a sold-out toggle, a fresh action 1 refreshes both the stats and the
                    // list.
                    new LotteryService().execute(1);
                }
            } else {
                // On failure the field is emptied and refocused, which sets isChangingField again
                // for the next entry. The error dialog appears only when a server message was
                // received.
                lotteryET.setText("");
                lotteryET.requestFocus();

                if (!message.equals(""))
                    MyAlertDialog.simpleMessageAlert(LotterySalesActivity.this, "Error", message);
            }
        }


        /**
         * Reads only the success flag; any parse error counts as failure.
         */
        private void soldResp(String strResponse) {
            try {
                isSuccess = false;
                JSONObject resObject = new JSONObject(strResponse);

                isSuccess = resObject.optBoolean("IsSuccess");

            } catch (Exception je) {
                isSuccess = false;
                je.printStackTrace();
            }
        }

        private void gameStatsResponse(String strResponse) {

            try {
                isSuccess = false;
                JSONObject resObject = new JSONObject(strResponse);

                gamesEntered = resObject.optString("GamesEntered");
                ticketSold = resObject.optString("TicketsSold");
                // optInt gives 0 when the value is missing or not numeric, so the label then reads
                // "$0"; a value of 125 becomes "$125".
                ticketsValue =  "$"+resObject.optInt("TicketsValue");

                isSuccess = true;

            } catch (Exception je) {
                isSuccess = false;
                je.printStackTrace();
            }

        }

        private void listResponse(String strResponse) {

            try {
                isSuccess = false;
                // A new list is started before parsing, so a response that fails to parse leaves it
                // empty rather than stale.
                rows = new ArrayList<LinkedHashMap<String, String>>();
                JSONArray resArray = new JSONArray(strResponse);
                for (int i = 0; i < resArray.length(); i++) {
                    JSONObject obj = resArray.getJSONObject(i);

                    LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
                    // getString throws if any of these keys is missing, which abandons the whole
                    // parse and leaves rows empty.
                    info.put("ID", obj.getString("ID"));
                    info.put("ConfirmDate", obj.getString("ConfirmDate"));
                    info.put("GameNo", obj.getString("GameNo"));
                    info.put("GameName", obj.getString("GameName"));
                    info.put("PackNo", obj.getString("PackNo"));
                    info.put("EndNo", obj.getString("EndNo"));
                    info.put("SlotNo", obj.getString("SlotNo"));
                    // Stored as "1" or "0" because the map holds only strings; the adapter
                    // compares against "1".
                    info.put("IsSoldOut", obj.optBoolean("IsSoldOut") ? "1" : "0");

                    rows.add(info);
                }
                isSuccess = true;

                // Posted because this runs on the background thread. Refocusing sets
                // isChangingField, so the next time the user leaves the field, the entry is
                // submitted.
                lotteryET.post(new Runnable() {
                    public void run() {
                        lotteryET.setText("");
                        lotteryET.requestFocus();
                    }
                });

            } catch (Exception je) {
                isSuccess = false;
                je.printStackTrace();
            }
        }


    }


    /**
     * Renders the live serverData list it was given. getItemId returns 0 for every row.
     */
    public class DetailAdapter extends BaseAdapter {
        ArrayList<LinkedHashMap<String, String>> data;

        public DetailAdapter(ArrayList<LinkedHashMap<String, String>> d) {
            data = d;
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
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // This local map shadows the adapter's data field and is captured by the click
            // listener below.
            final LinkedHashMap<String, String> data = getItem(i);

            ViewHolder holder;

            // A recycled view keeps its ViewHolder in the tag, so the findViewById lookups happen
            // only once per inflated row.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.custom_lottery_row, null);
                holder = new ViewHolder();

                (view.findViewById(R.id.otherLL)).setVisibility(View.GONE);
                (view.findViewById(R.id.lotterySalesLL)).setVisibility(View.VISIBLE);

                holder.gameNo = (TextView) view.findViewById(R.id.column_one_lottery);
                holder.packNo = (TextView) view.findViewById(R.id.column_two_lottery);
                holder.endNo = (TextView) view.findViewById(R.id.column_three_lottery);
                holder.soldTV = (TextView) view.findViewById(R.id.sold_lotteryTV);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.gameNo.setText(Html.fromHtml(data.get("GameNo") + "<br>" + data.get("GameName")));
            holder.packNo.setText(data.get("PackNo"));
            holder.endNo.setText(data.get("EndNo"));

            // Both branches set the selected state, the text and the colour, because a recycled
            // row would otherwise keep the previous row's state.
            if (data.get("IsSoldOut").equals("1")) {
                holder.soldTV.setSelected(true);
                holder.soldTV.setText("Sold");
                holder.soldTV.setTextColor(getResources().getColor(R.color.red));
            } else {
                holder.soldTV.setSelected(false);
                holder.soldTV.setText("Un-Sold");
                holder.soldTV.setTextColor(getResources().getColor(R.color.gray_shade_6));
            }

            formatter.setTypeface(holder.gameNo);
            formatter.setTypeface(holder.packNo);
            formatter.setTypeface(holder.endNo);


            // Toggles the sold-out state of this game
            holder.soldTV.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (ConnectionDetector.isConnectedToInternet(LotterySalesActivity.this)) {

                        LotteryService serverCall = new LotteryService();
                        // Set before execute so doInBackground can read it. A game currently
                        // marked "1" runs action 6; any other game runs action 5.
                        serverCall.lotteryId = data.get("ID");
                        if (data.get("IsSoldOut").equals("1"))
                            serverCall.execute(6);
                        else
                            serverCall.execute(5);
                    } else
                        MyAlertDialog.simpleMessageAlert(LotterySalesActivity.this, "Error", "Unable to connect, please check you internet connectivity");
                }
            });


            return view;
        }


    }


    static class ViewHolder {
        TextView gameNo, packNo, endNo, soldTV;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 333 is the request code used when launching the scanner from both scanBarcode and
        // onRequestPermissionsResult.
        if (requestCode == 333) {
            if (resultCode == RESULT_OK) {
                String barcodeResult = data.getStringExtra("SCAN_RESULT");
                lotteryET.setText(barcodeResult);
                // Moving focus here takes it from lotteryET, whose listener then submits the
                // scanned number as action 3, because the scan tap had focused that field.
                valET.requestFocus();

            } else if (resultCode == RESULT_CANCELED && data != null) {
                // A cancelled scan shows a toast only when it carries a non-empty error text; a
                // plain cancel does nothing.
                String error = data.getStringExtra("ERROR_INFO");
                if (!TextUtils.isEmpty(error)) {

                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    private void scanBarcode() {
        ImageView scanBarcode = (ImageView) findViewById(R.id.scanIV);
        scanBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Focusing the field first sets isChangingField, so the focus change after the
                // scan result triggers submission.
                lotteryET.requestFocus();

                if (ConnectionDetector.isCameraAvailable(LotterySalesActivity.this)) {
                    if (checkPermissions()) {
                        Intent intent = new Intent(LotterySalesActivity.this, ZBarScannerActivity.class);
                        intent.putExtra("multiple", false);

                        startActivityForResult(intent, 333);
                    }
                } else
                    Toast.makeText(LotterySalesActivity.this, "Rear Facing Camera Unavailable", Toast.LENGTH_SHORT).show();

            }
        });


    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermissions() {
        // On API 23 and above without the camera grant, this requests it with code 111 and returns
        // false; the scanner is then started from onRequestPermissionsResult. Below API 23 it
        // always returns true.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 111);
            return false;
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 111) {
            // Only the first result is checked because a single permission was requested. A denial
            // leaves the screen unchanged.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(LotterySalesActivity.this, ZBarScannerActivity.class);
                intent.putExtra("multiple", false);

                startActivityForResult(intent, 333);
            }
        }
    }


}
