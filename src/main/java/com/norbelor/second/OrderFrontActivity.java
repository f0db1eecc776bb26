/*
 * Lists the latest orders for the session's store and opens OrderActivity either for a tapped
 * order or for a new one. Each onResume starts a ServerCall that posts the session token, parses
 * the reply as a JSON array into its own list, and hands that list to serverData on the UI thread.
 * OrderAdapter then renders from serverData. progDialog is shared by the task's pre- and
 * post-steps and by onStop, which dismisses it when the screen leaves view.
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
import com.norbelor.second.utils.TypefaceFormatter;

import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderFrontActivity extends AppCompatActivity implements View.OnClickListener
{
    DataSingleton dataSingleton;
    private ImageView backIV;
    private TextView addNewPurchaseTV;
    private static TypefaceFormatter formatter;
    private ProgressDialog progDialog;
    private ListView listview;
    private OrderAdapter purAdapter;
    private ArrayList<JSONObject> serverData;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_front_order);
        dataSingleton=DataSingleton.getSessionData(this);
        ((TextView)findViewById(R.id.two)).setText(dataSingleton.getSelectedStore());
        addNewPurchaseTV=(TextView)findViewById(R.id.addNewPurchases);
        addNewPurchaseTV.setVisibility(View.VISIBLE);
        addNewPurchaseTV.setOnClickListener(this);
        formatter= new TypefaceFormatter(this);
        ((TextView)findViewById(R.id.layTitle)).setText(DashboardActivity.sectionName);
        backIV=(ImageView)findViewById(R.id.backIV);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(this);

        // The list must exist before the adapter is attached, because getCount reads its size as
        // soon as the ListView asks.
        serverData= new ArrayList<JSONObject>();
        purAdapter=new OrderAdapter();
        listview=(ListView)findViewById(R.id.listView);
        listview.setBackgroundColor(Color.WHITE);
        listview.setAdapter(purAdapter);

    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(ConnectionDetector.isConnectedToInternet(this))
        {
            // This runs on every resume, so coming back from OrderActivity reloads the list.
            new ServerCall().execute();
        }
        else
        {
            MyAlertDialog.simpleMessageAlert(OrderFrontActivity.this, "Error", "Unable to connect, please check you internet connectivity");
        }
    }

    @Override
    public void onClick(View view)
    {
        if(view==backIV)
        {
            onBackPressed();
        }
        else if(view==addNewPurchaseTV)
        {
            // Launches with no extras, which OrderActivity treats as a new order.
            startActivity(new Intent(this, OrderActivity.class));
        }
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder
    {
        TextView date,details;
        LinearLayout otherLL;
    }

    class OrderAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return serverData.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return serverData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final JSONObject data=getItem(position);
            ViewHolder holder;
            if(convertView==null)
            {
                convertView=getLayoutInflater().inflate(R.layout.custom_purchase_row, null);
                holder=new ViewHolder();
                holder.details=(TextView)convertView.findViewById(R.id.column_four);
                holder.date=(TextView)convertView.findViewById(R.id.column_five);
                holder.otherLL=(LinearLayout)convertView.findViewById(R.id.otherLL);
                convertView.setTag(holder);
            }
            else
            {
                holder=(ViewHolder)convertView.getTag();
            }

            // Alternates row shading by position: rows 0, 2, 4 are white and rows 1, 3 are gray.
            if(position%2==0)
                convertView.setBackgroundColor(Color.WHITE);
            else
                convertView.setBackgroundColor(getResources().getColor(R.color.gray_shade_1));

            // optString yields an empty string for a missing key. Passing the name through
            // Html.fromHtml renders any markup or entities it contains.
            holder.details.setText(Html.fromHtml(data.optString("PayeeName")));
            holder.date.setText(data.optString("OrderDateStr"));

            formatter.setTypeface(holder.details);

            // A new listener is set on every bind so it captures this position's JSON; a listener
            // kept from a recycled row would open the wrong order.
            holder.otherLL.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent=new Intent(OrderFrontActivity.this, OrderActivity.class);
                    // The order travels as a JSON string under the key that OrderActivity parses,
                    // which puts it into existing-order mode.
                    intent.putExtra("JsonObject", data.toString());
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing here keeps the dialog from staying attached to a window that is no longer
        // visible.
        if(progDialog!=null)
            progDialog.dismiss();
    }

    class ServerCall extends AsyncTask<String, String, String>
    {
        int noOfPages;
        String message="";
        boolean isSuccess=false;
        /**
         * Filled on the background thread and copied into serverData only in onPostExecute, so the
         * adapter's backing list changes only on the UI thread.
         */
        ArrayList<JSONObject> fetched=new ArrayList<JSONObject>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Closes a dialog still open from an earlier call, for example after two quick
            // resumes, before replacing the reference.
            if(progDialog!=null && progDialog.isShowing())
                progDialog.dismiss();
            progDialog=new ProgressDialog(OrderFrontActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            LinkedList<NameValuePair> dataNameValuePairs = new LinkedList<NameValuePair>();
            // The session token is the only parameter sent.
            dataNameValuePairs.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));

            String response= new ServerResponse().callPostResponse("/Store/GetLatestOrders", dataNameValuePairs);

            try
            {
                // Any reply that is not a JSON array makes this throw. The exception is caught,
                // and the method returns null, which onPostExecute treats as a failure.
                JSONArray array=new JSONArray(response);
                fetched.clear();
                for(int i=0;i<array.length();i++)
                {
                    fetched.add(array.getJSONObject(i));
                }
                // The raw response is returned only as a non-null success marker; onPostExecute
                // reads the parsed rows from fetched.
                return response;
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On failure, serverData is left untouched, so the previously shown rows remain.
            if(result!=null)
            {
                serverData.clear();
                serverData.addAll(fetched);
                purAdapter.notifyDataSetChanged();
                // Alerts are skipped when the activity is finishing, so no dialog is shown on a
                // closing window.
                if(!isFinishing())
                {
                    if(serverData.size()==0)
                        MyAlertDialog.simpleMessageAlert(OrderFrontActivity.this, "Info", "No data found to show.");
                }
            }
            else
            {
                if(!isFinishing())
                    MyAlertDialog.simpleMessageAlert(OrderFrontActivity.this, "Error", "Please check your internet connectivity.");
            }
            // Runs on both paths, closing the dialog whether or not the fetch succeeded.
            progDialog.dismiss();
        }
    }

}
