/*
 * Loads inventory counts for the session's store and commits them with a chosen adjustment reason
 * and date. On create, a reasons request fills the spinner and then starts an inventory request,
 * which fills the list. Both requests post the session token from DataSingleton and parse a JSON
 * array with Gson. The commit button checks that there are rows and a selected reason. It then
 * posts the token, the displayed date text and the chosen reason ID. On success it returns
 * RESULT_OK and closes.
 */
package com.norbelor.second;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norbelor.second.model.AdjustmentReasons;
import com.norbelor.second.model.Inventory;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.ServerResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryCountDetailActivity extends AppCompatActivity implements View.OnClickListener {

	private ImageView backIV;
	/**
	 * Session data whose SToken is sent with every request in this activity.
	 */
	private DataSingleton data;
	/**
	 * year, month and day hold the date shown in dateTv; month is zero-based as in Calendar, so
	 * the text adds one.
	 */
	private int year;
	private int month;
	private int day;
	private TextView dateTv;
	/**
	 * Filtered reason list set by prepareResonSpinner; it stays null until the reasons request
	 * completes.
	 */
	private ArrayList<AdjustmentReasons> reasonsData;
	/**
	 * Created by the reasons task's onPreExecute and reused by the inventory and commit tasks.
	 */
	private ProgressDialog progDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inventory_count_detail);

		data = DataSingleton.getSessionData(InventoryCountDetailActivity.this);

		((TextView) findViewById(R.id.layTitle)).setText("View Counts");
		backIV = (ImageView) findViewById(R.id.backIV);
		backIV.setVisibility(View.VISIBLE);
		backIV.setOnClickListener(this);

		setDatePicker();
		// The reasons request runs first, and its onPostExecute starts the inventory request. The
		// progress dialog stays up across both and is dismissed when the inventory request ends.
		getResonsFromWeb();
	}

	private void getResonsFromWeb() {
		class GetResonseTask extends
				AsyncTask<Void, ArrayList<AdjustmentReasons>, ArrayList<AdjustmentReasons>> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progDialog = new ProgressDialog(InventoryCountDetailActivity.this);
				progDialog.setTitle("Loading");
				progDialog.setMessage("Please wait...");
				progDialog.setIndeterminateDrawable(getResources().getDrawable(
						R.drawable.my_progress_indeterminate));
				progDialog.show();
			}

			@Override
			protected ArrayList<AdjustmentReasons> doInBackground(Void... params) {
				List<NameValuePair> postParam = new LinkedList<NameValuePair>();
				ArrayList<AdjustmentReasons> reasons = new ArrayList<AdjustmentReasons>();
				postParam.add(new BasicNameValuePair("SToken", data.getSToken()));

				ServerResponse response = new ServerResponse();
				String jsonResponse = response.callPostResponse("/Store/GetAdjustmentReasons", postParam);
				Gson gson = new Gson();
				Type listType = new TypeToken<ArrayList<AdjustmentReasons>>() {}.getType();

				reasons = gson.fromJson(jsonResponse, listType);

				return reasons;
			}

			@Override
			protected void onPostExecute(ArrayList<AdjustmentReasons> reasonsList) {
				super.onPostExecute(reasonsList);
				
				// If the activity is finishing, the chain stops here and the inventory request is
				// never started.
				if (isFinishing()) return;
				
				prepareResonSpinner(reasonsList);
				getAllInventoryList();
			}
		}

		new GetResonseTask().execute();
	}

	/**
	 * Removes reasons with a null or empty Name from the given list in place and shows the rest.
	 * For [A, "", B], index 1 is removed, i steps back to 0, and the loop then checks B at index
	 * 1, leaving [A, B].
	 */
	public void prepareResonSpinner(ArrayList<AdjustmentReasons> reasonsData) {
		Spinner spinner = (Spinner) findViewById(R.id.reasonSpinner);
		if (reasonsData == null)
			reasonsData = new ArrayList<AdjustmentReasons>();
		ArrayList<String> reasonNames = new ArrayList<String>(reasonsData.size());

		for (int i = 0; i < reasonsData.size(); i++) {
			if (reasonsData.get(i).Name == null || reasonsData.get(i).Name.isEmpty()) {
				reasonsData.remove(i);
				// Steps back because the element after the removed one has shifted into slot i and
				// must be checked next.
				i--;
			}
		}

		for (int i = 0; i < reasonsData.size(); i++) {
			reasonNames.add(reasonsData.get(i).Name);
		}

		// Keeping the filtered list lets the spinner position in CommitTask pick the matching reason ID.
		this.reasonsData = reasonsData;

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, reasonNames);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
	}

	private void setDatePicker() {

		// The picker starts at today's date in the device's default time zone.
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);

		ImageView btnshow = (ImageView) findViewById(R.id.img);

		btnshow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens at the last chosen date, because pickerListener updates these
				// fields.
				new DatePickerDialog(InventoryCountDetailActivity.this, pickerListener, year, month,
						day).show();
			}
		});

		dateTv = (TextView) findViewById(R.id.dateText);
		// The format is M-D-YYYY with no zero padding; month index 2 with day 5 starts "3-5-".
		// This text is sent as Date by CommitTask.
		dateTv.setText(new StringBuilder().append(month + 1).append("-").append(day).append("-")
				.append(year).append(""));
	}

	DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {

		// Stores the picked date so the dialog reopens at it, and rewrites dateTv in the same
		// M-D-YYYY form.
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;

			dateTv.setText(new StringBuilder().append(month + 1).append("-").append(day).append("-")
					.append(year).append(""));
		}
	};

	private void getAllInventoryList() {

		// Has no onPreExecute of its own and relies on the dialog that the reasons task is already
		// showing.
		class GetUPCTask extends AsyncTask<Void, ArrayList<Inventory>, ArrayList<Inventory>> {

			@Override
			protected ArrayList<Inventory> doInBackground(Void... params) {
				List<NameValuePair> postParam = new LinkedList<NameValuePair>();
				ArrayList<Inventory> upcList = new ArrayList<Inventory>();
				postParam.add(new BasicNameValuePair("SToken", data.getSToken()));

				ServerResponse response = new ServerResponse();
				String jsonResponse = response.callPostResponse("/Store/ViewInvItemCount", postParam);
				Gson gson = new Gson();
				Type listType = new TypeToken<ArrayList<Inventory>>() {}.getType();
				// A null or empty result reaches prepareUPCTable, which then leaves the list
				// without an adapter.
				upcList = gson.fromJson(jsonResponse, listType);

				return upcList;
			}

			@Override
			protected void onPostExecute(ArrayList<Inventory> upcList) {
				super.onPostExecute(upcList);
				
				if (isFinishing()) return;
				
				if (progDialog.isShowing()) {
					progDialog.dismiss();
				}
				prepareUPCTable(upcList);
			}

		}

		new GetUPCTask().execute();
	}

	/**
	 * Caches a row's three text views in the row's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	static class ViewHolder {
		TextView upc;
		TextView qty;
		TextView desc;
	}

	public class DetailAdapter extends BaseAdapter {

		ArrayList<Inventory> data;

		public DetailAdapter(ArrayList<Inventory> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return this.data.size();
		}

		@Override
		public Inventory getItem(int position) {
			return this.data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A null convertView means a new row is inflated and its holder attached; otherwise the
		 * recycled row's holder is reused and only the texts change.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final Inventory rowData = getItem(position);
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = View.inflate(InventoryCountDetailActivity.this,
						R.layout.inventory_count_row, null);
				viewHolder = new ViewHolder();
				viewHolder.upc = (TextView) convertView.findViewById(R.id.column_one);
				viewHolder.desc = (TextView) convertView.findViewById(R.id.column_two);
				viewHolder.qty = (TextView) convertView.findViewById(R.id.column_three);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.upc.setText(rowData.UPC);
			viewHolder.desc.setText(rowData.ItemDesc);
			viewHolder.qty.setText(rowData.InvQty);

			return convertView;
		}
	}

	private void prepareUPCTable(ArrayList<Inventory> upcList) {

		// An empty or null result leaves the list without an adapter. The check in
		// onCommitButtonClicked depends on this.
		if (upcList == null || upcList.size() == 0)
			return;

		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(new DetailAdapter(upcList));
	}

	@Override
	public void onClick(View v) {
		if (v == backIV)
			onBackPressed();
	}

	public void onCommitButtonClicked(View btn) {
		
		if (((ListView) findViewById(R.id.list)).getAdapter() == null) {
			Toast.makeText(InventoryCountDetailActivity.this, "No inventory to commit", Toast.LENGTH_SHORT).show();
			return;
		}

		// getSelectedItemPosition returns a negative value when the spinner has no items, for
		// example when every reason was filtered out.
		if (((Spinner) findViewById(R.id.reasonSpinner)).getSelectedItemPosition() < 0) {
			Toast.makeText(InventoryCountDetailActivity.this, "No reason selected", Toast.LENGTH_SHORT).show();
			return;
		}

		class CommitTask extends AsyncTask<Void, Boolean, Boolean> {
			private String msg = "";

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The dialog exists here: a set adapter means GetUPCTask finished, and that task
				// only starts after the reasons task created the dialog.
				progDialog.show();
			}

			@Override
			protected Boolean doInBackground(Void... arg0) {
				Spinner spinner = (Spinner) findViewById(R.id.reasonSpinner);
				List<NameValuePair> postParam = new LinkedList<NameValuePair>();
				postParam.add(new BasicNameValuePair("SToken", data.getSToken()));
				postParam.add(new BasicNameValuePair("Date", (String) dateTv.getText()));
				// The spinner position is the index into reasonsData, since both were built in the
				// same order.
				postParam.add(new BasicNameValuePair("ReasonId", reasonsData
						.get(spinner.getSelectedItemPosition()).ID));
				ServerResponse response = new ServerResponse();
				String jsonResponse = response.callPostResponse("/Store/CommitInvCount", postParam);

				// Stays false if the response is not valid JSON; optBoolean gives false and
				// optString gives an empty string when a key is missing.
				boolean success = false;

				try {
					JSONObject obj = new JSONObject(jsonResponse);
					success = obj.optBoolean("IsSuccess");
					msg = obj.optString("Message");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return success;
			}

			@Override
			protected void onPostExecute(Boolean b) {
				super.onPostExecute(b);
				
				if (isFinishing()) return;
				
				if (progDialog.isShowing()) {
					progDialog.dismiss();
				}
				// b is never null, because doInBackground returns a boxed primitive.
				if (b) {
					if (msg.isEmpty())
						Toast.makeText(InventoryCountDetailActivity.this,
								"commit count successfully", Toast.LENGTH_LONG).show();
					else
						Toast.makeText(InventoryCountDetailActivity.this, msg, Toast.LENGTH_LONG)
								.show();
					// RESULT_OK tells the calling activity that the commit succeeded; a failure
					// keeps this screen open so the user can retry.
					setResult(RESULT_OK);
					finish();
				} else {
					if (msg.isEmpty())
						Toast.makeText(InventoryCountDetailActivity.this, "commit count failed",
								Toast.LENGTH_LONG).show();
					else
						Toast.makeText(InventoryCountDetailActivity.this, msg, Toast.LENGTH_LONG)
								.show();
				}
			}

		}
		new CommitTask().execute();
	}
}
