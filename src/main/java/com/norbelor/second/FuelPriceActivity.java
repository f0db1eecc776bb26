/*
 * Shows a store's fuel grades with their current and new cash and credit prices, loaded from the
 * server, and lets the user edit one grade or push new prices to the POS. onCreate picks the store
 * from intent extras or session data, binds PosAdaper to posDataList and starts FuelPriceData on
 * the review endpoint. The send button starts the same task on the send endpoint. A row's edit
 * icon opens FuelPriceEditActivity with request code 0, and onActivityResult writes the returned
 * prices into the matching row. posDataList is the one list shared by the adapter, the task and
 * the result handler.
 */
package com.norbelor.second;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuelPriceActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backIV;
    private TextView layTitle,sendButton,checkBox;
    private DataSingleton dataSingleton;
    /**
     * Each row is a map keyed by the JSON field names read in FuelPriceData. The adapter holds
     * this same list object, so it is changed in place with clear and addAll rather than
     * reassigned; a new list would not reach the adapter.
     */
    private ArrayList<LinkedHashMap<String,String>> posDataList;
    private PosAdaper adapter;
    /**
     * Shared by every FuelPriceData run. Each run dismisses the previous dialog before making a
     * new one, so overlapping runs do not leave a dialog on screen.
     */
    private ProgressDialog progDialog;
    private TypefaceFormatter formatter;
    /**
     * storeId is kept as text because it goes out as a form value in every request and is handed
     * to the edit screen as a string extra.
     */
    private String storeId,storeName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fuel_price);

        formatter = new TypefaceFormatter(this);
        posDataList = new ArrayList<>();
        dataSingleton = DataSingleton.getSessionData(this);

        backIV = (ImageView)findViewById(R.id.backIV);
        ListView list = (ListView) findViewById(R.id.list);
        layTitle = (TextView)findViewById(R.id.layTitle);
        sendButton = (TextView)findViewById(R.id.sendButton);
        checkBox = (TextView)findViewById(R.id.checkboxTV);
        ImageView info = (ImageView) findViewById(R.id.info);

        sendButton.setText("Send to POS");


        backIV.setOnClickListener(this);
        backIV.setVisibility(View.VISIBLE);

        sendButton.setOnClickListener(this);



        // The title is read from a static field of DashboardActivity, so it shows whatever was
        // stored there before this screen opened.
        layTitle.setText(DashboardActivity.sectionName);
        layTitle.setVisibility(View.VISIBLE);

        /*To show store name*/
        if(getIntent().getExtras()!=null)
        {
            storeName = getIntent().getStringExtra("storeName");
            storeId = getIntent().getIntExtra("storeId",-1)+"";
        }
        else
        {
            DataSingleton sessionData = DataSingleton.getSessionData(this);
            storeId = sessionData.getSelectedStoreID();
            storeName = sessionData.getSelectedStore();
        }

        TextView storeTitle = (TextView)findViewById(R.id.storeTitle);

        storeTitle.setText(storeName);

        // Must run after the views are looked up, because it applies the typeface to layTitle and
        // sendButton.
        formatTexts();

        adapter = new PosAdaper(posDataList);

        list.setAdapter(adapter);

        // The list is loaded only when connected. Otherwise it stays empty and only an alert is
        // shown.
        if(ConnectionDetector.isConnectedToInternet(FuelPriceActivity.this)) {
            new FuelPriceData().execute("/store/FuelPricesReviewV2");
        }

        else
        {
            MyAlertDialog.simpleMessageAlert(FuelPriceActivity.this,"Error","Unable to connect, please check you internet connectivity");
        }

        // The checkbox is a TextView whose selected state is toggled here. FuelPriceData reads
        // that state as "true" or "false" and sends it as allUpdate, but only on the send request.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkBox.isSelected())
                    checkBox.setSelected(true);

                else {
                    checkBox.setSelected(false);
                }
            }
        });

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Html.fromHtml turns the br tags into line breaks in the dialog text.
                new android.app.AlertDialog.Builder(FuelPriceActivity.this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(Html.fromHtml("<center>-Above list shows Fuel types and their current price.<br>-SEND TO POS action sends new sales price to POS.<br>-Current price is the last sales price of the fuel types at POS.<br>-Use Edit price to update new sales price for the fuel type.<br>-After SEND TO POS current price will update when a new sale is made" +
                                                                "on updated price that was sent to POS.</center>"))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
    }

    /*Method to format the fonts*/
    private void formatTexts() {
        formatter.setTypeface(layTitle);
        formatter.setTypeface(sendButton);

    }

    @Override
    public void onClick(View v) {

        // Views are matched by identity, since both the back icon and the send button route their
        // clicks to this one method.
        if(v==backIV)
        {
            onBackPressed();
        }
        else if(v==sendButton)
        {
            if(ConnectionDetector.isConnectedToInternet(FuelPriceActivity.this)) {
                // The same task class serves both requests and tells them apart by this path
                // string, so it must match the path tested in doInBackground exactly.
                new FuelPriceData().execute("/store/SendFuelPricesToPOSV2");
            }

            else
            {
                MyAlertDialog.simpleMessageAlert(FuelPriceActivity.this,"Error","Unable to connect, please check you internet connectivity");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the one the adapter's edit listener passes to startActivityForResult.
        if(requestCode==0)
        {
            if(resultCode== Activity.RESULT_OK) {
                String id = data.getStringExtra("ID");
                String newPrice = data.getStringExtra("NewSalesPrice");
                String newCrPrice = data.getStringExtra("NewCreditPrice");

                // Each non-null value overwrites only its own key, so a cash-only edit leaves the
                // row's credit price unchanged.
                if (newCrPrice == null && newPrice == null)
                    return;

                // Rows are matched by string equality on ID. Only the first match is updated
                // before the loop stops. If no row has that ID, nothing changes and the list is
                // not redrawn.
                for(int i=0;i<posDataList.size();i++){
                    if(posDataList.get(i).get("ID").equals(id)){

                        if(newPrice!=null)
                            posDataList.get(i).put("NewSalesPrice", newPrice);

                        if(newCrPrice!=null)
                        posDataList.get(i).put("NewCreditPrice", newCrPrice);
                        adapter.notifyDataSetChanged();
                        break;
                    }


                }
            }

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the activity's posDataList through the reference passed in, so changes made by the
     * task or the result handler show after notifyDataSetChanged.
     */
    class PosAdaper extends BaseAdapter
    {
        ArrayList<LinkedHashMap<String,String>> posList;

        public PosAdaper(ArrayList<LinkedHashMap<String,String>> posList)
        {
            this.posList =posList;
        }
        @Override
        public int getCount() {
            return posList.size();
        }

        @Override
        public LinkedHashMap<String,String> getItem(int position) {
            return posList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = getLayoutInflater();

            ViewHolder holder;

            // The child views are looked up only when a row is first inflated and are cached in
            // the tag; recycled rows reuse that holder.
            if(convertView==null)
            {
                convertView = layoutInflater.inflate(R.layout.custom_fuel_price,null);
                holder = new ViewHolder();
                holder.fuelType = (TextView)convertView.findViewById(R.id.fuelType);
                holder.currentPrice = (TextView)convertView.findViewById(R.id.currentPrice);
                holder.newPrice = (TextView)convertView.findViewById(R.id.newPrice);
                holder.lastModified = (TextView)convertView.findViewById(R.id.lastModified);
                holder.newCreditPrice = (TextView)convertView.findViewById(R.id.newCreditPrice);
                holder.currentCreditPrice = (TextView)convertView.findViewById(R.id.currentCreditPrice);


                holder.editIV = (ImageView)convertView.findViewById(R.id.editIV);

                convertView.setTag(holder);
            }

            else
            {
                holder = (ViewHolder) convertView.getTag();
            }


            final LinkedHashMap<String,String> data = getItem(position);

            holder.fuelType.setText(data.get("POSGradeName"));
            // Prices are shown as "$" plus the raw string with no number formatting. For example
            // "3.459" shows as "$3.459", and an empty value shows as "$" alone.
            holder.currentPrice.setText("$" + data.get("CurrentSalesPrice"));
            holder.newPrice.setText("$" + data.get("NewSalesPrice"));
            holder.currentCreditPrice.setText("$" + data.get("CurrentCreditPrice"));
            holder.newCreditPrice.setText("$" + data.get("NewCreditPrice"));


            // Both formats are built on every getView call and use the default locale, which also
            // decides how the AM/PM marker is parsed. A time such as "02:30:45 PM" is shown as
            // "02:30 PM", so only the seconds are dropped.
            SimpleDateFormat currentFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.getDefault());
            // If DateString is missing or does not match the pattern, parse fails and the row
            // shows the raw DateString text instead.
            java.util.Date date = null;

            try {
                date = currentFormat.parse(data.get("DateString"));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            SimpleDateFormat newFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault());
            String finalString = date != null ? newFormat.format(date) : data.get("DateString");

            holder.lastModified.setText(finalString);



            DataSingleton.getSessionData(FuelPriceActivity.this);

            // The listener captures this row's map as final. A recycled view therefore gets a
            // fresh listener bound to its current row each time it is bound. The extras carry the
            // row's prices, its ID and the store id.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FuelPriceActivity.this, FuelPriceEditActivity.class);
                    intent.putExtra("NewSalesPrice",data.get("NewSalesPrice"));
                    intent.putExtra("CurrentSalesPrice",data.get("CurrentSalesPrice"));
                    intent.putExtra("CurrentCreditPrice",data.get("CurrentCreditPrice"));
                    intent.putExtra("NewCreditPrice",data.get("NewCreditPrice"));
                    intent.putExtra("POSGradeName",data.get("POSGradeName"));
                    intent.putExtra("ID",data.get("ID"));
                    intent.putExtra("storeId",storeId);

                    startActivityForResult(intent,0);

                }
            };

            holder.editIV.setOnClickListener(onClickListener);

            // These header labels are not cached in the holder, so they are looked up again and
            // restyled each time a row is bound.
            TextView upcTitleTV = (TextView)convertView.findViewById(R.id.upcTitleTV);
            TextView costTitleTV = (TextView)convertView.findViewById(R.id.costTitleTV);
            TextView retailTitleTV = (TextView)convertView.findViewById(R.id.retailTitleTV);
            TextView descTitleTV = (TextView)convertView.findViewById(R.id.descTitleTV);

            formatter.setTypeface(upcTitleTV);
            formatter.setTypeface(costTitleTV);
            formatter.setTypeface(retailTitleTV);
            formatter.setTypeface(descTitleTV);
            formatter.setTypeface(holder.fuelType);
            formatter.setTypeface(holder.currentPrice);
            formatter.setTypeface(holder.newPrice);
            formatter.setTypeface(holder.lastModified);
            formatter.setTypeface(holder.newCreditPrice);
            formatter.setTypeface(holder.currentCreditPrice);


            return convertView;
        }
    }
    static class ViewHolder
    {
         TextView fuelType,currentPrice,newPrice,lastModified,newCreditPrice,currentCreditPrice;
         ImageView editIV;
    }
    /**
     * Runs one of two POST requests chosen by params[0]. The results are kept in message,
     * isSuccess and rows and read back on the UI thread in onPostExecute. A new instance is
     * created for each execute call.
     */
    class FuelPriceData extends AsyncTask<String,Integer,String> {

        String message = "";
        boolean isSuccess = false;
        ArrayList<LinkedHashMap<String,String>> rows;

        String checkboxStr;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(progDialog!=null)
                progDialog.dismiss();


            progDialog = new ProgressDialog(FuelPriceActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();

            // The checkbox is read on the UI thread before the background step starts, so
            // doInBackground never touches the view.
            checkboxStr = checkBox.isSelected()?"true":"false";

        }
        @Override
        protected String doInBackground(String... params) {

            ServerResponse responseObj = new ServerResponse();

            LinkedList<NameValuePair> dataList = new LinkedList<NameValuePair>();
            // The review request always sends allUpdate "False", while the send request sends the
            // checkbox state. StoreId is appended last whichever path runs.
            if(params[0].equals("/store/FuelPricesReviewV2"))
            {
                dataList.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                dataList.add(new BasicNameValuePair("allUpdate", "False"));
            }

            else if(params[0].equals("/store/SendFuelPricesToPOSV2"))
            {
                dataList.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                dataList.add(new BasicNameValuePair("allUpdate",checkboxStr));
            }
            dataList.add(new BasicNameValuePair("StoreId", storeId));
            String response = responseObj.callPostResponse(params[0],dataList);

            try {

                // The send response is parsed as a single object. rows stays null, so
                // onPostExecute leaves the displayed list as it was.
                if(params[0].equals("/store/SendFuelPricesToPOSV2"))
                {
                    JSONObject jObj = new JSONObject(response);
                    isSuccess = jObj.optBoolean("IsSuccess");
                    message = jObj.optString("Message");
                    return null;
                }
                else {
                    JSONArray jArr = new JSONArray(response);
                    // Rows are collected into a new list here and replace posDataList on the UI
                    // thread, so reloading the review never duplicates rows.
                    rows = new ArrayList<>();
                    LinkedHashMap<Integer, Boolean> checkedState = new LinkedHashMap<Integer, Boolean>();

                    // message and isSuccess are overwritten for each element, so message ends up
                    // holding the last element's text. isSuccess is then forced to true regardless
                    // of the per-element flags. An empty array leaves message as "", so no alert
                    // appears.
                    for (int i = 0; i < jArr.length(); i++) {
                        JSONObject jObj = jArr.getJSONObject(i);
                        message = jObj.optString("Message");
                        isSuccess = jObj.optBoolean("IsSuccess");

                        LinkedHashMap<String, String> map = new LinkedHashMap<>();
                        map.put("ID", jObj.optString("ID"));
                        map.put("POSGradeName", jObj.optString("POSGradeName"));
                        map.put("CurrentSalesPrice", jObj.optString("CurrentSalesPrice"));
                        map.put("NewSalesPrice", jObj.optString("NewSalesPrice"));
                        map.put("CurrentCreditPrice", jObj.optString("CurrentCreditPrice"));
                        map.put("NewCreditPrice", jObj.optString("NewCreditPrice"));
                        map.put("DateString", jObj.optString("DateString"));

                        rows.add(map);

                        checkedState.put(i, false);
                    }
                    isSuccess = true;
                }
            } catch (JSONException e) {
                isSuccess = false;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread; rows read in the background replace the list, and the
            // adapter is told to redraw first.
            if(rows!=null) {
                posDataList.clear();
                posDataList.addAll(rows);
            }
            adapter.notifyDataSetChanged();

            if(progDialog!=null)
                progDialog.dismiss();

            // An alert appears only for a non-empty message, titled with the app name on success
            // and "Error" on failure.
            if(isSuccess)
            {
                if(!message.equals("")) {
                    MyAlertDialog.simpleMessageAlert(FuelPriceActivity.this, getString(R.string.app_name), message);
                }
            }

            else
            {
                if(!message.equals(""))
                    MyAlertDialog.simpleMessageAlert(FuelPriceActivity.this,"Error", message);
            }
        }
    }
}
