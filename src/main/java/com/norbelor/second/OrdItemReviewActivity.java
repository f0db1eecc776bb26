/*
 * Shows an order's items and its payee items in one list, and lets the user delete order items or
 * change quantities, with each change sent to the store server. A background task loads, deletes
 * or updates, chosen by a string code: "1" loads both lists, "2" deletes by ID and "3" changes a
 * quantity. Every task result lands in reviewData, payeeData and qtyList. On success,
 * onPostExecute rebuilds serverData as order rows followed by payee rows. The adapter reads
 * serverData, plus qtyList at the same index for the quantity box, so both lists must stay in that
 * order.
 */
package com.norbelor.second;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds serverData, the rows the adapter shows. It also holds the quantity text per row and the
 * index and quantity of the latest change, which click handlers set before starting a "3" task.
 */
public class OrdItemReviewActivity extends Activity {
	private ListView list; 
	private DetailAdapter adapter;
	private ArrayList<LinkedHashMap<String, String>> serverData;
	private ArrayList<LinkedHashMap<String, String>> payeeData;
	private ArrayList<LinkedHashMap<String, String>> reviewData;
	private DataSingleton dataSingleton;
	private ImageView backIV;
	private ProgressDialog progDialog;
	private TypefaceFormatter formatter;
	private ArrayList<String> qtyList;
	/**
	 * Quantity text of the last change request, paired with position below.
	 */
	private String qtyString;
	/**
	 * Row index and quantity text of the last change request. They are set on the UI thread before
	 * a "3" task starts and read by that task when it starts.
	 */
	private int position;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_review);
        // serverData is handed to the adapter by reference. Later clear/addAll calls on it
        // followed by notifyDataSetChanged are how the list refreshes.
        dataSingleton = DataSingleton.getSessionData(this);
        serverData = new ArrayList<>();
        payeeData = new ArrayList<>();
        reviewData = new ArrayList<>();
        qtyList = new ArrayList<>();
        formatter = new TypefaceFormatter(this);
        adapter = new DetailAdapter(serverData);
        list = (ListView)findViewById(R.id.list);
        list.setAdapter(adapter);
        ((TableRow)findViewById(R.id.bottomActionRow)).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.layTitle)).setText("Item-wise Order Review");
    	backIV = (ImageView)findViewById(R.id.backIV);
    	backIV.setVisibility(View.VISIBLE);
    	backIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	// The initial load (code "1") only starts when connected. Otherwise the list stays empty
    	// and an alert is shown.
    	if(ConnectionDetector.isConnectedToInternet(this)){
    		new ReviewService().execute("1");
    	}else{
    		MyAlertDialog.simpleMessageAlert(this, "Error", "Unable to connect, please check you internet connectivity");
    	}
	}
	
	/**
	 * Each row is bound from a map with keys ID, ItemKey, OrderQty, UPC, Description and Checker.
	 * Checker is "0" plus the index for order rows and "1" plus the index for payee rows, so "00"
	 * and "10" mark the first row of each section.
	 */
	public class DetailAdapter extends BaseAdapter{
   	 ArrayList<LinkedHashMap<String,String>> data;

   	 public DetailAdapter(ArrayList<LinkedHashMap<String,String>> data) {
   	  this.data = data;
   	 }
   	 
   	 @Override
   	 public int getCount() {
   	  return data.size();
   	 }

   	 @Override
   	 public LinkedHashMap<String, String> getItem(int position) {
   	  return data.get(position);
   	 }

   	 @Override
   	 public long getItemId(int position) {
   	  // Every row reports id 0.
   	  return 0;
   	 }

   	 /**
   	  * Views are recycled through ViewHolder, so every listener is set again on each call. Each
   	  * listener captures the pos and item of the current binding, not those of the row the view
   	  * first showed.
   	  */
   	 @Override
   	 public View getView(final int pos, View convertView, ViewGroup parent) {
   	   final LinkedHashMap<String, String> item = getItem(pos);
   	  
   	   final ViewHolder holder;
   	   if(convertView == null){
   		   convertView = getLayoutInflater().inflate(R.layout.custom_order_review, null);
   		   holder = new ViewHolder();
   		   holder.upcTV = (TextView)convertView.findViewById(R.id.column_one);
   		   holder.descTV = (TextView)convertView.findViewById(R.id.column_two);
   		   holder.rowTitle = (TextView)convertView.findViewById(R.id.rowLableTV);
   		   holder.qtyET = (EditText)convertView.findViewById(R.id.qtyET);
   		   holder.deleteTV = (ImageView)convertView.findViewById(R.id.deleteIV);
   		   holder.addIV = (ImageView)convertView.findViewById(R.id.addIV);
   		   holder.subIV = (ImageView)convertView.findViewById(R.id.minusIV);
   		   holder.errorTV = (TextView)convertView.findViewById(R.id.error);
   		   holder.tl = (TableLayout)convertView.findViewById(R.id.tl);
   		   holder.firstRL = (RelativeLayout)convertView.findViewById(R.id.firstRL);
   		   convertView.setTag(holder);
   	   }else{
   		   holder = (ViewHolder)convertView.getTag();
   	   }
   	   
   	   // Placeholder rows carry this marker as description and show their UPC text as a message
   	   String descString = item.get("Description");
   	   // A placeholder row hides the item table and delete button and shows its UPC text, "No
   	   // Items.", as the message. It never reads qtyList, so the payee placeholder can exist
   	   // without a matching qtyList entry.
   	   if(descString.equals("JaneDoe")){
   		   holder.tl.setVisibility(View.GONE);
   		   holder.deleteTV.setVisibility(View.GONE);
   		   holder.errorTV.setVisibility(View.VISIBLE);
   		   holder.errorTV.setText(item.get("UPC"));
   	   }else{
   		   holder.tl.setVisibility(View.VISIBLE);
   		   holder.deleteTV.setVisibility(View.VISIBLE);
   		   holder.errorTV.setVisibility(View.GONE);
   		   String upcNumner = item.get("UPC");
   		   holder.upcTV.setText(Html.fromHtml(upcNumner));
   		   holder.descTV.setText(descString);
   		   // qtyList is indexed by the same pos as serverData; the cursor is then moved to the end
   		   // of the text.
   		   holder.qtyET.setText(qtyList.get(pos));
   		   if(qtyList.get(pos).length()>0){
   			   holder.qtyET.setSelection(qtyList.get(pos).length());
   		   }
   		   // Order rows (Checker starting "0") show firstRL; payee rows (starting "1") hide it.
   		   if(item.get("Checker").startsWith("0")){
   			   holder.firstRL.setVisibility(View.VISIBLE);
   		   }else if(item.get("Checker").startsWith("1")){
   			   holder.firstRL.setVisibility(View.GONE);
   		   }
   	   }
   	   
   	   // Only the first row of each section gets a heading: "00" → "Order Items", "10" → "Payee
   	   // Items"; e.g. "01" or "11" hide it.
   	   if(item.get("Checker").equals("00")){
  			holder.rowTitle.setVisibility(View.VISIBLE);
  			holder.rowTitle.setText("Order Items");
  		}else if(item.get("Checker").equals("10")){
  			holder.rowTitle.setVisibility(View.VISIBLE);
  			holder.rowTitle.setText("Payee Items");
  		}else{
  			holder.rowTitle.setVisibility(View.GONE);
  		}
   	   
   	   holder.deleteTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ConnectionDetector.isConnectedToInternet(OrdItemReviewActivity.this)){
					// Deletion sends the row's ID; payee rows were built with ID "0".
					new ReviewService().execute("2",item.get("ID"));	
				}else{
					MyAlertDialog.simpleMessageAlert(OrdItemReviewActivity.this, "Error", "Unable to connect, please check you internet connectivity");
				}
			}
		});
   	   
   	holder.addIV.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Empty text counts as 0, so "" becomes 1 and "4" becomes 5. The new value goes into
			// the row map at once, before any server call. That map is the same object held in
			// reviewData or payeeData, so the change survives the next rebuild of serverData.
			String qtyStr = holder.qtyET.getText().toString().equals("")?"0":holder.qtyET.getText().toString();
			int q = Integer.parseInt(qtyStr);
			q+=1;
			holder.qtyET.setText(""+q);
			// position and qtyString are read by the task's onPreExecute, so they must be set
			// before execute.
			position = pos;
			qtyString = ""+q;
			serverData.get(pos).put("OrderQty", ""+q);
			if(ConnectionDetector.isConnectedToInternet(OrdItemReviewActivity.this)){
				// This compares the box text just set from q to "0", so a request is only sent for
				// a non-zero value.
				if(!holder.qtyET.getText().toString().equals("0")){
					new ReviewService().execute("3",item.get("ID"),""+q,item.get("ItemKey"));
				}else{
					Toast.makeText(OrdItemReviewActivity.this, "Qty can't be zero.", Toast.LENGTH_LONG).show();
				}
			}else{
				MyAlertDialog.simpleMessageAlert(OrdItemReviewActivity.this, "Error", "Unable to connect, please check you internet connectivity");
			}
		}
	});
   	   
   	   holder.subIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Decrement is floored at 0: "1" becomes 0, which stores "0" in the row map and
				// shows the toast instead of calling the server; "3" becomes 2 and is sent.
				String qtyStr = holder.qtyET.getText().toString().equals("")?"0":holder.qtyET.getText().toString();
				int q = Integer.parseInt(qtyStr);
				q = Math.max(q - 1, 0);
				holder.qtyET.setText(""+q);
				position = pos;
				qtyString = ""+q;
				serverData.get(pos).put("OrderQty", ""+q);
				if(ConnectionDetector.isConnectedToInternet(OrdItemReviewActivity.this)){
					if(q>0){
						new ReviewService().execute("3",item.get("ID"),""+q,item.get("ItemKey"));
					}else{
						Toast.makeText(OrdItemReviewActivity.this, "Qty can't be zero.", Toast.LENGTH_LONG).show();
					}				
				}else{
					MyAlertDialog.simpleMessageAlert(OrdItemReviewActivity.this, "Error", "Unable to connect, please check you internet connectivity");
				}
			}
		});
   	  
	   // Only the Done action submits. Empty text is stored in the map as "0", but the raw box
	   // text is what gets sent.
	   holder.qtyET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			if (actionId == EditorInfo.IME_ACTION_DONE) {				
				String qtyStr = holder.qtyET.getText().toString().equals("")?"0":holder.qtyET.getText().toString();
				serverData.get(pos).put("OrderQty", qtyStr);
				position = pos;
				qtyString = qtyStr;
				if(ConnectionDetector.isConnectedToInternet(OrdItemReviewActivity.this)){	
					if(!holder.qtyET.getText().toString().equals("0")){
						new ReviewService().execute("3",item.get("ID"),holder.qtyET.getText().toString(),item.get("ItemKey"));
						}else{
							Toast.makeText(OrdItemReviewActivity.this, "Qty can't be zero.", Toast.LENGTH_LONG).show();
						}				
				}else{
					MyAlertDialog.simpleMessageAlert(OrdItemReviewActivity.this, "Error", "Unable to connect, please check you internet connectivity");
				}
			}

			// Returning false leaves the default handling of the editor action in place.
			return false;
		}
	});
   	   formatter.setTypeface(holder.upcTV);
   	   formatter.setTypeface(holder.descTV);
   	   return convertView;
   	 }
   	 
   }
	
	/**
	 * Caches a row's child views in the recycled view's tag so getView skips the lookups.
	 */
	static class ViewHolder{
		TextView upcTV;
		TextView descTV;
		EditText qtyET;
		TextView rowTitle;
		ImageView deleteTV;
		ImageView addIV;
		ImageView subIV;
		RelativeLayout firstRL;
		TableLayout tl;
		TextView errorTV;
	}
	
	
	/**
	 * Runs one server call per instance. The string params are the code followed by its arguments:
	 * none for "1", ID for "2", and ID, quantity and ItemKey for "3".
	 */
	class ReviewService extends AsyncTask<String, Integer, String>{
		
		String message = "";
		/**
		 * isSuccess reflects only the last parse attempt in the chosen case.
		 */
		boolean isSuccess = false,isCase3;
		int rowPosition;
		String rowQty;
		/**
		 * Stays null unless the task is a delete. onPostExecute uses that to decide whether to
		 * replace qtyList.
		 */
		ArrayList<String> newQtyList;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Copies the pending row index and quantity into the task when it starts, so later
			// taps cannot change what this task writes back.
			rowPosition = position;
			rowQty = qtyString;
			// Only one progress dialog is kept; an earlier one is dismissed before a new one
			// replaces the field.
			if(progDialog!=null && progDialog.isShowing())
				progDialog.dismiss();
			progDialog = new ProgressDialog(OrdItemReviewActivity.this);
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
			progDialog.show();			
		}
		
		@Override
		protected String doInBackground(String... params) {
			ServerResponse resp = new ServerResponse();
			// params[0] must parse as an integer; values other than 1–3 make no call and leave
			// isSuccess false.
			switch (Integer.parseInt(params[0])) {
			case 1:
				isCase3=true;
				LinkedList<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
				nameValuePairs.add(new BasicNameValuePair("OrderID", dataSingleton.orderID));
				nameValuePairs.add(new BasicNameValuePair("UPC", dataSingleton.scannerUpc));
				String result1 = resp.callPostResponse("/store/ReviewOrderItems", nameValuePairs);
				System.out.println("Jane ReviewOrder====>"+result1);
				try {
		    		JSONArray mainArr = new JSONArray(result1);
		    		isSuccess =false;
		    		// reviewData and qtyList are cleared only after the response parses as a JSON
		    		// array. A parse failure keeps the previous contents.
		    		reviewData.clear();
		    		qtyList.clear();
		    		for(int i=0; i<mainArr.length(); i++){
		    			JSONObject jo = mainArr.getJSONObject(i);
		    			LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
		    			hashMap.put("ID", jo.optString("ID"));
		    			hashMap.put("ItemKey", "0");
		    			hashMap.put("OrderQty", jo.optString("OrderQty"));
		    			hashMap.put("UPC", jo.optString("UPC"));
		    			hashMap.put("Description", jo.optString("Description"));
		    			// For example, the third order item gets Checker "02".
		    			hashMap.put("Checker", "0"+i);
		    			reviewData.add(hashMap);
		    			qtyList.add(jo.optString("OrderQty"));
		    		}
		    		// An empty order list is replaced by one placeholder row with Checker "00". It
		    		// gets qtyList entry "0", so payee quantities still line up with their rows.
		    		if(mainArr.length()<1){
	    				LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
		    			hashMap.put("UPC", "No Items.");
		    			hashMap.put("Description", "JaneDoe");
		    			hashMap.put("Checker", "00");
		    			reviewData.add(hashMap);
		    			qtyList.add("0");
	    			}
		    		isSuccess = true;
		    	} catch (Exception e) {
		    		isSuccess =false;
		    		message = "Unable to load order items.";
		    		e.printStackTrace();
		    	}
				
				// The payee request runs even if the order list failed. Its outcome overwrites
				// isSuccess, so an order failure followed by a payee success ends as success, with
				// the error text shown as a toast.
				nameValuePairs = new LinkedList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
				nameValuePairs.add(new BasicNameValuePair("OrderID", dataSingleton.orderID));
				nameValuePairs.add(new BasicNameValuePair("Payee", dataSingleton.payeeID));
				result1 = resp.callPostResponse("/store/GetPayeeItems", nameValuePairs);
				System.out.println("Jane ReviewPayee====>"+result1);
				try {
		    		JSONArray mainArr = new JSONArray(result1);
		    		isSuccess =false;
		    		payeeData.clear();
		    		for(int i=0; i<mainArr.length(); i++){
		    			JSONObject jo = mainArr.getJSONObject(i);
		    			String qty = jo.optString("OrderQty");
		    			LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
		    			hashMap.put("ID", "0");
		    			hashMap.put("ItemKey", jo.optString("ItemKey"));
		    			// An empty payee quantity is stored as "0" in the map, but the qtyList
		    			// entry keeps the raw text.
		    			hashMap.put("OrderQty", qty.equals("")?"0":qty);
		    			hashMap.put("UPC", jo.optString("UPC"));
		    			hashMap.put("Description", jo.optString("Description"));
		    			hashMap.put("Checker", "1"+i);
		    			payeeData.add(hashMap);
		    			// Appended after the order quantities, matching the order-then-payee
		    			// layout of serverData.
		    			qtyList.add(jo.optString("OrderQty"));
		    		}
		    		// The payee placeholder gets Checker "10" and, unlike the order placeholder,
		    		// adds nothing to qtyList.
		    		if(mainArr.length()<1){
	    				LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
		    			hashMap.put("UPC", "No Items.");
		    			hashMap.put("Description", "JaneDoe");
		    			hashMap.put("Checker", "10");
		    			payeeData.add(hashMap);
		    		}
		    		isSuccess = true;
		    	} catch (Exception e) {
		    		isSuccess =false;
		    		message = "Unable to load order items.";
		    		e.printStackTrace();
		    	}
	    		System.out.println("Jane value of isSucess end case 1==="+isSuccess);
	    		break;
			case 2:
				isCase3=false;
				nameValuePairs = new LinkedList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
				nameValuePairs.add(new BasicNameValuePair("OrderID", dataSingleton.orderID));
				nameValuePairs.add(new BasicNameValuePair("ID", params[1]));
				// The response is taken as the order's remaining items. reviewData is rebuilt from
				// it the same way as in case 1, while payeeData is left as it is.
				result1 = resp.callPostResponse("/store/DeleteOrderItem", nameValuePairs);			
				try {
		    		JSONArray mainArr = new JSONArray(result1);
		    		isSuccess =false;
		    		reviewData.clear();
		    		// Quantities are collected in a fresh list rather than in qtyList.
		    		// onPostExecute then swaps it in, with the old payee quantities read from
		    		// payeeData appended to keep positions aligned.
		    		newQtyList = new ArrayList<>();
		    		for(int i=0; i<mainArr.length(); i++){
		    			JSONObject jo = mainArr.getJSONObject(i);
		    			LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
		    			hashMap.put("ID", jo.optString("ID"));
		    			hashMap.put("ItemKey", "0");
		    			hashMap.put("OrderQty", jo.optString("OrderQty"));
		    			hashMap.put("UPC", jo.optString("UPC"));
		    			hashMap.put("Description", jo.optString("Description"));
		    			hashMap.put("Checker", "0"+i);
		    			reviewData.add(hashMap);
		    			newQtyList.add(jo.optString("OrderQty"));
		    		}
		    		if(mainArr.length()<1){
	    				LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
		    			hashMap.put("UPC", "No Items.");
		    			hashMap.put("Description", "JaneDoe");
		    			hashMap.put("Checker", "00");
		    			reviewData.add(hashMap);
		    			newQtyList.add("0");
	    			}
		    		for(int i=0; i<payeeData.size(); i++){
		    			newQtyList.add(payeeData.get(i).get("OrderQty"));
		    		}
		    		isSuccess = true;
		    	} catch (Exception e) {
		    		isSuccess =false;
		    		message = "Unable to delete the item, please try again";
		    		e.printStackTrace();
		    	}
				break;
			case 3:
				isCase3=true;
				nameValuePairs = new LinkedList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
				nameValuePairs.add(new BasicNameValuePair("OrderID", dataSingleton.orderID));
				nameValuePairs.add(new BasicNameValuePair("ID", params[1]));
				nameValuePairs.add(new BasicNameValuePair("Qty", params[2]));
				nameValuePairs.add(new BasicNameValuePair("ItemKey", params[3]));
				// The server quantity is changed for the row given by ID or ItemKey; order rows
				// carry ItemKey "0" and payee rows ID "0".
				result1 = resp.callPostResponse("/store/ChangeOrderItemQty", nameValuePairs);
				System.out.println("Jane update====="+result1);
				try {
		    		JSONArray mainArr = new JSONArray(result1);
		    		isSuccess =false;
		    		
		    		// A non-empty response array is taken as confirmation. Only then is the saved
		    		// row's quantity text written into qtyList at the index captured in
		    		// onPreExecute.
		    		if(mainArr.length()>0){
		    			qtyList.set(rowPosition, rowQty);
		    		}
		    		isSuccess = true;
		    	} catch (Exception e) {
		    		isSuccess =false;
		    		message = "Unable to change the quantity, please try again";
		    		e.printStackTrace();
		    	}
				break;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			System.out.println("Jane value of isSucess==="+isSuccess);
			// On success, any message is a partial-failure note from case 1. serverData is then
			// rebuilt as order rows followed by payee rows, which the qtyList indexing relies on.
			if(isSuccess){
				if(!message.equals(""))
		    		Toast.makeText(OrdItemReviewActivity.this, message, Toast.LENGTH_LONG).show();
				serverData.clear();
	    		serverData.addAll(reviewData);
	    		serverData.addAll(payeeData);
		    	qtyList.size();
		    	// Only a delete sets newQtyList; loads and quantity changes keep the qtyList they
		    	// already updated.
		    	if(newQtyList!=null){
		    		qtyList.clear();
		    		qtyList.addAll(newQtyList);
		    	}
	    		adapter.notifyDataSetChanged();
			}else{
				// A failure with no message text shows nothing apart from the dialog closing.
				if(!message.equals(""))
				MyAlertDialog.simpleMessageAlert(OrdItemReviewActivity.this, "Error", message);
			}
			// The dialog is dismissed on both success and failure.
			if(progDialog!=null && progDialog.isShowing())
				progDialog.dismiss();
		}
		
	}

	
	@Override
	protected void onDestroy() {
		// Dismissing a showing dialog before the activity goes away avoids a leaked window.
		if (progDialog != null && progDialog.isShowing()) {
			progDialog.dismiss();
		}
		super.onDestroy();
	}
}
