/*
 * Lists every bank log entry with a per-row checkbox and sends the checked entries' keys to the
 * server as reconciled. BankLogService runs in two modes from its Boolean argument: true loads the
 * list, false posts the selected keys joined with commas. Both modes parse the same JSON shape
 * from the response, so after a save the list is rebuilt from what the server returns. On success
 * the task replaces the rows, installs a fresh all-false checkBool map and clears selectedRow
 * together, keeping row positions, checkbox states and selected keys in step.
 */
package com.norbelor.second.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.R;
import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentBankLogAll extends Fragment {
	private DetailAdapter adapter;
	private LayoutInflater inflater;
	private ArrayList<ArrayList<String>> serverData;
	private DataSingleton dataSingleton;
	private ProgressDialog progDialog;
	private ListView list;
	private static TypefaceFormatter formatter;
	public static FragmentBankLogAll fragLogAll;
	/**
	 * Checked state by row position; set from the task's map on each successful call and read by
	 * the adapter for every shown row.
	 */
	private LinkedHashMap<Integer, Boolean> checkBool;
	private TextView saveButton;
	/**
	 * DailyTransKey values of the checked rows, in click order; joined with commas when saving.
	 */
	ArrayList<String> selectedRow;

	public FragmentBankLogAll() {
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_bank, null);
		this.inflater = inflater;
		fragLogAll = this;
		dataSingleton = DataSingleton.getSessionData(getActivity());
		formatter = new TypefaceFormatter(getActivity());
		serverData = new ArrayList<ArrayList<String>>();
		selectedRow = new ArrayList<String>();

		adapter = new DetailAdapter(serverData);
		list = (ListView) rootView.findViewById(R.id.list);
		list.setAdapter(adapter);

		((LinearLayout) rootView.findViewById(R.id.optional))
				.setVisibility(View.GONE);
		((TextView) rootView.findViewById(R.id.column_one)).setText("Date");
		((TextView) rootView.findViewById(R.id.column_two))
				.setText("Reconciled(Y/N)");
		((TextView) rootView.findViewById(R.id.column_three))
				.setText("Amount");

		serverData = new ArrayList<ArrayList<String>>();
		adapter = new DetailAdapter(serverData);
		list = (ListView) rootView.findViewById(R.id.list);
		list.setAdapter(adapter);
		// Row taps do nothing; selection happens only through each row's checkbox view.
		list.setOnItemClickListener(null);
		// true makes the task load the log instead of saving.
		new BankLogService().execute(true);

		saveButton = (TextView) rootView.findViewById(R.id.saveButton);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saving needs a connection; otherwise an alert is shown and no task starts.
				if (ConnectionDetector.isConnectedToInternet(getActivity()))
					new BankLogService().execute(false);
				else
					MyAlertDialog
							.simpleMessageAlert(
									getActivity(),
									"Error",
									"Unable to connect, please check you internet connectivity");
			}
		});
		return rootView;
	}

	/**
	 * Same formatting as the register list: "1234.5" becomes "1,234.50" in an English locale, and
	 * unparsable input becomes "0.00".
	 */
	private String formatNum(String num) {
		String nFormatted = "0.00";
		try {
			Double d = Double.parseDouble(num);
			nFormatted = String.format("%,.2f", d);
		} catch (Exception e) {
		}
		return nFormatted;
	}

	public class DetailAdapter extends BaseAdapter {
		ArrayList<ArrayList<String>> data;

		public DetailAdapter(ArrayList<ArrayList<String>> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public ArrayList<String> getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			// Each row holds date, type text, formatted amount and, at index 3, the transaction
			// key sent when saving.
			final ArrayList<String> data = getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.custom_bank_logall_row,
						null);
				holder = new ViewHolder();

				holder.dateTV = (TextView) convertView
						.findViewById(R.id.column_one);
				holder.typeTV = (TextView) convertView
						.findViewById(R.id.column_two);
				holder.amountTV = (TextView) convertView
						.findViewById(R.id.column_three);
				holder.checkboxTV = (TextView) convertView
						.findViewById(R.id.checkboxTV);

				holder.checkboxTV.setSelected(false);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.dateTV.setText(data.get(0));
			holder.typeTV.setText(data.get(1));
			holder.amountTV.setText(data.get(2));
			// checkBool gets an entry for every row index the task built, so each shown position
			// has a state.
			holder.checkboxTV.setSelected(checkBool.get(position));

			// Toggle the row and keep its transaction key in the selection
			holder.checkboxTV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The listener is replaced on each bind, so a recycled view's checkbox acts on
					// the row it now shows; position and data are captured as finals for this.
					if (checkBool.get(position)) {
						checkBool.put(position, false);
						// remove drops one matching key, so a key added once on check is removed
						// once on uncheck.
						selectedRow.remove(data.get(3));
						holder.checkboxTV.setSelected(checkBool.get(position));
					} else {
						checkBool.put(position, true);
						selectedRow.add(data.get(3));
						holder.checkboxTV.setSelected(checkBool.get(position));
					}
				}
			});

			formatter.setTypeface(holder.dateTV);
			formatter.setTypeface(holder.typeTV);
			formatter.setTypeface(holder.amountTV);

			return convertView;
		}
	}

	static class ViewHolder {
		TextView dateTV, typeTV, amountTV, checkboxTV;
	}

	/**
	 * Argument true loads the log; false saves the keys in selectedRow and reads back the
	 * refreshed log.
	 */
	public class BankLogService extends AsyncTask<Boolean, Integer, String> {
		ProgressDialog dialog;
		String message = "";
		boolean isSuccess = false;
		/**
		 * Rows and checkbox states are staged here and applied on the UI thread in onPostExecute.
		 */
		ArrayList<ArrayList<String>> newData = new ArrayList<ArrayList<String>>();
		LinkedHashMap<Integer, Boolean> newBool = new LinkedHashMap<Integer, Boolean>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progDialog != null && progDialog.isShowing())
				progDialog.dismiss();

			progDialog = new ProgressDialog(getActivity());
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog
					.setIndeterminateDrawable(getResources().getDrawable(
							R.drawable.my_progress_indeterminate));
			progDialog.show();
			dialog = progDialog;
		}

		@Override
		protected String doInBackground(Boolean... params) {
			String keyVal = "";
			JSONArray array;
			String result = "";
			ServerResponse serverresponse = new ServerResponse();
			if (params[0]) {
				LinkedList<NameValuePair> paraPost = new LinkedList<NameValuePair>();
				paraPost.add(new BasicNameValuePair("SToken", dataSingleton
						.getSToken()));
				result = serverresponse.callPostResponse(
						"/store/GetBankLogAll", paraPost);
			} else {
				// For keys "11" and "12" the loop builds "11,12": a comma is added only once
				// keyVal is non-empty; with nothing selected, an empty Keys value is sent.
				for (String values : selectedRow) {
					keyVal = keyVal + (keyVal.equals("") ? "" : ",") + values;
				}

				LinkedList<NameValuePair> paraPost = new LinkedList<NameValuePair>();
				paraPost.add(new BasicNameValuePair("SToken", dataSingleton
						.getSToken()));
				paraPost.add(new BasicNameValuePair("Keys",
						keyVal));
				result = serverresponse.callPostResponse(
						"/store/SaveBankReconciled", paraPost);
				System.out.println("Keys:::::"+keyVal);
			}

			try {
				isSuccess = false;
				JSONObject obj = new JSONObject(result);
				// Each row index gets false, so after any successful call every checkbox starts
				// unchecked.
				newBool = new LinkedHashMap<Integer, Boolean>();
				obj.optString("Bank_All_End_Balance");
				// getJSONArray throws when the key is absent, which lands in the failure branch
				// and leaves the shown list and selection unchanged.
				array = obj.getJSONArray("BankRegisterAllEntry");
				for (int i = 0; i < array.length(); i++) {
					obj = array.getJSONObject(i);
					newData.add(new ArrayList<String>(Arrays.asList(
							obj.optString("DateDisp"),
							obj.optString("TransTypeFullDesc"),
							formatNum(obj.optString("Amount")),
							obj.optString("DailyTransKey"))));
					newBool.put(i, false);
				}
				isSuccess = true;

			} catch (Exception e) {
				isSuccess = false;
				message = "Unable to complete the request, please try again";
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (isSuccess) {
				serverData.removeAll(serverData);
				serverData.addAll(newData);
				// Rows, states and selection are replaced together so positions and keys stay
				// consistent.
				checkBool = newBool;
				selectedRow.clear();
				adapter.notifyDataSetChanged();
				if (!message.equals(""))
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
							.show();
			} else {
				// message is set in the failure branch, so every failure shows this alert.
				if (!message.equals(""))
					MyAlertDialog.simpleMessageAlert(getActivity(), "Error",
							message);
			}
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		}
	}
}
