/*
 * Drives the screen for adding line items to a purchase: the user scans or types a UPC, fills in
 * quantity and case pricing, picks a tax department, and adds the item to the server. onCreateView
 * binds the views and initViews wires the listeners, then starts MultiResponse("1") to load payees
 * and the running item summary, while departments come from DepartmentListApi. Text watchers
 * recompute the extended case cost and margin as the user types. On add, a new purchase is first
 * saved by NewPurchaseEntry, which then chains MultiResponse("3") to post the item; an existing
 * purchase goes straight to MultiResponse("3"). State is shared with the host PurchaseOldActivity
 * (isNewPurchaseItem, mainDetails, scanned) and with the DataSingleton session, which also carries
 * the review selections.
 */
package com.norbelor.second.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.norbelor.second.PurItemReviewActivity;
import com.norbelor.second.PurchaseOldActivity;
import com.norbelor.second.R;
import com.norbelor.second.apis.ApiResponse;
import com.norbelor.second.apis.DepartmentListApi;
import com.norbelor.second.apis.DepartmentListResponse;
import com.norbelor.second.model.Department;
import com.norbelor.second.model.PurchaseCriteria;
import com.norbelor.second.ui.TrackInputTypeEditText;
import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.ItemUPCResponse;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the add and review buttons and as the item-selected listener for
 * the transaction type spinner; the department spinner and the UPC field get their own anonymous
 * listeners in initViews.
 */
