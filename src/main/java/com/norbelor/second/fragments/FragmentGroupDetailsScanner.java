/*
 * Manages the barcodes for one group on the server. Barcodes come from a camera scanner activity
 * or from text typed into a multi-line field. On save they are sent to the group, and the group's
 * items are listed with a delete icon on each row. Every server call runs through a GroupService
 * task: request type 1 loads the items, 2 adds barcodes and 3 deletes an item. The item list
 * (serverData) and the barcodes added so far (upcArr) live on the host GroupDetailsActivity, and
 * DetailAdapter wraps that same list, so every update changes it in place. The
 * isDontHandleTextChanged flag lets code change the field without the TextWatcher treating the
 * change as a scan.
 */
package com.norbelor.second.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.norbelor.second.GroupDetailsActivity;
import com.norbelor.second.R;
import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentGroupDetailsScanner extends Fragment {

	/**
	 * Host activity, cast in onCreateView; its serverData list and upcArr hold this screen's state
	 * instead of fields on the fragment.
	 */
	private GroupDetailsActivity gdActivity;
	private DataSingleton dataSingleton;
	private TypefaceFormatter formatter;
	private ListView list;
	private DetailAdapter adapter;
	/**
	 * One dialog shared by all GroupService tasks; each task's onPreExecute dismisses the previous
	 * one before showing its own, so an add followed by its reload shows one dialog at a time.
	 */
	private ProgressDialog progDialog;
	public EditText upcET;
	/**
	 * Set to true just before code changes upcET so the TextWatcher skips its newline-append
	 * branch; the watcher's next call sets it back to false once no double newline remains, so it
	 * lasts for one change only.
	 */
	private boolean isDontHandleTextChanged;
	
	private TextView saveButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_group_scanner, null);
		
		gdActivity = (GroupDetailsActivity)getActivity();
		formatter = new TypefaceFormatter(getActivity());
		dataSingleton = DataSingleton.getSessionData(getActivity());
		
		// The list is created only when missing so the same instance is kept; the adapter below
		// wraps this instance, so later refreshes must clear and refill it rather than replace it.
		if(gdActivity.serverData == null){
			gdActivity.serverData = new ArrayList<>();
		}
		
		list = (ListView)view.findViewById(R.id.list);
		upcET = (EditText)view.findViewById(R.id.upcET);
		upcET.requestFocus();
		saveButton = (TextView)view.findViewById(R.id.saveButton);
		
		formatter.setTypeface((TextView)view.findViewById(R.id.tv2));
		formatter.setTypeface((TextView)view.findViewById(R.id.tv3));
		
		adapter = new DetailAdapter(gdActivity.serverData);
		if(ConnectionDetector.isConnectedToInternet(getActivity())){
			// Loads only when a group object is present and the list is empty, so a list that is
			// already filled is not fetched again when this view is re-created.
			if(GroupDetailsActivity.obj != null && gdActivity.serverData.size() == 0){
				GroupService groupService = new GroupService();
				groupService.groupId = GroupDetailsActivity.obj.optString("ID");
				groupService.execute(1);
			}
		}else{
			MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
		}
		list.setAdapter(adapter);
		
		saveButton.setOnClickListener(saveListener);
		// The touch listener consumes every touch, so taps never reach the field's own handling
		// and cannot move the cursor by touch; text arrives only through typing or code.
		upcET.setOnTouchListener(upcEtTouch);
		
		view.findViewById(R.id.resetButton).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is consumed by the watcher call that setText("") triggers: count is 0,
				// no double newline is found, and the flag returns to false.
				isDontHandleTextChanged = true;
				upcET.setText("");
			}
		});
		
		upcET.addTextChangedListener(new TextWatcher() {

		      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		      public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	  // Example: the field holds "111\n" and "222" arrives as one insert, so count is
		    	  // 3; the flag is off and the text does not end in a newline, so "\n" is appended
		    	  // giving "111\n222\n". The append re-enters this method with count 1, takes the
		    	  // else branch and clears the flag.
		    	  if(count > 1 && !isDontHandleTextChanged && !s.toString().endsWith("\n")){ // Do this only when user scans the code
		    		  isDontHandleTextChanged = true;
		    		  upcET.append("\n");
		    	  }else{
		    		  // A second newline, for example an Enter after an auto-appended newline,
		    		  // collapses "111\n\n" to "111\n"; the resulting setText re-enters with the
		    		  // flag set and then clears it, and the cursor is moved back to the end.
		    		  if(s.toString().contains("\n\n")){
		    			  isDontHandleTextChanged = true;
		    			  upcET.setText(s.toString().replace("\n\n", "\n"));
		    			  upcET.setSelection(upcET.getText().length());
		    		  }else{
		    			  isDontHandleTextChanged = false;
		    		  }
		    	  }
		      }

		      public void afterTextChanged(Editable s) {}
		});
		
		
		// Wires the scan icon; the camera scanner returns its result through onActivityResult with
		// request code 333.
		scanBarcode(view);
		
		return view;
	}
	
	OnClickListener saveListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (ConnectionDetector.isConnectedToInternet(getActivity())) {
				// Trimming first means a field holding only newlines or spaces counts as empty and
				// triggers the alert below.
				if (upcET.getText().toString().trim().length() > 0) {
					String[] s = upcET.getText().toString()
							.split("\n");
					String upcStr = "";
					// Empty lines are dropped and the rest are joined with "~": "111\n\n222\n"
					// splits to ["111", "", "222"] and becomes "111~222", the form sent as UPC and
					// later split back in onPostExecute.
					for (String str : s) {
						if (!str.equals(""))
							upcStr += (upcStr.equals("") ? "" : "~") + str;
					}

					if (ConnectionDetector.isConnectedToInternet(getActivity())) {
						GroupService groupService = new GroupService();
						groupService.groupId = GroupDetailsActivity.obj
								.optString("ID");
						groupService.upc = upcStr;
						// try add data later update list
						groupService.execute(2);
					} else {
						MyAlertDialog
								.simpleMessageAlert(
										getActivity(),
										"Error",
										"Unable to connect, please check you internet connectivity");
					}
				} else {
					MyAlertDialog
							.simpleMessageAlert(getActivity(), "Error",
									"All fields are compulsary, please provide the details.");
				}
			} else {
				MyAlertDialog.simpleMessageAlert(getActivity(), "Error",
						"Unable to connect, please check you internet connectivity");
			}
		}
	};
	
	OnTouchListener upcEtTouch = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};
	
	@Override
	public void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard when the fragment pauses so it does not stay open over the next
		// screen.
		imm.hideSoftInputFromWindow(upcET.getWindowToken(), 0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 333 is the request code both scanner launches use, so only scanner results are handled
		// here.
		if (requestCode == 333) {
			if (resultCode == Activity.RESULT_OK) {
				String barcode = data.getStringExtra("SCAN_RESULT");
				// The appended text already ends in a newline; the flag stops the watcher from
				// treating this multi-character insert as a scan that needs another one.
				isDontHandleTextChanged = true;
				upcET.append(barcode + "\n");
			} else if (resultCode == Activity.RESULT_CANCELED && data != null) {
				String error = data.getStringExtra("ERROR_INFO");
				if (!TextUtils.isEmpty(error)) {
					Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();	//Appear only when error occurs
				}
			}
		}
	}

	private void scanBarcode(View view) {
		view.findViewById(R.id.scanIV).setOnClickListener(new OnClickListener() {
			

			@Override
			public void onClick(View v) {
				// The camera check comes before the permission check, so on a device without a
				// usable camera no permission is requested.
				if (ConnectionDetector.isCameraAvailable(getActivity())) {
					if (checkPermissions()) {
						Intent intent = new Intent(getActivity(), ZBarScannerActivity.class);
						intent.putExtra("multiple", true);
						startActivityForResult(intent, 333);
					}
				} else {
					Toast.makeText(getActivity(),"Rear Facing Camera Unavailable", Toast.LENGTH_SHORT).show();
					// toast to say camera not available
				}
			}

		});
	}

	/***********
	 * Camera is a dangerous permission, so on API 23+ it is requested at
	 * runtime; the scanner is opened from onRequestPermissionsResult once granted.
	 */

	private boolean checkPermissions() {
		// Below API 23 the camera permission is granted at install time, so true is returned and
		// the scanner opens at once; on later versions false is returned while the request is
		// pending.
		boolean isPermissionGranted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int hasCameraPermission = ActivityCompat
					.checkSelfPermission(getActivity(),
							Manifest.permission.CAMERA);
			if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
				isPermissionGranted = false;
				requestPermissions(
						new String[] { Manifest.permission.CAMERA }, 111);

			}
		}
		return isPermissionGranted;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case 111:
			// An empty grantResults array means the request was interrupted; on that or on a
			// denial nothing happens and the scan icon has to be tapped again.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent(getActivity(),
						ZBarScannerActivity.class);
				intent.putExtra("multiple", true);
				startActivityForResult(intent, 333);
			}
			break;

		}
	}

	static class ViewHolder{
		TextView itemName;
		TextView unitRetail;
		ImageView deleteIV;
	}
	
	/**
	 * Each request uses a new instance, since an AsyncTask can run only once. The caller sets
	 * groupId for every request, upc for type 2, and itemKey and deletedRow for type 3 before
	 * calling execute.
	 */
	public class GroupService extends AsyncTask<Integer, Integer, String>{

		public String groupId, itemKey, upc, message = "";
		public int deletedRow = -1;
		/**
		 * Written on the background thread by the response parsers and read in onPostExecute on
		 * the UI thread.
		 */
		boolean isSuccess = false;
		int requestType = 0;
		/**
		 * Only itemListResponse assigns this, so it stays null for add and delete requests and
		 * onPostExecute leaves the shown list alone for them.
		 */
		ArrayList<JSONObject> loadedItems;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(progDialog !=  null && progDialog .isShowing())
				progDialog.dismiss();
			progDialog = new ProgressDialog(getActivity());
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
			progDialog.show();
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			ServerResponse serverResponse = new ServerResponse();
			requestType = params[0];
			// params[0] selects the call: 1 loads the items, 2 adds the UPCs in upc, 3 deletes
			// itemKey. It is kept in requestType so onPostExecute knows which call finished.
			switch (params[0]) {
		
			case 1:
				List<NameValuePair> postAttribute = new LinkedList<NameValuePair>();
				postAttribute.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
				postAttribute.add(new BasicNameValuePair("Count", "500"));
				postAttribute.add(new BasicNameValuePair("Page", "1"));
				postAttribute.add(new BasicNameValuePair("GrpId", groupId));
				// The static FragmentGroups.isPrice flag picks the price-group or item-group
				// endpoint, and each request type checks it the same way.
				if(FragmentGroups.isPrice)
					itemListResponse(serverResponse.callPostResponse("/store/GetItemsInPriceGroups", postAttribute));
				else
					itemListResponse(serverResponse.callPostResponse("/store/GetItemsInItemGroups", postAttribute));
				break;

			case 2:
				List<NameValuePair> postAttribute1 = new LinkedList<NameValuePair>();
				postAttribute1.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
				postAttribute1.add(new BasicNameValuePair("UPC", upc));
				postAttribute1.add(new BasicNameValuePair("GrpId", groupId));
				if(FragmentGroups.isPrice)
					addItemResponse(serverResponse.callPostResponse("/store/AddMultiItemsInPriceGroup", postAttribute1));
				else
					addItemResponse(serverResponse.callPostResponse("/store/AddMultiItemsInItemGroup", postAttribute1));
				break;
				
			case 3:
				List<NameValuePair> postAttribute2 = new LinkedList<NameValuePair>();
				postAttribute2.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
				postAttribute2.add(new BasicNameValuePair("ItemKey", itemKey));
				postAttribute2.add(new BasicNameValuePair("GrpId", groupId));
				if(FragmentGroups.isPrice)
					deleteItemResponse(serverResponse.callPostResponse("/store/DeleteItemInPriceGroup", postAttribute2));
				else
					deleteItemResponse(serverResponse.callPostResponse("/store/DeleteItemInItemGroup", postAttribute2));
				break;
				
			}
			// The result is always null; onPostExecute works only from this task's fields.
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Clearing and refilling keeps the list instance the adapter holds. Because this runs
			// before the isSuccess check, a failed load that still produced a list also replaces
			// what is shown.
			if(loadedItems != null){
				gdActivity.serverData.clear();
				gdActivity.serverData.addAll(loadedItems);
				adapter.notifyDataSetChanged();
			}
			if(isSuccess){
				if(message != null && !message.equals(""))
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				
				switch (requestType) {
				case 1:
					adapter.notifyDataSetChanged();
					if(progDialog !=  null && progDialog .isShowing())
						progDialog.dismiss();
					break;

				// After an add, the field is cleared with the flag set so the watcher ignores the
				// change. The sent barcodes are recorded and the list is reloaded with a type 1
				// task.
				case 2:
					isDontHandleTextChanged = true;
					upcET.setText("");
					upcET.requestFocus();
					adapter.notifyDataSetChanged();
					if(gdActivity.upcArr == null)
						gdActivity.upcArr = new ArrayList<>();
					// For upc "111~222" this adds "111" and "222". upcArr keeps growing across
					// saves, so items from earlier adds stay marked as new after each reload.
					gdActivity.upcArr.addAll(Arrays.asList(upc.trim().split("~")));
					if(ConnectionDetector.isConnectedToInternet(getActivity())){
						GroupService groupService = new GroupService();
			    		groupService.groupId = GroupDetailsActivity.obj.optString("ID");
						// The reload's onPreExecute dismisses this task's dialog and shows its
						// own, which its case 1 later dismisses.
						groupService.execute(1);
					}else{
						MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
						if(progDialog !=  null && progDialog .isShowing())
							progDialog.dismiss();
					}
					// the reload task refreshes the list and dismisses its own dialog
					break;
					
				case 3:
					// Removes the row at the position captured in getView when the delete listener
					// was bound; the list is updated locally without a reload.
					gdActivity.serverData.remove(deletedRow);
					adapter.notifyDataSetChanged();
					if(progDialog !=  null && progDialog .isShowing())
						progDialog.dismiss();
					break;
				}
			}else{
				// On failure the dialog is closed and an alert is shown only when a message was
				// set; an add rejected with an empty server message ends silently.
				if(progDialog !=  null && progDialog .isShowing())
					progDialog.dismiss();
				if(message != null && !message.equals(""))
					MyAlertDialog.simpleMessageAlert(getActivity(), "Error", message);
			}
		}

		private void itemListResponse(String response) {
			try {
				isSuccess = false;
				JSONObject result = new JSONObject(response);
	    		JSONArray jsonArray = result.optJSONArray("Items");
	    		// The list is replaced with an empty one before the null check, so a response without
	    		// "Items" leaves it empty while isSuccess stays false.
	    		loadedItems = new ArrayList<>();
	    		// Success depends only on the presence of the Items array, so an empty array still
	    		// counts as a successful load.
	    		if(jsonArray != null){
	    			isSuccess = true;
	    			// Items whose UPC was added during this activity get IsNew set to true, which
	    			// getView uses to shade the row; without any added barcodes the objects are
	    			// stored unchanged.
	    			if(gdActivity.upcArr != null && gdActivity.upcArr.size() > 0){
			    		for(int i=0; i< jsonArray.length(); i++){
			    			JSONObject obj = jsonArray.getJSONObject(i);
			    			if(gdActivity.upcArr.contains(obj.optString("UPC"))){
			    				obj.put("IsNew", true);
			    			}else{
			    				obj.put("IsNew", false);
			    			}
			    			loadedItems.add(obj);
			    		}
	    			}else{
	    				for(int i=0; i< jsonArray.length(); i++){
			    			JSONObject obj = jsonArray.getJSONObject(i);
			    			loadedItems.add(obj);
	    				}
	    			}
	    		
	    			// Reverses the server order, so [A, B, C] is shown as C, B, A, with the last
	    			// item in the response at the top.
	    			Collections.reverse(loadedItems);
	    			System.out.println("Debug===" + loadedItems);
	    		}
			} catch (Exception e) {
				isSuccess = false;
				e.printStackTrace();
			}
		}

		private void addItemResponse(String response) {
			try {
				isSuccess = false;
				System.out.println("Debug >>>>"+ response);
				JSONObject result = new JSONObject(response);
	    		// Success requires both IsSuccess and IsValid to be true. Otherwise the server's
	    		// Message is kept for the alert, and it may be empty.
	    		if(result.optBoolean("IsSuccess")){
	    			if(result.optBoolean("IsValid")){
	    				isSuccess = true;
	    			}else{
	    				isSuccess = false;
	    				message = result.optString("Message");
	    			}
	    		}else{
	    			isSuccess = false;
	    			message = result.optString("Message");
	    		}
			} catch (Exception e) {
				isSuccess = false;
				e.printStackTrace();
			}
		}

		private void deleteItemResponse(String response) {
			try {
				isSuccess = false;
				JSONObject result = new JSONObject(response);
	    		if(result.optBoolean("IsSuccess")){
	    			if(result.optBoolean("IsValid")){
	    				isSuccess = true;
	    				System.out.println("Debug>>>" + gdActivity.serverData);
	    			}else{
	    				isSuccess = false;
	    				message = result.optString("Message");
	    				// Unlike the add parser, the delete parser falls back to a fixed message
	    				// when the server sends none, so a failed delete always shows an alert.
	    				message = (message.length() != 0 ? message : "Server error. Please try again.");
	    			}
	    		}else{
	    			isSuccess = false;
					message = result.optString("Message");
					message = (message.length() != 0 ? message : "Server error. Please try again.");
	    		}
			} catch (Exception e) {
				isSuccess = false;
				// Any exception while parsing also sets the fixed message, so the failure is still
				// reported to the user.
				message = "Server error. Please try again.";
				e.printStackTrace();
			}
		}
	}
	
	public class DetailAdapter extends BaseAdapter{
		
		/**
		 * Holds the list passed to the constructor, which is gdActivity.serverData, so changes
		 * made by GroupService show after notifyDataSetChanged.
		 */
		ArrayList<JSONObject> data;
		
		public DetailAdapter(ArrayList<JSONObject> serverData) {
			data = serverData;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// Rows use the ViewHolder of FragmentGroupDetailsItem. The visibility changes are made
			// only when a row is inflated, and recycled rows keep them.
			FragmentGroupDetailsItem.ViewHolder holder;
			final JSONObject obj = getItem(position);
			if(convertView == null){
				convertView = getActivity().getLayoutInflater().inflate(R.layout.custom_group_details_row, null);
				holder = new FragmentGroupDetailsItem.ViewHolder();
				
				holder.itemName = (TextView)convertView.findViewById(R.id.column_six);
				holder.unitRetail= (TextView)convertView.findViewById(R.id.column_seven);
				holder.deleteIV = (ImageView)convertView.findViewById(R.id.deleteDetailIV);
				holder.deleteIV.setVisibility(View.VISIBLE);
				
				convertView.findViewById(R.id.groupDetaiLL).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.otherLL).setVisibility(View.GONE);
				
				convertView.setTag(holder);
			}else{
				holder = (FragmentGroupDetailsItem.ViewHolder)convertView.getTag();
			}
			
			// Both branches set a color because recycled rows would otherwise keep the shading of
			// the item they showed before.
			if(obj.optBoolean("IsNew")){
				convertView.setBackgroundColor(getResources().getColor(R.color.gray_shade_2));
			}else{
				convertView.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
			// The "<br>" puts the UPC on its own line under the description; since the text goes
			// through Html.fromHtml, markup inside ItemDesc is interpreted as well.
			holder.itemName.setText(Html.fromHtml(obj.optString("ItemDesc") + "<br>" + obj.optString("UPC")));
			holder.unitRetail.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			holder.unitRetail.setText(obj.optString("UnitRetail"));
			formatter.setTypeface(holder.itemName);
			formatter.setTypeface(holder.unitRetail);
	
			// The listener is set again on every bind so it captures this row's current item and
			// position, not those of an earlier item shown in the same recycled view.
			holder.deleteIV.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GroupService groupService = new GroupService();
		    		groupService.groupId = GroupDetailsActivity.obj.optString("ID");
		    		groupService.itemKey = obj.optString("ItemKey");
		    		groupService.deletedRow = position;
		    		groupService.execute(3);
				}
			});
			
			return convertView;
		}
	}
	
}
