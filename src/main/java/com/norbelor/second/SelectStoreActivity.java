/*
 * Fetches the stores available to the session's token, shows them in a list, and switches the
 * session to the store the user taps. Each onStart runs StoresList, which posts the token to
 * "/login/GetStoresV2", keeps one map per store in DataSingleton, and fills the adapter with "name
 * displayId" labels in the same order. A tap copies that position's map into DataSingleton's
 * selected-store fields and runs ChangeStore with the ID, CCode and AppURL. On success ChangeStore
 * opens DashboardActivity; on failure it shows a toast. The tap listener is removed while
 * ChangeStore runs and restored when it ends.
 */
package com.norbelor.second;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.ServerResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectStoreActivity extends Activity {

	private ListView listView;

	/**
	 * Filled on the background thread and read in onPostExecute to fill the adapter.
	 */
	private LinkedList<String> storeName;
	private ArrayAdapter<String> adapter;
	private DataSingleton dataSingleton;
	private ProgressDialog progDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_store);

		adapter = new ArrayAdapter<String>(this, R.layout.custom_store_row,
				R.id.titleName);

		TextView layTitleTV = (TextView) findViewById(R.id.layTitle);
		layTitleTV.setText("Select Store");

		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				// position indexes getStoresList() directly, which works because the adapter
				// labels and the map list are built in the same loop order.
				dataSingleton.setSelectedStore(dataSingleton.getStoresList()
						.get(position)
						.get("StoreName"));
				dataSingleton.setSelectedStoreID(dataSingleton.getStoresList()
						.get(position)
						.get("ID"));
				dataSingleton.setSelectedStoreDisplayID(dataSingleton.getStoresList()
						.get(position)
						.get("DisplayID"));
				dataSingleton.setSelectedStoreCCode(dataSingleton.getStoresList()
						.get(position)
						.get("CCode"));
				// IsNew is stored in the map as the text "true" or "false" and parsed back here.
				dataSingleton.setSelectedStoreIsNew(Boolean.parseBoolean(dataSingleton.getStoresList()
						.get(position)
						.get("IsNew")));
				dataSingleton.setSelectedStoreAppUrl(dataSingleton.getStoresList()
						.get(position)
						.get("AppURL"));
				// The array order (ID, CCode, AppURL) must match params[0..2] in
				// ChangeStore.doInBackground.
				new ChangeStore().execute(new String[]{dataSingleton.getSelectedStoreID(),
						dataSingleton.getSelectedStoreCCode(), dataSingleton.getSelectedStoreAppUrl()});
			}
		});

		dataSingleton=DataSingleton.getSessionData(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, including a return from another activity, so the list is rebuilt
		// each time.
		new StoresList().execute();
	}

	private class StoresList extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Closes any dialog left by an earlier task before a new one replaces the field.
			if (progDialog != null) {
				progDialog.dismiss();
			}
			progDialog = new ProgressDialog(SelectStoreActivity.this);
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.my_progress_indeterminate));
			progDialog.show();
			// Cleared on the UI thread before loading so old labels are not kept alongside the new
			// ones.
			adapter.clear();
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));

			String result = new ServerResponse().callPostResponse(
					"/login/GetStoresV2", nameValuePairs);
			try {
				JSONArray jsonArray = new JSONArray(result);

				// The list is replaced only after the array has parsed; if parsing fails at that
				// first step, storeName keeps the previous run's list (null on the first run).
				storeName = new LinkedList<String>();
				JSONObject json_data;

				ArrayList<LinkedHashMap<String, String>> storeList = new ArrayList<LinkedHashMap<String, String>>();
				for (int i = 0; i < jsonArray.length(); i++) {
					LinkedHashMap<String, String> map1 = new LinkedHashMap<String, String>();

					json_data = jsonArray.getJSONObject(i);
					String id = json_data.optString("ID");
					String cCode = json_data.optString("CCode");
					String name = json_data.optString("StoreName");
					String displayId = json_data.optString("DisplayID");
					String appURL = json_data.optString("AppURL");

					// optBoolean gives false when IsNew is missing or not a boolean.
					Boolean isNew =json_data.optBoolean("IsNew");
					map1.put("ID", id);
					map1.put("CCode", cCode);
					map1.put("StoreName", name);
					map1.put("IsNew", String.valueOf(isNew));
					map1.put("DisplayID", displayId);
					map1.put("AppURL", appURL);
					storeList.add(map1);
					// A store named "Main" with DisplayID "12" is labelled "Main 12".
					String str = String.format("%s %s", name, displayId);
					storeName.add(str);
				}
				// Replaces the singleton's list only after every element has been read.
				dataSingleton.setStoresList(storeList);
			} catch (JSONException e) {
				e.printStackTrace();
				// This non-null result is shown as a toast in onPostExecute.
				return "Unable to load stores.";
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (storeName != null) {
				for (String strStr : storeName) {
					adapter.add(strStr);
				}
			}

			adapter.notifyDataSetChanged();

			if (result != null) {
				Toast.makeText(SelectStoreActivity.this, result,
						Toast.LENGTH_SHORT).show();
			}

			if (progDialog != null) {
				progDialog.dismiss();
			}
		}
	}

	/**
	 * Reports its outcome through isSuccess and message; the return value is always null.
	 */
	class ChangeStore extends AsyncTask<String, Integer, String> {

		boolean isSuccess;
		String message;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Removing the listener stops further taps from starting more store changes while this
			// one runs.
			listView.setOnItemClickListener(null);
			if (progDialog != null) {
				progDialog.dismiss();
			}
			progDialog = new ProgressDialog(SelectStoreActivity.this);
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.my_progress_indeterminate));
			progDialog.show();

		}

		@Override
		protected String doInBackground(String... params) {

			List<NameValuePair> data = new LinkedList<NameValuePair>();
			System.out.println("StoreID=====>"+ params[0]);
			data.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
			data.add(new BasicNameValuePair("StoreId", params[0]));
			data.add(new BasicNameValuePair("CCode", params[1]));

			// Unlike the other calls, this one passes the selected store's AppURL ahead of the
			// path.
			String result = new ServerResponse().callPostResponse(params[2],
					"/store/ChangeV2", data);

			try {
				JSONObject jsonObject = new JSONObject(result);
				isSuccess = jsonObject.optBoolean("IsSuccess");
				message = jsonObject.optString("Message");
			} catch (Exception e) {
				e.printStackTrace();
				message = "Unable to change store.";
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (isSuccess) {

				Intent intent = new Intent(SelectStoreActivity.this, DashboardActivity.class);
				startActivity(intent);
				// Finishing means Back from the dashboard does not return to this list.
				finish();
			} else {
				Toast.makeText(SelectStoreActivity.this, message,
						Toast.LENGTH_SHORT).show();
			}

			// Restores the same tap handling as onCreate, on success and on failure alike.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					dataSingleton.setSelectedStore(dataSingleton.getStoresList().get(position).get("StoreName"));
					dataSingleton.setSelectedStoreID(dataSingleton.getStoresList()
							.get(position)
							.get("ID"));
					dataSingleton.setSelectedStoreDisplayID(dataSingleton.getStoresList()
							.get(position)
							.get("DisplayID"));
					dataSingleton.setSelectedStoreCCode(dataSingleton.getStoresList()
							.get(position)
							.get("CCode"));
					dataSingleton.setSelectedStoreIsNew(Boolean.parseBoolean(dataSingleton.getStoresList()
							.get(position)
							.get("IsNew")));
					dataSingleton.setSelectedStoreAppUrl(dataSingleton.getStoresList()
							.get(position)
							.get("AppURL"));

					new ChangeStore().execute(new String[]{dataSingleton.getSelectedStoreID(),
							dataSingleton.getSelectedStoreCCode(), dataSingleton.getSelectedStoreAppUrl()});
				}
			});

			if (progDialog != null) {
				progDialog.dismiss();
			}
		}
	}

}
