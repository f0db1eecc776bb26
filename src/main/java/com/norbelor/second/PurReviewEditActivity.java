/*
 * Lets the user edit or delete one purchase-review item. The screen is prefilled from the session
 * DataSingleton, recomputes extended case cost and margin as fields change, loads the tax
 * department list on resume, and sends update or delete requests through the ReviewService
 * AsyncTask. The item counts as new when the launching Intent has no extras; otherwise the extras
 * carry a JSON object whose TxnType, RowId, PayeeId and Date are added to each request. Update can
 * only pass validation once departments is loaded, because the selected spinner position indexes
 * into that list. On success the server JSON goes back to the caller through setResult and the
 * activity finishes.
 */
package com.norbelor.second;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.apis.ApiResponse;
import com.norbelor.second.apis.DepartmentListApi;
import com.norbelor.second.apis.DepartmentListResponse;
import com.norbelor.second.model.Department;
import com.norbelor.second.model.PurchaseCriteria;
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
import org.json.JSONObject;

public class PurReviewEditActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared by every ReviewService run: a new run dismisses any dialog still showing before it
     * creates its own, and onPostExecute dismisses it at the end.
     */
    private ProgressDialog progDialog;
    private TextView layTitle;
    private ImageView backIV;
    private TextView updateButton;
    private TextView deleteButton;
    private EditText qtyET;
    private EditText descET;
    private EditText unitPerCaseET;
    private EditText unitRetailET;
    private EditText caseDiscountET;
    private EditText caseCostET;
    private Spinner departmentSpinner;

    private DataSingleton data;
    private TextView extdCaseCostTV;
    private TextView marginTV;
    private ImageView addIV;
    private ImageView minusIV;
    /**
     * Built in onClick only after validation passes, then read by ReviewService case 3; until then
     * it is null and case 3 sends nothing.
     */
    private PurchaseCriteria purchaseCriteria;
    /**
     * True when the Intent had no extras; picks the "review" endpoints over the "existing
     * purchase" endpoints and decides whether the mainDetails fields are sent.
     */
    private boolean isNewPurchaseItem;
    /**
     * Parsed from the "JsonObject" extra; its TxnType, RowId, PayeeId and Date are read with
     * optString, so a missing key is sent as an empty string.
     */
    private JSONObject mainDetails;
    private boolean isEdited;
    /**
     * Kept in the same order as the spinner adapter's names, so a spinner position is also an
     * index into this list; empty until fetchDepartments succeeds, which onResume uses as its cue
     * to fetch.
     */
    private ArrayList<Department> departments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_review_edit);
        // Session data supplies the UPC label, the prefilled field values, the item ID, the
        // session token and the preselected tax department.
        data = DataSingleton.getSessionData(this);

        backIV = (ImageView) findViewById(R.id.backIV);
        ImageView logoutIV = (ImageView) findViewById(R.id.logoutIV);
        logoutIV.setVisibility(View.GONE);

        layTitle = (TextView) findViewById(R.id.layTitle);
        updateButton = (TextView) findViewById(R.id.saveButton);
        deleteButton = (TextView) findViewById(R.id.cancelButton);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            isNewPurchaseItem = false;
            String obj = bundle.getString("JsonObject");
            try {
                mainDetails = new JSONObject(obj);
            } catch (Exception e) {
                e.printStackTrace();
                // A JSON parse failure leaves the screen instead of editing with no purchase
                // details.
                onBackPressed();
            }
        } else {
            isNewPurchaseItem = true;
        }

        LinearLayout l1 = (LinearLayout) findViewById(R.id.reviewEditLL);
        l1.setVisibility(View.VISIBLE);
        qtyET = (EditText) findViewById(R.id.qtyET);
        unitRetailET = (EditText) findViewById(R.id.unitRetailsET);
        caseCostET = (EditText) findViewById(R.id.caseCostET);
        descET = (EditText) findViewById(R.id.descET);
        addIV = (ImageView) findViewById(R.id.addIV);
        minusIV = (ImageView) findViewById(R.id.minusIV);

        caseDiscountET = (EditText) findViewById(R.id.caseDiscountET);
        extdCaseCostTV = (TextView) findViewById(R.id.extdCaseCostTV);
        marginTV = (TextView) findViewById(R.id.marginTV);
        unitPerCaseET = (EditText) findViewById(R.id.unitPerCaseET);
        departmentSpinner = (Spinner) findViewById(R.id.departmentSpinner);

        TextView tv = (TextView) findViewById(R.id.upcTV);
        tv.setText("UPC: " + data.upc);

        layTitle.setText("Edit Purchase Review");
        layTitle.setVisibility(View.VISIBLE);

        backIV.setOnClickListener(this);
        backIV.setVisibility(View.VISIBLE);

        updateButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        descET.setText(data.desc);
        qtyET.setText(data.invQty);
        unitPerCaseET.setText(data.unitsPerCase);
        caseCostET.setText(data.caseCost);
        caseDiscountET.setText(data.caseDiscount);
        unitRetailET.setText(data.unitRetail);

        addIV.setOnClickListener(this);
        minusIV.setOnClickListener(this);

        // Calls performClick for the touch and returns false, so the spinner still handles the
        // touch and opens its dropdown.
        departmentSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                v.performClick();
                return false;
            }
        });

        // Runs once on the prefilled values before any watcher is attached, so both result labels
        // show numbers even if nothing is edited.
        updateMargin();
        updateExtdCaseCost();
        // Quantity only feeds the extended case cost. Each watcher recomputes before the edit from
        // the old text and again after it, so the label always ends on the new text.
        qtyET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                updateExtdCaseCost();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateExtdCaseCost();
            }
        });

        // Units per case only feeds the margin.
        unitPerCaseET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                updateMargin();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateMargin();
            }
        });

        // Case discount is subtracted from case cost in both results, so both are recomputed.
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
            public void afterTextChanged(Editable s) {
                updateExtdCaseCost();
                updateMargin();
            }
        });

        // Case cost feeds both the extended cost and the margin.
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
            public void afterTextChanged(Editable s) {
                updateExtdCaseCost();
                updateMargin();
            }
        });

        // Unit retail only feeds the margin.
        unitRetailET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                updateMargin();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateMargin();
            }
        });

        // Focuses the description with its text selected and asks for the soft keyboard, so typing
        // replaces the description right away.
        descET.requestFocus();
        descET.selectAll();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected void onDestroy() {
        UtilityFunctions.hideSoftKeyboard(this);
        super.onDestroy();
    }

    /**
     * Routes clicks from back, update, delete and the plus and minus icons; update and delete both
     * check connectivity first and then start ReviewService with 3 or 2, which doInBackground uses
     * as its switch case.
     */
    public void onClick(View v) {

        if (v == backIV) {
            finish();
        } else if (v == updateButton) {

            UtilityFunctions.hideSoftKeyboard(this);
            if(!(ConnectionDetector.isConnectedToInternet(this))) {
                MyAlertDialog.simpleMessageAlert(this, "Error", "Unable to connect, please check you internet connectivity");
                return;
            }
            Editable desc = descET.getText();
            // The description is sent as typed, with no normalising, and may be empty.
            String descValue = desc == null ? "" : descET.getText().toString();

            // The normalised values: integer fields fall back to "0", and decimal fields turn ""
            // or "." into "0.0" and any text that does not parse into "0.0". The raw texts beside
            // them are kept only to check that the user entered something.
            String orderQtyValue = this.getEditTextValue(qtyET, false);
            String unitPerCase = getEditTextValue(unitPerCaseET, false);
            String lastCaseCostValue = caseCostET.getText() == null ? "" : caseCostET.getText().toString();
            String caseCost = getEditTextValue(caseCostET, true);
            String lastCaseDiscountValue = caseDiscountET.getText() == null ? "" : caseDiscountET.getText().toString();
            String caseDicount = getEditTextValue(caseDiscountET, true);
            String lastUnitRetailValue = unitRetailET.getText() == null ? "" : unitRetailET.getText().toString();
            String unitRetail = getEditTextValue(unitRetailET, true);
            String taxDept = "";
            // A position of -1 (nothing selected) or an empty department list leaves taxDept
            // empty, which validation below rejects.
            if (departmentSpinner.getSelectedItemPosition() >= 0 && departments.size() > 0) {
                taxDept = departments.get(departmentSpinner.getSelectedItemPosition()).id;
            }
            String alertMessage = null;

            // parseInt cannot throw here, because getEditTextValue only returns text that already
            // parsed as an integer, or "0". Checks run in field order and only the first failing
            // field is reported.
            if (orderQtyValue.isEmpty() || (Integer.parseInt(orderQtyValue) == 0)) {

                alertMessage = getString(R.string.QuantityZeroValidationMessage);
            } else if (unitPerCase.isEmpty() || (Integer.parseInt(unitPerCase) == 0)) {

                alertMessage = getString(R.string.UnitsPerCaseFieldValidationMessage);
            } else if (lastCaseCostValue.isEmpty()) {

                // Only emptiness is checked on the raw text, so "." passes here and is sent as
                // "0.0".
                alertMessage = getString(R.string.CaseCostFieldValidationMessage);
            } else if (lastCaseDiscountValue.isEmpty()) {

                alertMessage = getString(R.string.CaseDiscountFieldValidationMessage);
            } else if (lastUnitRetailValue.isEmpty()) {

                alertMessage = getString(R.string.UnitsRetailFieldValidationMessage);
            }else if (taxDept.isEmpty()  || (taxDept.equalsIgnoreCase("0"))) {
                alertMessage = getString(R.string.TaxDeptValidationMessage);
            }

            if (alertMessage != null) {
                MyAlertDialog.simpleMessageAlert(this, alertMessage);

            } else {
                // A fresh object on each press, so values from a failed earlier attempt are never
                // reused.
                purchaseCriteria = new PurchaseCriteria();
                purchaseCriteria.itemId = data.id;
                purchaseCriteria.orderQtyValue = orderQtyValue;
                // Always true on this screen.
                purchaseCriteria.isTBX = true;
                purchaseCriteria.descValue = descValue;
                purchaseCriteria.unitPerCase = unitPerCase;
                purchaseCriteria.caseCost = caseCost;
                purchaseCriteria.caseDiscount = caseDicount;
                purchaseCriteria.unitRetail = unitRetail;
                purchaseCriteria.existingPurchaseObj = mainDetails;
                purchaseCriteria.taxDepart = taxDept;
                new ReviewService().execute(3);
            }
        } else if (v == deleteButton) {
            // Unlike update, delete does no field validation and sends only the identifiers.
            if(ConnectionDetector.isConnectedToInternet(this)) {
                new ReviewService().execute(2);
            }else{
                MyAlertDialog.simpleMessageAlert(this, "Error", "Unable to connect, please check you internet connectivity");
            }
            // Runs whether or not the request started, so the keyboard is hidden in both cases.
            UtilityFunctions.hideSoftKeyboard(this);
        } else if (v == addIV) {
            updateQty(true);
        } else if (v == minusIV) {
            updateQty(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without session data there is no token or item to work with, so the screen closes.
        if (data == null) {
            finish();
        }else{
            // Fetches only while the list is empty, so coming back to the screen after a
            // successful load does not fetch again.
            if(departments == null || departments.isEmpty()){
                if(ConnectionDetector.isConnectedToInternet(this)) {
                    fetchDepartments();
                }else{
                    MyAlertDialog.simpleMessageAlert(this, "Error", "Unable to connect, please check you internet connectivity");
                }
            }
        }
    }

    /**
     * Builds the spinner from the server's list. Any exception while starting the request is
     * printed and swallowed, which leaves the spinner empty.
     */
    private void fetchDepartments(){
        try {
            WeakReference<Context> contextRef = new WeakReference<Context>(this);
            new DepartmentListApi(contextRef, true, data.getSToken(), new ApiResponse() {
                @Override
                public void processFinish(Object output) {
                    DepartmentListResponse deptListRes = (DepartmentListResponse) output;

                    // A null response changes nothing, so departments stays empty and onResume
                    // tries again next time.
                    if (deptListRes != null) {
                        final ArrayAdapter<String> deptAdapter;
                        ArrayList<String> listItems = new ArrayList<>();
                        int index = -1;
                        // Replaces the list first so that it and listItems are filled in the same
                        // order.
                        departments = deptListRes.departments;
                        for (int i = 0; i < departments.size(); i++) {
                            Department currentDept = departments.get(i);
                            listItems.add(currentDept.name);
                            // Preselects the session's tax department by a case-insensitive id
                            // match; if several ids match, the last one wins, and with no match
                            // nothing is preselected.
                            if (currentDept.id.equalsIgnoreCase(data.taxDepart)) {
                                index = i;
                            }
                        }
                        deptAdapter = new ArrayAdapter<String>(PurReviewEditActivity.this, R.layout.custom_spinner_item, listItems);
                        deptAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        final int finalIndex = index;
                        // The adapter and selection are posted to the spinner's message queue, so
                        // they are applied on the UI thread after any work already queued for the
                        // view.
                        departmentSpinner.post(new Runnable() {
                            @Override
                            public void run() {
                                departmentSpinner.setAdapter(deptAdapter);
                                if (finalIndex != -1) {
                                    departmentSpinner.setSelection(finalIndex);
                                }
                            }
                        });
                    }
                }
            }).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps the quantity by one, starting from 0 when the field is empty or not an integer. For
     * example "5" with plus becomes "6", and "abc" with minus becomes "-1".
     */
    private void updateQty(boolean isAdd) {

        int qtyValue = Integer.parseInt(getEditTextValue(qtyET, false));
        if (isAdd) {
            qtyValue = qtyValue + 1;
        } else {
            qtyValue = qtyValue - 1;
        }
        qtyET.setText(String.valueOf(qtyValue));
        if (qtyET.getText().length() > 0) {
            // setText leaves the cursor at the start, so it is moved to the end to let typing
            // carry on after the number.
            qtyET.setSelection(qtyET.getText().length());
        }
        // setText has already fired the quantity watcher, which recomputes too; this call
        // recomputes once more from the final text.
        updateExtdCaseCost();

    }

    /**
     * Margin percent = (unitsPerCase × unitRetail − (caseCost − caseDiscount)) / (unitsPerCase ×
     * unitRetail) × 100. For example, 12 units at 2.00 retail gives 24; a case cost of 18 with
     * discount 2 gives a net 16; (24 − 16) / 24 × 100 shows "33.33".
     */
    private void updateMargin() {
        int unitPerCase = Integer.parseInt(getEditTextValue(unitPerCaseET, false));
        double caseCost = Double.parseDouble(getEditTextValue(caseCostET, true));
        double caseDiscount = Double.parseDouble(getEditTextValue(caseDiscountET, true));
        double unitRetail = Double.parseDouble(getEditTextValue(unitRetailET, true));

        double preMar = unitPerCase * unitRetail;
        double margin = 0;
        // When units per case or retail is zero (or the product is negative), the division is
        // skipped and the margin shows "0.00".
        if (preMar > 0) {
            margin = (preMar - (caseCost - caseDiscount)) / preMar * 100;

        }
        marginTV.setText(String.format("%.2f", margin));

    }

    /**
     * Extended cost = quantity × (caseCost − caseDiscount). For example, quantity 3, cost 18 and
     * discount 2 give 3 × 16, shown as "48.00"; a discount larger than the cost makes it negative.
     */
    private void updateExtdCaseCost() {

        double caseCost = Double.parseDouble(getEditTextValue(caseCostET, true));
        double caseDiscount = Double.parseDouble(getEditTextValue(caseDiscountET, true));
        double qty = Integer.parseInt(getEditTextValue(qtyET, false));
        double extdCaseCost = qty * (caseCost - caseDiscount);
        extdCaseCostTV.setText(String.format("%.2f", extdCaseCost));
    }

    /**
     * Never returns empty text. A decimal field returns the text when it parses as a double and
     * "0.0" otherwise, with "" and "." mapped to "0.0" first. An integer field returns the text
     * when it parses as an int and "0" otherwise; for example "1.5" becomes "0".
     */
    public String getEditTextValue(EditText editText, Boolean isDecimalValue) {

        String s = editText.getText() == null ? "" : editText.getText().toString();
        String val = "0.0";
        if (isDecimalValue) {
            s = (s.equals("") || s.equals(".")) ? "0.0" : s;

            if (isNumeric(s, isDecimalValue)) {
                return s;
            }
        } else {
            s = s.equals("") ? "0" : s;
            val = s;
            if (!isNumeric(s, isDecimalValue)) {
                val = "0";
            }
        }

        return val;
    }

    /**
     * Reports whether parsing succeeds, as a double or an int depending on the flag; null gives
     * false, and so does an int value outside the int range.
     */
    public Boolean isNumeric(String s, Boolean isDecimalValue) {
        try {
            if (s == null) {
                return false;
            }
            if (isDecimalValue) {
                Double.parseDouble(s);
            } else {
                Integer.parseInt(s);
            }

        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Runs one server call off the UI thread. The Integer argument picks the action (2 deletes, 3
     * updates, anything else sends nothing), and the result is reported on the UI thread.
     */
    class ReviewService extends AsyncTask<Integer, Integer, String> {

        /**
         * Starts empty, so onPostExecute falls back to its default success or error text unless it
         * is set before then.
         */
        String message = "";
        boolean isSuccess = false;

        int caseNum;

        protected void onPreExecute() {
            super.onPreExecute();
            if (progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }
            progDialog = new ProgressDialog(PurReviewEditActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            // Swaps in the app's own spinner drawable for the default indeterminate one.
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();
        }

        @Override
        protected String doInBackground(Integer... params) {
            ServerResponse sh = new ServerResponse();
            String responseStr = "";
            caseNum = params[0];
            switch (caseNum) {

                // Delete sends the token and item ID. A new item goes to the review-delete
                // endpoint; an existing purchase also sends TxnType, RowId, PayeeId and Date from
                // mainDetails to the purchase-delete endpoint.
                case 2:

                    List<NameValuePair> input = new LinkedList<>();
                    input.add(new BasicNameValuePair("SToken", data.getSToken()));
                    input.add(new BasicNameValuePair("ID", data.id));
                    if(isNewPurchaseItem){
                        responseStr = sh.callPostResponse("/store/DeletePurchaseReviewItems", input);

                    }else{
                        input.add(new BasicNameValuePair("TxnType", mainDetails.optString("TxnType")));
                        input.add(new BasicNameValuePair("RowId", mainDetails.optString("RowId")));
                        input.add(new BasicNameValuePair("PayeeId",mainDetails.optString("PayeeId")));
                        input.add(new BasicNameValuePair("Date", mainDetails.optString("Date")));
                        responseStr = sh.callPostResponse("/store/DeletePurchaseItems", input);
                    }

                    break;

                case 3:

                    // Reuses the list variable declared in case 2; this is legal because switch
                    // cases share one scope, and it is reassigned before use.
                    if (purchaseCriteria != null) {
                        input = new LinkedList<>();
                        input.add(new BasicNameValuePair("SToken", data.getSToken()));
                        input.add(new BasicNameValuePair("ID", purchaseCriteria.itemId));
                        input.add(new BasicNameValuePair("value", purchaseCriteria.orderQtyValue));
                        input.add(new BasicNameValuePair("isTBX", purchaseCriteria.isTBX ? "true" : "false"));
                        input.add(new BasicNameValuePair("ItemDesc", purchaseCriteria.descValue));
                        input.add(new BasicNameValuePair("CaseCost", purchaseCriteria.caseCost));
                        input.add(new BasicNameValuePair("UnitRetail", purchaseCriteria.unitRetail));
                        input.add(new BasicNameValuePair("CaseDiscount", purchaseCriteria.caseDiscount));
                        input.add(new BasicNameValuePair("UnitsPerCase", purchaseCriteria.unitPerCase));
                        input.add(new BasicNameValuePair("TaxDepart", purchaseCriteria.taxDepart));
                        // The same split as delete: a new item uses the V2 quantity endpoint, and
                        // an existing purchase adds the four identifying fields and uses the
                        // existing-item endpoint.
                        if(isNewPurchaseItem){
                            responseStr = sh.callPostResponse("/store/ChangePurchaseItemQtyV2", input);
                        }else {
                            input.add(new BasicNameValuePair("TxnType", purchaseCriteria.existingPurchaseObj.optString("TxnType")));
                            input.add(new BasicNameValuePair("RowId", purchaseCriteria.existingPurchaseObj.optString("RowId")));
                            input.add(new BasicNameValuePair("PayeeId", purchaseCriteria.existingPurchaseObj.optString("PayeeId")));
                            input.add(new BasicNameValuePair("Date", purchaseCriteria.existingPurchaseObj.optString("Date")));
                            responseStr = sh.callPostResponse("/store/ChangeExistingPurchaseItemQtyV2", input);
                        }
                    }
                    break;

                default:
                    break;
            }

            System.out.println("Robin=====>" + responseStr);

            try {
                // Any text that is not a JSON object (an empty response, an array or an error
                // page) counts as failure, including the default case, where responseStr stays
                // empty.
                isSuccess = false;
                // The call counts as successful when the response parses as JSON
                new JSONObject(responseStr);
                isSuccess = true;
            } catch (Exception e) {
                isSuccess = false;
                e.printStackTrace();
            }
            return responseStr;
        }

        @Override
        protected void onPostExecute(String response) {

            super.onPostExecute(response);

            // On success the raw server JSON goes back to the caller as "responseJson" with
            // RESULT_OK. On failure an error alert is always shown.
            if (isSuccess) {
                if (message.equals(""))
                    message = "Success";
                Toast.makeText(PurReviewEditActivity.this, message, Toast.LENGTH_LONG).show();
                Intent i=new Intent();
                i.putExtra("responseJson",response);
                setResult(RESULT_OK,i);
                finish();
            } else {
                if (message.equals(""))
                    message = "Unable to complete the request, please try again";
                MyAlertDialog.simpleMessageAlert(PurReviewEditActivity.this, "Error", message);
            }
            // Dismissed after the result handling, so on failure the dialog is cleared while the
            // error alert stays up.
            if (progDialog != null && progDialog.isShowing())
                progDialog.dismiss();
        }
    }
}
