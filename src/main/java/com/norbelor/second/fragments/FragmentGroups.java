/*
 * Shows price or promo groups, chosen by the static isPrice flag, in a searchable list, and lets
 * the user create groups and open a group's details. GroupService loads the list when the view is
 * built and posts new groups. Loaded groups go into serverData and groups created here go into
 * recentAddedList. adapterList is the filtered join of both, recent first, and it is what
 * DetailAdapter draws. Typing in the search field filters on a worker thread and posts the result
 * back to the main thread. Coming back from the details screen updates a group's item count in
 * place and filters again.
 */
package com.norbelor.second.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.GroupDetailsActivity;
import com.norbelor.second.R;
import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;
import com.norbelor.second.utils.UtilityFunctions;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentGroups extends Fragment implements OnClickListener {

	/**
	 * serverData holds the groups from the last parsed list fetch, recentAddedList the groups
	 * created since the view was built, and adapterList the filtered join of both that the adapter
	 * reads directly; adapterList is only changed on the main thread.
	 */
	private ArrayList<JSONObject> serverData,recentAddedList,adapterList;

	private DataSingleton dataSingleton;

	/**
	 * Static, so all instances share it; it is replaced each time a view is built.
	 */
	private static TypefaceFormatter formatter;

	/**
	 * Refers to the fragment whose view was built last; onDestroy clears it only while it still
	 * refers to that instance, so a newer instance's reference survives.
	 */
	public static FragmentGroups fragGroups;

	private ListView list;

	private DetailAdapter adapter;

	/**
	 * Read when the view is built for the labels, in the create dialog, and in every GroupService
	 * request to pick the endpoint.
	 */
	public static boolean isPrice;

	private EditText searchET;

	private ImageView cancelFilterIV;

	private TextView createNewGroupTV;

	/**
	 * Shared by all GroupService tasks: each task dismisses the previous dialog before it shows
	 * its own, so at most one spinner is up.
	 */
	private ProgressDialog progDialog;

	/**
	 * Kept from onCreateView so DetailAdapter can inflate rows.
	 */
	private LayoutInflater inflater;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_groups, null);
		this.inflater = inflater;
		fragGroups = this;
		dataSingleton = DataSingleton.getSessionData(getActivity());
		formatter = new TypefaceFormatter(getActivity());
		serverData = new ArrayList<JSONObject>();
		recentAddedList = new ArrayList<JSONObject>();
		adapterList = new ArrayList<JSONObject>();

		if(isPrice){
			((TextView) rootView.findViewById(R.id.column_four)).setText("Price Group");
		}else{
			((TextView) rootView.findViewById(R.id.column_four)).setText("Promo Group");
		}
		((TextView) rootView.findViewById(R.id.column_five)).setText("# Items");


		cancelFilterIV = (ImageView) rootView.findViewById(R.id.cancelFilterTV);
		createNewGroupTV = (TextView) rootView.findViewById(R.id.createNewGroupTV);
		searchET = (EditText) rootView.findViewById(R.id.searchET);
		
		

		
		if(isPrice){
			createNewGroupTV.setText("Create new price group");
		}else{
			createNewGroupTV.setText("Create new promo group");
		}
		
		// The adapter holds adapterList itself, so every clear and addAll followed by
		// notifyDataSetChanged redraws the list.
		adapter = new DetailAdapter(adapterList);
		list = (ListView) rootView.findViewById(R.id.list);
		list.setAdapter(adapter);
		
		cancelFilterIV.setOnClickListener(this);
		createNewGroupTV.setOnClickListener(this);
		
		new FilteringHandler();
		
		searchET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count) {	
				// The text and both lists are copied here on the main thread, so the worker thread
				// reads fixed snapshots while the real lists may change.
				final String query = s.toString();
				final ArrayList<JSONObject> recent = new ArrayList<JSONObject>(recentAddedList);
				final ArrayList<JSONObject> groups = new ArrayList<JSONObject>(serverData);
				new Thread(new Runnable() {
					@Override
					public void run() {
						final ArrayList<JSONObject> list = new ArrayList<JSONObject>();
						// Matching is a case-insensitive substring test on GroupName: the query
						// "pro" keeps "Promo Fruit" and "Produce". An empty query keeps every
						// group, recent ones first.
						if(query.length()!=0){
							for(JSONObject object : recent){
								if((object.optString("GroupName").toLowerCase()).contains(query.toLowerCase()))
									list.add(object);
							}
							for(JSONObject object : groups){
								if((object.optString("GroupName").toString()).toLowerCase().contains(query.toLowerCase()))
									list.add(object);
							}
						}else{
							list.addAll(recent);
							list.addAll(groups);
						}
						// The result is posted back to the main thread; if the user has typed
						// since, the field no longer equals query and this stale result is
						// dropped, so only the latest query is shown.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								if(!query.equals(searchET.getText().toString()))
									return;
								adapterList.clear();
								adapterList.addAll(list);
								adapter.notifyDataSetChanged();
							}
						});
					}
				}).start();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Request 1 loads the group list; offline, the list stays empty.
		if (ConnectionDetector.isConnectedToInternet(getActivity())) {
			new GroupService().execute(1);
		}else {
			MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
		}

		return rootView;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.cancelFilterTV:
			// Clearing the text fires the TextWatcher with an empty query, which brings back the
			// full list.
			searchET.setText("");
			break;
			
		case R.id.createNewGroupTV:
			createNewGroupDialog();
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 333 writes SCAN_RESULT into the search field, so the TextWatcher filters on it;
		// a cancel that carries ERROR_INFO only shows that text as a toast.
		if(requestCode == 333){
			if (resultCode == Activity.RESULT_OK){
				String contents = data.getStringExtra("SCAN_RESULT");
				searchET.setText(contents);
			}else if (resultCode == Activity.RESULT_CANCELED){
				if (data != null) {
					String error = data.getStringExtra("ERROR_INFO");
					if (!TextUtils.isEmpty(error)) {
						Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}else if (requestCode == 2121){
			if (resultCode == Activity.RESULT_OK){
				// GroupDetailsActivity returns the row position sent when the row was opened and
				// the group's new item count; -1 in either one leaves everything unchanged.
				int position = data.getIntExtra("position", -1);
				int newCount = data.getIntExtra("count", -1);
				if(position!=-1 && newCount!=-1){
					// position is the row in the shown, possibly filtered, list: find that group in
					// the combined list.
					JSONObject group = adapterList.get(position);
					// Maps the group to an index in recent followed by serverData: with 2 recent
					// groups and the group at serverData index 3, position becomes 5, the check
					// below fails, and serverData.get(5 - 2) is updated.
					position = recentAddedList.contains(group) ? recentAddedList.indexOf(group) : recentAddedList.size() + serverData.indexOf(group);
					if(recentAddedList.size() > position){
						try {
							recentAddedList.get(position).put("ItemsCount", newCount);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						try {
							serverData.get(position - recentAddedList.size()).put("ItemsCount", newCount);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Rebuilt at once on the main thread with the same test as the TextWatcher; an
					// empty filter matches every name, since contains("") is true.
					String filter = searchET.getText().toString().toLowerCase();
					adapterList.clear();
					for(JSONObject object : recentAddedList){
						if(object.optString("GroupName").toLowerCase().contains(filter))
							adapterList.add(object);
					}
					for(JSONObject object : serverData){
						if(object.optString("GroupName").toLowerCase().contains(filter))
							adapterList.add(object);
					}
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * SUBMIT trims the name, rejects an empty one with a toast and checks connectivity, then runs
	 * GroupService request 2 with the name and this dialog; only a successful request closes the
	 * dialog.
	 */
	private void createNewGroupDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_apidetails_log);
		final EditText groupNameET = (EditText) dialog.findViewById(R.id.inET);
		TextView inTV = (TextView) dialog.findViewById(R.id.inTV);
		inTV.setText(Html.fromHtml(isPrice ? "<b>Create new price group</b>" : "<b>Create new promo group</b>"));
		groupNameET.setHint("Please enter group name");
		final TextView cancelBtn = (TextView) dialog.findViewById(R.id.cancelBtn);
		final TextView saveBtn = (TextView) dialog.findViewById(R.id.saveBtn);
		
		
		cancelBtn.setText("CANCEL");
		saveBtn.setText("SUBMIT");

		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.cancelBtn:
					dialog.dismiss();
					break;

				case R.id.saveBtn:
					String name = groupNameET.getText().toString().trim();
					if(name.length()>0){
						if (ConnectionDetector.isConnectedToInternet(getActivity())) {
							GroupService grpService = new GroupService();
							grpService.groupName = name;
							grpService.dialog = dialog;
							grpService.execute(2);
						}else {
							MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
						}
					}else{
						Toast.makeText(getActivity(), "Field cannot be left blank please enter a valid name.", Toast.LENGTH_SHORT).show();
					}
					break;

				default:
					break;
				}
			}
		};

		cancelBtn.setOnClickListener(clickListener);
		saveBtn.setOnClickListener(clickListener);
		dialog.show();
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
			// Every row reports id 0; rows are found by position.
			return 0;
		}

		@Override
		public View getView(final int position, View rowView, ViewGroup parent) {
			final JSONObject data = getItem(position);
			ViewHolder viewHolder;
			// A new row gets a ViewHolder in its tag, so recycled rows skip findViewById.
			if (null == rowView) {
				rowView = inflater
						.inflate(R.layout.custom_lottery_row, null);
				viewHolder = new ViewHolder();
				viewHolder.groupName = (TextView) rowView
						.findViewById(R.id.column_four);
				viewHolder.groupCount = (TextView) rowView
						.findViewById(R.id.column_five);
				viewHolder.otherLL = (LinearLayout) rowView
						.findViewById(R.id.otherLL);

				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) rowView.getTag();
			}
			// Groups created here carry RecentlyAdded and get a gray background; the else branch
			// resets recycled rows that may still be gray.
			if(data.has("RecentlyAdded")){
				viewHolder.otherLL.setBackgroundColor(getResources().getColor(R.color.gray_shade_11));
			}else
				viewHolder.otherLL.setBackgroundColor(Color.TRANSPARENT);
			
			

			viewHolder.groupName.setText(data.optString("GroupName"));
			viewHolder.groupCount.setGravity(Gravity.CENTER);
			viewHolder.groupCount.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_rightarrow), null);
			viewHolder.groupCount.setText(data.optString("ItemsCount"));


			// The group is passed through the static GroupDetailsActivity.obj, and its row
			// position goes in the intent, so onActivityResult for request 2121 can find it again
			// in adapterList.
			rowView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					GroupDetailsActivity.obj=data;
					Intent intent = new Intent(getActivity(), GroupDetailsActivity.class);
					intent.putExtra("position", position);
					startActivityForResult(intent, 2121);
				}
			});
			formatter.setTypeface(viewHolder.groupName);
			formatter.setTypeface(viewHolder.groupCount);
			return rowView;
		}
	}

	static class ViewHolder {
		TextView groupName, groupCount;
		LinearLayout otherLL;
	}
	
	/**
	 * Any message it receives makes the list redraw from adapterList.
	 */
	class FilteringHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Makes one server call per execute: 1 loads the group list and 2 creates a group named
	 * groupName. The background step parses into the fields, and request 2 also appends to
	 * recentAddedList; onPostExecute then applies the fields to the lists and views on the main
	 * thread.
	 */
	public class GroupService extends AsyncTask<Integer, Integer, String> {

		/**
		 * message starts empty, so a list fetch or a parse failure shows no toast or alert;
		 * groupName and dialog must be set before execute for request 2.
		 */
		String message = "", groupName;
		boolean isSuccess = false;
		int requestType = 0;
		Dialog dialog;
		ArrayList<JSONObject> loadedGroups;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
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
		protected String doInBackground(Integer... arg0) {
			ServerResponse serverResponse = new ServerResponse();
			requestType = arg0[0];

			switch (requestType) {
			case 1:
				List<NameValuePair> params = new LinkedList<NameValuePair>();
				// Asks for the first page of up to 500 groups, from the price or item endpoint
				// according to isPrice.
				params.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
				params.add(new BasicNameValuePair("Count",  "500"));
				params.add(new BasicNameValuePair("Page", "1"));
				String res;
				if(isPrice)
					res = serverResponse.callPostResponse("/store/GetPriceGroups", params);
				else
					res = serverResponse.callPostResponse("/store/GetItemGroups", params);
				groupListResponse(res);
				break;
			case 2:
				List<NameValuePair> param = new LinkedList<NameValuePair>();
				param.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
				param.add(new BasicNameValuePair("GrpName", groupName));
				String response;
				if(isPrice)
					response = serverResponse.callPostResponse("/store/AddNewPriceGroup", param);
				else
					response = serverResponse.callPostResponse("/store/AddNewItemGroup", param);
				addNewGroupResponse(response);
				break;
			}

			// The return value is ignored; results travel through the fields.
			return null;
		}

		private void groupListResponse(String response) {
			try {
				isSuccess = false;
				JSONObject object = new JSONObject(response);
				JSONArray array = object.optJSONArray("Groups");
				
				// The groups are collected here and copied into both lists on the main thread, so
				// a response without Groups leaves an empty list and takes the error path. A
				// response that fails to parse keeps the old lists.
				loadedGroups = new ArrayList<JSONObject>();
				
				if(array != null){
					isSuccess = true;
					for(int index = 0; array.length() > index; index++){
						loadedGroups.add(array.getJSONObject(index));
					}
				}
			} catch (Exception e) {
				isSuccess = false;
				e.printStackTrace();
				return;
			}
		}

		private void addNewGroupResponse(String response) {
			try {
				isSuccess = false;
				JSONObject object = new JSONObject(response);
				boolean isValid = object.optBoolean("IsValid");
				if (isValid) {
					JSONObject obj = new JSONObject();
					// The new group's ID comes from the response's Message field; ItemsCount
					// starts at 0, and RecentlyAdded gives the row its gray background.
					obj.put("ID", object.optString("Message"));
					obj.put("GroupName", groupName);
					obj.put("ItemsCount", 0);
					obj.put("RecentlyAdded", "yes");
					recentAddedList.add(obj);
					isSuccess = true;
					message = null;
				} else {
					// getString throws when Message is absent, and the catch runs with message
					// still empty, so no alert appears; a blank server message is replaced with a
					// generic one.
					message = object.getString("Message");
					if (message.trim().length() == 0) {
						message = "Server error.Please try again.";
					}
					isSuccess = false;
					return;
				}
			} catch (Exception e) {
				isSuccess = false;
				e.printStackTrace();
				return;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only request 1 with a parsed response sets loadedGroups. It replaces serverData and
			// resets adapterList to serverData alone, leaving out recentAddedList and the current
			// search text.
			if (loadedGroups != null) {
				serverData.clear();
				serverData.addAll(loadedGroups);
				adapterList.clear();
				adapterList.addAll(serverData);
				adapter.notifyDataSetChanged();
			}
			if (isSuccess) {
				if (message != null && !message.equals("")) {
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				}
				switch (requestType) {
				case 1:
					adapter.notifyDataSetChanged();
					searchET.requestFocus();
					break;
				// After a create, the list is rebuilt with recent groups first and filtered by the
				// search text if there is any; then the prompt is closed and the keyboard hidden.
				case 2:
					if(searchET.getText().toString().trim().length()>0){
						final ArrayList<JSONObject> list = new ArrayList<JSONObject>();
						final String s = searchET.getText().toString();
						if(s.length()!=0){
							for(JSONObject object : recentAddedList){
								if((object.optString("GroupName").toLowerCase()).contains(s.toString().toLowerCase()))
									list.add(object);
							}
							for(JSONObject object : serverData){
								if((object.optString("GroupName").toString()).toLowerCase().contains(s.toString().toLowerCase()))
									list.add(object);
							}
						}else{
							list.addAll(recentAddedList);
							list.addAll(serverData);
						}
						adapterList.clear();
						adapterList.addAll(list);
						adapter.notifyDataSetChanged();
					}else{
						adapterList.clear();
						adapterList.addAll(recentAddedList);
						adapterList.addAll(serverData);
						adapter.notifyDataSetChanged();
					}
					if(dialog != null)
						dialog.dismiss();
					
					UtilityFunctions.hideSoftKeyboard(getActivity());
					break;
				}
			} else {					// Error alert dialog code
				// On failure the search text is cleared, which through the TextWatcher shows every
				// known group; the create dialog stays open so the user can try again.
				searchET.setText("");
				searchET.requestFocus();
				if (message != null && !message.equals("")) {
					MyAlertDialog.simpleMessageAlert(getActivity(), "Error", message);
				}
			}
			// Runs in every branch, so the spinner from onPreExecute always closes.
			if (progDialog != null && progDialog.isShowing()) {
				progDialog.dismiss();
			}
		}
	}

	@Override
	public void onDestroy() {
		if (fragGroups == this)
			fragGroups = null;
		super.onDestroy();
	}
}
