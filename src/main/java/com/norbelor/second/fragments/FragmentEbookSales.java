/*
 * Shows a sales review for a chosen date as a four-column table of label, daily, monthly and
 * over/short values. onCreateView builds the header, shows today's date in dateTV and starts a
 * SalesReviewService fetch. Tapping the date opens a picker, and any later change to dateTV's text
 * starts another fetch when a connection is available. The task reads the date on the UI thread,
 * posts it with the session token, and turns the JSON reply into five string rows. onPostExecute
 * then refills serverData, the list shared with DetailAdapter, and refreshes the list view.
 */
package com.norbelor.second.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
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
import com.norbelor.second.utils.DateDialog;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FragmentEbookSales extends Fragment
{

	private ListView list;
	private LayoutInflater inflater;
	/**
	 * The adapter holds this same list instance, so it must be changed in place and never
	 * reassigned, or the adapter would keep showing the old list.
	 */
	private ArrayList<ArrayList<String>> serverData;
	private DetailAdapter adapter;
	/**
	 * Shared by every fetch task; each new task dismisses a dialog that is still showing before
	 * creating its own.
	 */
	private ProgressDialog progDialog;
	/**
	 * Static handle to the current instance, set in onCreateView and cleared in onDestroy only
	 * while it still points at this fragment.
	 */
	public static FragmentEbookSales fragSales;
	private TextView dateTV;
	private DataSingleton dataSingleton;
	/**
	 * Static and replaced on each onCreateView; getView uses it to style every cell.
	 */
	private static TypefaceFormatter formatter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_ebook, null);
		this.inflater = inflater;
		fragSales = this;
		dataSingleton=DataSingleton.getSessionData(getActivity());
		formatter=new TypefaceFormatter(this.getActivity());
		serverData = new ArrayList<ArrayList<String>>();
		dateTV = (TextView) view.findViewById(R.id.dateText);
		
		adapter = new DetailAdapter(serverData);
		list = (ListView) view.findViewById(R.id.list);
		list.setAdapter(adapter);

		view.findViewById(R.id.listTopLayout).setVisibility(View.VISIBLE);

		// The header weights 0.3, 0.25, 0.25 and 0.2 sum to 1 and match the weights set on each
		// row in getView, so header and row columns line up.
		TextView columnOne = (TextView) view.findViewById(R.id.column_one);
		TextView columnTwo = (TextView) view.findViewById(R.id.column_two);
		TextView columnThree = (TextView) view.findViewById(R.id.column_three);
		TextView columnFour = (TextView) view.findViewById(R.id.column_four);

		columnOne.setText("Fuel Type");
		columnTwo.setText("Daily");
		columnThree.setText("Monthly");
		columnFour.setText("Ov/Sh");

		((LinearLayout.LayoutParams) columnOne.getLayoutParams()).weight = 0.3f;
		((LinearLayout.LayoutParams) columnTwo.getLayoutParams()).weight = 0.25f;
		((LinearLayout.LayoutParams) columnThree.getLayoutParams()).weight = 0.25f;
		((LinearLayout.LayoutParams) columnFour.getLayoutParams()).weight = 0.2f;


		Calendar cal = Calendar.getInstance();
		// The same pattern is given to the date picker, and the displayed text is sent unchanged
		// as the request's Date value.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd yyyy", Locale.getDefault());
		dateTV.setText(sdf.format(cal.getTime()));
		
		dateTV.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// This only opens the picker; the reload is started by the TextWatcher when
				// dateTV's text changes.
				DateDialog.createDatePicker(dateTV, getActivity(), "EEE, MMM dd yyyy");
			}
		});
		
		// Reload the sales review whenever a new date is picked
		dateTV.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
				// The initial setText runs before this watcher is attached, so it starts no fetch;
				// the first load comes from the explicit call after the watcher is set up.
				if(ConnectionDetector.isConnectedToInternet(getActivity()))
				{
					new SalesReviewService().execute();
				}
				else
				{
					MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, Please check your internet connectivity");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				
			}
		});
		
		if(ConnectionDetector.isConnectedToInternet(getActivity()))
		{
			new SalesReviewService().execute();
		}
		else
		{
			MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, Please check your internet connectivity");
		}
		
		
		return view;
	}


	

	/**
	 * Keeps a row's views in the convertView tag so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder
	{
		LinearLayout parentLL;
		TextView labelTV;
		TextView dailyTV;
		TextView monthlyTV;
		TextView ovShTV;
	}

	public class DetailAdapter extends BaseAdapter
	{

		ArrayList<ArrayList<String>> data;

		public DetailAdapter(ArrayList<ArrayList<String>> data)
		{
			this.data = data;
		}

		@Override
		public int getCount()
		{
			return data.size();
		}

		@Override
		public ArrayList<String> getItem(int pos)
		{
			return data.get(pos);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Each row is [label, type code, daily, monthly, ov/sh], the order built in
			// doInBackground.
			final ArrayList<String> row = getItem(position);
			// Weights are set only when a row is inflated, because a recycled view keeps its
			// layout params.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.custom_pos_row, null);

				holder = new ViewHolder();

				holder.labelTV = (TextView) convertView.findViewById(R.id.column_one);
				holder.dailyTV = (TextView) convertView.findViewById(R.id.column_two);
				holder.monthlyTV = (TextView) convertView.findViewById(R.id.column_three);
				holder.ovShTV = (TextView) convertView.findViewById(R.id.column_four);
				holder.parentLL = (LinearLayout) convertView.findViewById(R.id.parentLL);

				((LinearLayout.LayoutParams) holder.labelTV.getLayoutParams()).weight = 0.3f;
				((LinearLayout.LayoutParams) holder.dailyTV.getLayoutParams()).weight = 0.25f;
				((LinearLayout.LayoutParams) holder.monthlyTV.getLayoutParams()).weight = 0.25f;
				((LinearLayout.LayoutParams) holder.ovShTV.getLayoutParams()).weight = 0.2f;

				convertView.setTag(holder);

			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// Row type: 1 = plain row, 2 = highlighted bold total row
			switch (Integer.parseInt(row.get(1)))
			{
				// Both cases set the background explicitly, because a recycled view may last have
				// shown the other row type.
				case 1:
					holder.parentLL.setBackgroundColor(getResources().getColor(R.color.white));
					holder.labelTV.setText(row.get(0));
					holder.dailyTV.setText(row.get(2));
					holder.monthlyTV.setText(row.get(3));
					holder.ovShTV.setText(row.get(4));
					
					formatter.setTypeface(holder.labelTV);
					formatter.setTypeface(holder.dailyTV);
					formatter.setTypeface(holder.monthlyTV);
					formatter.setTypeface(holder.ovShTV);
					break;

				case 2:
					holder.parentLL.setBackgroundColor(getResources().getColor(R.color.gray_shade_11));
					holder.labelTV.setText(Html.fromHtml("<b>" + "<font color='" + "#0000000" + "'>" + row.get(0) + "</font></b>"));
					holder.dailyTV.setText(Html.fromHtml("<b>" + "<font color='" + "#0000000" + "'>" + row.get(2) + "</font></b>"));
					holder.monthlyTV.setText(Html.fromHtml("<b>" + "<font color='" + "#0000000" + "'>" + row.get(3) + "</font></b>"));
					holder.ovShTV.setText(Html.fromHtml("<b>" + "<font color='" + "#0000000" + "'>" + row.get(4) + "</font></b>"));
					
					formatter.setTypeface(holder.labelTV);
					formatter.setTypeface(holder.dailyTV);
					formatter.setTypeface(holder.monthlyTV);
					formatter.setTypeface(holder.ovShTV);
					break;
			}
			return convertView;
		}
	}

	public class SalesReviewService extends AsyncTask<String, Integer, String>
	{
		/**
		 * The task's own reference to the dialog it opened, so onPostExecute closes that dialog
		 * even after a later task has replaced progDialog.
		 */
		ProgressDialog dialog;

		String message = "";
		boolean isSuccess = false;
		String dateStr = "";
		ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (progDialog != null && progDialog.isShowing())
				progDialog.dismiss();

			progDialog = new ProgressDialog(getActivity());
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
			progDialog.show();
			dialog = progDialog;

			// The date is read here on the UI thread because doInBackground must not touch views.
			dateStr = dateTV.getText().toString();

		}

		@Override
		protected String doInBackground(String... params)
		{
			LinkedList<NameValuePair> values = new LinkedList<>();
			values.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
			values.add(new BasicNameValuePair("Date", dateStr));

			ServerResponse response = new ServerResponse();
			// If the reply is null or is not a JSON object, the JSONObject constructor below
			// throws, and the catch reports the failure.
			String jsonString = response.callPostResponse("/store/GetSaleReview", values);
			System.out.println("Response=====>" + jsonString);

			try
			{
				isSuccess = false;
				JSONObject obj = new JSONObject(jsonString);

				// The rows are built in a task-local list. The adapter's list is refilled in place
				// on the UI thread in onPostExecute, followed by notifyDataSetChanged.
				rows.removeAll(rows);

				// optString returns an empty string for a missing key, so a missing value is shown
				// as "$". For example, DailySales_Daily "1234.5" is shown as "$1,234.50".
				rows.add(new ArrayList<String>(Arrays.asList("Daily Sales", "1", formatNumCurr(obj.optString("DailySales_Daily")), formatNumCurr(obj.optString("DailySales_Monthly")), formatNum(obj.optString("DailySales_OvSh")))));
				rows.add(new ArrayList<String>(Arrays.asList("Deli Sales", "1", formatNumCurr(obj.optString("DeliSales_Daily")), formatNumCurr(obj.optString("DeliSales_Monthly")), formatNum(obj.optString("DeliSales_OvSh")))));
				rows.add(new ArrayList<String>(Arrays.asList("Total", "2", formatNumCurr(obj.optString("TotalSales_Daily")), formatNumCurr(obj.optString("TotalSales_Monthly")), formatNum(obj.optString("TotalSales_OvSh")))));
				// Gallons are shown as sent, without currency formatting. This row and the Lottery
				// row have no over/short value.
				rows.add(new ArrayList<String>(Arrays.asList("Fuel Gallons", "1", (obj.optString("FuelGallons_Daily")), (obj.optString("FuelGallons_Monthly")), "")));
				rows.add(new ArrayList<String>(Arrays.asList("Lottery", "1", formatNumCurr(obj.optString("Lottery_Daily")), formatNumCurr(obj.optString("Lottery_Monthly")), "")));

				isSuccess = true;

			} catch (Exception e)
			{
				isSuccess = false;
				message = "Unable to load the sales review, please try again";
				e.printStackTrace();
			}

			// Results reach onPostExecute through the isSuccess, message and rows fields, not
			// through the return value.
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			if (isSuccess)
			{
				// The list is cleared and refilled rather than replaced, because the adapter holds
				// this same instance.
				serverData.removeAll(serverData);
				serverData.addAll(rows);
				adapter.notifyDataSetChanged();
				if (!message.equals(""))
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}
			else
			{
				// message is set only in doInBackground's catch, so the alert shows the
				// load-failure text.
				if (!message.equals(""))
					MyAlertDialog.simpleMessageAlert(getActivity(), "Error", message);
			}

			// The dialog is dismissed on both success and failure.
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		}

	}
	
	/**
	 * Formats the value with thousands separators in the default locale and two decimals, then
	 * adds a "$" prefix. For example, "1234.5" becomes "$1,234.50". If parsing fails, the text is
	 * returned unchanged with the prefix, so "" becomes "$".
	 */
	private String formatNumCurr(String num)
	{
		try
		{
			double amount=Double.parseDouble(num);
			num=String.format("%,.2f", amount);
		}
		catch (Exception e){}
		return "$"+num;
	}
	
	/**
	 * Formats like formatNumCurr but adds no "$". Text that does not parse is returned unchanged,
	 * so "-12" becomes "-12.00" and "" stays "".
	 */
	private String formatNum(String num)
	{
		try
		{
			double amount=Double.parseDouble(num);
			num=String.format("%,.2f", amount);
		}
		catch (Exception e){}
		return num;
	}

	@Override
	public void onDestroy() {
		// Clears the static handle only if it still points at this fragment, so a newer instance's
		// handle is kept.
		if (fragSales == this)
			fragSales = null;
		super.onDestroy();
	}
}
