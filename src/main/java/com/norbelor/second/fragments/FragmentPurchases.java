/*
 * Shows a list of purchases loaded from a server, in one of two modes chosen by the static flag
 * isUnRetailPurchase, which onCreateView and each ServerCall read. onResume resets the page marker
 * and starts a ServerCall for page 1 with 10 items. ServerCall posts the session token (plus page
 * and count in paged mode), parses the Items array on a worker thread, then on the UI thread
 * copies it into serverData, which TransAdapter renders. In paged mode the first load after
 * onResume also builds a PageAdapter with one numbered cell per page; tapping a cell loads that
 * page, and isServiceRunning blocks further taps until the request ends.
 */
package com.norbelor.second.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norbelor.second.PurchaseOldActivity;
import com.norbelor.second.R;
import com.norbelor.second.ui.HorizontalListView;
import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class FragmentPurchases extends Fragment implements OnClickListener{
	
	private PageAdapter pageAdapter;
	private TransAdapter purAdapter;
	private ArrayList<JSONObject> serverData;
	private TypefaceFormatter formatter;
	private View lastSelectedView;
	/**
	 * Shared by every instance of this fragment; it is read once in onCreateView to wire or hide
	 * the paging bar and again in each ServerCall to choose the endpoint, so it must be set before
	 * the view is created.
	 */
	public  static boolean isUnRetailPurchase;
	private LayoutInflater layoutInflater;
	private HorizontalListView paggination;
	private DataSingleton dataSingleton;
	private ListView listview;
	private ProgressDialog progDialog;
	/**
	 * isServiceRunning is true from onPreExecute to the end of onPostExecute; isAdapterChanged is
	 * set when a new PageAdapter is installed and consumed when position 0 is next drawn.
	 */
	private boolean isServiceRunning,isAdapterChanged;
	/**
	 * -1 means no page cell has been tapped since the last onResume; onPostExecute rebuilds the
	 * page strip only in that state, so page taps keep the existing strip.
	 */
	private int currentPageNum = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_purchases, null, false);
		
		layoutInflater = inflater;
		dataSingleton = DataSingleton.getSessionData(getActivity());
		formatter = new TypefaceFormatter(getActivity());
		serverData = new ArrayList<JSONObject>();
		purAdapter = new TransAdapter();
		
		listview = (ListView) v.findViewById(R.id.listView);
		listview.setBackgroundColor(Color.WHITE);
		listview.setAdapter(purAdapter);
		
		paggination = (HorizontalListView) v.findViewById(R.id.horizontalView);
		
		if(isUnRetailPurchase){
			v.findViewById(R.id.leftArrow).setOnClickListener(this);
			v.findViewById(R.id.rightArrow).setOnClickListener(this);
		}else{
			v.findViewById(R.id.bottomRL).setVisibility(View.GONE);
		}
		
		v.findViewById(R.id.datePickers).setVisibility(View.GONE);
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (ConnectionDetector.isConnectedToInternet(getActivity())) {
			// Resetting to -1 makes this reload rebuild the page strip as well as fetch page 1.
			currentPageNum = -1;
			new ServerCall().execute("1","10");
		} else {
			MyAlertDialog
					.simpleMessageAlert(getActivity(), "Error",
							"Unable to connect, please check you internet connectivity");
		}
	}
	
	/**
	 * Reads serverData directly, so notifyDataSetChanged must follow every change to that list.
	 */
	class TransAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return serverData.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return serverData.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			ViewHolder holder;
			final JSONObject data = getItem(position);
			
			if (row == null) {
				row = layoutInflater.inflate(R.layout.custom_purchase_row, null);

				holder = new ViewHolder();
				holder.details = (TextView) row.findViewById(R.id.column_four);
				holder.date = (TextView) row.findViewById(R.id.column_five);
				
				holder.otherLL = (LinearLayout) row.findViewById(R.id.otherLL);
				
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			// Set on every bind, because a recycled row keeps the colour of the position it showed
			// before.
			if (position % 2 == 0) {
				row.setBackgroundColor(Color.WHITE);
			} else {
				row.setBackgroundColor(getResources().getColor(R.color.gray_shade_1));
			}

			holder.details.setText(Html.fromHtml(data.optString("Payee")));
			holder.date.setText(data.optString("DateS"));
			
			formatter.setTypeface(holder.details);
			
			// A new listener is attached on every bind so that a recycled row opens the JSON of
			// its current position, not of an earlier one.
			holder.otherLL.setOnClickListener(new OnClickListener() {
				
				@Override
	    		public void onClick(View v) {
					Intent oldLogActivity = new Intent(getActivity(), PurchaseOldActivity.class);
					oldLogActivity.putExtra("JsonObject", data.toString());
					startActivity(oldLogActivity);
	    		}
			});
			
			return row;
		}

	}
	
	private static class ViewHolder {
		TextView details,date;
		LinearLayout otherLL;
	}
	
	class ServerCall extends AsyncTask<String, String, String>{
		
		boolean isSuccess =false;
		String message="";
		int noOfPages;
		/**
		 * Filled on the worker thread and copied into serverData only in onPostExecute, so the
		 * adapter's list is changed on the UI thread alone.
		 */
		ArrayList<JSONObject> fetchedData = new ArrayList<JSONObject>();
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isServiceRunning = true;
			
			// Closes a dialog still shown by an earlier call before the field is pointed at a new
			// one.
			if(progDialog != null && progDialog.isShowing()){
				progDialog.dismiss();
			}
			
			progDialog = new ProgressDialog(getActivity());
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog
					.setIndeterminateDrawable(getResources()
							.getDrawable(
									R.drawable.my_progress_indeterminate));
			progDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			List<NameValuePair> parameter = new LinkedList<NameValuePair>();
			ServerResponse response = new ServerResponse();
			String serverResponse = "";

			if (isUnRetailPurchase) {
				parameter.add(new BasicNameValuePair("SToken", dataSingleton
					.getSToken()));
				parameter.add(new BasicNameValuePair("Page", params[0]));
				parameter.add(new BasicNameValuePair("Count", params[1]));

				serverResponse = response.callPostResponse("/Store/GetUnRetailPurchases", parameter);
				try {
					JSONObject jsonResponse = new JSONObject(serverResponse);
					
					JSONArray jsonArray = jsonResponse.getJSONArray("Items");
					long noOfItems = jsonResponse.getLong("Count");
					// The page size here is fixed at 10 whatever count was passed; for example
					// Count 25 gives remainder 5 and 2 + 1 = 3 pages, while Count 20 gives 2.
					long reminder = noOfItems % 10;
					int items = (int) noOfItems;
					// ten items per page, a partial page counts as one more
					noOfPages = reminder > 0 ? items/10 + 1 : items/10;
					
					fetchedData.clear();
					for (int index = 0; index < jsonArray.length(); index++) {
						fetchedData.add(jsonArray.getJSONObject(index));
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A null result makes onPostExecute show the connectivity error; this covers
					// any parse failure, including a missing Items or Count key.
					return null;
				}
			} else {
				parameter.add(new BasicNameValuePair("SToken", dataSingleton
						.getSToken()));

				serverResponse = response.callPostResponse(
						"/Store/GetLastPurchases", parameter);
				try {
					JSONObject jsonResponse = new JSONObject(serverResponse);
					
					JSONArray jsonArray = jsonResponse.getJSONArray("Items");
					// The value is discarded, but getLong throws when Count is absent, sending
					// such a response to the null path below.
					jsonResponse.getLong("Count");
					
					fetchedData.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						fetchedData.add(jsonArray.getJSONObject(i));
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			
			// onPostExecute only tests this for null; the page number itself is not used there.
			return "" + params[0];
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// With no activity the fragment is detached, so views and dialogs are left alone.
			if(getActivity() == null){
				isServiceRunning = false;
				return;
			}
			
			if(result != null){
				serverData.clear();
				serverData.addAll(fetchedData);
				purAdapter.notifyDataSetChanged();
				if(serverData.size() > 0){
					if(isUnRetailPurchase && currentPageNum == -1){
						// The array holds only nulls; PageAdapter uses just its length, and labels
						// cells from their position.
						Integer[] values = new Integer[noOfPages];
						
						pageAdapter = new PageAdapter(getActivity(), values);
						paggination.setAdapter(pageAdapter);
						
						isAdapterChanged = true;
						// Raising isAdapterChanged first makes the new strip draw page 1 as
						// selected.
						pageAdapter.notifyDataSetChanged();
					}
				}else{
					if(!getActivity().isFinishing())
						MyAlertDialog.simpleMessageAlert(getActivity(), "Info", "No data found to show.");
				}
			}else{
				if(!getActivity().isFinishing())
					MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Please check your internet connectivity.");
			}
			
			progDialog.dismiss();
			isServiceRunning = false;
		}
	}
	
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.leftArrow){
			paggination.scrollToLeft();
		}else if(v.getId() == R.id.rightArrow){
			paggination.scrollToRight();
		}
	}
	
	/**
	 * Each getView call inflates a fresh cell and ignores the recycled view passed in.
	 */
	class PageAdapter extends BaseAdapter{
		
		Context context;
		Integer [] data;
		
		public PageAdapter(Context context, Integer[] data){
			this.context = context;
			this.data = data;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View view, ViewGroup arg2) {
			final View dummyView = layoutInflater.inflate(R.layout.custom_hori_row, null);
			
			TextView textView = (TextView) dummyView.findViewById(R.id.textView);
			textView.setText(""+(position+1));
			
			if(paggination.selectedItem == position)
				dummyView.setSelected(true);
			else dummyView.setSelected(false);
			
			// Position 0 is where lastSelectedView gets its first value, which the tap handler
			// below deselects; a freshly installed adapter forces this cell selected once.
			if(position == 0){
				if(dummyView.isSelected()){
					lastSelectedView = dummyView;
				}
				
				if(isAdapterChanged){
					isAdapterChanged = false;
					dummyView.setSelected(true);
					lastSelectedView = dummyView;
				}
					
			}
			
			dummyView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Taps are ignored while a request is pending, so pages cannot be requested
					// concurrently.
					if(isServiceRunning)
						return;
					
					lastSelectedView.setSelected(false);
					paggination.setSelection(position);
					dummyView.setSelected(true);
					lastSelectedView = v;
					// Cells are 0-based and pages 1-based: tapping position 2 requests page "3".
					// currentPageNum is set after execute, yet before onPostExecute reads it,
					// since that callback runs later on this same UI thread.
					new ServerCall().execute(""+(position+1),"10");
					
					currentPageNum = position;
				}
			});
			
			return dummyView;
		}

		@Override
		public int getCount() {
			return data.length;
		}

		@Override
		public Object getItem(int arg0) {
			return data[arg0];
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

	}
}
