/*
 * Android screen that lists lottery games and packs for one date and lets the user confirm or
 * activate a game by typing or scanning its number. onCreate reads the title and date from the
 * Intent and starts LotteryService in mode 2 to load the list. When lotteryET loses focus with
 * text in it, mode 3 sends that number and, on success, reloads the list. The static isActivate
 * flag picks the activate endpoints or the confirm endpoints for every request. Rows live in
 * serverData, which the adapter shares and which is changed only on the main thread.
 */
package com.norbelor.second.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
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
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LotteryConfirmActivateActivity extends AppCompatActivity {

    private TextView selectedDateTV;
    /**
     * Set in onCreate to a month/day/four-digit-year pattern; it parses the date extra and the
     * server's last date, and formats the Sdate sent with every request, so all three must use
     * this pattern.
     */
    private SimpleDateFormat dateFormatter;
    private Calendar selectedDate;
    private DataSingleton dataSingleton;
    /**
     * The adapter keeps this same object, so it is only changed in place, inside Runnables posted
     * to lotteryET so that the changes run on the main thread.
     */
    private ArrayList<LinkedHashMap<String, String>> serverData;
    private ListView list;
    private DetailAdapter adapter;
    /**
     * Static, so its value outlives any one instance; this class only reads it, to choose between
     * the activate and the confirm endpoints in LotteryService.
     */
    public static boolean isActivate = false;
    private ProgressDialog progDialog;
    private EditText lotteryET;
    private EditText valET;
    /**
     * Static and replaced on every onCreate; the adapter uses it to style the two cells of each
     * row.
     */
    private static TypefaceFormatter formatter;

    /**
     * Set when lotteryET gains focus and cleared when it loses it, so a submit fires only on a
     * focus loss that followed a focus gain.
     */
    private boolean isChangingField;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_lottery_details);

        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        dataSingleton = DataSingleton.getSessionData(this);
        formatter = new TypefaceFormatter(LotteryConfirmActivateActivity.this);
        selectedDate = Calendar.getInstance();
        serverData = new ArrayList<>();
        TextView columnFourLabel = (TextView) findViewById(R.id.column_four);
        columnFourLabel.setText("Game No");
        TextView columnFiveLabel = (TextView) findViewById(R.id.column_five);
        columnFiveLabel.setText("Pack No");

        lotteryET = (EditText) findViewById(R.id.lotteryET);
        valET = (EditText) findViewById(R.id.val);
        selectedDateTV = (TextView) findViewById(R.id.selectedDateTV);
        selectedDateTV.setVisibility(View.VISIBLE);

        // Keeps the soft keyboard closed when the screen opens.
        imm.hideSoftInputFromWindow(lotteryET.getWindowToken(), 0);

        dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());

        Bundle extras = getIntent().getExtras();

        // A missing or unparsable date extra ends in the empty catch, leaving selectedDate at the
        // current time, so the list then loads for the current day.
        try {
            if (extras != null) {
                TextView layTitle = (TextView) findViewById(R.id.layTitle);
                layTitle.setText(extras.getString("title"));
                selectedDate.setTime(dateFormatter.parse(extras.getString("date")));
                String dateStr = extras.getString("dateStr");
                selectedDateTV.setText(dateStr);
            } else {
                // finish only schedules the close; the rest of onCreate still runs, including the
                // list request below.
                finish();
            }
        } catch (Exception pe) {
        }

        // The adapter gets the serverData object itself, not a copy, so in-place changes show
        // after notifyDataSetChanged.
        adapter = new DetailAdapter(serverData);
        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);

        lotteryET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    isChangingField = true;
                } else if (isChangingField && !hasFocus) {
                    isChangingField = false;
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(lotteryET.getWindowToken(), 0);
                    // An empty field sends nothing; otherwise mode 3 posts the typed or scanned
                    // text as GameNo together with the screen's date.
                    if (lotteryET.getText().length() > 0) {
                        if (ConnectionDetector.isConnectedToInternet(LotteryConfirmActivateActivity.this)) {
                            new LotteryService().execute(3);
                        } else {
                            MyAlertDialog.simpleMessageAlert(LotteryConfirmActivateActivity.this, "Error", "Unable to connect, please check you internet connectivity");
                        }
                    }
                }
            }
        });

        // Mode 2 loads the list for selectedDate as soon as the screen opens; with no connection
        // only an alert is shown and the list stays empty.
        if (ConnectionDetector.isConnectedToInternet(this)) {
            new LotteryService().execute(2);
        } else {
            MyAlertDialog.simpleMessageAlert(LotteryConfirmActivateActivity.this, "Error", "Unable to connect, please check you internet connectivity");
        }


        ImageView backIV = (ImageView) findViewById(R.id.backIV);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Only wires the scan icon's click handler; no scan starts here.
        scanBarcode();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 333 is the request code used for both scanner launches, from the click handler and from
        // the permission callback.
        if (requestCode == 333) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("SCAN_RESULT");
                lotteryET.setText(result);
                // Moving focus to valET makes lotteryET lose focus; because the scan click focused
                // lotteryET first, the focus listener then submits the scanned number with no
                // further input.
                valET.requestFocus();
            } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
                String error = data.getStringExtra("ERROR_INFO");
                if (!TextUtils.isEmpty(error)) {
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void scanBarcode() {
        ImageView scanIV = (ImageView) findViewById(R.id.scanIV);
        scanIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Focusing lotteryET first sets isChangingField, which the focus move after the
                // scan depends on.
                lotteryET.requestFocus();
                if (ConnectionDetector.isCameraAvailable(LotteryConfirmActivateActivity.this)) {
                    if (checkPermissions()) {
                        Intent scanIntent = new Intent(LotteryConfirmActivateActivity.this, ZBarScannerActivity.class);
                        scanIntent.putExtra("multiple", false);
                        LotteryConfirmActivateActivity.this.startActivityForResult(scanIntent, 333);
                    }
                } else {
                    Toast.makeText(LotteryConfirmActivateActivity.this, "Rear Facing Camera Unavailable", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Returns true below Android M, where permissions are granted at install; on M and above it
     * returns true only if CAMERA is already granted.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int currentPermissionStatus = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (currentPermissionStatus != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous, so returning false stops the click handler; the
                // scanner is started instead from onRequestPermissionsResult when code 111 comes
                // back granted.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 111);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 111) {
            // Only the first result is checked because only CAMERA was requested; a denial leaves
            // the screen unchanged and shows no message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent scanIntent = new Intent(this, ZBarScannerActivity.class);
                scanIntent.putExtra("multiple", false);
                startActivityForResult(scanIntent, 333);
            }
        }
    }


    //Detail adapter class
    public class DetailAdapter extends BaseAdapter {

        /**
         * The same list object as serverData.
         */
        ArrayList<LinkedHashMap<String, String>> data;

        public DetailAdapter(ArrayList<LinkedHashMap<String, String>> data) {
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
            // Every row reports the same id, 0.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LinkedHashMap<String, String> obj = getItem(i);
            ViewHolder viewHolder;

            // A recycled row view already carries its ViewHolder as its tag, so the cells are
            // looked up only once, when the view is inflated.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.custom_lottery_row, null);
                viewHolder = new ViewHolder();
                viewHolder.gameNo = (TextView) view.findViewById(R.id.column_four);
                viewHolder.packNo = (TextView) view.findViewById(R.id.column_five);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // fromHtml renders the br as a line break, so the game number appears above the game
            // name.
            viewHolder.gameNo.setText(Html.fromHtml(obj.get("GameNo") + "<br>" + obj.get("GameName")));
            // The status under the pack number is the label "Active" or "InActive" that the
            // parsers derive from IsActive, shown bold and red.
            viewHolder.packNo.setText(Html.fromHtml(obj.get("PackNo") + "<br><b><font color=\"#EC0002\">" + obj.get("IsActive") + "</font></b>"));
            formatter.setTypeface(viewHolder.gameNo);
            formatter.setTypeface(viewHolder.packNo);
            return view;
        }
    }

    static class ViewHolder {
        TextView gameNo, packNo;
    }


    //Lottery confirm/activate service
    public class LotteryService extends AsyncTask<Integer, Integer, String> {

        /**
         * Set from the action response in mode 3, or to fallback text by listResponse;
         * onPostExecute shows it only when it is not empty.
         */
        String message = "";
        String sDate = "";
        String lottery = "";
        /**
         * Cleared and then set by each parsing step, so whichever step ran last decides which
         * branch onPostExecute takes.
         */
        boolean isSuccess = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Each task overwrites progDialog, so an earlier dialog that is still showing is
            // closed before the new one is created.
            if (progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }

            progDialog = new ProgressDialog(LotteryConfirmActivateActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();
            // The field text and the date are read here on the main thread, before doInBackground
            // runs, and the background work uses only these copies.
            lottery = lotteryET.getText().toString();
            sDate = dateFormatter.format(selectedDate.getTime());
        }

        @Override
        protected String doInBackground(Integer... integers) {

            LinkedList<NameValuePair> nameValuePairs = new LinkedList<>();
            ServerResponse response = new ServerResponse();
            String responseString = "";
            // Only the first argument is read; it selects the mode.
            switch (integers[0]) {
                // Fetches the last saved date; on success it falls through into case 2 with
                // responseString holding that date and selectedDate moved to it, and on failure it
                // returns early.
                case 1:
                    nameValuePairs = new LinkedList<>();
                    nameValuePairs.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));

                    responseString = response.callPostResponse("/store/GetLotteryLastDate", nameValuePairs);
                    responseString = dateResponse(responseString);

                    if (!isSuccess) {
                        return null;
                    }
                case 2:

                    // On a new task isSuccess starts false, so unless case 1 succeeded the
                    // captured sDate is sent; mode 2 called directly, as from onCreate, always
                    // sends the screen's date.
                    if (!isSuccess) {
                        responseString = sDate;
                    }

                    nameValuePairs = new LinkedList<>();
                    nameValuePairs.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                    nameValuePairs.add(new BasicNameValuePair("Sdate", responseString));


                    if (isActivate) {
                        System.out.println("isAactivate====>" + sDate);
                        responseString = response.callPostResponse("/store/GetActivatedGames", nameValuePairs);
                        activateListRes(responseString);
                    } else {
                        responseString = response.callPostResponse("/store/GetConfirmLotteries", nameValuePairs);
                        listResponse(responseString);
                    }
                    break;
                case 3:
                    nameValuePairs = new LinkedList<>();
                    nameValuePairs.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                    nameValuePairs.add(new BasicNameValuePair("Sdate", sDate));
                    nameValuePairs.add(new BasicNameValuePair("GameNo", lottery));

                    if (isActivate) {
                        responseString = response.callPostResponse("/store/ActivateGame", nameValuePairs);
                    } else {
                        responseString = response.callPostResponse("/store/ConfirmNewGame", nameValuePairs);
                    }

                    try {
                        // Cleared first so that a response that is not JSON, or that lacks Message
                        // or IsSuccess, ends in the catch with isSuccess false.
                        isSuccess = false;
                        JSONObject jObj = new JSONObject(responseString);
                        message = jObj.getString("Message");
                        isSuccess = jObj.getBoolean("IsSuccess");


                        // After a successful confirm or activate, the list is reloaded for the
                        // same date. The reload leaves isSuccess true, and message keeps the text
                        // from the action response.
                        if (isSuccess == true) {
                            nameValuePairs = new LinkedList<>();
                            nameValuePairs.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                            nameValuePairs.add(new BasicNameValuePair("Sdate", sDate));


                            if (isActivate) {
                                responseString = response.callPostResponse("/store/GetActivatedGames", nameValuePairs);
                                activateListRes(responseString);
                            } else {
                                responseString = response.callPostResponse("/store/GetConfirmLotteries", nameValuePairs);
                                listResponse(responseString);
                            }
                            isSuccess = true;
                        }
                    } catch (Exception e) {
                        isSuccess = false;
                        e.printStackTrace();
                    }

                    // The returned string is never used; onPostExecute reads the task's fields
                    // instead.
                    return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Case 3 and a failed list load set message. If the reload after a successful action
            // fails, the action's message still appears as a toast.
            if (isSuccess) {
                adapter.notifyDataSetChanged();
                // Focus goes back to lotteryET, emptied, so the next entry or scan triggers
                // another submit when focus leaves it.
                lotteryET.setText("");
                lotteryET.requestFocus();
                if (!message.equals("")) {
                    Toast.makeText(LotteryConfirmActivateActivity.this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                // On failure the field is emptied as well, so the number has to be entered or
                // scanned again.
                lotteryET.setText("");
                lotteryET.requestFocus();
                if (!message.equals("")) {
                    MyAlertDialog.simpleMessageAlert(LotteryConfirmActivateActivity.this, "Error", message);
                }
            }

            // The dialog is closed only after the toast or alert has been raised.
            if (progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }
        }

        /**
         * The server returns the date in the Message key; on success it also moves selectedDate,
         * and any parse or JSON failure returns an empty string with isSuccess false.
         */
        private String dateResponse(String result) {

            String date = "";

            try {
                isSuccess = false;
                JSONObject jObj = new JSONObject(result);
                date = jObj.getString("Message");
                isSuccess = jObj.getBoolean("IsSuccess");

                selectedDate.setTime(dateFormatter.parse(date));
            } catch (Exception e) {
                isSuccess = false;
                e.printStackTrace();
                date = "";
            }

            return date;
        }

        private void listResponse(String result) {

            try {
                isSuccess = false;

                // The list is emptied in place because the adapter holds this same ArrayList
                // reference. The swap and adapter notice are posted to the main thread.
                final ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<>();

                // A response that is not an array, such as an error object, throws here, and the
                // rows already on screen stay as they were.
                JSONArray jArr = new JSONArray(result);

                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject jobj = jArr.getJSONObject(i);

                    LinkedHashMap<String, String> map = new LinkedHashMap<>();
                    map.put("ConfirmDate", jobj.getString("ConfirmDate"));
                    map.put("GameNo", jobj.getString("GameNo"));
                    map.put("GameName", jobj.getString("GameName"));
                    map.put("PackNo", jobj.getString("PackNo"));
                    // IsActive must be a JSON boolean; a missing key or a wrong type in any row
                    // aborts the whole list.
                    map.put("IsActive", jobj.getBoolean("IsActive") ? "Active" : "InActive");

                    rows.add(map);
                }

                isSuccess = true;

                lotteryET.post(new Runnable() {
                    @Override
                    public void run() {
                        // removeAll with itself empties the list while keeping the same object the
                        // adapter holds.
                        serverData.removeAll(serverData);
                        serverData.addAll(rows);
                        adapter.notifyDataSetChanged();
                        lotteryET.setText("");
                        lotteryET.requestFocus();
                    }
                });
            } catch (Exception e) {
                isSuccess = false;
                // An existing message from a mode 3 action is kept, so only a plain list load gets
                // this fallback text.
                if (message.equals("")) {
                    message = "Unable to load the list, please try again";
                }
                e.printStackTrace();
            }
        }

        /**
         * Parses the activated-games list the same way listResponse does, but a failure sets no
         * message, so a failed mode 2 load here shows no alert.
         */
        private void activateListRes(String result) {

            try {
                isSuccess = false;

                final ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<>();

                JSONArray jArr = new JSONArray(result);

                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject jobj = jArr.getJSONObject(i);

                    LinkedHashMap<String, String> map = new LinkedHashMap<>();
                    map.put("ConfirmDate", jobj.getString("ConfirmDate"));
                    map.put("GameNo", jobj.getString("GameNo"));
                    map.put("GameName", jobj.getString("GameName"));
                    map.put("PackNo", jobj.getString("PackNo"));
                    map.put("IsActive", jobj.getBoolean("IsActive") ? "Active" : "InActive");

                    rows.add(map);
                }

                isSuccess = true;

                lotteryET.post(new Runnable() {
                    @Override
                    public void run() {
                        serverData.removeAll(serverData);
                        serverData.addAll(rows);
                        adapter.notifyDataSetChanged();
                        lotteryET.setText("");
                        lotteryET.requestFocus();
                    }
                });

            } catch (Exception e) {
                isSuccess = false;
                e.printStackTrace();
            }
        }
    }
}
