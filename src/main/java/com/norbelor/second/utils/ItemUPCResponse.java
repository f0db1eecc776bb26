/*
 * Looks up an item by UPC on the server in the background and fills in one of four item screens
 * with the result. Each constructor sets one target fragment and leaves the others null.
 * onPreExecute shows a blocking progress dialog. doInBackground posts the UPC with the session
 * token and copies the reply fields into the shared DataSingleton; for the order screen it also
 * fetches an average order quantity. onPostExecute dismisses the dialog and then fills in or
 * resets whichever fragment is non-null, reading back the DataSingleton fields that doInBackground
 * wrote.
 */
package com.norbelor.second.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.norbelor.second.GroupDetailsActivity;
import com.norbelor.second.R;
import com.norbelor.second.fragments.FragmentGroupDetailsItem;
import com.norbelor.second.fragments.FragmentOrderItem;
import com.norbelor.second.fragments.FragmentPurchaseItem;
import com.norbelor.second.fragments.FragmentQuickInv;

import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemUPCResponse extends AsyncTask<String, Integer, String>{

	private  ProgressDialog progDialog=null;
	private String upcStr=null;
	private FragmentOrderItem orderItem=null;
	private FragmentPurchaseItem purchaseItem=null;
	private FragmentGroupDetailsItem groupItem=null;
	private FragmentQuickInv fragmentQuickInv=null;
	private Context context=null;
	private boolean isSuccess=false;
	private String message="";
	private String avgQty=null;
	/**
	 * Callers set this before execute; when true, each success branch marks upcET as being typed
	 * with the soft keyboard before it rewrites that field's text.
	 */
	public boolean isUPCTyped = false;

	private DataSingleton dataSingleton = null;

	public ItemUPCResponse(Context context,FragmentOrderItem orderItem,String upcStr)
	{
		this.context=context;
		this.orderItem=orderItem;
		this.purchaseItem=null;
		this.groupItem = null;
	
		this.upcStr=upcStr;
	}
	
	public ItemUPCResponse(Context context,FragmentPurchaseItem purchaseItem,String upcStr)
	{
		this.context=context;
		this.purchaseItem=purchaseItem;
		this.orderItem=null;
		this.groupItem = null;
	
		this.upcStr=upcStr;
		
		
	}
	
	public ItemUPCResponse(FragmentGroupDetailsItem groupItem,String upcStr)
	{

		this.context = groupItem.getActivity();
		this.groupItem = groupItem;
		this.orderItem=null;
		this.purchaseItem=null;
	
		this.upcStr=upcStr;
		
		
	}
	
	public ItemUPCResponse(FragmentQuickInv fragmentQuickInv,String upcStr)
	{

		this.context = fragmentQuickInv.getActivity();
		this.fragmentQuickInv = fragmentQuickInv;
		this.orderItem=null;
		this.purchaseItem=null;
	
		this.upcStr=upcStr;
		
		
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		progDialog=new ProgressDialog(context);
		progDialog.setTitle("Loading");
		progDialog.setMessage("Please wait...");
		progDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.my_progress_indeterminate));
		// The dialog can't be dismissed by the user, so it stays up until onPostExecute closes it.
		progDialog.setCancelable(false);
		progDialog.show();
	}
	

	@Override
	protected String doInBackground(String... params) {
		LinkedList<NameValuePair> nvp=null;
		// Session data is fetched here on the worker thread, and onPostExecute later reads the
		// item fields this method stores into it.
		dataSingleton = DataSingleton.getSessionData(context);

		isSuccess=false;
		nvp=new LinkedList<NameValuePair>();
		nvp.add(new BasicNameValuePair("UPC",upcStr));
		nvp.add(new BasicNameValuePair("SToken",dataSingleton.getSToken()));
		
		nvp.add(new BasicNameValuePair("IsInv", "false"));
		ServerResponse res=new ServerResponse();
		String str="";
		str=res.callPostResponse("/store/getitembyupc", nvp);
		
		
		try 
		{
			
			JSONObject obj1=new JSONObject(str);
			
			// optString yields "" for a missing key, so a reply without ItemKey makes parseInt
			// below throw and ends as "UPC doesn't exist."
			dataSingleton.itemKey = obj1.optString("ItemKey");
			dataSingleton.upc = obj1.optString("UPC");
			dataSingleton.desc = obj1.optString("Desc");
			dataSingleton.unitsPerCase = obj1.optString("UnitsPerCase");
			dataSingleton.currQty = obj1.optString("CurrQty");
			dataSingleton.unitRetail = obj1.optString("UnitRetail");
			dataSingleton.caseCost = obj1.optString("CaseCost");
			dataSingleton.caseDiscount = obj1.optString("CaseDiscount");
			dataSingleton.unitRetail = obj1.optString("UnitRetail");
			dataSingleton.taxDepart = obj1.optString("TaxDepart");
			dataSingleton.productGroup = obj1.optString("ProductGroup");
			
			// The purchase screen counts any parsed reply as success regardless of ItemKey; the
			// other screens need a positive key. For example, ItemKey "0" fails on the order
			// screen with the message but succeeds on the purchase screen.
			if(purchaseItem!=null)
			{
				isSuccess=true;
			}
			else if(Integer.parseInt(dataSingleton.itemKey)>0)
			{
				isSuccess=true;
			}
			else
			{
				isSuccess=false;
				message="UPC doesn't exist.";
			}
		}
		catch (JSONException e) 
		{
			// isSuccess stays false and message stays "", so the failure branch shows no alert for
			// unparseable replies.
			e.printStackTrace();
		}
		catch (NumberFormatException e)
		{
			isSuccess=false;
			message="UPC doesn't exist.";
		}
	
		// This call depends only on the target being the order screen, not on isSuccess; its
		// result is used only in the success branch.
		if(orderItem!=null)
		{
			LinkedList<NameValuePair> nvp1 = new LinkedList<NameValuePair>();
			nvp1.add(new BasicNameValuePair("SToken",dataSingleton.getSToken()));
			nvp1.add(new BasicNameValuePair("ItemKey",dataSingleton.itemKey));
			avgQty=res.callPostResponse("/store/GetItemAvgOrderQty", nvp1);
		}
		
		// The result value is unused; outcomes travel through the fields isSuccess, message,
		// avgQty and dataSingleton.
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(progDialog!=null && progDialog.isShowing())
		{
			progDialog.dismiss();
		}
	if(isSuccess)
	{
		if(!message.equals(""))
		{
			Toast toast=Toast.makeText(context, message, Toast.LENGTH_LONG);
			toast.show();
		}
		
		if(purchaseItem != null)
		{
			if(isUPCTyped)
				purchaseItem.upcET.isEnteringTextWithSoftKeyboard = true;
			purchaseItem.descET.setText(dataSingleton.desc);
			
			// The server UPC replaces the field only if it has exactly 11 characters; otherwise
			// the scanned or typed text is kept.
			purchaseItem.upcET.setText((dataSingleton.upc.length() == 11 ? dataSingleton.upc : purchaseItem.upcET.getText()));
			purchaseItem.unitPerCaseET.setText(dataSingleton.unitsPerCase);
			purchaseItem.caseCostET.setText(dataSingleton.caseCost);
			purchaseItem.caseDiscountET.setText(dataSingleton.caseDiscount);
			purchaseItem.unitRetailET.setText(dataSingleton.unitRetail);
			// This is a case-insensitive linear search for the tax department id; if no department
			// matches, the spinner keeps its current selection.
			for(int i=0;i<purchaseItem.departments.size();i++)
			{
				if(purchaseItem.departments.get(i).id.equalsIgnoreCase(dataSingleton.taxDepart))
				{
					purchaseItem.departmentSpinner.setSelection(i);
					break;
				}
			}
			// Derived figures are recomputed only after all cost fields have been filled, since
			// they depend on those values.
			purchaseItem.updateExtdCaseCost();
			purchaseItem.updateMargin();
			if(purchaseItem.descET.getText().length()>0)
			{
				purchaseItem.descET.setSelection(purchaseItem.descET.getText().length());
			}
			// Focusing the description and selecting all of it, then forcing the keyboard open,
			// lets the next keystrokes overwrite the description.
			purchaseItem.descET.requestFocus();
			purchaseItem.descET.selectAll();
			
			if(purchaseItem.getActivity() != null) {
				
				((InputMethodManager) purchaseItem.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
				    .toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}
		else if(orderItem!=null && avgQty!=null)
		{
			// This branch is reached only when the second call returned a body; if avgQty is null,
			// the order screen is left untouched on success.
			if(isUPCTyped)
				orderItem.upcET.isEnteringTextWithSoftKeyboard = true;
			orderItem.sixWeekAvgTV.setText(avgQty.trim());
			orderItem.upcET.setText((dataSingleton.upc.length() == 11 ? dataSingleton.upc : orderItem.upcET.getText()));
		}else if(groupItem!=null)
		{
			if(isUPCTyped)
				groupItem.upcET.isEnteringTextWithSoftKeyboard = true;
			groupItem.upcET.setText((dataSingleton.upc.length() == 11 ? dataSingleton.upc : groupItem.upcET.getText()));
			// The group ID comes from the static GroupDetailsActivity.obj, and gs.upc takes the
			// UPC as entered rather than the server's value.
			FragmentGroupDetailsItem.GroupService gs = groupItem.new GroupService(false);
			gs.itemKey = dataSingleton.itemKey;
			gs.upc = upcStr;
			gs.groupId = GroupDetailsActivity.obj.optString("ID");
			gs.execute(2);
		
		}
		else if(fragmentQuickInv!=null)
		{
			if(isUPCTyped)
				fragmentQuickInv.upcET.isEnteringTextWithSoftKeyboard = true;
			// Unlike the other screens, quick inventory always takes the server UPC, with no
			// length check.
			fragmentQuickInv.upcET.setText((dataSingleton.upc));
		}
	}
	else
	{
		// On failure the order and group screens reset scanType to DEFAULT. Only the order screen
		// clears the UPC text.
		if(orderItem!=null)
		{
			if(!message.equals(""))
			{
				MyAlertDialog.simpleMessageAlert(context, "Error", message);
			}
			
			orderItem.upcET.isEnteringTextWithSoftKeyboard = false;
			orderItem.upcET.setText("");
			orderItem.scanType = orderItem.DEFAULT; 
		}
		else if(purchaseItem!=null)
		{
			
			// The purchase screen clears its fields to zero defaults without an alert. Quick
			// inventory has no failure branch, so nothing changes on that screen.
			purchaseItem.upcET.isEnteringTextWithSoftKeyboard = false;
			purchaseItem.descET.setText("");
			purchaseItem.unitPerCaseET.setText("0");
			purchaseItem.caseCostET.setText("0.0");
			purchaseItem.caseDiscountET.setText("0.0");
			purchaseItem.unitRetailET.setText("0.0");
			purchaseItem.clearDepartmentSpinnerText();
		}
		else if(groupItem!=null)
		{
			if(!message.equals(""))
			{
				MyAlertDialog.simpleMessageAlert(groupItem.getActivity(), "Error", message);
			}
			groupItem.upcET.isEnteringTextWithSoftKeyboard = false;
			groupItem.scanType = groupItem.DEFAULT; 
		}
	}
	}
	
}
