/*
 * Lets the user look up, edit and save one store item at a time, keyed by its UPC barcode. On
 * start it fetches lookup lists (departments, groups, tax levels, categories, linked items, sizes,
 * minimum ages) and builds spinners from them in list order, so a spinner position doubles as an
 * index into the matching list. When the UPC field loses focus, ListUPCResponse posts the UPC,
 * stores the returned item in dataSingleton and copies it into the form. Save and print-and-save
 * validate the form, and SaveUPCResponse turns spinner positions back into ids and posts them.
 * Unit cost and margin are recomputed whenever the cost fields change.
 */
package com.norbelor.second;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.norbelor.second.apis.ApiResponse;
import com.norbelor.second.apis.GetItemLookupListsApi;
import com.norbelor.second.apis.GetItemLookupListsApiResponse;
import com.norbelor.second.model.Department;
import com.norbelor.second.model.IdNameModel;
import com.norbelor.second.model.LinkedItem;
import com.norbelor.second.model.ProductCategory;
import com.norbelor.second.model.ProductGroup;
import com.norbelor.second.model.TaxLevel;
import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.UtilityFunctions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemActivity extends Activity implements View.OnClickListener,View.OnFocusChangeListener
{
	
	/**
	 * Shared by both background tasks: each onPreExecute replaces it with a new dialog and its
	 * onPostExecute dismisses whichever one is current.
	 */
	private ProgressDialog progDialog;
	private DataSingleton dataSingleton;
	private TextView repeatPreviousValues;
	/**
	 * Shows the current quantity returned by the UPC lookup; the user edits the adjustment field
	 * adjQty instead.
	 */
	private TextView currET;
	private EditText unitPerCaseET,caseCostET;
	private EditText unitRetailsET;
	private EditText caseDiscountET;
	
	private Spinner taxSpinner;
	private Spinner groupSpinner;
	private Spinner catSpinner;
	
	private Spinner itemTaxRateSpinner;
	private Spinner linkedItemSpinner;
	private Spinner itemSizeSpinner;
	private Spinner weightTypeSpinner;
	private EditText itemWeight;
	private Spinner itemSaleTypeSpinner;
	private EditText descET;
	private EditText adjQty;
	private EditText upcET;
	private EditText nascCode;
	private TextView unitCostTv;
	private TextView saveButton;
	private EditText minInvenTv;
	private EditText maxInvenTv;
		
	private LinearLayout itemWeightLL;
	private LinearLayout itemWeightTypeLL;
	
	private Spinner ageRestSpinner;
	private CheckBox foodStampCheck;
	
	/**
	 * Starts true. Each successful save sets it to true when "repeat previous values" is off and
	 * false when it is on. While it is true, a UPC lookup overwrites the pricing and
	 * classification fields even if repeat is selected.
	 */
	private boolean clearContent = true;
	
	/**
	 * Null until the lookup-list call succeeds. Every index into its lists must match a spinner
	 * position, because each adapter is built from the list in the same order.
	 */
	private GetItemLookupListsApiResponse getItemLookupListsApiResponse;
	
	private TextView printAndSaveButton;
	
	/**
	 * Set when the UPC field gains focus, so that only a focus loss that follows a focus gain
	 * starts a lookup.
	 */
	private boolean isChangingField;
	
	/**
	 * Order matters: the position is saved as WeightTypeID and restored with
	 * setSelection(weightTypeId). Position 0 is the blank choice, which save rejects for items
	 * sold by weight.
	 */
	private ArrayList<String> weightType = new ArrayList<String>();
	
	/**
	 * The position is sent as ScaleTypeID. Position 2 ("By Weight") shows the weight rows and
	 * makes save require a weight and a weight type.
	 */
	private ArrayList<String> itemSaleType = new ArrayList<String>();
	
	/**
	 * While true, choosing a department copies that department's default age, food stamp flag,
	 * NACS code and tax rate into dataSingleton. ListUPCResponse clears it before restoring the
	 * department, so the item's own values survive that one selection. handleDepartmentSelection
	 * sets it back to true afterwards.
	 */
	private boolean updateAgeSpinnerFromDepartmentAge = true;
	
	/**
	 * Raw response body of the latest UPC lookup, written on the background thread.
	 */
	String responseStr = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_item_list);
		
		((TextView)findViewById(R.id.layTitle)).setText(DashboardActivity.sectionName);
		
		// A missing extra defaults to true, so the adjustment row stays usable unless the caller
		// passes false. In that case the row is dimmed to half opacity and each of its children is
		// disabled.
		if(!getIntent().getBooleanExtra("hasInventoryPermission", true)){
			TableRow adjQtySection = (TableRow) findViewById(R.id.adj_qty_section);
			adjQtySection.setAlpha((float) 0.5);
			for(int k=0; k<adjQtySection.getChildCount(); k++){
				adjQtySection.getChildAt(k).setEnabled(false);
			}
		}
		
		upcET = (EditText) findViewById(R.id.upcTV);
		descET = (EditText) findViewById(R.id.descTV);
		nascCode = (EditText) findViewById(R.id.nascCodeET);
		itemWeight = (EditText) findViewById(R.id.itemWeightET);
		unitPerCaseET = (EditText) findViewById(R.id.unitPerCaseTV);
		caseCostET = (EditText) findViewById(R.id.caseCostTV);
		caseDiscountET = (EditText) findViewById(R.id.caseDiscTV);
		unitRetailsET = (EditText) findViewById(R.id.unitRetailTV);
		unitCostTv = (TextView) findViewById(R.id.unitCostTV);
		currET = (TextView) findViewById(R.id.currQtyTV);
		
		taxSpinner = (Spinner) findViewById(R.id.taxSpinner);
		groupSpinner = (Spinner) findViewById(R.id.groupSpinner);
		catSpinner = (Spinner) findViewById(R.id.catSpinner);
		
		linkedItemSpinner = (Spinner) findViewById(R.id.linkedItemSpinner);
		itemSizeSpinner = (Spinner) findViewById(R.id.itemSizeSpinner);
		weightTypeSpinner = (Spinner) findViewById(R.id.itemWeightTypeSpinner);
		itemSaleTypeSpinner = (Spinner) findViewById(R.id.itemSaleTypeSpinner);
		itemTaxRateSpinner = (Spinner) findViewById(R.id.itemTaxRateSpinner);
		
		repeatPreviousValues = (TextView) findViewById(R.id.repeatPreviousValues);
		saveButton = (TextView) findViewById(R.id.saveButton);
		printAndSaveButton = (TextView) findViewById(R.id.printAndSaveButton);
		
		adjQty = (EditText) findViewById(R.id.adjQtyTV);
		itemWeightLL = (LinearLayout) findViewById(R.id.itemWeightLL);
		itemWeightTypeLL = (LinearLayout) findViewById(R.id.itemWeightTypeLL);
		foodStampCheck = (CheckBox) findViewById(R.id.checkFoodStamps);
		ageRestSpinner = (Spinner) findViewById(R.id.ageSpinner);
		
		minInvenTv = (EditText) findViewById(R.id.minInvTV);
		maxInvenTv = (EditText) findViewById(R.id.maxInvTV);
		
		// A blank first entry makes position 0 mean "none chosen".
		weightType.add(" ");
		weightType.add("Pound");
		weightType.add("Ounce");
		weightType.add("Kilo Gram");
		weightType.add("Grams");
		
		ArrayAdapter<String> adapter;
		//Create an adapter for the spinner and add the ArrayList to the adapter.
		adapter = new ArrayAdapter<String>(this,R.layout.custom_spinner_item,weightType);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		weightTypeSpinner.setAdapter(adapter);
		
		itemSaleType.add(" ");
		itemSaleType.add("By Piece");
		itemSaleType.add("By Weight");
		itemSaleType.add("By Barcode");
		
		adapter = new ArrayAdapter<String>(this,R.layout.custom_spinner_item,itemSaleType);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		itemSaleTypeSpinner.setAdapter(adapter);
		
		unitPerCaseET.setOnFocusChangeListener(this);
		
		// Each watcher passes only its own new text to calculateUnitCost; the other two arguments
		// are null, so those values are read from their fields. Both onTextChanged and
		// afterTextChanged recompute, which gives the same result twice.
		unitPerCaseET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				calculateUnitCost(null, null, s.toString());
				calculateMargin();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				calculateUnitCost(null, null, s.toString());
				calculateMargin();
			}
		});
		
		// Passing the discount as the first argument lets the unit cost use the text being typed
		// rather than what the field held before.
		caseDiscountET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				calculateUnitCost(s.toString(), null, null);
				calculateMargin();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				calculateUnitCost(s.toString(), null, null);
				calculateMargin();
			}
		});
		

		caseCostET.setOnFocusChangeListener(this);
		caseCostET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				calculateUnitCost(null, s.toString(), null);
				calculateMargin();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				calculateUnitCost(null, s.toString(), null);
				calculateMargin();
			}
		});
		
		unitRetailsET.setOnFocusChangeListener(this);
		// Unit retail feeds only the margin, not the unit cost, so this watcher skips
		// calculateUnitCost.
		unitRetailsET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				calculateMargin();
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				calculateMargin();
			}
		});
		
		// Must be assigned before callItemLookupService below, which reads the session token from
		// it.
		dataSingleton=DataSingleton.getSessionData(this);
		
		findViewById(R.id.addIV).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty field counts as 0, so tapping plus on a blank field shows "1".
				String c=adjQty.getText().toString();
				c=c.equals("")? "0" :c;
				int i=Integer.parseInt(c);
				i++;
				adjQty.setText(i+"");
			}
		});
		
		findViewById(R.id.minusIV).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String c=adjQty.getText().toString();
				c=c.equals("")? "0" :c;
				int i=Integer.parseInt(c);
				// Nothing stops the count at zero: "0" becomes "-1", which save sends as CurrQty.
				i--;
				adjQty.setText(i+"");
			}
		});
		
		upcET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			
				// Focus gain only arms the flag. The lookup runs when focus leaves the field
				// afterwards.
				if (hasFocus) 
				{
					isChangingField = true;
				}
				else if (isChangingField && !hasFocus) 
				{
					isChangingField = false;
					// An empty UPC does not start a lookup, and the form keeps its current
					// contents.
					if(upcET.getText().length()>0)
					{
						if(ConnectionDetector.isConnectedToInternet(ItemActivity.this))
							new ListUPCResponse().execute();
						else 
							MyAlertDialog.simpleMessageAlert(ItemActivity.this,"Error","Unable to connect, please check you internet connectivity");
					}
				}
			}
		});
		
		// This spinner holds the departments (see setUpTaxSpinnerAdapter). Selecting one applies
		// that department's defaults through handleDepartmentSelection.
		taxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
	        {
				 @Override
				 public void onItemSelected(AdapterView<?> parent, View view, int pos,long arg3) 
				 {
					 handleDepartmentSelection(pos);
				 }

				@Override
				public void onNothingSelected(AdapterView<?> arg0) 
				{
					
				}
	        });
		
		findViewById(R.id.backIV).setVisibility(View.VISIBLE);
		findViewById(R.id.backIV).setOnClickListener(this);
		repeatPreviousValues.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		printAndSaveButton.setOnClickListener(this);
		
		// The lookup runs asynchronously, so the spinners stay empty until its callback fills
		// them. Until then getItemLookupListsApiResponse is null, and the lookup, department and
		// save paths skip their id mapping.
		callItemLookupService();
			
        scanBarcode();
	}

	/**
	 * Builds the department spinner from departments in list order, so position i stands for
	 * departments.get(i). The caller must make sure getItemLookupListsApiResponse is non-null.
	 */
	private void setUpTaxSpinnerAdapter( ) {
		 ArrayList<String> departmentName=new ArrayList<String>();
		 for(int i=0;i<getItemLookupListsApiResponse.departments.size();i++)
		 {
			 departmentName.add(getItemLookupListsApiResponse.departments.get(i).name);
		 }
		 ArrayAdapter<String> adapter ;
		 //Create an adapter for the spinner and add the ArrayList to the adapter.
		 adapter = new ArrayAdapter<String>(this,R.layout.custom_spinner_item,
		departmentName);
		
		 adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 taxSpinner.setAdapter(adapter);
	}

	/**
	 * Starts the lookup-list request with the session token. The activity is passed through a
	 * WeakReference, and the ApiResponse callback receives the parsed result and builds every
	 * list-backed spinner. Any exception thrown while the task is built or started is only
	 * printed.
	 */
	private void callItemLookupService() {
		
		try {
			
			WeakReference<ItemActivity> weakAct=new WeakReference<ItemActivity>(ItemActivity.this);
			GetItemLookupListsApi taskObj=new GetItemLookupListsApi(weakAct,true,dataSingleton.getSToken(),new ApiResponse() {
				
				@Override
				public void processFinish(Object responseObj) {
					
					GetItemLookupListsApiResponse response = (GetItemLookupListsApiResponse) responseObj;
					// On a null result the user sees an alert. The field stays null and every
					// spinner stays empty, so later saves send blank ids.
					if(response==null) {
						MyAlertDialog.simpleMessageAlert(ItemActivity.this,"Error","Some error occurred, please try again.");
						return;
					}
					getItemLookupListsApiResponse = response;
					
					setUpTaxSpinnerAdapter();
					
					ArrayList<String> name=new ArrayList<String>();
					for(int i=0;i<getItemLookupListsApiResponse.productGroups.size();i++)
					{
						ProductGroup group=getItemLookupListsApiResponse.productGroups.get(i);
						// An entry with a blank name gets the id "-1". Saving with the blank entry
						// selected then sends "-1" rather than whatever id the server gave it. Tax
						// levels, categories and linked items below get the same rewrite.
						if(group.name.equals(""))
							group.id = "-1";
						name.add(group.name);
					}
					ArrayAdapter<String> adapter;
					//Create an adapter for the spinner and add the ArrayList to the adapter.
					adapter = new ArrayAdapter<String>(ItemActivity.this,R.layout.custom_spinner_item,
							name);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					groupSpinner.setAdapter(adapter);
					
					ArrayList<String> taxRateName=new ArrayList<String>();
					for(int i=0;i<getItemLookupListsApiResponse.taxLevels.size();i++)
					{
						TaxLevel taxLvl=getItemLookupListsApiResponse.taxLevels.get(i);
						if(taxLvl.name.equals(""))
							taxLvl.id = "-1";
						taxRateName.add(taxLvl.name);
					}
					ArrayAdapter<String> adapterTaxRate;
					//Create an adapter for the spinner and add the ArrayList to the adapter.
					adapterTaxRate = new ArrayAdapter<String>(ItemActivity.this,R.layout.custom_spinner_item,
							taxRateName);
					itemTaxRateSpinner.setAdapter(adapterTaxRate);
					adapterTaxRate.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					
					ArrayList<String> catNames=new ArrayList<String>();
					for(int i=0;i<getItemLookupListsApiResponse.productCategories.size();i++)
					{
						ProductCategory cat=getItemLookupListsApiResponse.productCategories.get(i);
						if(cat.name.equals(""))
							cat.id = "-1";
						catNames.add(cat.name);
					}
					
					ArrayAdapter<String> catadapter;
					//Create an adapter for the spinner and add the ArrayList to the adapter.
					catadapter = new ArrayAdapter<String>(ItemActivity.this,R.layout.custom_spinner_item,
							catNames);
					catadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					catSpinner.setAdapter(catadapter);    	
					
					ArrayList<String> linkedItems = new ArrayList<String>();
					for(int i=0;i<getItemLookupListsApiResponse.linkedItems.size();i++)
					{
						LinkedItem linkedItem = getItemLookupListsApiResponse.linkedItems.get(i);
						if(linkedItem.name.equals(""))
							linkedItem.id = "-1";
						linkedItems.add(linkedItem.name);
					}
					ArrayAdapter<String> linkedItemsAdapter;
					//Create an adapter for the spinner and add the ArrayList to the adapter.
					linkedItemsAdapter = new ArrayAdapter<String>(ItemActivity.this,R.layout.custom_spinner_item,
							linkedItems);
					linkedItemsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					linkedItemSpinner.setAdapter(linkedItemsAdapter);
					
					ArrayList<String> itemSizeStr = new ArrayList<String>();
					// Item sizes and minimum ages are shown by itemName and matched by numeric
					// itemId elsewhere. Their ids are not rewritten.
					for(int i=0;i<getItemLookupListsApiResponse.itemSizes.size();i++)
					{
						itemSizeStr.add(getItemLookupListsApiResponse.itemSizes.get(i).itemName);
					}
					ArrayAdapter<String> itemSizeadapter;
					//Create an adapter for the spinner and add the ArrayList to the adapter.
					itemSizeadapter = new ArrayAdapter<String>(ItemActivity.this,R.layout.custom_spinner_item,
							itemSizeStr);
					itemSizeadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					itemSizeSpinner.setAdapter(itemSizeadapter);
					
					ArrayList<String> ageRestStr = new ArrayList<String>();
					for(int i=0;i<getItemLookupListsApiResponse.minAges.size();i++)
					{
						ageRestStr.add(getItemLookupListsApiResponse.minAges.get(i).itemName);
					}
					ArrayAdapter<String> ageRestAdapter;
					//Create an adapter for the spinner and add the ArrayList to the adapter.
					ageRestAdapter = new ArrayAdapter<String>(ItemActivity.this,R.layout.custom_spinner_item,
							ageRestStr);
					ageRestSpinner.setAdapter(ageRestAdapter);
					ageRestAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				}
			});
			taskObj.execute();	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies the selected department's defaults to the tax rate, NACS code, age and food stamp
	 * controls. Nothing happens before the lookup lists arrive or when pos is past the end of the
	 * department list.
	 */
	private void handleDepartmentSelection(int pos)
	{
		if(getItemLookupListsApiResponse!=null && getItemLookupListsApiResponse.departments.size()>0)
		{
			if(pos<getItemLookupListsApiResponse.departments.size())
			{
				Department dpt=getItemLookupListsApiResponse.departments.get(pos);
				
				// If the flag is false, dataSingleton keeps the values a UPC lookup just stored,
				// and those values are shown instead of the department defaults.
				if(updateAgeSpinnerFromDepartmentAge)
				{
					dataSingleton.minAge = dpt.minimunAge;
					dataSingleton.isFoodStamp = dpt.foodStamp;
					dataSingleton.nascCode = dpt.nacsCode;
					dataSingleton.taxRate = dpt.taxRateId;
				}
				
				// Selects the first tax level whose id equals dataSingleton.taxRate. With no match
				// the tax-rate spinner keeps its current selection.
				for(int i=0;i<getItemLookupListsApiResponse.taxLevels.size();i++) {
					TaxLevel taxLvl=getItemLookupListsApiResponse.taxLevels.get(i);
					if(dataSingleton.taxRate.equals(taxLvl.id)) {
						itemTaxRateSpinner.setSelection(i);
						break;
					}
				}
				nascCode.setText(dataSingleton.nascCode);
				selectAgeSpinnerValue();
				foodStampCheck.setChecked(dataSingleton.isFoodStamp);
				// Resetting here makes the skip requested by ListUPCResponse last for a single
				// department selection.
				updateAgeSpinnerFromDepartmentAge = true;
			}
		}
		
	}
	
	/**
	 * Requests position -1 first, then selects the first minAges entry whose itemId equals
	 * dataSingleton.minAge. If nothing matches, only the -1 request stands. Requires the lookup
	 * lists to be loaded.
	 */
	private void selectAgeSpinnerValue() {
		ageRestSpinner.setSelection(-1);
		for(int i=0;i<getItemLookupListsApiResponse.minAges.size();i++) {
			if(getItemLookupListsApiResponse.minAges.get(i).itemId.intValue() == dataSingleton.minAge)
			{
				ageRestSpinner.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Unit cost = (case cost - case discount) / units per case. For example, 24 - 4 over 10 units
	 * gives "2.0" (shown unrounded). An empty UPC blanks the result, and any non-numeric part
	 * shows "0". A null or empty caseDiscount is read from its field; an empty field counts as 0.
	 */
	private void calculateUnitCost(String caseDiscount, String caseCost, String unitCase) {
		// The other inputs are only used while a UPC is present.
		String upc = upcET.getText().toString();
		if(!upc.isEmpty())	{
			caseDiscount = caseDiscount==null || caseDiscount.isEmpty()? caseDiscountET.getText().toString() : caseDiscount;
			caseCost = caseCost==null || caseDiscount.isEmpty()? caseCostET.getText().toString(): caseCost;
			unitCase = unitCase==null || caseDiscount.isEmpty()? unitPerCaseET.getText().toString(): unitCase;
			caseDiscount = caseDiscount.isEmpty()? "0" : caseDiscount;
			// The values are divided as doubles, so zero units per case never throws. For example,
			// cost 24 with discount 4 over "0" units shows "Infinity".
			if(isNumeric(caseCost) && isNumeric(caseDiscount) && isNumeric(unitCase)){
				double discountValue = Double.parseDouble(caseDiscount);
				double  costValue = (Double.parseDouble(caseCost)- discountValue);
				costValue = (costValue) / Double.parseDouble(unitCase);
				unitCostTv.setText(""+costValue);
			}else {
				unitCostTv.setText("0");
			}
		}else {
			unitCostTv.setText("");
		}
	}
	/**
	 * Relies on Double.parseDouble, which trims surrounding whitespace and also accepts forms such
	 * as "1e3", "NaN" and "Infinity". An empty string returns false.
	 */
	public static boolean isNumeric(String str)  
	{  
	  try  
	  {  
	    Double.parseDouble(str);  
	  }  
	  catch(NumberFormatException nfe)  
	  {  
	    return false;  
	  }  
	  return true;  
	}
	
	/**
	 * Registered on the units-per-case, case cost and unit retail fields, so the margin is
	 * refreshed whenever one of them gains or loses focus.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) 
	{
		calculateMargin();
	}

	/**
	 * Margin percent = (retail × units − (case cost − discount)) / (retail × units) × 100. For
	 * example, retail 3 and 10 units give 30, and cost 24 with discount 4 gives 20. Then (30 − 20)
	 * / 30 × 100 shows "33.33".
	 */
	private void calculateMargin() 
	{
	
		String sDiscount=caseDiscountET.getText().toString();
		String sRetailGE=unitRetailsET.getText().toString();
		String sUnitsPerCase=unitPerCaseET.getText().toString();
		String sCaseCost = caseCostET.getText().toString();
		
		// An empty field or a lone "." is read as 0, so a value still being typed such as "." does
		// not make parseDouble fail.
		double  discount = Double.parseDouble(( sDiscount.equals("")||sDiscount.equals("."))? "0" : sDiscount );
		double  retailGE = Double.parseDouble((sRetailGE.equals("")||sRetailGE.equals("."))? "0" : sRetailGE);
		double  unitsPerCase = Double.parseDouble((sUnitsPerCase.equals("")||sUnitsPerCase.equals("."))? "0" : sUnitsPerCase );
		double  CaseCost = Double.parseDouble((sCaseCost.equals("")||sCaseCost.equals("."))? "0" : sCaseCost );
		double  value;
		
		value=retailGE*unitsPerCase;
		// When retail × units is zero or negative, the margin shows 0.00 instead of being divided
		// by that total.
		if(value>0)
		{
			value=value-(CaseCost-discount);
			value=value/(retailGE*unitsPerCase);
			value=value*100;
		}
		else
		{
			value=0.0;
		}
		TextView markupTv=(TextView)findViewById(R.id.marginTV);
		// "%,.2f" rounds to two decimals and groups thousands, so 1234.5 shows as "1,234.50" in
		// the default locale.
		markupTv.setText(String.format("%,.2f", value));
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{ 
		super.onActivityResult(requestCode, resultCode, data);
		// 333 is the request code used to start the scanner, both from scanBarcode and from
		// onRequestPermissionsResult.
		if(requestCode==333)
		{
			if(resultCode==Activity.RESULT_OK)
			{	
				String upcValue = data.getStringExtra("SCAN_RESULT");
				// Setting the text alone does not start a lookup.
				upcET.setText(upcValue);
				// scanBarcode focuses the UPC field before launching the scanner. Moving focus to
				// the description takes it off the UPC field, and that focus loss lets the UPC
				// focus listener start the lookup.
				descET.requestFocus();
			}
			 else if(resultCode == Activity.RESULT_CANCELED && data != null)
			 {
			   String error = data.getStringExtra("ERROR_INFO");
			   if(!TextUtils.isEmpty(error))
			    Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			 }
		}
	}
	
	/**
	 * Fetches the item for the UPC currently in the field. It stores the item in dataSingleton,
	 * finds the matching spinner positions, then fills the form on the UI thread. The index fields
	 * start at 0, so an id with no match leaves the first entry selected.
	 */
	class ListUPCResponse extends AsyncTask <String ,Integer,String>
    {
    	String message="",upcStr;
    	boolean repeatPreviousValuesSelected = false;
    	int deptRowIndex, productRowIndex, taxRateIndex, linkedItemIndex, itemSizeIndex, catRowIndex;
    	
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progDialog = new ProgressDialog(ItemActivity.this);
	        progDialog.setTitle("Loading");
	        progDialog.setMessage("Please wait...");
	        progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
	        progDialog.setCancelable(false);
	        progDialog.show();
	        
	        // UI state is read here on the UI thread and kept for doInBackground, which must not
	        // touch views.
	        repeatPreviousValuesSelected = repeatPreviousValues.isSelected();
	        upcStr=upcET.getText().toString();
	        
		}
		@Override
		protected String doInBackground(String... arg0) 
		{
			List<NameValuePair> nameValuePairs;
	    	nameValuePairs = new LinkedList<NameValuePair>();
	    	nameValuePairs.add(new BasicNameValuePair("UPC", upcStr)); 
	    	nameValuePairs.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
	    	
	    	List<NameValuePair> nameValuePairsUpdated;		    	
			// The request is the UPC and the token plus an IsInv flag set to "true".
			nameValuePairsUpdated = new LinkedList<NameValuePair>(nameValuePairs);
			nameValuePairsUpdated.add(new BasicNameValuePair("IsInv", "true"));
			
	        ServerResponse sr=new ServerResponse();
	        responseStr = sr.callPostResponse("/store/getitembyupc", nameValuePairsUpdated);
	        try {
	        	
	        	JSONObject userData = new JSONObject(responseStr);
	        	
	        	dataSingleton.itemKey = userData.optString("ItemKey");
	        	dataSingleton.upc = userData.optString("UPC");
	        	dataSingleton.desc = userData.optString("Desc");
	        	dataSingleton.linkedItem = userData.optString("LinkedItem");
	        	dataSingleton.itemSize = userData.optInt("EnumSizeID");
	        	dataSingleton.ICurrQty = userData.optString("ICurrQty");
	        	// A literal "null" from the server becomes an empty quantity display.
	        	dataSingleton.ICurrQty = dataSingleton.ICurrQty.equalsIgnoreCase("null")?"":dataSingleton.ICurrQty;
	        	
        		// When repeat is selected and the last save kept the previous values, the pricing
        		// and classification values already in dataSingleton are left alone. Only
        		// identity, linked item, size and quantity are refreshed.
        		if(!repeatPreviousValuesSelected || clearContent)
        		{
        			dataSingleton.unitsPerCase = userData.optString("UnitsPerCase");
        			dataSingleton.unitRetail = userData.optString("UnitRetail");
        			dataSingleton.caseCost = userData.optString("CaseCost");
        			dataSingleton.caseDiscount = userData.optString("CaseDiscount");
        			dataSingleton.taxDepart = userData.optString("TaxDepart");
        			dataSingleton.productGroup = userData.optString("ProductGroup");
        			dataSingleton.taxRate = userData.optString("TaxRateID");
        			dataSingleton.productCat = userData.optString("ProductCategory");
        			dataSingleton.nascCode = userData.optString("NacsCode");
        			dataSingleton.itemWeight = userData.optString("ItemWeight");
        			dataSingleton.saleTypeId = userData.optInt("ScaleTypeID");
        			dataSingleton.weightTypeId = userData.optInt("WeightTypeID");
        			dataSingleton.minAge = userData.optInt("MinAge");
        			dataSingleton.maxInventory = userData.optString("MaxInv");
        			dataSingleton.minInventory = userData.optString("MinInv");
        			dataSingleton.isFoodStamp = userData.optBoolean("IsFoodStamp");
        			
        			if(getItemLookupListsApiResponse!=null)
        			{
            			// Each loop keeps the position of the first entry whose id matches and
            			// stops there. If the lookup lists have not arrived, every index stays 0.
            			for(int i=0; i<getItemLookupListsApiResponse.departments.size(); i++)
            			{
            				Department department = getItemLookupListsApiResponse.departments.get(i);
            				if(dataSingleton.taxDepart.equals(department.id))
            				{
            					deptRowIndex=i;
            					break;
            				}
            			}
        			}
        			if(getItemLookupListsApiResponse!=null)
        			{
            			for(int i=0; i<getItemLookupListsApiResponse.productGroups.size(); i++)
            			{
            				ProductGroup group = getItemLookupListsApiResponse.productGroups.get(i);
            				if(dataSingleton.productGroup.equals(group.id))
            				{
            					productRowIndex=i;
            					break;
            				}
            			}	
        			}
        			
        			if(getItemLookupListsApiResponse!=null)
        			{
            			for(int i=0; i<getItemLookupListsApiResponse.taxLevels.size(); i++)
            			{
            				TaxLevel taxLevel = getItemLookupListsApiResponse.taxLevels.get(i);
            				if(dataSingleton.taxRate.equals(taxLevel.id))
            				{
            					taxRateIndex=i;
            					break;
            				}
            			}	
        			}
            		
            		if(getItemLookupListsApiResponse!=null)
            		{
                		for(int i=0; i<getItemLookupListsApiResponse.productCategories.size(); i++)
                		{
                			ProductCategory category = getItemLookupListsApiResponse.productCategories.get(i);
                			if(dataSingleton.productCat.equals(category.id))
                			{
                				catRowIndex=i;
                				break;
                			} 
                		}	
            		}	
        		}
				
				// Linked item and size positions are resolved on every lookup, whatever the repeat
				// setting.
				if(getItemLookupListsApiResponse!=null)
        		{
					for(int i=0; i<getItemLookupListsApiResponse.linkedItems.size(); i++)
		    		{
		    			LinkedItem linkedItem = getItemLookupListsApiResponse.linkedItems.get(i);
		    			if(dataSingleton.linkedItem.equals(linkedItem.id))
		    			{
		    				linkedItemIndex=i;
		    				break;
		    			}
		    		}	
				}
        		
        		if(getItemLookupListsApiResponse!=null)
        		{
		    		for(int i=0; i<getItemLookupListsApiResponse.itemSizes.size(); i++)
		    		{
		    			IdNameModel itemSize = getItemLookupListsApiResponse.itemSizes.get(i);
		    			// Sizes are matched by numeric id, not by string, because EnumSizeID is
		    			// read with optInt.
		    			if(dataSingleton.itemSize == itemSize.itemId.intValue())
		    			{
		    				itemSizeIndex=i;
		    				break;
		    			}
		    		}	
        		}
	        	
	        } 
	        catch (JSONException e) 
	        {
	        	// Unparseable JSON clears itemKey, so a save that follows sends an empty ItemKey.
	        	// It also sets message, which makes onPostExecute show an error and stop.
	        	e.printStackTrace();
	        	dataSingleton.itemKey = "";
	        	message = "Some error occurred, please try again.";
			}
	        
	        return null;
		}



		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			
			UtilityFunctions.hideSoftKeyboard(ItemActivity.this);
			
			// The dialog is dismissed before the error check so it never stays open after a failed
			// lookup.
			if(progDialog!=null && progDialog.isShowing())
		        progDialog.dismiss();
			if(!message.equals("")) {
				MyAlertDialog.simpleMessageAlert(ItemActivity.this, "Error", message);
				return;
			}
			try {
				upcET.setText(dataSingleton.upc);
				// A description of the literal text "null" is shown as empty.
				descET.setText(dataSingleton.desc.equals("null")?"":dataSingleton.desc);
				currET.setText(dataSingleton.ICurrQty);
				
				if(descET.getText().length()>0) {
					descET.setSelection(descET.getText().length());
				}
				// Focus moves to the description with its text selected, so typing replaces it.
				// The keyboard is forced open below even though it was hidden above.
				descET.requestFocus();
				descET.selectAll();
				
				linkedItemSpinner.setSelection(linkedItemIndex);
				itemSizeSpinner.setSelection(itemSizeIndex);
				InputMethodManager imm= (InputMethodManager) ItemActivity.this.getSystemService(Service.INPUT_METHOD_SERVICE);
				if(imm!=null)imm.toggleSoftInputFromWindow(descET.getApplicationWindowToken(),InputMethodManager.SHOW_FORCED,0);
				
				// Reads the repeat toggle's state now, not the value captured in onPreExecute.
				if(!repeatPreviousValues.isSelected() || clearContent)
				{
					// "0" for these amounts shows as an empty field.
					unitPerCaseET.setText(dataSingleton.unitsPerCase.equals("0")?"":dataSingleton.unitsPerCase);
					caseCostET.setText(dataSingleton.caseCost.equals("0")?"":dataSingleton.caseCost);
					caseDiscountET.setText(dataSingleton.caseDiscount.equals("0")?"":dataSingleton.caseDiscount);
					unitRetailsET.setText(dataSingleton.unitRetail.equals("0")?"":dataSingleton.unitRetail);
					itemWeight.setText(dataSingleton.itemWeight);
					nascCode.setText(dataSingleton.nascCode);
					// "-1" is the value save sends for a blank inventory limit, so it is shown as
					// empty here.
					minInvenTv.setText((dataSingleton.minInventory.equals("-1")?"":dataSingleton.minInventory));
					maxInvenTv.setText((dataSingleton.maxInventory.equals("-1")?"":dataSingleton.maxInventory));
					foodStampCheck.setChecked(dataSingleton.isFoodStamp);
					// Cleared before the department spinner is reset, so the selection event keeps
					// the item's own tax rate, age, food stamp flag and NACS code instead of the
					// department defaults.
					updateAgeSpinnerFromDepartmentAge = false;
					// The department adapter is removed and rebuilt from the lookup list. Without
					// the lookup lists the spinner is left with no adapter.
					taxSpinner.setAdapter(null);
					if(getItemLookupListsApiResponse!=null)
						setUpTaxSpinnerAdapter();
					taxSpinner.setSelection(deptRowIndex, false);
					groupSpinner.setSelection(productRowIndex);
					catSpinner.setSelection(catRowIndex);
					itemTaxRateSpinner.setSelection(taxRateIndex);
					if(getItemLookupListsApiResponse!=null)
						selectAgeSpinnerValue();
					// The stored ids are used directly as spinner positions, which relies on the
					// fixed order of weightType and itemSaleType.
					weightTypeSpinner.setSelection(dataSingleton.weightTypeId);
					itemSaleTypeSpinner.setSelection(dataSingleton.saleTypeId);
					// This is the only place the sale-type listener is attached, so the weight
					// rows start toggling after the first lookup that fills the pricing fields.
					// Position 2 shows them and any other position hides them.
					itemSaleTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
							if(position == 2){
								itemWeightLL.setVisibility(View.VISIBLE);
								itemWeightTypeLL.setVisibility(View.VISIBLE);
							}else {
								itemWeightLL.setVisibility(View.GONE);
								itemWeightTypeLL.setVisibility(View.GONE);
							}
						}
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				MyAlertDialog.simpleMessageAlert(ItemActivity.this, "Error", "Some error occurred, please try again.");
			}	        
			
		}
    }
	
	/**
	 * Posts the form to the save endpoint. It turns each spinner position into the id at that
	 * index of its lookup list, and then clears the form after a successful save.
	 */
	class SaveUPCResponse extends AsyncTask <String ,Integer,String>
    {
    	String message="", unitPerCaseStr, unitRetailsStr, caseCostStr, descStr, upcStr, maxInvenStr, minInvenStr, nascCode, itemWeight, itemWeightTypeId;
    	String adjQtyStr;
    	String caseDiscountStr;
    	int taxSpinnerPos, itemSaleId, ageRestInt, itemSize;
    	boolean foodStampBool, isValid, isSuccess;
    	int groupSpinnerPos,catSpinnerPos,taxRateSpinnerPos, linkedItemPos;
    	String sToken="";
    	/**
    	 * Stays null unless print-and-save sets it. Any non-null value adds IsPrint=true to the
    	 * request.
    	 */
    	String isPrint;
    	
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progDialog = new ProgressDialog(ItemActivity.this);
	        progDialog.setTitle("Loading");
	        progDialog.setMessage("Please wait...");
	        progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
	        progDialog.setCancelable(false);
	        progDialog.show();
	        
	        // All inputs are captured on the UI thread here, because doInBackground only reads
	        // these copies.
	        adjQtyStr=adjQty.getText ().toString();
	    	ageRestInt = ageRestSpinner.getSelectedItemPosition();
	    	minInvenStr=minInvenTv.getText ().toString();
	    	foodStampBool = foodStampCheck.isChecked();
	    	
	    	taxSpinnerPos=taxSpinner.getSelectedItemPosition();
	    	groupSpinnerPos = groupSpinner.getSelectedItemPosition();
	    	taxRateSpinnerPos=itemTaxRateSpinner.getSelectedItemPosition();
	    	catSpinnerPos=catSpinner.getSelectedItemPosition();
	    	
	    	upcStr=upcET.getText ().toString();
	    	caseDiscountStr=caseDiscountET.getText ().toString();
	    	descStr=descET.getText ().toString();
	    	unitPerCaseStr=unitPerCaseET.getText ().toString();
	    	unitRetailsStr=unitRetailsET.getText ().toString();
	    	caseCostStr=caseCostET.getText ().toString();
	    	maxInvenStr=maxInvenTv.getText ().toString();
	    	nascCode=(ItemActivity.this.nascCode.getText ().toString());
	    	itemSaleId=itemSaleTypeSpinner.getSelectedItemPosition();
	    	linkedItemPos=linkedItemSpinner.getSelectedItemPosition();
	    	itemSize=itemSizeSpinner.getSelectedItemPosition();
	    	// The weight and weight type are captured only for position 2 ("By Weight"). For other
	    	// sale types they stay null and are sent as null values.
	    	if(itemSaleId == 2){
	    		itemWeight=(ItemActivity.this.itemWeight.getText ().toString());
	        	itemWeightTypeId = ""+weightTypeSpinner.getSelectedItemPosition();
	    	}
		}
		@Override
		protected String doInBackground(String... arg0) 
		{
			List<NameValuePair> nameValuePairs;
			
			nameValuePairs = new LinkedList<NameValuePair>();
	    	nameValuePairs.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
	    	nameValuePairs.add(new BasicNameValuePair("ItemKey", dataSingleton.itemKey)); 
	    	nameValuePairs.add(new BasicNameValuePair("UPC", upcStr));
	    	
	    	// CurrQty is sent only when an adjustment was entered, so a blank field leaves the
	    	// quantity out of the request.
	    	if(adjQtyStr!=null && !adjQtyStr.trim().equals(""))
	    		nameValuePairs.add(new BasicNameValuePair("CurrQty", adjQtyStr));
	    	
	    	nameValuePairs.add(new BasicNameValuePair("CaseDiscount", caseDiscountStr));
	    	nameValuePairs.add(new BasicNameValuePair("Desc", descStr));
	    	nameValuePairs.add(new BasicNameValuePair("UnitsPerCase", unitPerCaseStr));
	    	nameValuePairs.add(new BasicNameValuePair("UnitRetail", unitRetailsStr));
	    	nameValuePairs.add(new BasicNameValuePair("CaseCost", caseCostStr));
	    	nameValuePairs.add(new BasicNameValuePair("NacsCode", nascCode));
	    	nameValuePairs.add(new BasicNameValuePair("ScaleTypeID", itemSaleId+""));
	    	nameValuePairs.add(new BasicNameValuePair("ItemWeight", itemWeight));
	    	nameValuePairs.add(new BasicNameValuePair("WeightTypeID", itemWeightTypeId));
	    	if(isPrint!=null)
	    	{
	    		nameValuePairs.add(new BasicNameValuePair("IsPrint", "true"));
	    	}
	    	
	    	// A blank inventory limit is sent as "-1". ListUPCResponse turns "-1" back into an
	    	// empty field.
	    	minInvenStr = minInvenStr.trim().equals("")?"-1":minInvenStr.trim();
	    	nameValuePairs.add(new BasicNameValuePair("MinInv", minInvenStr)); 
	    	
	    	maxInvenStr = maxInvenStr.trim().equals("")?"-1":maxInvenStr.trim();
	    	nameValuePairs.add(new BasicNameValuePair("MaxInv", maxInvenStr));
	    	
	    	nameValuePairs.add(new BasicNameValuePair("IsFoodStamp", foodStampBool+""));
	    	
	    	// These defaults are sent as they are when the lookup lists never arrived. Item size
	    	// defaults to "0" and the others to empty.
	    	String taxDepId = "", groupId = "", rateLevelId = "", catId = "", linkedItemId = "", itemSizeId = "0", ageId = "";
	    	String none = "-1";
    		if(getItemLookupListsApiResponse!=null) {
    			taxDepId = getItemLookupListsApiResponse.departments.get(taxSpinnerPos).id;
    			groupId = getItemLookupListsApiResponse.productGroups.get(groupSpinnerPos).id;
    			rateLevelId = getItemLookupListsApiResponse.taxLevels.get(taxRateSpinnerPos).id;
    			catId = getItemLookupListsApiResponse.productCategories.get(catSpinnerPos).id;
    			linkedItemId = getItemLookupListsApiResponse.linkedItems.get(linkedItemPos).id;
    			// A size position below 0 skips the lookup and keeps "0". Any exception from the
    			// size lookup is printed and also keeps "0".
    			try {
				if(itemSize >= 0)
    				itemSizeId = getItemLookupListsApiResponse.itemSizes.get(itemSize).itemId.toString();
    			 }catch (Exception e) {
					e.printStackTrace();
				} 
    			// An age position of -1 or below is sent as "-1". Otherwise the itemId of that
    			// minAges entry is sent.
    			ageId = ageRestInt <= -1 ? none : getItemLookupListsApiResponse.minAges.get(ageRestInt).itemId.toString();
    		}
	    	nameValuePairs.add(new BasicNameValuePair("LinkedItem", linkedItemId));
	    	nameValuePairs.add(new BasicNameValuePair("EnumSizeID", itemSizeId));
    		nameValuePairs.add(new BasicNameValuePair("TaxDepart", taxDepId));
    		nameValuePairs.add(new BasicNameValuePair("ProductGroup", groupId));
    		nameValuePairs.add(new BasicNameValuePair("TaxRateID", rateLevelId));
    		// An empty category id is sent as "-1".
    		nameValuePairs.add(new BasicNameValuePair("ProductCategory", catId.equals("")?none:catId));
    		nameValuePairs.add(new BasicNameValuePair("MinAge", ageId));
    		
	        ServerResponse sr=new ServerResponse();
	        String responsestr = sr.callPostResponse("/store/saveitem", nameValuePairs);
	        try {
	        	
	        	JSONObject userData = new JSONObject(responsestr);
	        	// getBoolean and getString throw when a key is missing. The catch keeps the values
	        	// read so far, so isSuccess stays false if parsing fails first.
	        	isSuccess = userData.getBoolean("IsSuccess");
	        	isValid = userData.getBoolean("IsValid");
	        	message = userData.getString("Message");
	        	sToken = userData.getString("SToken");
	        	
	        } 
	        catch (JSONException e) 
	        {
	        	e.printStackTrace();
			}
	        
	        return null;
		}



		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			
			UtilityFunctions.hideSoftKeyboard(ItemActivity.this);
			// After a successful save the identity fields are always cleared. The pricing and
			// classification fields are cleared only when repeat is off.
			if(isSuccess)
			{
				if(!message.equals(""))Toast.makeText(ItemActivity.this, message, Toast.LENGTH_SHORT).show();
				upcET.setText("");
				currET.setText("");
				adjQty.setText("");
				descET.setText("");
				if(linkedItemSpinner!=null) {
					linkedItemSpinner.setSelection(0);
				}
				if(itemSizeSpinner!= null) {
					itemSizeSpinner.setSelection(-1);
				}
				if(!repeatPreviousValues.isSelected())
				{
					// Setting clearContent true lets the next lookup fill the pricing fields. The
					// else branch sets it false so the next lookup keeps the values carried over.
					clearContent = true;
					unitPerCaseET.setText("");
					unitRetailsET.setText("");
					caseCostET.setText("");
					minInvenTv.setText("");
					maxInvenTv.setText("");
					caseDiscountET.setText("");
					ItemActivity.this.nascCode.setText("");
					foodStampCheck.setChecked(false);
					// The classification spinners are reset only when the department, group,
					// category and age spinners all have a selected item. Ages are reset to -1,
					// the others to position 0.
					if(taxSpinner.getSelectedItem()!=null && groupSpinner.getSelectedItem()!=null && catSpinner.getSelectedItem()!=null && ageRestSpinner.getSelectedItem()!=null)
		            {
						taxSpinner.setSelection(0);
						groupSpinner.setSelection(0);
						itemTaxRateSpinner.setSelection(0);
						catSpinner.setSelection(0);
						ageRestSpinner.setSelection(-1);
		            }
					
					if(itemSaleTypeSpinner.getSelectedItem()!=null)
		            {
						itemSaleTypeSpinner.setSelection(0);
		            }
				}
				else {
					clearContent = false;
				}
				// Moving focus back to the UPC field arms isChangingField, ready for the next
				// item.
				upcET.requestFocus();
			}
			else
			{
				// On failure the server's message is shown. If the response could not be parsed,
				// this may be the empty default.
				MyAlertDialog.simpleMessageAlert(ItemActivity.this, "Error", message);
			}
			if(progDialog!=null && progDialog.isShowing()) progDialog.dismiss();
			
		}
    }
	
	/**
	 * Save and print-and-save run the same checks in order and show only the first one that fails,
	 * then start SaveUPCResponse. The repeat control acts as a toggle through its selected state.
	 */
	@Override
	public void onClick(View v) {
		if(v==saveButton){
			if(ConnectionDetector.isConnectedToInternet(ItemActivity.this))
			{
				// The department is judged by the text of the selected spinner item. With no item
				// selected it counts as empty and fails validation.
				String dept=taxSpinner.getSelectedItem()==null ? "" : taxSpinner.getSelectedItem().toString();
				int itemSalePos = itemSaleTypeSpinner.getSelectedItemPosition();
				String upcStr=this.upcET.getText().toString();
		    	String descriptionStr=this.descET.getText().toString();
		    	String unitsPerCaseStr=unitPerCaseET.getText ().toString();
		    	String unitsRetailGEStr=this.unitRetailsET.getText ().toString();
		    	String taxRate = itemTaxRateSpinner.getSelectedItem()==null? "" : itemTaxRateSpinner.getSelectedItem().toString();
		    	if(upcStr.equals(""))
		    	{
		    		MyAlertDialog.simpleMessageAlert(this, "Error", "Please enter valid UPC");
		    	}
		    	else if(descriptionStr.equals(""))
		    	{
		    		MyAlertDialog.simpleMessageAlert(this, "Error", "Please enter valid Desc");
		    	}
		    	else if(unitsPerCaseStr.equals(""))
		    	{
		    		MyAlertDialog.simpleMessageAlert(this, "Error", "Please enter valid Units/Case");
		    	}
		    	else if(unitsRetailGEStr.equals(""))
		    	{
		    		MyAlertDialog.simpleMessageAlert(this, "Error", "Please enter valid Units Retail");
		    	}
		    	else if(dept.equals(""))
		    	{
		    		MyAlertDialog.simpleMessageAlert(this, "Error", "Please enter valid Dept.");
		    	}
		    	else if (itemSalePos == 2 && itemWeight.getText().toString().trim().length()==0)
		    	{
		    		MyAlertDialog.simpleMessageAlert(this, "Error", "Please enter valid Item Weight");
		    	}
		    	else if (itemSalePos == 2 && weightTypeSpinner.getSelectedItemPosition()==0)
		    	{
		    		MyAlertDialog.simpleMessageAlert(this, "Error", "Please select a valid Item Weight Type");
		    	}
		    	else if(taxRate.equalsIgnoreCase("") || taxRate.equalsIgnoreCase(" "))
		    	{
		    		MyAlertDialog.simpleMessageAlert(this, "Error", "Please select tax");
		    	}
		    	else
		    	{
		    		new SaveUPCResponse().execute();
		    	}
			}
			else
			{
				MyAlertDialog.simpleMessageAlert(ItemActivity.this,"Error","Unable to connect, please check you internet connectivity");
			}
		}
		else if(v==printAndSaveButton) {
			if(ConnectionDetector.isConnectedToInternet(ItemActivity.this))
			{
				String dept=taxSpinner.getSelectedItem()==null ? "" : taxSpinner.getSelectedItem().toString();
				String upcStr=this.upcET.getText().toString();
		    	String descriptionStr=this.descET.getText().toString();
		    	String unitsPerCaseStr=unitPerCaseET.getText ().toString();
		    	String unitsRetailGEStr=this.unitRetailsET.getText ().toString();
		    	String taxRate = itemTaxRateSpinner.getSelectedItem()==null? "" : itemTaxRateSpinner.getSelectedItem().toString();
		    	if(upcStr.equals(""))
		    	{
		    		MyAlertDialog.simpleMessageAlert(this, "Error", "Please enter valid UPC");
		    	}
		    	else if(descriptionStr.equals(""))
		    	{
		    		MyAlertDialog.simpleMessageAlert(this, "Error", "Please enter valid Desc");
		    	}
		    	else if(unitsPerCaseStr.equals(""))
		    	{
		    		MyAlertDialog.simpleMessageAlert(this, "Error", "Please enter valid Units/Case");
		    	}
		    	else if(unitsRetailGEStr.equals(""))
		    	{
		    		MyAlertDialog.simpleMessageAlert(this, "Error", "Please enter valid Units Retail");
		    	}
		    	else if(dept.equals(""))
		    	{
		    		MyAlertDialog.simpleMessageAlert(this, "Error", "Please enter valid Dept.");
		    	}
		    	else if(taxRate.equalsIgnoreCase("") || taxRate.equalsIgnoreCase(" "))
		    	{
		    		MyAlertDialog.simpleMessageAlert(this, "Error", "Please select a valid Item Tax Rate");
		    	}
		    	else
		    	{
		    		SaveUPCResponse saveUPCResponse = new SaveUPCResponse();
		    		// Setting isPrint before execute is what makes the request carry IsPrint=true.
		    		saveUPCResponse.isPrint = "true";
		    		saveUPCResponse.execute();
		    	}
			}
			else
			{
				MyAlertDialog.simpleMessageAlert(ItemActivity.this,"Error","Unable to connect, please check you internet connectivity");
			}
		}
		else if(v==repeatPreviousValues)
		{
			// Flips the selected state, which the lookup and save tasks read to decide whether the
			// pricing values carry over.
			if(repeatPreviousValues.isSelected()) repeatPreviousValues.setSelected(false);
			else repeatPreviousValues.setSelected(true);
		}
		else if(v==findViewById(R.id.logoutIV) ) 
		{
			Intent intent=new Intent(this, LoginActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses an existing login activity below this one and
			// removes the activities above it. This activity is also finished.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}
		else if(v==findViewById(R.id.backIV) )	
		{
			this.onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}
	
	private boolean checkPermissions()
	{
	// Before Android M the camera permission is granted at install, so only M and later check and
	// request it. When the request is made this returns false, and the scanner is launched later
	// from onRequestPermissionsResult.
	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && (PackageManager.PERMISSION_GRANTED!= ActivityCompat.checkSelfPermission(ItemActivity.this,Manifest.permission.CAMERA)))
	{
	this.requestPermissions(new String[]{Manifest.permission.CAMERA},111);
	return false;
	}
	else
	{
		return true;
	}
	}
	 
	 @Override
	 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	 {
	 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	 // 111 is the request code used by checkPermissions.
	 if(requestCode==111)
	 {
		// If the permission is denied, or the result array is empty, nothing happens and the
		// scanner is not opened.
		if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
		{
	 		Intent intent=new Intent(ItemActivity.this, ZBarScannerActivity.class);
	 		intent.putExtra("multiple", false);
	 		startActivityForResult(intent, 333);
		}
	 }
	 }
	 
	 /**
	  * Wires the scan icon to open the barcode scanner as a single scan, but only when a camera is
	  * available and the camera permission is held. Otherwise it shows a toast or requests the
	  * permission.
	  */
	 private void scanBarcode() {
			
			 findViewById(R.id.scanIV).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Focusing the UPC field first means that leaving it after the scan, when
						// onActivityResult focuses the description, starts the UPC lookup.
						upcET.requestFocus();
						if(ConnectionDetector.isCameraAvailable(ItemActivity.this))
						{
							if(checkPermissions())
							{
								Intent intent=new Intent(ItemActivity.this, ZBarScannerActivity.class);
								intent.putExtra("multiple", false);
						        startActivityForResult(intent, 333);
							}
						 }
						 else
						 {
							 Toast.makeText(ItemActivity.this, "Rear Facing Camera Unavailable", Toast.LENGTH_SHORT).show();
						 }
					}
				}); 
		 
	}
}
