/*
 * Shows one employee's clock-in and clock-out time sheet for a date range, lets the user edit a
 * single entry's start and end time, and keeps the list in step with the server. A fetch task
 * posts the session token, the payee id and the two range texts, then parses the returned rows and
 * the edit permission in the background. It swaps the rows into the shared list that the adapter
 * reads and redraws it on the UI thread. The adapter adds the summed hours under the last row and,
 * when editing is allowed, an icon that opens an edit dialog. That dialog feeds a date-time picker
 * listener through the shared selected-view field, and a successful update task closes the dialog
 * and starts a new fetch.
 */
package com.norbelor.second;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.DateDialog;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ClockInOutTimeSheetActivity extends AppCompatActivity implements OnClickListener {

    /**
     * Set by each fetch from the response's EditPermission flag and read by the adapter when it
     * binds a row, so the edit icons follow the latest parsed response.
     */
    private boolean isEditPermission = false;

    /**
     * payeeId comes from the launching intent and is sent with every fetch; employeeTotal holds
     * the summed hours as hours:minutes text, written by the fetch and shown under the last row.
     */
    private String payeeId, employeeTotal;

    /**
     * The one list the adapter holds; it is cleared and refilled in place rather than replaced, so
     * the adapter's reference stays valid.
     */
    private ArrayList<JSONObject> serverData;
    private DetailAdapter adapter;
    private ListView list;
    /**
     * The single progress dialog shared by both tasks and onDestroy; whichever task starts last
     * replaces it.
     */
    private ProgressDialog progDialog;

    /**
     * sDateTV and eDateTV hold the range as "MMM dd yyyy" text, which the fetch sends as-is;
     * selectedDateTV is the edit-dialog field the picker listener writes into.
     */
    private TextView sDateTV, eDateTV, selectedDateTV;
    /**
     * Static, but assigned anew in each onCreate with this activity as its context, and used by
     * the adapter to style the row texts.
     */
    private static TypefaceFormatter formatter;
    private DataSingleton dataSingleton;

    private ImageView backIV;
    private TextView layTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_p_and_l);
        dataSingleton = DataSingleton.getSessionData(this);
        formatter = new TypefaceFormatter(ClockInOutTimeSheetActivity.this);
        sDateTV = (TextView) findViewById(R.id.fromDateText);
        eDateTV = (TextView) findViewById(R.id.toDateText);

        if (getIntent().getExtras() != null) {
            payeeId = getIntent().getExtras().getString("PayeeId");
            String name = getIntent().getExtras().getString("EmpName");
            ((TextView) findViewById(R.id.two)).setText(name);
        } else {
            onBackPressed();
        }

        findViewById(R.id.clockInOutLL).setVisibility(View.VISIBLE);
        serverData = new ArrayList<>();
        adapter = new DetailAdapter(serverData);
        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setDividerHeight(0);

        // Default range is the first day of the current month through today, both formatted with
        // the same pattern the pickers use.
        Calendar now = Calendar.getInstance();
        SimpleDateFormat mdFormat = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        sDateTV.setText(mdFormat.format(c.getTime()));
        eDateTV.setText(mdFormat.format(now.getTime()));

        // Both range fields open a date picker from the DateDialog helper with the same pattern,
        // so a picked date keeps the format the fetch sends.
        sDateTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DateDialog.createDatePicker(sDateTV, ClockInOutTimeSheetActivity.this,
                        "MMM dd yyyy");
            }
        });

        eDateTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DateDialog.createDatePicker(eDateTV, ClockInOutTimeSheetActivity.this,
                        "MMM dd yyyy");
            }
        });

        // Any change to the start text starts a fetch for the new range straight away from
        // onTextChanged.
        sDateTV.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
                new ClockInOutService().execute();
            }
        });
        // A change to the end text fetches only when a connection is found; otherwise the user
        // gets an error alert and the list keeps its rows.
        eDateTV.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
                if (ConnectionDetector.isConnectedToInternet(ClockInOutTimeSheetActivity.this)) {
                    new ClockInOutService().execute();
                } else {
                    MyAlertDialog.simpleMessageAlert(ClockInOutTimeSheetActivity.this, "Error",
                            "Unable to connect, please check your internet connectivity");
                }
            }
        });

        backIV = (ImageView) findViewById(R.id.backIV);
        layTitle = (TextView) findViewById(R.id.layTitle);
        backIV.setOnClickListener(this);
        backIV.setVisibility(View.VISIBLE);
        layTitle.setText("Time Sheet");
        layTitle.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (ConnectionDetector.isConnectedToInternet(ClockInOutTimeSheetActivity.this)) {
            new ClockInOutService().execute();
        } else {
            MyAlertDialog.simpleMessageAlert(ClockInOutTimeSheetActivity.this, "Error",
                    "Unable to connect, please check your internet connectivity");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIV:
                onBackPressed();
                break;
            default:
                break;
        }
    }


    /**
     * Shows serverData directly. The list is refilled in place on the UI thread, so
     * notifyDataSetChanged is enough to redraw it.
     */
    public class DetailAdapter extends BaseAdapter {
        /**
         * The same list object as serverData.
         */
        ArrayList<JSONObject> data;

        public DetailAdapter(ArrayList<JSONObject> data) {
            super();
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public JSONObject getItem(int pos) {
            return data.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // All rows report id 0; BaseAdapter reports ids as unstable by default, so the
            // ListView does not use them to track rows.
            return 0;
        }

        /**
         * Reuses a recycled row through its ViewHolder tag, then rebinds every field, because a
         * recycled view still carries the previous row's texts, icon state and click listener.
         */
        public View getView(int pos, View child, ViewGroup parent) {
            ViewHolder holder;
            // Local named like the field, shadowing it; the click listener below captures this
            // row's object, so a recycled view edits the entry it now shows.
            final JSONObject data = getItem(pos);
            if (child == null) {
                child = getLayoutInflater().inflate(R.layout.custom_clockinout_time_sheet_row, null);
                holder = new ViewHolder();
                holder.startDate = (TextView) child.findViewById(R.id.column_one);
                holder.endDate = (TextView) child.findViewById(R.id.column_two);
                holder.hours = (TextView) child.findViewById(R.id.column_three);
                holder.editIV = (ImageView) child.findViewById(R.id.soldIV);
                holder.lastIndexTR = (TableRow) child.findViewById(R.id.lastIndexTR);
                holder.employeeTotal = (TextView) child.findViewById(R.id.empTotal);
                child.setTag(holder);
            } else {
                holder = (ViewHolder) child.getTag();
            }

            holder.startDate.setText(data.optString("StartTimeText"));
            holder.endDate.setText(data.optString("EndTimeText"));
            holder.hours.setText(data.optString("PayHourString"));

            // The icon's visibility follows the permission read on the last fetch; when hidden,
            // the listener still set below cannot be tapped.
            if (isEditPermission) {
                holder.editIV.setVisibility(View.VISIBLE);
            } else {
                holder.editIV.setVisibility(View.GONE);
            }

            holder.editIV.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    createEditTimeSheetDialog(data.optString("TimeSheetID"), data.optString("StartTimeText"), data.optString("EndTimeText"));
                }
            });

            formatter.setTypeface(holder.startDate);
            formatter.setTypeface(holder.endDate);
            formatter.setTypeface(holder.hours);

            // Only the last position shows the total row, e.g. with 3 entries only pos 2 passes 3
            // == 2 + 1; other rows hide it so a recycled former last row does not keep showing the
            // total.
            if (getCount() == pos + 1) {
                holder.lastIndexTR.setVisibility(View.VISIBLE);
                holder.employeeTotal.setText(employeeTotal);
            } else {
                holder.lastIndexTR.setVisibility(View.GONE);
            }
            return child;
        }

    }

    /**
     * Caches the looked-up views of one inflated row so getView does not search the layout again
     * on reuse.
     */
    static class ViewHolder {
        TextView startDate, endDate, hours, employeeTotal;
        ImageView editIV;
        TableRow lastIndexTR;
    }

    /**
     * The last start time picked in any edit dialog; the end-time check compares against it, and
     * it is not cleared when a dialog closes.
     */
    Date startDate;


    /**
     * Single picker listener shared by both edit fields; selectedDateTV, set by the field that
     * opened the picker, tells it which field receives the result.
     */
    private SlideDateTimeListener listener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date) {

            // Writes the same "MM/dd/yyyy hh:mm:ss aaa" pattern used to parse the row times, and
            // this text is what the update task sends.
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa");
            String dateString = formatter.format(date);

            // An end time is accepted only after a start has been picked and the start is not
            // after it, e.g. start 9:00 AM with end 9:00 AM passes; otherwise an alert is shown
            // and the field stays empty or unchanged.
            if (selectedDateTV.getId() == R.id.toDateText) {
                if (startDate != null && !startDate.after(date)) {
                    selectedDateTV.setText(dateString);
                } else {
                    MyAlertDialog.simpleMessageAlert(ClockInOutTimeSheetActivity.this, "Error", "End date should not be before start date.");
                }
            } else {
                // Any other field is the start field; its pick is kept as startDate with no check
                // against the end.
                startDate = date;
                selectedDateTV.setText(dateString);
            }
        }

        // Optional cancel listener
        @Override
        public void onDateTimeCancel() {
        }
    };

    /**
     * Builds a title-less dialog for one entry; the current times appear only as hints, so getText
     * stays empty until the user picks a value.
     */
    private void createEditTimeSheetDialog(final String timeSheetId, final String sTime, final String eTime) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.activity_clock_inout_edit);

        final SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa");
        final TextView sDateTV = (TextView) dialog.findViewById(R.id.fromDateText);
        final TextView eDateTV = (TextView) dialog.findViewById(R.id.toDateText);
        final TextView updateTV = (TextView) dialog.findViewById(R.id.updateTV);
        final TextView cancelTV = (TextView) dialog.findViewById(R.id.cancelTV);

        sDateTV.setHint(sTime);
        eDateTV.setHint(eTime);


        sDateTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    // Opens the picker at the row's current start by parsing sTime with the dialog
                    // pattern; if the text does not parse, the exception is swallowed and no
                    // picker appears.
                    new SlideDateTimePicker.Builder(getSupportFragmentManager())
                            .setListener(listener)
                            .setInitialDate(formatter.parse(sTime))
                            .build()
                            .show();
                } catch (Exception e) {

                }

                // Set after show(), which works because the listener runs only when the user
                // confirms a date, later on the UI thread.
                selectedDateTV = sDateTV;
            }
        });

        eDateTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    new SlideDateTimePicker.Builder(getSupportFragmentManager())
                            .setListener(listener)
                            .setInitialDate(formatter.parse(eTime))
                            .build()
                            .show();
                } catch (Exception e) {

                }

                // As for the start: the target field is recorded so the shared listener writes the
                // end into this dialog's field.
                selectedDateTV = eDateTV;
            }
        });

        // One listener serves both buttons, switching on the view id.
        OnClickListener dialogClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.cancelTV:
                        dialog.dismiss();
                        break;

                    case R.id.updateTV:
                        if (ConnectionDetector.isConnectedToInternet(ClockInOutTimeSheetActivity.this)) {
                            // Hints do not count as text, so both times must be picked before an
                            // update is sent.
                            if (sDateTV.getText().length() == 0 || eDateTV.getText().length() == 0) {
                                Toast.makeText(ClockInOutTimeSheetActivity.this, "All fields are mandatory", Toast.LENGTH_SHORT).show();
                            } else {
                                // Values are passed through the task's fields instead of execute
                                // arguments; the dialog goes along so the task can close it on
                                // success.
                                ClockInOutEditService clockInOutEditService = new ClockInOutEditService();
                                clockInOutEditService.dialog = dialog;
                                clockInOutEditService.timeSheetId = timeSheetId;
                                clockInOutEditService.startDate = sDateTV.getText().toString();
                                clockInOutEditService.endDate = eDateTV.getText().toString();
                                clockInOutEditService.execute();
                            }
                        } else {
                            MyAlertDialog.simpleMessageAlert(ClockInOutTimeSheetActivity.this, "Error",
                                    "Unable to connect, please check your internet connectivity");
                        }

                        break;
                }
            }
        };

        cancelTV.setOnClickListener(dialogClickListener);
        updateTV.setOnClickListener(dialogClickListener);

        dialog.show();


    }

    /**
     * Posts new start and end times for one time sheet. On success it closes the edit dialog and
     * reloads the list.
     */
    public class ClockInOutEditService extends AsyncTask<Integer, Integer, String> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs in that order.
         */
        boolean isSuccess = false;
        String message = "";
        Dialog dialog;
        String timeSheetId, startDate, endDate;

        @SuppressWarnings("unchecked")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Dismisses any progress dialog still showing, e.g. from a fetch, before replacing the
            // shared reference, so no older one is left on screen unreferenced.
            if (progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }
            progDialog = new ProgressDialog(ClockInOutTimeSheetActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources()
                    .getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected String doInBackground(Integer... arg0) {
            ServerResponse serviceHandler = new ServerResponse();
            LinkedList<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair(
                    "SToken", dataSingleton.getSToken()));

            nameValuePairs.add(new BasicNameValuePair(
                    "TimeSheetID", timeSheetId));
            nameValuePairs.add(new BasicNameValuePair(
                    "StartTime", startDate));
            nameValuePairs.add(new BasicNameValuePair(
                    "EndTime", endDate));
            // Posts the token, entry id and both picked texts to the update endpoint.
            String jsonStr = serviceHandler.callPostResponse(
                    "/Store/UpdateTimeSheet", nameValuePairs);

            try {

                // A response that is not JSON throws here and counts as failure with an empty
                // message, so onPostExecute shows no alert.
                JSONObject jsonObject = new JSONObject(jsonStr);
                isSuccess = jsonObject.optBoolean("IsSuccess");
                message = jsonObject.optString("Message");
            } catch (Exception e) {
                isSuccess = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // On success a server message takes priority over the default toast; on failure the
            // dialog stays open so the user can try again.
            if (isSuccess) {
                if (message != null && !message.equals("")) {
                    Toast.makeText(ClockInOutTimeSheetActivity.this, message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ClockInOutTimeSheetActivity.this, "Time updated successfully.", Toast.LENGTH_LONG).show();
                }
                if (dialog != null) {
                    dialog.dismiss();
                }

            } else {
                if (message != null && !message.equals("")) {
                    MyAlertDialog.simpleMessageAlert(ClockInOutTimeSheetActivity.this, "Error", message);
                }
            }

            // The progress dialog is dismissed before the reload, whose onPreExecute shows its
            // own.
            if (progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }
            // Reloads the list so the edited row and the total show the new times.
            if (isSuccess) {
                new ClockInOutService().execute();
            }
        }
    }

    /**
     * Loads the rows and total for the current range. The range texts are read in onPreExecute on
     * the UI thread, so the background thread never touches the views. Rows gather in fetchedData,
     * owned by this task alone, until onPostExecute copies them into serverData.
     */
    public class ClockInOutService extends AsyncTask<Integer, Integer, String> {
        boolean isSuccess = false;
        String message = "";
        String startDate, endDate;
        /**
         * Each task starts with its own empty list, so rows from one fetch never mix with
         * another's.
         */
        ArrayList<JSONObject> fetchedData = new ArrayList<>();


        @SuppressWarnings("unchecked")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }
            progDialog = new ProgressDialog(ClockInOutTimeSheetActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources()
                    .getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();
            startDate = sDateTV.getText().toString();
            endDate = eDateTV.getText().toString();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected String doInBackground(Integer... arg0) {
            ServerResponse serviceHandler = new ServerResponse();
            LinkedList<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair(
                    "SToken", dataSingleton.getSToken()));

            nameValuePairs.add(new BasicNameValuePair(
                    "PayeeId", payeeId));
            nameValuePairs.add(new BasicNameValuePair(
                    "StartDate", startDate));
            nameValuePairs.add(new BasicNameValuePair(
                    "EndDate", endDate));
            // Posts to the time-sheet endpoint; the range goes as the "MMM dd yyyy" text from the
            // two fields.
            String jsonStr = serviceHandler.callPostResponse(
                    "/Store/GetTimeSheetV2", nameValuePairs);

            // Parses on the background thread; only task fields and the outer permission and total
            // are written here.
            timeSheetList(jsonStr);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On failure serverData is left as it was, and a blank message shows nothing.
            if (isSuccess) {
                if (message != null && !message.equals("")) {
                    Toast.makeText(ClockInOutTimeSheetActivity.this, message, Toast.LENGTH_LONG).show();
                }
                // The list that the adapter reads changes only here, on the UI thread.
                serverData.clear();
                serverData.addAll(fetchedData);
                adapter.notifyDataSetChanged();
            } else {
                if (message != null && !message.equals("")) {
                    MyAlertDialog.simpleMessageAlert(ClockInOutTimeSheetActivity.this, "Error", message);
                }
            }

            if (progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }
        }

        //Function to get the detail list and the total hours as h:mm
        private void timeSheetList(String response) {
            try {

                // Reset first so an exception before the rows are parsed reports failure.
                isSuccess = false;
                JSONObject jObj = new JSONObject(response);
                // Any failure below leaves serverData untouched, so the rows already shown stay in
                // the list.
                JSONArray forms = jObj.getJSONArray("Data");
                // A missing Data array or EditPermission key throws and ends the parse as a
                // failure.
                isEditPermission = jObj.getBoolean("EditPermission");
                if (forms == null) {
                    return;
                }
                isSuccess = true;
                // Sums each row's PayHour as decimal hours, while the row objects themselves are
                // kept for display.
                float total = 0;
                for (int i = 0; i < forms.length(); ++i) {
                    JSONObject obj = forms.getJSONObject(i);
                    fetchedData.add(obj);
                    total += obj.optDouble("PayHour");
                }

                // Converts decimal hours to h:mm: the fraction's two digits scale from hundredths
                // of an hour to minutes with integer division, e.g. 7.75 gives "7" and "75", 75 *
                // 60 / 100 = 45 and "7:45"; 2.05 gives 5 * 60 / 100 = 3, padded to "2:03".
                // Locale.US keeps the dot as separator so the split works.
                String[] dot = String.format(Locale.US, "%.2f", total).split("\\.");
                int min = Integer.parseInt(dot[1]) * 60 / 100;
                if (min < 10) {
                    employeeTotal = dot[0] + ":0" + min;
                } else {
                    employeeTotal = dot[0] + ":" + min;
                }


            } catch (Exception e) {
                isSuccess = false;
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onDestroy() {
        if (progDialog != null && progDialog.isShowing()) {
            progDialog.dismiss();
        }
        super.onDestroy();
    }
}
