/*
 * Shows the items queued for sending to a POS and lets the user send them all, remove one or all,
 * or open one for editing. Each server action runs as a PosListData task with an endpoint path; it
 * posts the session token and parses a JSON array of items into maps in the background. On the UI
 * thread the task copies those maps into posDataList, which the adapter shares, and refreshes the
 * list. A send first posts the send request and, if the server reports success, reloads the list
 * in the same task.
 */
package com.norbelor.second;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import org.json.JSONException;
import org.json.JSONObject;

public class SendPOSActivity extends AppCompatActivity implements OnClickListener
{
	/**
	 * Rows shown by the adapter. The adapter holds this same instance, so the task updates it in
	 * place with clear and addAll rather than replacing it.
	 */
	private ArrayList<LinkedHashMap<String, String>> posDataList;
	private ListView listView;
	private TextView deleteButton;
	private TextView sendButton;
	private TextView updateMsg;
	private TypefaceFormatter formatter;
	private ProgressDialog progDialog;
	private ImageView backIV;
	private TextView layTitle;
	private PosAdaper adapter;
	private DataSingleton sDataSingleTon;
	/**
	 * Item key sent as the "items" parameter of a remove request. A row's delete icon sets it just
	 * before starting the task, and the background thread reads it.
	 */
	private String selectedItemID;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_pos);
		formatter = new TypefaceFormatter(SendPOSActivity.this);
		posDataList = new ArrayList<>();
		// Session data that supplies the SToken posted with every request.
		sDataSingleTon = DataSingleton.getSessionData(this);

		backIV = (ImageView) findViewById(R.id.backIV);
		listView = (ListView) findViewById(R.id.list);
		layTitle = (TextView) findViewById(R.id.layTitle);
		deleteButton = (TextView) findViewById(R.id.deleteButton);
		sendButton = (TextView) findViewById(R.id.sendButton);
		updateMsg = (TextView) findViewById(R.id.updateMsg);

		backIV.setOnClickListener(SendPOSActivity.this);
		backIV.setVisibility(View.VISIBLE);
		deleteButton.setOnClickListener(SendPOSActivity.this);
		sendButton.setOnClickListener(SendPOSActivity.this);
		layTitle.setText(DashboardActivity.sectionName);
		layTitle.setVisibility(View.VISIBLE);

		formatTexts();
		// The adapter is bound before the first load, so the list starts empty and fills when the
		// task calls notifyDataSetChanged.
		adapter = new PosAdaper(posDataList);
		listView.setAdapter(adapter);
		// The first load runs only when connected; otherwise the list stays empty and an alert is
		// shown.
		if (ConnectionDetector.isConnectedToInternet(this))
		{
			new PosListData().execute("/store/GetSendToPOS");
		} else
		{
			MyAlertDialog.simpleMessageAlert(this, "Error", "Unable to connect, please check you internet connectivity");
		}
	}

	private void formatTexts()
	{
		formatter.setTypeface(layTitle);
		formatter.setTypeface(updateMsg);
		formatter.setTypeface(deleteButton);
		formatter.setTypeface(sendButton);
	}

	/**
	 * Views are matched by identity. Each network action checks connectivity before starting a
	 * task.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == backIV)
		{
			onBackPressed();
		} else if (v == deleteButton)
		{
			if (ConnectionDetector.isConnectedToInternet(this))
			{
				// Sends whatever selectedItemID currently holds; it stays null until a row's
				// delete icon has been tapped.
				new PosListData().execute("/store/RemoveSendToPOS");
			} else
			{
				MyAlertDialog.simpleMessageAlert(this, "Error", "Unable to connect, please check you internet connectivity");
			}
		} else if (v == sendButton)
		{
			if (ConnectionDetector.isConnectedToInternet(this))
			{
				new PosListData().execute("/store/SendItemsToPOS");
			} else
			{
				MyAlertDialog.simpleMessageAlert(this, "Error", "Unable to connect, please check you internet connectivity");
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Takes the endpoint path as its only parameter. message, isSuccess and loadedList carry the
	 * results from doInBackground to onPostExecute.
	 */
	class PosListData extends AsyncTask<String, Integer, String>
	{
		String message = "";
		boolean isSuccess = false;
		ArrayList<LinkedHashMap<String, String>> loadedList;

		protected void onPreExecute()
		{
			super.onPreExecute();
			// Dismisses a dialog left by an earlier task before creating a new one, so the field
			// always refers to the latest dialog.
			if (progDialog != null)
			{
				progDialog.dismiss();
			}
			progDialog = new ProgressDialog(SendPOSActivity.this);
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
			progDialog.show();
		}

		@Override
		protected String doInBackground(String... params)
		{
			boolean isConnected = true;
			ServerResponse response = new ServerResponse();
			LinkedList<NameValuePair> postParameters = new LinkedList<>();
			// The send path makes two calls. It posts the send request, and only if IsSuccess is
			// true does it rewrite params[0] so the second call reloads the list. On failure or an
			// unparsable reply, the second call is skipped and the message goes to the error
			// alert.
			if (params[0].equals("/store/SendItemsToPOS"))
			{
				postParameters.add(new BasicNameValuePair("SToken", sDataSingleTon.getSToken()));
				String resposnnString = response.callPostResponse(params[0], postParameters);
				try
				{
					JSONObject jsonObject = new JSONObject(resposnnString);
					isSuccess = jsonObject.optBoolean("IsSuccess");
					message = jsonObject.optString("Message");

					// On success, reload the list afterwards
					if (isSuccess)
					{
						isConnected = true;
						// Redirects the shared second call below to the list endpoint.
						params[0] = "/store/GetSendToPOS";
					} else
					{
						isConnected = false;
					}
				} catch (Exception e)
				{
					isConnected = false;
					message = "Unable to send items to POS, please try again";
				}
				// The reload after a send posts only the token.
				postParameters = new LinkedList<NameValuePair>();
				postParameters.add(new BasicNameValuePair("SToken", sDataSingleTon.getSToken()));
			} else
			{
				postParameters = new LinkedList<NameValuePair>();
				if (params[0].equals("/store/GetSendToPOS"))
				{
					postParameters.add(new BasicNameValuePair("SToken", sDataSingleTon.getSToken()));
				} else if (params[0].equals("/store/RemoveSendToPOS"))
				{
					postParameters.add(new BasicNameValuePair("SToken", sDataSingleTon.getSToken()));
					postParameters.add(new BasicNameValuePair("items", selectedItemID));
				}
			}

			// isConnected here only decides whether the second call runs; it is false only after a
			// failed or unparsable send.
			if (isConnected)
			{
				String resposnnString = response.callPostResponse(params[0], postParameters);
				try
				{
					JSONArray jsonArray = new JSONArray(resposnnString);
					// The rows are replaced only after the response parses as a JSON array, so a
					// non-array response keeps the previous rows.
					loadedList = new ArrayList<>();
					for (int index = 0; index < jsonArray.length(); index++)
					{
						JSONObject jsonObject = jsonArray.getJSONObject(index);
						// These are overwritten for every element, and isSuccess is then forced
						// true after the loop. The toast therefore shows the last element's
						// Message. With an empty array, message keeps its earlier value, such as
						// the send reply's message.
						message = jsonObject.optString("Message");
						isSuccess = jsonObject.optBoolean("IsSuccess");
						LinkedHashMap<String, String> dataMap = new LinkedHashMap<String, String>();
						dataMap.put("ItemKey", jsonObject.optString("ItemKey"));
						dataMap.put("TaxDept", jsonObject.optString("TaxDept"));
						dataMap.put("UPC", jsonObject.optString("UPC"));
						dataMap.put("Desc", jsonObject.optString("Desc"));
						dataMap.put("DeptName", jsonObject.optString("DeptName"));
						double unit_retail = jsonObject.optDouble("UnitRetail");
						double unitcost = jsonObject.optDouble("UnitCost");
						// Margin is profit as a percent of retail. For example, retail 10 and cost
						// 7.5 give (10 - 7.5) * 100 / 10 = 25.00%. A retail of 0 gives 0.00%
						// rather than dividing by zero.
						double margin = unit_retail != 0 ? (unit_retail - unitcost) * 100 / unit_retail : 0.00;
						dataMap.put("calculated_margin", String.format("%.2f", margin) + "%");
						// A zero cost or retail is stored as an empty string, so the row shows a
						// blank instead of 0.00.
						dataMap.put("UnitCost", unitcost == 0 ? "" : String.format("%.2f", unitcost));
						dataMap.put("UnitRetail", unit_retail == 0 ? "" : String.format("%.2f", unit_retail));
						// The displayed rate comes from TaxRateValue, while the server's TaxRate
						// field holds the ID kept under TaxRateID.
						dataMap.put("TaxRate", jsonObject.optString("TaxRateValue"));
						dataMap.put("TaxRateID", jsonObject.optString("TaxRate"));
						loadedList.add(dataMap);
					}
					// Any reply that parses as an array counts as success, whatever IsSuccess the
					// elements held.
					isSuccess = true;
				} catch (JSONException e)
				{
					isSuccess = false;
					message = "Unable to complete the request, please try again";
					e.printStackTrace();
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// loadedList stays null after a failed send or an unparsable reply, and the rows
			// already shown are kept.
			if (loadedList != null)
			{
				posDataList.clear();
				posDataList.addAll(loadedList);
			}
			// The count reflects the rows now held, including rows kept after a failed request.
			updateMsg.setText("Showing " + posDataList.size() + " items only");
			adapter.notifyDataSetChanged();
			if (progDialog != null)
			{
				progDialog.dismiss();
			}
			// Success messages appear as a toast and failures as an alert. An empty message shows
			// nothing.
			if (isSuccess)
			{
				if (!message.equals(""))
				{
					Toast.makeText(SendPOSActivity.this, message, Toast.LENGTH_LONG).show();
				}
			} else
			{
				if (!message.equals(""))
				{
					MyAlertDialog.simpleMessageAlert(SendPOSActivity.this, "Error", message);
				}
			}
		}
	}

	/**
	 * Viewholder class
	 */
	static class ViewHolder
	{
		/**
		 * The row's views are looked up once, when it is inflated, and reused from the tag when
		 * the row is recycled.
		 */
		TextView upc;
		TextView cost;
		TextView margin;
		TextView retail;
		ImageView deleteIV;
		ImageView editIV;
		TextView dept;
		TextView desc;
		TextView tax;
	}

	/**
	 * PosAdapter class
	 */
	class PosAdaper extends BaseAdapter
	{
		/**
		 * The same list object as posDataList, so the task's in-place changes show up here.
		 */
		ArrayList<LinkedHashMap<String, String>> posList;

		public PosAdaper(ArrayList<LinkedHashMap<String, String>> posList)
		{
			this.posList = posList;
		}

		@Override
		public int getCount()
		{
			return posList.size();
		}

		@Override
		public LinkedHashMap<String, String> getItem(int position)
		{
			return posList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports ID 0; rows are identified by their ItemKey instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater layoutInflater = getLayoutInflater();
			ViewHolder viewHolder;
			if (convertView == null)
			{
				convertView = layoutInflater.inflate(R.layout.custom_send_pos_row, null);
				viewHolder = new ViewHolder();
				viewHolder.deleteIV = (ImageView) convertView.findViewById(R.id.deleteIV);
				viewHolder.upc = (TextView) convertView.findViewById(R.id.upcTV);
				viewHolder.cost = (TextView) convertView.findViewById(R.id.costTV);
				viewHolder.retail = (TextView) convertView.findViewById(R.id.retailTV);
				viewHolder.margin = (TextView) convertView.findViewById(R.id.marginTV);
				viewHolder.editIV = (ImageView) convertView.findViewById(R.id.editIV);
				viewHolder.dept = (TextView) convertView.findViewById(R.id.deptTV);
				viewHolder.desc = (TextView) convertView.findViewById(R.id.descTV);
				viewHolder.tax = (TextView) convertView.findViewById(R.id.taxTV);
				convertView.setTag(viewHolder);
			} else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final LinkedHashMap<String, String> posItem = getItem(position);
			viewHolder.upc.setText(posItem.get("UPC"));
			// optString gives the text "null" for a JSON null, so that value is shown as blank.
			viewHolder.desc.setText(posItem.get("Desc").equals("null") ? "" : posItem.get("Desc"));
			viewHolder.cost.setText(posItem.get("UnitCost"));
			viewHolder.retail.setText((posItem.get("UnitRetail")).trim());
			viewHolder.dept.setText((posItem.get("DeptName")).trim());
			viewHolder.margin.setText(posItem.get("calculated_margin"));
			// An empty or null rate shows 0.00; otherwise the stored text is parsed as a float and
			// shown with two decimals.
			if (posItem.get("TaxRate").isEmpty() || posItem.get("TaxRate").equals("null"))
				viewHolder.tax.setText("0.00");
			else
			{
				// For example, a stored rate of "7" displays as "7.00".
				viewHolder.tax.setText(String.format("%.2f", Float.valueOf(posItem.get("TaxRate"))));
			}
			// The tag holds the tax rate ID alongside the displayed value.
			viewHolder.tax.setTag(posItem.get("TaxRateID"));
			viewHolder.deleteIV.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (ConnectionDetector.isConnectedToInternet(SendPOSActivity.this))
					{
						// Set before the task starts, because doInBackground reads the field when
						// it builds the remove request.
						selectedItemID = posItem.get("ItemKey");
						new PosListData().execute("/store/RemoveSendToPOS");
					} else
					{
						MyAlertDialog.simpleMessageAlert(SendPOSActivity.this, "Error", "Unable to connect, please check you internet connectivity");
					}

				}
			});
			final DataSingleton dataSingleton = DataSingleton.getSessionData(SendPOSActivity.this);
			viewHolder.editIV.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// The edit screen gets the selected item through the shared session object
					// rather than intent extras. finish then closes this list, which a fresh
					// onCreate reloads next time.
					dataSingleton.sPosItemKey = posItem.get("ItemKey");
					dataSingleton.sPosretail = posItem.get("UnitRetail");
					dataSingleton.sPosUpc = posItem.get("UPC");
					dataSingleton.sPosDept = posItem.get("TaxDept");
					dataSingleton.sPosTax = posItem.get("TaxRateID");
					Intent intent = new Intent(SendPOSActivity.this, SendPOSEditActivity.class);
					startActivity(intent);
					finish();
				}
			});
			// Title labels are looked up and their typeface set on every bind, including for
			// recycled rows.
			TextView upcTitleTV = (TextView) convertView.findViewById(R.id.upcTitleTV);
			TextView costTitleTV = (TextView) convertView.findViewById(R.id.costTitleTV);
			TextView retailTitleTV = (TextView) convertView.findViewById(R.id.retailTitleTV);
			TextView marginTitleTV = (TextView) convertView.findViewById(R.id.marginTitleTV);
			TextView descTitleTV = (TextView) convertView.findViewById(R.id.descTitleTV);
			TextView deptTitleTV = (TextView) convertView.findViewById(R.id.deptTitleTV);
			TextView taxTitleTV = (TextView) convertView.findViewById(R.id.taxTitleTV);
			formatter.setTypeface(upcTitleTV);
			formatter.setTypeface(costTitleTV);
			formatter.setTypeface(retailTitleTV);
			formatter.setTypeface(marginTitleTV);
			formatter.setTypeface(descTitleTV);
			formatter.setTypeface(deptTitleTV);
			formatter.setTypeface(taxTitleTV);

			formatter.setTypeface(viewHolder.upc);
			formatter.setTypeface(viewHolder.cost);
			formatter.setTypeface(viewHolder.dept);
			formatter.setTypeface(viewHolder.desc);
			formatter.setTypeface(viewHolder.retail);
			formatter.setTypeface(viewHolder.margin);
			formatter.setTypeface(viewHolder.tax);
			return convertView;
		}
	}

}
