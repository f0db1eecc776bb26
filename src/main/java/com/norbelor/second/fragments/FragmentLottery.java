/*
 * Shows a list of recent lottery dates fetched from the server and opens a follow-up screen when a
 * date is tapped. onCreateView wires a DetailAdapter over serverData and starts a LotteryService
 * of type 2 to load the dates. In sales mode it also shows a control that runs type 1, which opens
 * a new day and then reloads the dates. The background task collects rows into its own list, and
 * onPostExecute copies them into serverData on the UI thread. The static flags isSales and
 * isActivate are read when the view is built and on each tap, so they must be set before the
 * fragment is shown.
 */
package com.norbelor.second.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.R;
import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentLottery extends Fragment {

    /**
     * Points at the instance whose view was created most recently; it is set in onCreateView and
     * cleared in onDestroy only while it still points at that instance.
     */
    public static FragmentLottery fragLottery;

    /**
     * The adapter holds this same list object, so clearing and refilling it and then calling
     * notifyDataSetChanged refreshes the rows.
     */
    private ArrayList<JSONObject> serverData;

    /**
     * Only one progress dialog is kept; each new task dismisses the previous dialog before it
     * creates its own.
     */
    private ProgressDialog progDialog;

    private DetailAdapter adapter;

    private ListView list;

    private DataSingleton dataSingleton;
    /**
     * Static, but it is rebuilt on every onCreateView, so it is bound to the latest activity.
     */
    private static TypefaceFormatter formatter;
    /**
     * Kept so the adapter can inflate row layouts outside onCreateView.
     */
    private LayoutInflater inflater;

    private TextView openNewDayTV;

    /**
     * In the non-sales flow, true opens the screen titled Activate and false opens the one titled
     * Confirm.
     */
    public static boolean isActivate;
    /**
     * Chooses the sales flow on tap, shows the open-new-day control, and is sent to the server as
     * IsLockCheck.
     */
    public static boolean isSales;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lottery, null);
        this.inflater = inflater;
        fragLottery = this;

        view.findViewById(R.id.optional).setVisibility(View.GONE);
        view.findViewById(R.id.listTopLayout).setVisibility(View.GONE);

        dataSingleton = DataSingleton.getSessionData(getActivity());
        formatter = new TypefaceFormatter(getActivity());

        serverData = new ArrayList<JSONObject>();

        openNewDayTV = (TextView) view.findViewById(R.id.openNewDayTV);
        openNewDayTV.setVisibility(View.GONE);

        adapter = new DetailAdapter(serverData);
        list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(adapter);

        // The first load uses type 2, which only fetches the date list.
        if (ConnectionDetector.isConnectedToInternet(getActivity())) {
            new LotteryService().execute(2);
        } else {
            MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
        }

        // The open-new-day control stays hidden unless sales mode is on when the view is created.
        if (isSales) {

            openNewDayTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ConnectionDetector.isConnectedToInternet(getActivity())) {
                        // Type 1 opens a new day on the server and then falls through to reload
                        // the dates in the same task.
                        new LotteryService().execute(1);
                    } else {
                        MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
                    }
                }
            });

            openNewDayTV.setVisibility(View.VISIBLE);
        }

        return view;
    }

    public class DetailAdapter extends BaseAdapter {

        ArrayList<JSONObject> data;

        public DetailAdapter(ArrayList<JSONObject> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final JSONObject data = getItem(position);
            final ViewHolder holder;
            // Recycled rows reuse their ViewHolder, so each row layout is inflated and searched
            // once.
            if (view == null) {
                view = inflater.inflate(R.layout.custom_date_lottery_row, null);
                holder = new ViewHolder();
                holder.date = (TextView) view.findViewById(R.id.column_four);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The formatter parses MM/dd/yyyy and is then switched to a full weekday-and-month
            // pattern for display. If parsing fails, the exception is only logged and a recycled
            // row keeps its old text.
            try {
                SimpleDateFormat input = new SimpleDateFormat("MM/dd/yyyy");
                Date incoming = input.parse(data.optString("Date"));
                input.applyPattern("EEEE, MMMM dd, yyyy");
                String outgoing = input.format(incoming);

                holder.date.setText(Html.fromHtml(outgoing));
                formatter.setTypeface(holder.date);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The listener is set again on every bind, so it captures the current position and row
            // object and not those of a recycled row.
            holder.date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isSales) {

                        // Look through the following rows for the last one with skipped games
                        JSONObject dateObj = null;
                        boolean isGamesMiss = false;
                        int missingGamePositon = -1;
                        // The loop does not break, so the flagged row with the highest index wins.
                        // For example, tapping row 0 when rows 2 and 4 are flagged picks row 4.
                        // Rows at or above the tapped one are never checked.
                        for (int i = (position + 1); i < getCount(); i++) {
                            if (getItem(i).optBoolean("IsGameMisssing")) {
                                dateObj = getItem(i);
                                isGamesMiss = true;
                                missingGamePositon = i;
                            }
                        }

                        if (isGamesMiss) {
                            // The same object as dateObj, held in a final variable so the inner
                            // dialog listener can use it.
                            final JSONObject finalDateObj = getItem(missingGamePositon);
                            // Choosing OK opens the sales screen for the skipped date, not the
                            // tapped one. Cancel only closes the dialog.
                            new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.app_name)).setMessage(
                                    String.format("End No for %s games have been skipped " +
                                            "on %s. Please enter End No for all those that are missing.",
                                            dateObj.optString("MissingGames"), dateObj.optString("Date"))).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Stays empty when the stored date cannot be parsed, so the
                                    // dateStr extra is then an empty string.
                                    String outgoing = "";
                                    try {
                                        SimpleDateFormat input = new SimpleDateFormat("MM/dd/yyyy");
                                        Date incoming = input.parse(finalDateObj.optString("Date"));
                                        input.applyPattern("EEEE, MMMM dd, yyyy");
                                        outgoing = input.format(incoming);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    dialogInterface.dismiss();
                                    Intent intent = new Intent(getActivity(), LotterySalesActivity.class);
                                    intent.putExtra("title", "Sales");
                                    intent.putExtra("date", finalDateObj.optString("Date"));
                                    intent.putExtra("dateStr", outgoing);
                                    startActivity(intent);

                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).show();

                        } else {
                            Intent intent = new Intent(getActivity(), LotterySalesActivity.class);
                            intent.putExtra("title", "Sales");
                            intent.putExtra("date", data.optString("Date"));
                            // The readable date is taken from the row text, so it matches what the
                            // user tapped.
                            intent.putExtra("dateStr", holder.date.getText().toString());
                            startActivity(intent);
                        }

                    } else {
                        String title = "";
                        if (isActivate) {
                            title = "Activate";
                        } else {
                            title = "Confirm";
                        }

                        // The target activity reads this static flag, so it is set before the
                        // activity starts.
                        LotteryConfirmActivateActivity.isActivate = isActivate;
                        Intent intent = new Intent(getActivity(), LotteryConfirmActivateActivity.class);
                        intent.putExtra("title", title);
                        intent.putExtra("date", data.optString("Date"));
                        intent.putExtra("dateStr", holder.date.getText().toString());
                        startActivity(intent);
                    }
                }
            });

            return view;
        }
    }

    static class ViewHolder {
        TextView date;
    }

    /**
     * ----------------------- Service -------------------------
     */
    public class LotteryService extends AsyncTask<Integer, Integer, String> {

        /**
         * These fields are written in doInBackground and read in onPostExecute, which AsyncTask
         * runs on the UI thread after the background work ends.
         */
        String message = "";
        boolean isSuccess = false;
        ArrayList<JSONObject> fetchedData = new ArrayList<JSONObject>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Avoids leaving an earlier dialog on screen when a second task starts before the
            // first one ends.
            if (progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }
            progDialog = new ProgressDialog(getActivity());
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();
        }

        @Override
        protected String doInBackground(Integer... type) {
            ServerResponse response = new ServerResponse();
            List<NameValuePair> nameValuePairList;

            // A type other than 1 or 2 runs no request, so onPostExecute sees isSuccess false and
            // an empty message, and it only dismisses the dialog.
            switch (type[0]) {

                case 1:
                    nameValuePairList = new LinkedList<NameValuePair>();
                    nameValuePairList.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                    // The date reload that follows resets isSuccess, so the final outcome depends
                    // on parsing the date list. The OpenNewDay message is still shown, as a toast
                    // on success or as an error alert otherwise.
                    newDayLotteryResponse(response.callPostResponse("/store/OpenNewDay", nameValuePairList));
                    // falls through to reload the dates

                case 2:
                    nameValuePairList = new LinkedList<NameValuePair>();
                    nameValuePairList.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                    // Sends the boolean as the text true or false.
                    nameValuePairList.add(new BasicNameValuePair("IsLockCheck", isSales + ""));
                    lastFiveResponse(response.callPostResponse("/Store/GetLotteryLast5Dates", nameValuePairList));

            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The task can finish after the fragment has left its activity; without this check the
            // dialogs and toast would need a missing context.
            if (getActivity() == null || getActivity().isFinishing())
                return;
            if (isSuccess) {
                // The list that the adapter reads changes only here, on the UI thread.
                serverData.clear();
                serverData.addAll(fetchedData);
                adapter.notifyDataSetChanged();
                if (!message.equals("")) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            } else {
                if (!message.equals("")) {
                    MyAlertDialog.simpleMessageAlert(getActivity(), "Error", message);
                }
            }
            if (progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }
        }

        private String lastFiveResponse(String response) {
            JSONArray obj;
            String message = "";
            try {
                isSuccess = false;
                obj = new JSONArray(response);
                // The rows go to fetchedData, so an unparseable response, or one with an element
                // that is not an object, keeps the previous rows.
                for (int i = 0; i < obj.length(); i++) {
                    // If a later element fails, the rows added so far stay in fetchedData, but
                    // isSuccess stays false, so they are never copied to the list on screen.
                    fetchedData.add(obj.getJSONObject(i));
                }
                isSuccess = true;
            } catch (Exception e) {
                isSuccess = false;
                e.printStackTrace();
            }
            return message;
        }

        /**
         * Keeps the server message for onPostExecute. A parse error or a missing key leaves
         * isSuccess false.
         */
        private void newDayLotteryResponse(String response) {
            JSONObject obj;
            try {
                isSuccess = false;
                obj = new JSONObject(response);
                isSuccess = obj.getBoolean("IsSuccess");
                message = obj.getString("Message");
                isSuccess = true;
            } catch (Exception e) {
                isSuccess = false;
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // A newer instance may already have replaced the static reference, so it is cleared only
        // when it still points here.
        if (fragLottery == this)
            fragLottery = null;
        super.onDestroy();
    }
}