public class FragmentPurchaseItem extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Kept in the same order as the department spinner entries, because loadDepartmentAdapter
     * builds the names from this list and onClick reads an id back by spinner position.
     */
    public ArrayList<Department> departments = new ArrayList<Department>();
    /**
     * Set in onCreateView to the most recently created instance.
     */
    public static FragmentPurchaseItem fragItem;
    /**
     * Its isEnteringTextWithSoftKeyboard flag is reset whenever the field gains focus and again
     * before the field is cleared after a successful add.
     */
    public TrackInputTypeEditText upcET;
    public EditText qtyET, checkNumET, descET, unitPerCaseET, caseCostET, caseDiscountET, unitRetailET;
    public TextView extdCaseCostTV; //Extended Case Cost
    public TextView marginTV, totalCostTV, scannedTV, qtyTV;
    /**
     * selectedDepartId is filled by the department spinner listener by matching names; qty and
     * totalCost are filled from server responses in MultiResponse and shown in the summary views.
     */
    public String selectedDepartId, qty, totalCost;
    public Spinner bankSpinner,payeeSpinner, typeSpinner, departmentSpinner;
    public TextView reviewButton, addButton;
    private DataSingleton data;
    private LinearLayout optionalBank;
    private ArrayAdapter<String> payeeAdapter, bankAdapter;
    /**
     * The name lists feed the spinner adapters and run parallel to payeeMapList and bankMapList,
     * which hold an ID and Name map for the entry at the same index.
     */
    private ArrayList<String> payeeList, bankList;
    /**
     * Set when the UPC field gains focus, so the lookup in the focus listener runs only on a focus
     * loss that follows a gain.
     */
    private boolean isChangingField;
    /**
     * Built by onClick on a valid add and read from the background thread by MultiResponse key 3
     * and, for the existing-purchase fields, set before that task starts.
     */
    private PurchaseCriteria purchaseCriteria;
    private TypefaceFormatter formatter;

    private ArrayList<LinkedHashMap<String, String>> payeeMapList, bankMapList;
    /**
     * Shared by both tasks: MultiResponse reuses it while it is still showing, so the task that
     * NewPurchaseEntry chains does not open a second dialog, and that chained task dismisses it
     * when it finishes.
     */
    private ProgressDialog progDialog;

    public int after;

    /**
     * Maps the transaction type spinner position to the type id sent to the server, e.g. position
     * 2 sends "1"; onCreateView swaps in typeIdNew for a new store, where position 2 sends "22".
     */
    private String[] typeId = {"19", "20", "1", "2"};
    private String[] typeIdNew = {"19", "20", "22", "1"};

    /**
     * Request codes used to recognise the camera permission callback and the scanner result.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 111;
    private static final int REQUEST_CODE_SCAN = 333;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_purchase_item, null);
        // Session data is loaded first because the typeId choice below and every request token
        // depend on it.
        data = DataSingleton.getSessionData(getActivity());
        formatter = new TypefaceFormatter(getActivity());

        // This has to run before initViews, since every later typeId lookup indexes whichever
        // array is chosen here.
        if (data.getSelectedStoreIsNew())
            typeId = typeIdNew;


        fragItem = this;
        upcET = (TrackInputTypeEditText) view.findViewById(R.id.upcET);
        qtyET = (EditText) view.findViewById(R.id.qtyET);
        checkNumET = (EditText) view.findViewById(R.id.checkNumET);
        descET = (EditText) view.findViewById(R.id.descET);
        reviewButton = (TextView) view.findViewById(R.id.reviewButton);
        addButton = (TextView) view.findViewById(R.id.addButton);
        payeeSpinner = (Spinner) view.findViewById(R.id.payeeSpinner);
        typeSpinner = (Spinner) view.findViewById(R.id.typeSpinner);
        bankSpinner = (Spinner) view.findViewById(R.id.bankSpinner);
        optionalBank = (LinearLayout) view.findViewById(R.id.optionalBank);
        departmentSpinner = (Spinner) view.findViewById(R.id.departmentSpinner);
        unitPerCaseET = (EditText) view.findViewById(R.id.unitPerCaseET);
        caseCostET = (EditText) view.findViewById(R.id.caseCostET);
        caseDiscountET = (EditText) view.findViewById(R.id.caseDiscountET);
        extdCaseCostTV = (TextView) view.findViewById(R.id.extdCaseCostTV);
        unitRetailET = (EditText) view.findViewById(R.id.unitRetailsET);
        marginTV = (TextView) view.findViewById(R.id.marginTV);
        scannedTV = (TextView) view.findViewById(R.id.scannedTV);
        qtyTV = (TextView) view.findViewById(R.id.qtyTV);
        totalCostTV = (TextView) view.findViewById(R.id.totalCostTV);

        //Trans type spinner adapter
        ArrayAdapter trAdapter = new ArrayAdapter(getActivity(), R.layout.custom_spinner_item, Arrays.asList(getResources().getStringArray(R.array.trans_type)));
        trAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The adapter is attached before initViews registers this fragment as the listener; once a
        // Spinner is laid out it reports its initial selection, so onItemSelected sees position 0
        // and hides the bank section.
        typeSpinner.setAdapter(trAdapter);

        // initViews relies on every field bound above and on formatter, which is created before
        // it.
        initViews(view);
        return view;
    }

    /**
     * Wires the listeners, sets defaults and starts the first data loads; it is called once from
     * onCreateView.
     */
    protected void initViews(View rootView) {
        setTextFormat(rootView);
        typeSpinner.setOnItemSelectedListener(this);

        addButton.setOnClickListener(this);
        reviewButton.setOnClickListener(this);

        // When editing an existing purchase, the header fields are locked because their values
        // come from mainDetails through MultiResponse key 1.
        if (!((PurchaseOldActivity) getActivity()).isNewPurchaseItem) {
            payeeSpinner.setEnabled(false);
            typeSpinner.setEnabled(false);
            bankSpinner.setEnabled(false);
            checkNumET.setEnabled(false);
        }

        // The lists are created here, before MultiResponse("1") at the end of this method fills
        // them.
        payeeList = new ArrayList<>();
        bankList = new ArrayList<>();

        payeeMapList = new ArrayList<>();
        bankMapList = new ArrayList<>();

        // Starts at 1, the same value the form is reset to after a successful add.
        qtyET.setText("1");

        // Runs the UPC lookup when the user leaves the field, whether the value was typed or
        // filled in by the scanner result.
        upcET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) { //Field gained focus
                    isChangingField = true;
                    upcET.isEnteringTextWithSoftKeyboard = false; //Reset so we can determine if user typed (via keyboard) or used a scanner

                } else if (isChangingField && !hasFocus) { //Field lost focus
                    isChangingField = false;

                    // The lookup is skipped for an empty field or while the activity is finishing.
                    if (upcET.getText().length() > 0 && !getActivity().isFinishing()) { //Only call api if the upc value is not empty

                        //Check for internet connectivity
                        if (ConnectionDetector.isConnectedToInternet(getActivity())) {
                            //make network request here
                            ItemUPCResponse itemUPCResponse = new ItemUPCResponse(getActivity(), FragmentPurchaseItem.this, upcET.getText().toString());
                            // The flag is set before execute so the task sees it when it runs.
                            itemUPCResponse.isUPCTyped = true;
                            itemUPCResponse.execute();
                            // Moves the user on to the description while the lookup runs in the
                            // background.
                            descET.requestFocus();

                        } else {
                            MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
                        }
                    }
                }
            }
        });

        // The focus listener is attached before this call, so gaining focus here already sets
        // isChangingField and the first blur triggers a lookup.
        upcET.requestFocus();
        clicker(rootView);
        scanBarcode(rootView);

        //Qty text listener monitor changes of qty txt and update extd case cost
        qtyET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                updateExtdCaseCost();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable etd) {
                updateExtdCaseCost();
            }
        });

        //Units per case listener monitor changes of unit price
        unitPerCaseET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                updateMargin();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable etd) {
                updateMargin();
            }
        });

        //Case discount listener monitor changes of case discount
        caseDiscountET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                updateExtdCaseCost();
                updateMargin();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable etd) {
                updateExtdCaseCost();
                updateMargin();
            }
        });

        // Case cost feeds both the extended cost and the margin, like the discount.
        caseCostET.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                updateExtdCaseCost();
                updateMargin();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable etd) {
                updateExtdCaseCost();
                updateMargin();
            }
        });

        // Unit retail feeds only the margin.
        unitRetailET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                updateMargin();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable etd) {
                updateMargin();
            }
        });

        // Finds the department by display name: the first department whose name matches wins, and
        // selectedDepartId keeps its old value if none match.
        departmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (departmentSpinner.getSelectedItem() != null) {

                    for (int i = 0; i < departments.size(); ++i) {
                        Department item = departments.get(i);
                        if (departmentSpinner.getSelectedItem().toString().equals(item.name)) {
                            selectedDepartId = item.id;
                            break;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

        // Builds the adapter from whatever departments are held now; fetchDepartments replaces the
        // list and rebuilds the adapter when its response arrives.
        loadDepartmentAdapter(selectedDepartId);

        // Loads payees and the item summary; offline it skips silently here, and onResume shows
        // the connectivity alert.
        if (ConnectionDetector.isConnectedToInternet(getActivity())) {
            new MultiResponse().execute("1");
        }
    }

    /**
     * Fetches departments only while the list is empty, so a loaded list is kept across later
     * resumes; forceReload is false on this path.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (ConnectionDetector.isConnectedToInternet(getActivity())) {
            if (departments.isEmpty()) fetchDepartments(null,false);
        }else {
            MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
        }
    }

    /**
     * Hides the soft keyboard, using the UPC field's window token, when the fragment leaves the
     * screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        //Programatically close the soft keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm.hideSoftInputFromWindow(upcET.getWindowToken(), 0);
        }
    }

    /**
     * Handles the scanner result: scanBarcode has focused the UPC field, so moving focus to the
     * description here makes the UPC field lose focus and its listener starts the item lookup for
     * the scanned code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SCAN) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("SCAN_RESULT");
                upcET.setText(result);
                descET.requestFocus();

            } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
                String error = data.getStringExtra("ERROR_INFO");

                if (!TextUtils.isEmpty(error)) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Steps the quantity by one, e.g. "3" with b false becomes "2"; empty or non-numeric text
     * counts as 0, so a decrement from there gives -1.
     */
    private void updateQty(boolean b) {
        int qty = Integer.parseInt(getEditTextValue(qtyET, false));
        qty = (b == true) ? qty + 1 : qty - 1;
        qtyET.setText(String.valueOf(qty));
        // Keeps the cursor at the end of the rewritten number.
        if (qtyET.getText().length() > 0) qtyET.setSelection(qtyET.getText().length());
        updateExtdCaseCost();
    }

    /**
     * Detaching and reattaching the same adapter makes the Spinner show its first entry again; it
     * is used to reset the department after a successful add.
     */
    public void clearDepartmentSpinnerText() {
        ArrayAdapter adapter = (ArrayAdapter) departmentSpinner.getAdapter();
        departmentSpinner.setAdapter(null);
        departmentSpinner.setAdapter(adapter);
    }


    /**
     * Calculates and updates margin after unit per case and unit retail changes
     */
    public void updateMargin() {
        int units = Integer.parseInt(getEditTextValue(unitPerCaseET, false));
        double caseCost = Double.parseDouble(getEditTextValue(caseCostET, true));
        double caseDiscount = Double.parseDouble(getEditTextValue(caseDiscountET, true));
        double unitRetail = Double.parseDouble(getEditTextValue(unitRetailET, true));

        double ret = units * unitRetail;
        double marin = (ret > 0) ? ((ret - (caseCost - caseDiscount)) / ret * 100) : 0;
        String formattedNumber = String.format("%.2f", marin);
        marginTV.setText(formattedNumber);
    }

    /**
     * Calculates and updates the extended case cost after case discount changes
     */
    public void updateExtdCaseCost() {
        double caseCost = Double.parseDouble(getEditTextValue(caseCostET, true));
        double caseDiscount = Double.parseDouble(getEditTextValue(caseDiscountET, true));
        int qty = Integer.parseInt(getEditTextValue(qtyET, false));

        double extendedCost = ((caseCost - caseDiscount) * qty);
        String formattedValue = String.format("%.2f", extendedCost);  //Convert ex. 12 to 12.00 and round ex. 3.456 to 3.46
        extdCaseCostTV.setText(formattedValue);
    }

    /**
     * Gets the value of an edit text, if value is empty or not a number, returns the domain value ex. integer = 0, decimal = 0.0
     */
    public String getEditTextValue(EditText et, Boolean isDecimal) {
        String value = (et.getText() == null) ? "" : et.getText().toString();

        if (isDecimal) {
            if (value.equals("") || value.equals(".")) value = "0.0";
            return (isNumeric(value, isDecimal)) ? value : "0.0";
        } else {
            value = (value.equals("")) ? "0" : value;
            return (isNumeric(value, isDecimal)) ? value : "0";
        }
    }

    /**
     * Check if number is valid number, returns true if it is, otherwise false
     */
    public Boolean isNumeric(String str, Boolean isDecimal) {
        try {
            if (str == null) return false;
            if (isDecimal) {
                Double.parseDouble(str);
            } else {
                Integer.parseInt(str);
            }
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Focuses the UPC field first, so the focus change in onActivityResult triggers the lookup;
     * without camera permission the scanner is started from onRequestPermissionsResult once the
     * user grants it.
     */
    private void scanBarcode(View rootView) {
        ImageView si = (ImageView) rootView.findViewById(R.id.scanIV);
        si.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                upcET.requestFocus();

                // A device reported without a usable camera gets a toast and no scanner.
                if(ConnectionDetector.isCameraAvailable(getActivity())) {
                    if (checkPermissions()) {
                        Intent intent = new Intent(getActivity(), ZBarScannerActivity.class);
                        intent.putExtra("multiple", false);
                        startActivityForResult(intent, REQUEST_CODE_SCAN);
                    }
                }else{
                    Toast.makeText(getActivity(),"Rear Facing Camera Unavailable", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Fetches departments on a background API call; the callback replaces the department list
     * wholesale and rebuilds the spinner, selecting selectedDepartmentId if given, while a null
     * response keeps the current list. Exceptions thrown while building or starting the call are
     * only logged.
     */
    private void fetchDepartments(final String selectedDepartmentId, boolean forceReload) {
        try {
            WeakReference<Activity> activityWeakRef = new WeakReference<>(getActivity());
            DepartmentListApi api = new DepartmentListApi(activityWeakRef, forceReload, data.getSToken(), new ApiResponse() {
                @Override
                public void processFinish(Object responseObj) {
                    DepartmentListResponse response = (DepartmentListResponse) responseObj;
                    if (response == null) return;

                    departments = response.departments;
                    loadDepartmentAdapter(selectedDepartmentId);
                }
            });
            api.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the spinner names in department order and finds the index of the last id that matches
     * case-insensitively; a null id matches nothing, so the spinner stays on its first entry.
     */
    public void loadDepartmentAdapter(String selectedDepartmentId) {
        List<String> deptList = new ArrayList<>();
        int selectedDepartmentIndex = -1;

        for (int i = 0; i < departments.size(); ++i) {
            Department item = departments.get(i);
            deptList.add(item.name);
            if (item.id.equalsIgnoreCase(selectedDepartmentId)) {
                selectedDepartmentIndex = i;
            }
        }

        final ArrayAdapter deptAdapter = new ArrayAdapter(getActivity(), R.layout.custom_spinner_item, deptList);
        deptAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // A final copy is needed for the anonymous Runnable to capture it.
        final int finalSelectedDepartmentIndex = selectedDepartmentIndex;
        // Posting to the view queues the adapter swap on the UI thread, whichever thread called
        // this method.
        departmentSpinner.post(new Runnable() {
            public void run() {
                departmentSpinner.setAdapter(deptAdapter);
                if (finalSelectedDepartmentIndex != -1) {
                    departmentSpinner.setSelection(finalSelectedDepartmentIndex);
                }
            }
        });
    }

    /**
     * Transaction type changes: position 2 shows the bank and check section and reloads banks with
     * MultiResponse key 2 each time it is chosen, and any other position hides the section.
     */
    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {

        if (position == 2) {
            optionalBank.setVisibility(View.VISIBLE);
            if (ConnectionDetector.isConnectedToInternet(getActivity())) {
                new MultiResponse().execute("2");
            } else {
                MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
            }
        } else {
            optionalBank.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /**
     * Add validates the form and starts the save chain; review opens the review screen.
     */
    @Override
    public void onClick(View v) {

        if (v == addButton) {
            String errorMsg = null;
            String upcValue, descValue, qtyValue, taxDepart, unitPerCase, caseCost, caseDiscount, unitRetail;

            if (ConnectionDetector.isConnectedToInternet(getActivity())) {
                // Raw text is kept for the emptiness checks, while the normalized values are what
                // get sent, e.g. a case cost of "abc" passes the check but is sent as "0.0".
                upcValue = (upcET.getText() == null) ? "" : upcET.getText().toString();
                descValue = (descET.getText() == null) ? "" : descET.getText().toString();
                qtyValue = getEditTextValue(qtyET, false);
                unitPerCase = getEditTextValue(unitPerCaseET, false);
                caseCost = (caseCostET.getText() == null) ? "" : caseCostET.getText().toString();
                String caseCost_value = getEditTextValue(caseCostET, true);
                caseDiscount = (caseDiscountET.getText() == null) ? "" : caseDiscountET.getText().toString();
                String caseDiscount_value = getEditTextValue(caseDiscountET, true);
                unitRetail = (unitRetailET.getText() == null) ? "" : unitRetailET.getText().toString();
                String unitRetail_value = getEditTextValue(unitRetailET, true);
                // Reads the department id by spinner position, which works because the spinner
                // entries are in departments order; a position of -1 or an empty list gives "".
                taxDepart = (departmentSpinner.getSelectedItemPosition() >= 0 && departments.size() > 0) ? departments.get(departmentSpinner.getSelectedItemPosition()).id : "";

                // The checks run in order and only the first failure is reported.
                if (upcValue.isEmpty()) {
                    errorMsg = getString(R.string.MoreThanUPCValidateMessage);

                } else if (qtyValue.isEmpty() || Integer.parseInt(qtyValue) == 0) {
                    errorMsg = getString(R.string.QuantityZeroValidationMessage);

                } else if (unitPerCase.isEmpty() || Integer.parseInt(unitPerCase) == 0) {
                    errorMsg = getString(R.string.UnitsPerCaseFieldValidationMessage);

                } else if (caseCost.isEmpty()) {
                    errorMsg = getString(R.string.CaseCostFieldValidationMessage);

                } else if (caseDiscount.isEmpty()) {
                    errorMsg = getString(R.string.CaseDiscountFieldValidationMessage);

                } else if (unitRetail.isEmpty()) {
                    errorMsg = getString(R.string.UnitsRetailFieldValidationMessage);

                } else if (taxDepart.isEmpty() || taxDepart.equalsIgnoreCase("0")) {
                    errorMsg = getString(R.string.TaxDeptValidationMessage);

                }
                if (errorMsg != null) {
                    MyAlertDialog.simpleMessageAlert(getActivity(), errorMsg);
                } else {
                    // Collects the validated values for MultiResponse key 3, which reads them on
                    // the background thread.
                    purchaseCriteria = new PurchaseCriteria();
                    purchaseCriteria.upcValue = upcValue;
                    purchaseCriteria.descValue = descValue;
                    purchaseCriteria.qtyValue = qtyValue;
                    purchaseCriteria.taxDepart = taxDepart;
                    purchaseCriteria.unitPerCase = unitPerCase;
                    purchaseCriteria.caseCost = caseCost_value;
                    purchaseCriteria.caseDiscount = caseDiscount_value;
                    purchaseCriteria.unitRetail = unitRetail_value;
                    purchaseCriteria.itemKey = data.itemKey;
                    // A new purchase has no header yet, so NewPurchaseEntry saves it first and
                    // then posts the item; an existing purchase attaches its details and posts
                    // directly.
                    if (((PurchaseOldActivity) getActivity()).isNewPurchaseItem) {
                        new NewPurchaseEntry().execute();
                    } else {
                        purchaseCriteria.existingPurchaseObj = ((PurchaseOldActivity) getActivity()).mainDetails;
                        new MultiResponse().execute("3");
                    }
                }

            } else {
                MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
            }

        } else if (v == reviewButton) {
            openReview();
        }
    }

    /**
     * Copies the header selections into the session singleton for the review screen: the type id
     * by spinner position and the payee ID by payee position; when the bank section is showing,
     * bank position 0 yields an empty bank ID and any other position reads the map one slot
     * earlier.
     */
    public void openReview() {
        if (ConnectionDetector.isConnectedToInternet(getActivity())) {

            if(typeSpinner.getSelectedItem() != null) {

                // The type counts as chosen only when its selected label is non-empty.
                boolean isValid = (typeSpinner.getSelectedItem().toString().equals("")) ? false : true;

                if (isValid) {
                    data.isOptBankActive = optionalBank.getVisibility() == View.VISIBLE ? true : false;
                    data.transTypeID = typeId[typeSpinner.getSelectedItemPosition()];
                    data.payeeID = payeeMapList.get(payeeSpinner.getSelectedItemPosition()).get("ID");

                    if (optionalBank.getVisibility() == View.VISIBLE) {
                        int bankPosition = bankSpinner.getSelectedItemPosition();

                        data.bankID = bankPosition == 0 ? "" : bankMapList.get(bankPosition - 1).get("ID");
                        data.checkNum = checkNumET.getText().toString();
                    }

                    Intent iReview = new Intent(getActivity(), PurItemReviewActivity.class);

                    // An existing purchase also passes its details to the review screen as a JSON
                    // string extra.
                    if (!((PurchaseOldActivity) getActivity()).isNewPurchaseItem) {
                        iReview.putExtra("JsonObject", ((PurchaseOldActivity) getActivity()).mainDetails.toString());
                    }
                    startActivity(iReview);

                } else {
                    MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "All fields are compulsary, please provide the details.");
                }
            }
            else {
                MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "All fields are compulsary, please provide the details.");
            }
        } else {
            MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
        }
    }

    /**
     * Plus and minus icons step the quantity by one.
     */
    private void clicker(View v) {
        v.findViewById(R.id.addIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateQty(true);
            }
        });

        v.findViewById(R.id.minusIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateQty(false);
            }
        });
    }

    /**
     * Applies the shared typeface to labels tv1 through tv7 and to four input fields; formatter
     * must already exist, which onCreateView ensures.
     */
    public void setTextFormat(View view) {
        formatter.setTypeface((TextView) view.findViewById(R.id.tv1));
        formatter.setTypeface((TextView) view.findViewById(R.id.tv2));
        formatter.setTypeface((TextView) view.findViewById(R.id.tv3));
        formatter.setTypeface((TextView) view.findViewById(R.id.tv4));
        formatter.setTypeface((TextView) view.findViewById(R.id.tv5));
        formatter.setTypeface((TextView) view.findViewById(R.id.tv6));
        formatter.setTypeface((TextView) view.findViewById(R.id.tv7));

        formatter.setTypeface(upcET);
        formatter.setTypeface(qtyET);
        formatter.setTypeface(checkNumET);
        formatter.setTypeface(descET);
    }


    /**
     * One task type for three request kinds selected by the string key: "1" loads payees and the
     * item summary, "2" loads banks, "3" posts the item. doInBackground writes its results into
     * the fields and onPostExecute reads them on the UI thread.
     */
    public class MultiResponse extends AsyncTask<String, Integer, String> {
        String response, message = "";
        /**
         * indexOfExistingItem is the payee or bank index to preselect when editing; each task
         * instance starts it at 0.
         */
        int key, indexOfExistingItem = 0;
        boolean isSuccess = false;
        private PurchaseOldActivity purchaseOldActivity;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The activity is captured on the UI thread before the background work, which writes
            // the scanned count into it.
            purchaseOldActivity = (PurchaseOldActivity) getActivity();
            // A dialog that is still showing, such as the one opened by NewPurchaseEntry, is
            // reused instead of stacking a second one.
            if (progDialog == null || !progDialog.isShowing()) {
                progDialog = new ProgressDialog(getActivity());
                progDialog.setTitle("Loading");
                progDialog.setMessage("Please wait...");
                progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
                progDialog.show();
            }

        }

        @Override
        protected String doInBackground(String... params) {
            ServerResponse serverResponse = new ServerResponse();
            // Any key other than 1 to 3 falls to the default branch: no request is made, isSuccess
            // stays false, and only the dialog is dismissed.
            key = Integer.parseInt(params[0]);
            String url = "";

            switch (key) {
                case 1:
                    LinkedList<NameValuePair> params1 = new LinkedList<NameValuePair>();
                    params1.add(new BasicNameValuePair("SToken", data.getSToken()));
                    // payeeData parses the list and posts the adapter update; for key 1, isSuccess
                    // reflects only the payee parse, not the summary request.
                    response = serverResponse.callPostResponse("/store/GetPayees", params1);
                    isSuccess = payeeData(response);

                    JSONObject jsonObject = null;
                    // The summary request reuses params1, which already holds the token; an
                    // existing purchase adds its identifying header values from mainDetails.
                    if (((PurchaseOldActivity) getActivity()).isNewPurchaseItem)
                        url = "/store/GetNewPurchaseDetailItemsAndSummary";
                    else {
                        params1.add(new BasicNameValuePair("TxnType", ((PurchaseOldActivity) getActivity()).mainDetails.optString("TxnType")));
                        params1.add(new BasicNameValuePair("RowId", ((PurchaseOldActivity) getActivity()).mainDetails.optString("RowId")));
                        params1.add(new BasicNameValuePair("PayeeId", ((PurchaseOldActivity) getActivity()).mainDetails.optString("PayeeId")));
                        params1.add(new BasicNameValuePair("Date", ((PurchaseOldActivity) getActivity()).mainDetails.optString("Date")));
                        url = "/store/GetExistingPurchaseDetailItemsAndSummary";
                    }
                    response = serverResponse.callPostResponse(url, params1);
                    try {
                        // If the summary cannot be parsed the error is logged and the summary
                        // fields are not updated.
                        jsonObject = new JSONObject(response);
                        purchaseOldActivity.scanned = jsonObject.optString("Items");
                        qty = jsonObject.optString("Qty");
                        totalCost = jsonObject.optString("Cost");

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 2:
                    params1 = new LinkedList<NameValuePair>();
                    params1.add(new BasicNameValuePair("SToken", data.getSToken()));
                    response = serverResponse.callPostResponse("/store/GetBanks", params1);
                    isSuccess = bankData(response);
                    break;

                case 3:
                    params1 = new LinkedList<NameValuePair>();
                    params1.add(new BasicNameValuePair("SToken", data.getSToken()));
                    params1.add(new BasicNameValuePair("ItemKey", purchaseCriteria.itemKey));
                    params1.add(new BasicNameValuePair("UPC", purchaseCriteria.upcValue));
                    params1.add(new BasicNameValuePair("Desc", purchaseCriteria.descValue));
                    params1.add(new BasicNameValuePair("QTY", purchaseCriteria.qtyValue));
                    params1.add(new BasicNameValuePair("TaxDepart", purchaseCriteria.taxDepart));
                    params1.add(new BasicNameValuePair("UnitsPerCase", purchaseCriteria.unitPerCase));
                    params1.add(new BasicNameValuePair("CaseDiscount", purchaseCriteria.caseDiscount));
                    params1.add(new BasicNameValuePair("CaseCost", purchaseCriteria.caseCost));
                    params1.add(new BasicNameValuePair("UnitRetail", purchaseCriteria.unitRetail));
                    // The header identifiers come from existingPurchaseObj, which both add paths
                    // set before starting key 3.
                    if (((PurchaseOldActivity) getActivity()).isNewPurchaseItem)
                        response = serverResponse.callPostResponse("/store/PostPurchaseNewItem", params1);
                    else {
                        params1.add(new BasicNameValuePair("TxnType", purchaseCriteria.existingPurchaseObj.optString("TxnType")));
                        params1.add(new BasicNameValuePair("RowId", purchaseCriteria.existingPurchaseObj.optString("RowId")));
                        params1.add(new BasicNameValuePair("PayeeId", purchaseCriteria.existingPurchaseObj.optString("PayeeId")));
                        params1.add(new BasicNameValuePair("Date", purchaseCriteria.existingPurchaseObj.optString("Date")));
                        response = serverResponse.callPostResponse("/store/PostExistingPurchaseNewItemV2", params1);
                    }
                    // A response that is not valid JSON leaves isSuccess false and message empty,
                    // so onPostExecute only dismisses the dialog.
                    try {
                        jsonObject = new JSONObject(response);
                        purchaseOldActivity.scanned = jsonObject.optString("Items");
                        qty = jsonObject.optString("Qty");
                        totalCost = jsonObject.optString("Cost");
                        isSuccess = jsonObject.optBoolean("IsSuccess");
                        message = jsonObject.optString("Message");
                    } catch (JSONException ex) {
                    }

                    break;
                default:

            }

            // Results travel through the task fields, not the return value.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Stops if the fragment is detached or the activity is closing, since the code below
            // touches views and the activity.
            if (getActivity() == null || getActivity().isFinishing()) return;

            if (isSuccess) {

                // After a successful post the form is cleared for the next item: the quantity goes
                // back to 1, the department to its first entry, the summary counters are refreshed
                // and focus returns to the UPC field.
                if (key == 3) {
                    // The input-type flag is reset before the UPC text is cleared.
                    upcET.isEnteringTextWithSoftKeyboard = false;
                    upcET.setText("");
                    qtyET.setText("1");
                    descET.setText("");
                    unitPerCaseET.setText("");
                    caseCostET.setText("");
                    caseDiscountET.setText("");
                    unitRetailET.setText("");

                    clearDepartmentSpinnerText();

                    // Each summary view shows the value in bold black above a small label.
                    scannedTV.setText(Html.fromHtml("<b><font color='#000000'>" + purchaseOldActivity.scanned + "</font></b><br><small>Scanned</small>"));
                    qtyTV.setText(Html.fromHtml("<b><font color='#000000'>" + qty + "</font></b><br><small>Qty</small>"));
                    totalCostTV.setText(Html.fromHtml("<b><font color='#000000'>$" + totalCost + "</font></b><br><small>Total Cost</small>"));
                    upcET.requestFocus();

                    if (((PurchaseOldActivity) getActivity()).isNewPurchaseItem ) {
                        typeSpinner.setEnabled(false);
                        payeeSpinner.setEnabled(false);
                    }

                } else if (key == 1) {

                    // When editing, the type spinner is set from the purchase's TxnType by
                    // reversing the typeId mapping, e.g. on a new store TxnType 22 selects
                    // position 2, which also fills the check number and, through onItemSelected,
                    // shows the bank section and loads banks. An unmatched TxnType leaves the
                    // selection as it is.
                    if(!((PurchaseOldActivity) getActivity()).isNewPurchaseItem) {
                        int mainTransType = ((PurchaseOldActivity) getActivity()).mainDetails.optInt("TxnType");

                        if (data.getSelectedStoreIsNew()) {
                            switch (mainTransType) {
                                case 19:
                                    typeSpinner.setSelection(0);
                                    break;
                                case 20:
                                    typeSpinner.setSelection(1);
                                    break;

                                case 22:
                                    typeSpinner.setSelection(2);
                                    checkNumET.setText(((PurchaseOldActivity) getActivity()).mainDetails.optString("CheckNo"));
                                    break;
                                case 1:
                                    typeSpinner.setSelection(3);
                                    break;
                            }
                        } else {
                            switch (mainTransType) {
                                case 19:
                                    typeSpinner.setSelection(0);
                                    break;
                                case 20:
                                    typeSpinner.setSelection(1);
                                    break;

                                case 1:
                                    typeSpinner.setSelection(2);
                                    checkNumET.setText(((PurchaseOldActivity) getActivity()).mainDetails.optString("CheckNo"));
                                    break;
                                case 2:
                                    typeSpinner.setSelection(3);
                                    break;
                            }
                        }
                    }

                    scannedTV.setText(Html.fromHtml("<b><font color='#000000'>" + purchaseOldActivity.scanned + "</font></b><br><small>Scanned</small>"));
                    qtyTV.setText(Html.fromHtml("<b><font color='#000000'>" + qty + "</font></b><br><small>Qty</small>"));
                    totalCostTV.setText(Html.fromHtml("<b><font color='#000000'>$" + totalCost + "</font></b><br><small>Total Cost</small>"));

                }
                else {
                    if (!message.equals(""))
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            } else {
                // A failure is reported only when the server supplied a message.
                if (!message.equals(""))
                    MyAlertDialog.simpleMessageAlert(getActivity(), "Error", message);
            }

            // Dismisses the shared dialog in every case that gets past the detach check.
            if (progDialog.isShowing())
                progDialog.dismiss();

        }

        //1. GetPayees
        private boolean payeeData(String result) {
            boolean isPayee = false;
            try {
                // Removing a list from itself empties it.
                payeeList.removeAll(payeeList);
                payeeMapList.removeAll(payeeMapList);

                JSONArray jsonArray = new JSONArray(result);

                for (int i = 0; i < jsonArray.length(); i++) {
                    LinkedHashMap<String, String> linkMap = new LinkedHashMap<String, String>();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    linkMap.put("ID", jsonObject.optString("ID"));
                    linkMap.put("Name", jsonObject.optString("Name"));

                    if (!jsonObject.optString("ID").equals("")) {
                        payeeMapList.add(linkMap);
                        payeeList.add(jsonObject.optString("Name"));
                        if (!((PurchaseOldActivity) getActivity()).isNewPurchaseItem) {
                            if (jsonObject.optString("ID").equals(((PurchaseOldActivity) getActivity()).mainDetails.optString("PayeeId")))
                                indexOfExistingItem = payeeList.size() - 1;
                        }
                    }
                }

                payeeAdapter = new ArrayAdapter(getActivity(), R.layout.custom_spinner_item, payeeList);
                payeeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // This runs inside doInBackground, so the adapter is attached through post on the
                // UI thread.
                payeeSpinner.post(new Runnable() {
                    public void run() {
                        payeeSpinner.setAdapter(payeeAdapter);
                        if (!((PurchaseOldActivity) getActivity()).isNewPurchaseItem) {
                            payeeSpinner.setSelection(indexOfExistingItem);
                        }
                    }
                });

                isPayee = true;

            } catch (Exception e) {
                payeeMapList = null;
                e.printStackTrace();
            }
            return isPayee;
        }

        //2. GetBanks
        private boolean bankData(String result) {
            boolean isBank = false;
            try {
                bankList.removeAll(bankList);
                bankMapList.removeAll(bankMapList);

                JSONArray jsonArray = new JSONArray(result);

                for (int i = 0; i < jsonArray.length(); i++) {
                    LinkedHashMap<String, String> linkMap = new LinkedHashMap<String, String>();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    linkMap.put("ID", jsonObject.optString("ID"));
                    linkMap.put("Name", jsonObject.optString("Name"));
                    if (!((PurchaseOldActivity) getActivity()).isNewPurchaseItem) {
                        if (jsonObject.optString("ID").equals(((PurchaseOldActivity) getActivity()).mainDetails.optString("Account")))
                            indexOfExistingItem = i;
                    }
                    bankMapList.add(linkMap);
                    bankList.add(jsonObject.optString("Name"));
                }

                bankAdapter = new ArrayAdapter(getActivity(), R.layout.custom_spinner_item, bankList);
                bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // As with payees, the spinner update is posted to the UI thread because this runs
                // in the background.
                bankSpinner.post(new Runnable() {
                    public void run() {
                        bankSpinner.setAdapter(bankAdapter);
                        if (!((PurchaseOldActivity) getActivity()).isNewPurchaseItem) {
                            bankSpinner.setSelection(indexOfExistingItem < 0 ? 0 : indexOfExistingItem);
                        }
                    }
                });

                isBank = true;

            } catch (Exception e) {
                bankMapList = null;
                e.printStackTrace();
            }
            return isBank;
        }

    }

    /**
     * Saves a new purchase header (type, payee, today's date and an optional bank and check), then
     * makes the host treat the purchase as existing and chains MultiResponse key 3 to post the
     * pending item.
     */
    public class NewPurchaseEntry extends AsyncTask<Void, Void, String> {
        String payee, txnType, bank, cheque;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A dialog that is still showing is dismissed before it is replaced.
            if (progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }
            progDialog = new ProgressDialog(getActivity());
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();
            // Spinner selections are read here on the UI thread, because doInBackground must not
            // touch views.
            payee = payeeMapList.get(payeeSpinner.getSelectedItemPosition()).get("ID");
            txnType = typeId[typeSpinner.getSelectedItemPosition()];

            // Bank and check are taken only while the bank section is visible; bank is indexed
            // straight into bankMapList by spinner position.
            if (optionalBank.getVisibility() == View.VISIBLE) {
                bank = bankMapList.get(bankSpinner.getSelectedItemPosition()).get("ID");
                cheque = checkNumET.getText().toString();
            } else {
                bank = null;
                cheque = null;
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            ServerResponse serverResponse = new ServerResponse();

            LinkedList<NameValuePair> params1 = new LinkedList<NameValuePair>();
            params1.add(new BasicNameValuePair("SToken", data.getSToken()));
            params1.add(new BasicNameValuePair("TranType", txnType));
            params1.add(new BasicNameValuePair("Payee", payee));
            // The purchase date is the device's current date, formatted as month/day/four-digit
            // year.
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
            Date date = new Date();
            String strDate = formatter.format(date);
            params1.add(new BasicNameValuePair("Date", strDate));
            // Check and Bank are sent only when a bank was picked in onPreExecute.
            if (bank != null) {
                params1.add(new BasicNameValuePair("Check", cheque));
                params1.add(new BasicNameValuePair("Bank", bank));
            }
            //Session token (first entry) is left out of the log
            System.out.println("Debug===" + params1.subList(1, params1.size()));

            return serverResponse.callPostResponse("/store/SaveNewPurchase", params1);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            System.out.println("Debug===" + result);

            try {
                // A non-empty RowId marks success; the response object becomes mainDetails, so
                // later key 1 and key 3 requests read TxnType, RowId, PayeeId and Date from it.
                JSONObject jsonObject = new JSONObject(result);
                String message = jsonObject.optString("message");

                if (jsonObject.optString("RowId").length() > 0) {

                    ((PurchaseOldActivity) getActivity()).isNewPurchaseItem = false;
                    ((PurchaseOldActivity) getActivity()).mainDetails = jsonObject;

                    // Right after isNewPurchaseItem is set to false this test passes, locking the
                    // header fields just as initViews does for an existing purchase.
                    if (!((PurchaseOldActivity) getActivity()).isNewPurchaseItem) {
                        payeeSpinner.setEnabled(false);
                        typeSpinner.setEnabled(false);
                        bankSpinner.setEnabled(false);
                        checkNumET.setEnabled(false);
                    }
                    // The chained task reuses the dialog that is still showing and dismisses it
                    // when it finishes.
                    if (ConnectionDetector.isConnectedToInternet(getActivity())) {
                        purchaseCriteria.existingPurchaseObj = ((PurchaseOldActivity) getActivity()).mainDetails;
                        new MultiResponse().execute("3");
                    } else {
                        MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
                    }

                } else {
                    // Without a RowId the dialog is closed, and an alert is shown only when the
                    // server sent a message.
                    progDialog.dismiss();
                    if (!message.equals(""))
                        MyAlertDialog.simpleMessageAlert(getActivity(), "Error", message);
                }

            } catch (Exception e) {
                // A response that is not valid JSON only closes the dialog.
                progDialog.dismiss();
            }
        }
    }

    /**
     * Before Android M, permissions are granted at install, so this returns true; otherwise a
     * missing camera permission triggers a request and returns false.
     */
    private boolean checkPermissions() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
                requestPermissions(new String[] { Manifest.permission.CAMERA }, PERMISSION_REQUEST_CAMERA);
            }
        }
        return hasPermission;
    }

    /**
     * The scanner starts only when the camera request is granted; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == PERMISSION_REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(getActivity(), ZBarScannerActivity.class);
            intent.putExtra("multiple", false);
            startActivityForResult(intent, REQUEST_CODE_SCAN);
        }
    }
}
