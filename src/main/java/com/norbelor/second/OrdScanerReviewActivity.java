/*
 * Shows a scanned order's items followed by the payee's items, and lets the user delete rows,
 * change quantities and save the order through server POST calls. ReviewService is the one path to
 * the server. onCreate runs action 1 to load both lists, row buttons run action 2 (delete) or
 * action 4 (quantity change), and the save button runs action 3. Each load rebuilds reviewData and
 * payeeData in the background. onPostExecute then joins them into serverData, which DetailAdapter
 * shows by reference, and swaps in a qtyList indexed by the same row positions. The position and
 * qtyString fields carry the edited row from a click handler to the task it starts.
 */
package com.norbelor.second;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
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
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrdScanerReviewActivity extends Activity {

	private DataSingleton dataSingleton;
	/**
	 * Quantity text of the row edited last. The row handlers set it just before starting action 4,
	 * and ReviewService.onPreExecute copies it.
	 */
	private String qtyString;
	private ProgressDialog progDialog;
	/**
	 * Rows the list shows: reviewData rows first, then payeeData rows. The adapter holds this same
	 * list object, so it is emptied and refilled, never reassigned.
	 */
	private ArrayList<LinkedHashMap<String, String>> serverData;
	/**
	 * Order-item rows from the last load or delete, including a "No Items." placeholder when the
	 * server returned none.
	 */
	private ArrayList<LinkedHashMap<String, String>> reviewData;
	/**
	 * Payee-item rows, fetched only by action 1. Action 2 reuses them unchanged.
	 */
	private ArrayList<LinkedHashMap<String, String>> payeeData;
	/**
	 * Quantity text per displayed row, at the same index as serverData. getView reads it only when
	 * the index is in range.
	 */
	private ArrayList<String> qtyList;
	private DetailAdapter adapter;
	private ListView list;
	private TextView saveButton;
	private TypefaceFormatter formatter;
	private ImageView backIV;
	/**
	 * Index of the row edited last, paired with qtyString.
	 */
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, so this call stays above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_review);
		dataSingleton = DataSingleton.getSessionData(OrdScanerReviewActivity.this);
		serverData = new ArrayList<LinkedHashMap<String,String>>();
		payeeData = new ArrayList<LinkedHashMap<String,String>>();
		reviewData = new ArrayList<LinkedHashMap<String,String>>();
		qtyList = new ArrayList<String>();
		formatter = new TypefaceFormatter(OrdScanerReviewActivity.this);
		
		TextView noteTV  = (TextView)findViewById(R.id.noteTV);
		noteTV.setText(Html.fromHtml("<b>Note:</b> Red Colored UPC are new items, they won't be added to order. Only those items that exists at Price Book will be added."));
		noteTV.setVisibility(View.VISIBLE);
		
		// The adapter keeps the serverData reference itself, which is why later refreshes mutate
		// serverData instead of creating a new list.
		adapter = new DetailAdapter(serverData);
		list = (ListView)findViewById(R.id.list);
		list.setAdapter(adapter);
		
		TextView closeButton  = (TextView)findViewById(R.id.closeButton);
		closeButton.setVisibility(View.GONE);
		
		saveButton = (TextView)findViewById(R.id.saveButton);
		TextView titleTV  = (TextView)findViewById(R.id.layTitle);
		titleTV.setText("Scanner Order Review");
		
		backIV = (ImageView)findViewById(R.id.backIV);
		backIV.setVisibility(View.VISIBLE);
		backIV.setOnClickListener(new View.OnClickListener() {
			
		
		public void onClick(View v) {
			finish();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			
		
			public void onClick(View v) {
				
				if(ConnectionDetector.isConnectedToInternet(OrdScanerReviewActivity.this))
		        {
		            // Action 3 saves the order. On success onPostExecute finishes the activity.
		            new ReviewService().execute("3");
		        }
		        else
		        {
		            MyAlertDialog.simpleMessageAlert(OrdScanerReviewActivity.this, "Error", "Unable to connect, please check you internet connectivity");
		        }
				
			}
		});

		// Initial load: action 1 fetches the order items for the scanned UPC and then the payee
		// items.
		if(ConnectionDetector.isConnectedToInternet(OrdScanerReviewActivity.this))
        {
            new ReviewService().execute("1");
        }
        else
        {
            MyAlertDialog.simpleMessageAlert(OrdScanerReviewActivity.this, "Error", "Unable to connect, please check you internet connectivity");
        }
	}
	
	
	
	 
	/**
	 * Runs one server action chosen by params[0]: 1 loads, 2 deletes, 3 saves, 4 changes a
	 * quantity. Results are passed from doInBackground to onPostExecute through the fields below,
	 * not through the return value.
	 */
	class ReviewService extends AsyncTask<String, Integer, String> {

		private boolean isSuccess;
		private String message="";
		/**
		 * isCase1 is true only for action 1, so only that action refetches payee items. isValid is
		 * false only for action 3, which skips the list rebuild and makes onPostExecute finish the
		 * activity.
		 */
		private boolean isCase1, isValid;
		/**
		 * Quantities built in the background; copied into qtyList on the UI thread.
		 */
		private ArrayList<String> newQtyList;
		/**
		 * Copies of position and qtyString, so a later click that changes those fields does not
		 * change what this task writes.
		 */
		private int rowPosition;
		private String rowQty;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// execute() calls onPreExecute on the UI thread before it returns, so the row captured
			// here is the one the click handler set just before starting this task.
			rowPosition = position;
			rowQty = qtyString;

			// Only one dialog is referenced at a time, so a dialog still shown by an earlier task
			// is dismissed before being replaced.
			if (progDialog != null && progDialog.isShowing()) {
				progDialog.dismiss();
			}
			progDialog = new ProgressDialog(OrdScanerReviewActivity.this);
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
			progDialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			int flag=0;
			ServerResponse response = new ServerResponse();
			String  str = "";
			LinkedList<NameValuePair> pair;
			// Extra params depend on the action: action 2 passes the row ID, and action 4 passes
			// the ID, the new quantity and the ItemKey.
			switch (Integer.parseInt(params[0])) {
			case 1:
				isValid=true;
				isCase1=true;
				//Review
		     	pair= new LinkedList<NameValuePair>();
				pair.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
				pair.add(new BasicNameValuePair("OrderID", dataSingleton.orderID));
				pair.add(new BasicNameValuePair("UPC", dataSingleton.scannerUpc));
				str = response.callPostResponse("/store/PostOrderItems", pair);
				System.out.println("Robin review scanner====="+str);
				break;

			case 2:
				isCase1=false;
				isValid=true;
				//Delete
				pair = new LinkedList<NameValuePair>();
				pair.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
				// Payee rows are built with ID "0", so deleting one of them sends "0".
				pair.add(new BasicNameValuePair("ID", params[1]));
				System.out.println("data to send:"+params[1]);
				str = response.callPostResponse("/store/DeleteScannedOrderItems", pair);
				break;
				
			case 3:
				isCase1=false;
				isValid=false;
				//SaveOrder
				pair = new LinkedList<NameValuePair>();
				pair.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
				pair.add(new BasicNameValuePair("OrderID", dataSingleton.orderID));
				pair.add(new BasicNameValuePair("Payee", dataSingleton.payeeID));
				str = response.callPostResponse("/store/SaveOrder", pair);
				// The save reply is expected as an object with IsSuccess and Message. If it can't
				// be parsed, isSuccess is false and message stays empty, so onPostExecute shows no
				// alert.
				try {
					JSONObject object = new JSONObject(str);
					isSuccess = object.optBoolean("IsSuccess");
					message = object.optString("Message");
				} catch (Exception e) {
					isSuccess = false;
					e.printStackTrace();
				}
				
				break;
				
			case 4:
				isCase1=false;
				isValid=true;
				//ChangeQty
				pair = new LinkedList<NameValuePair>();
				pair.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
				pair.add(new BasicNameValuePair("OrderID", dataSingleton.orderID));
				pair.add(new BasicNameValuePair("ID", params[1]));
				pair.add(new BasicNameValuePair("Qty", params[2]));
				pair.add(new BasicNameValuePair("ItemKey", params[3]));
				str = response.callPostResponse("/store/ChangeOrderMultiItemQty", pair);
				System.out.println("Robin update====="+str);
				// flag 1 keeps the shared list rebuild below from running. A quantity change only
				// checks that the reply parses as a JSON array.
				flag = 1;
				try {
					isSuccess = false;
					JSONArray jsonArray = new JSONArray(str);
					if(jsonArray.length() > 0){
						// rowPosition and rowQty are the row's position and quantity when this task
						// started.
						qtyList.set(rowPosition, rowQty);
					}
					isSuccess = true;
				} catch (Exception e) {
					isSuccess = false;
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
			
			// Reached only by actions 1 and 2, whose replies are the order-item array.
			if(isValid && (flag == 0)){
				newQtyList = new ArrayList<String>();
				try {
					isSuccess=false;
					JSONArray jsonArray = new JSONArray(str);
					// removeAll with the list itself empties it before refilling.
					reviewData.removeAll(reviewData);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
						map.put("ID", jsonObject.optString("ID"));
						map.put("ItemKey", "0");
						map.put("OrderQty", jsonObject.optString("OrderQty"));
						map.put("UPC", jsonObject.optString("UPC"));
						map.put("Description", jsonObject.optString("Description"));
						map.put("CaseCost", formatNum(jsonObject.optString("CaseCost")));
						map.put("NewUPC", jsonObject.optBoolean("NewUPC")?"1":"0");
						// Checker holds section digit plus index: order row 0 gets "00" and row 3
						// gets "03". getView shows the "Order Items" header on "00" and the
						// order-only layout on any "0" prefix.
						map.put("Checker", "0" + i);
						reviewData.add(map);
						newQtyList.add(jsonObject.optString("OrderQty"));
					}
					if(jsonArray.length() < 1){
						LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
						map.put("UPC", "No Items.");
						// "JohnDoe" in Description marks a placeholder row for an empty section;
						// getView checks for it. Its empty qtyList entry keeps the payee rows' quantities
						// at their row positions.
						map.put("Description", "JohnDoe");
						map.put("Checker", "00");
						newQtyList.add("");
						// This runs on the background thread, so the button change is posted to
						// the UI thread. Nothing in this class makes the button visible again.
						saveButton.post(new Runnable() {
							public void run() {
								saveButton.setVisibility(View.GONE);
							}
						});
						reviewData.add(map);
					}
					isSuccess=true;
				} catch (Exception e) {
					isSuccess=false;
					message = "Unable to load order items.";
					e.printStackTrace();
				}
				// Action 1 refetches payee items. Action 2 keeps the current ones and only appends
				// their quantities so qtyList stays aligned with serverData.
				if(isCase1){
					pair = new LinkedList<NameValuePair>();
					pair.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
					pair.add(new BasicNameValuePair("OrderID", dataSingleton.orderID));
					pair.add(new BasicNameValuePair("Payee", dataSingleton.payeeID));
					String response1 = response.callPostResponse("/store/GetPayeeItems", pair);
					System.out.println("Robin ReviewPayee====>"+response1);
					try {
						isSuccess=false;
						JSONArray jsonArray = new JSONArray(response1);
						payeeData.removeAll(payeeData);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							String qtys = jsonObject.optString("OrderQty");
							LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
							map.put("ID", "0");
							map.put("ItemKey", jsonObject.optString("ItemKey"));
							// An empty quantity is stored as "0" in the row map, but newQtyList
							// gets the raw text, so the field can show empty while the map holds
							// "0".
							qtys = qtys.equals("") ? "0" : qtys;
							map.put("OrderQty", qtys);
							map.put("UPC", jsonObject.optString("UPC"));
							map.put("Description", jsonObject.optString("Description"));
							// Payee row 0 gets "10", which getView uses for the "Payee Items"
							// header. Any "1" prefix hides firstRL.
							map.put("Checker", "1" + i);
							payeeData.add(map);
							newQtyList.add(jsonObject.optString("OrderQty"));
						}
						// This placeholder adds no qtyList entry. getView does not read quantities
						// for placeholder rows.
						if(jsonArray.length() < 1){
							LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
							map.put("UPC", "No Items.");
							map.put("Description", "JohnDoe");
							map.put("Checker", "10");
							payeeData.add(map);
						}
						isSuccess=true;
					} catch (Exception e) {
						isSuccess=false;
						e.printStackTrace();
					}
				}else{
					for (int i = 0; i < payeeData.size(); i++) {
						newQtyList.add(payeeData.get(i).get("OrderQty"));
					}
				}
			}
			// The result is not used. onPostExecute reads isSuccess, message, isValid and
			// newQtyList instead.
			return null;
		}

		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		
			if(isSuccess){
				// Message text that is empty or the literal "null" is not shown.
				if(!message.equals("") && !message.equals("null")){
					Toast.makeText(OrdScanerReviewActivity.this, message, Toast.LENGTH_LONG).show();
				}
				// Only the save action gets here with isValid false. The refresh below still runs
				// while the activity finishes.
				if(!isValid){
					finish();
				}
				serverData.removeAll(serverData);
				serverData.addAll(reviewData);
				serverData.addAll(payeeData);
				// newQtyList stays null for actions 3 and 4, so qtyList keeps its entries. Action
				// 4 already stored its row's quantity in the background.
				if(newQtyList != null){
					qtyList.clear();
					qtyList.addAll(newQtyList);
				}
				adapter.notifyDataSetChanged();
			}else{
				if(!message.equals("")){
					MyAlertDialog.simpleMessageAlert(OrdScanerReviewActivity.this,
							"Error", message);
				}
			}
			
			if (progDialog != null && progDialog.isShowing()) {
				progDialog.dismiss();
			}
		}
		
		
		/**
		 * Parses the text as a double and formats it with grouping and two decimals in the default
		 * locale, then prefixes "$". For example, "1234.5" becomes "$1,234.50" in an English
		 * locale. Text that fails to parse is returned as "$" plus the raw text, so empty input
		 * gives "$".
		 */
		private String formatNum(String str) {
			try {
				double d = Double.parseDouble(str);
				str = String.format(Locale.getDefault(), "%,.2f", d);
			} catch (Exception e) {
			}
			return "$" + str;
		}
		
	}
	
	
	
	/**
	 * Draws serverData rows. A "JohnDoe" description marks a placeholder row, Checker picks the
	 * section header and layout, and qtyList supplies the quantity at the same index.
	 */
	public class DetailAdapter extends BaseAdapter {

		ArrayList<LinkedHashMap<String, String>> data;

		public  DetailAdapter(ArrayList<LinkedHashMap<String, String>> data) {
			this.data = data;
		}

		
		public int getCount() {
			return data.size();
		}

		
		public LinkedHashMap<String, String> getItem(int position) {
			return data.get(position);
		}

		
		public long getItemId(int position) {
			// Every row reports id 0, so ids can't tell rows apart.
			return 0;
		}

		
		public View getView(final int pos, View convertView, ViewGroup parent) {
			ViewHolder dViewHolder;
			final LinkedHashMap<String, String> data = getItem(pos);
			// A new row view caches its child views in a ViewHolder tag, and recycled views reuse
			// that tag instead of searching again.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.custom_order_review, null);
				dViewHolder = new ViewHolder();
				dViewHolder.upcTV = (TextView) convertView.findViewById(R.id.column_one);
				dViewHolder.descTV = (TextView) convertView.findViewById(R.id.column_two);
				dViewHolder.rowTitle = (TextView)convertView.findViewById(R.id.rowLableTV);
				dViewHolder.qtyET = (EditText)convertView.findViewById(R.id.qtyET);
				dViewHolder.deleteTV = (ImageView)convertView.findViewById(R.id.deleteIV);
				dViewHolder.addIV = (ImageView)convertView.findViewById(R.id.addIV);
				dViewHolder.subIV = (ImageView)convertView.findViewById(R.id.minusIV);
				dViewHolder.errorTV = (TextView)convertView.findViewById(R.id.error);
				dViewHolder.tl = (TableLayout)convertView.findViewById(R.id.tl);
				dViewHolder.firstRL = (RelativeLayout)convertView.findViewById(R.id.firstRL);
				

				convertView.setTag(dViewHolder);
			} else {
				dViewHolder = (ViewHolder) convertView.getTag();
			}
			String name = data.get("Description");
			// placeholder row for a section without items
			if(name.equals("JohnDoe")){
				dViewHolder.tl.setVisibility(View.GONE);
				dViewHolder.deleteTV.setVisibility(View.GONE);
				dViewHolder.errorTV.setVisibility(View.VISIBLE);
				dViewHolder.errorTV.setText(data.get("UPC"));
			}else{
				dViewHolder.tl.setVisibility(View.VISIBLE);
				dViewHolder.deleteTV.setVisibility(View.VISIBLE);
				dViewHolder.errorTV.setVisibility(View.GONE);
				String upc = data.get("UPC");
				dViewHolder.upcTV.setText(Html.fromHtml(upc));
				dViewHolder.descTV.setText(name);
				
				// The bound matters when qtyList is shorter than serverData, for example before
				// the first load replaces it.
				if(pos<qtyList.size()){
					dViewHolder.qtyET.setText(qtyList.get(pos));
					if(qtyList.get(pos).length() > 0){
					dViewHolder.qtyET.setSelection(qtyList.get(pos).length());
					}
				}
				if(data.get("Checker").startsWith("0")){
					dViewHolder.firstRL.setVisibility(View.VISIBLE);
					
				}else if(data.get("Checker").startsWith("1")){
					dViewHolder.firstRL.setVisibility(View.GONE);
				}
			}
			// The first row of each section gets a header, including a placeholder, because "00"
			// and "10" are the Checker values for index 0.
			if(data.get("Checker").equals("00")){
				dViewHolder.rowTitle.setVisibility(View.VISIBLE);
				dViewHolder.rowTitle.setText("Order Items");
			}else if(data.get("Checker").equals("10")){
				dViewHolder.rowTitle.setVisibility(View.VISIBLE);
				dViewHolder.rowTitle.setText("Payee Items");
			}else{
				dViewHolder.rowTitle.setVisibility(View.GONE);
			}
			// Listeners are set again on every call, so a recycled view always acts on the map of
			// the row it now shows.
			dViewHolder.deleteTV.setOnClickListener(new OnClickListener() {
				
				
				public void onClick(View v) {
					if(ConnectionDetector.isConnectedToInternet(OrdScanerReviewActivity.this))
			        {
			            new ReviewService().execute("2", data.get("ID"));
			        }
			        else
			        {
			            MyAlertDialog.simpleMessageAlert(OrdScanerReviewActivity.this, "Error", "Unable to connect, please check you internet connectivity");
			        }
					
				}
			});
			
			dViewHolder.addIV.setOnClickListener(new OnClickListener() {
				
			
				public void onClick(View v) {
					// Empty text counts as 0. For example, "4" becomes "5": the field, the row map
					// and qtyString are updated, then action 4 sends 5.
					String stock = dViewHolder.qtyET.getText().toString();
					stock = stock.equals("") ? "0" : stock;
					int qty = Integer.parseInt(stock);
					qty = qty + 1;
					dViewHolder.qtyET.setText(qty+"");
					position = pos;
					qtyString = qty+"";
					data.put("OrderQty", qtyString);
					if(ConnectionDetector.isConnectedToInternet(OrdScanerReviewActivity.this))
			        {
						// The check reads the field after it was updated, so a result of "0" shows
						// a toast instead of a server call.
						if(!dViewHolder.qtyET.getText().toString().equals("0")){
				            new ReviewService().execute("4", data.get("ID"), qty+"", data.get("ItemKey"));
						}else{
							Toast.makeText(OrdScanerReviewActivity.this, "Qty can't be zero.",Toast.LENGTH_LONG).show();
						}
			        }
			        else
			        {
			            MyAlertDialog.simpleMessageAlert(OrdScanerReviewActivity.this, "Error", "Unable to connect, please check you internet connectivity");
			        }
				}
			});
			
			dViewHolder.subIV.setOnClickListener(new OnClickListener() {
				
				
				public void onClick(View v) {
					String stock = dViewHolder.qtyET.getText().toString();
					stock = stock.equals("") ? "0" : stock;
					int qty = Integer.parseInt(stock);
					// The quantity stays at 0 or above. "1" becomes "0", which is shown and stored
					// in the row map but not sent, because the zero check below stops it.
					qty = Math.max(qty - 1, 0);
					dViewHolder.qtyET.setText(qty+"");
					position = pos;
					qtyString = qty+"";
					data.put("OrderQty", qtyString);
					if(ConnectionDetector.isConnectedToInternet(OrdScanerReviewActivity.this))
			        {
						if(!dViewHolder.qtyET.getText().toString().equals("0")){
				            new ReviewService().execute("4", data.get("ID"), qty+"", data.get("ItemKey"));
						}else{
							Toast.makeText(OrdScanerReviewActivity.this, "Qty can't be zero.",Toast.LENGTH_LONG).show();
						}
			        }
			        else
			        {
			            MyAlertDialog.simpleMessageAlert(OrdScanerReviewActivity.this, "Error", "Unable to connect, please check you internet connectivity");
			        }
				}
			});
			
			dViewHolder.qtyET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
			
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						String st = dViewHolder.qtyET.getText().toString();
						// serverData.get(pos) is the same map as data, so this stores the typed
						// quantity on the row before it is sent.
						serverData.get(pos).put("OrderQty", st.equals("")?"0":st);
						position = pos;
						qtyString = st.equals("")?"0":st;
						
						if(ConnectionDetector.isConnectedToInternet(OrdScanerReviewActivity.this))
				        {
							if(!dViewHolder.qtyET.getText().toString().equals("0")){
					            new ReviewService().execute("4", data.get("ID"), st, data.get("ItemKey"));
							}else{
								Toast.makeText(OrdScanerReviewActivity.this, "Qty can't be zero.",Toast.LENGTH_LONG).show();
							}
				        }
				        else
				        {
				            MyAlertDialog.simpleMessageAlert(OrdScanerReviewActivity.this, "Error", "Unable to connect, please check you internet connectivity");
				        }
					}
					// Returning false leaves the Done action unconsumed, so the editor's default
					// handling still runs.
					return false;
				}
			});
			
			
			formatter.setTypeface(dViewHolder.upcTV);
			formatter.setTypeface(dViewHolder.descTV);
			
			// Only order rows carry NewUPC. Payee and placeholder rows always get a transparent
			// background, and a "1" marks a new UPC in red.
			if(data.get("NewUPC")!=null){
				if(data.get("NewUPC").equals("1")){
					dViewHolder.upcTV.setBackgroundColor(Color.RED);
				}else{
					dViewHolder.upcTV.setBackgroundColor(Color.TRANSPARENT);
				}
			}else{
				dViewHolder.upcTV.setBackgroundColor(Color.TRANSPARENT);
			}
			return convertView;
		}

	}
	
	
	/**
	 * Holds a row view's children so getView can rebind them without searching the view tree
	 * again.
	 */
	static class ViewHolder{
		TextView  upcTV, descTV, rowTitle, errorTV;
		EditText qtyET;
		ImageView deleteTV, addIV, subIV;
		TableLayout tl;
		RelativeLayout firstRL;
		
	}
	
}
