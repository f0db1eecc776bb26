/*
 * Runs an order-item entry screen: the user picks a payee and an existing order or a new one,
 * types or scans a UPC, sets a quantity and adds the item to the order. Every request here except
 * the UPC lookup goes through the inner MultiResponse task, chosen by a number: task 1 loads
 * payees, task 2 loads the chosen payee's orders, task 3 adds the item and task 4 counts the
 * selected order's items. The calls chain through the spinner listeners: a payee selection starts
 * task 2, and a real order selection starts task 4. The spinner lists, their parallel map lists
 * and the session singleton are shared by the listeners and the task. When the UPC field loses
 * focus after gaining it, an ItemUPCResponse lookup starts.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.norbelor.second.OrdItemReviewActivity;
import com.norbelor.second.OrderActivity;
import com.norbelor.second.R;
import com.norbelor.second.ui.TrackInputTypeEditText;
import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.ItemUPCResponse;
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

@SuppressWarnings("ALL")
public class FragmentOrderItem extends Fragment {
    /**
     * Static reference to the latest instance, set in onCreateView and cleared in onDestroy only
     * while it still points at that instance, so a newer instance's reference is kept.
     */
    public static FragmentOrderItem fragItem;
    private DataSingleton data;
    private View v;
    private TypefaceFormatter formatter;
    private ProgressDialog progDialog;
    public EditText qtyET;
    private TextView itemInOdrTV, addButton, reviewButton;
    private Spinner payeeSpinner, existingSpinner;
    private ArrayList<String> payeeList, existingList;
    private ArrayAdapter<String> payeeAdapter, existingAdapter;
    /**
     * Parallel to the spinner lists. payeeMapList entry i holds the ID and Name behind payeeList
     * entry i. existingMapList entry i holds the Selected, Text and Value behind existingList
     * entry i + 1, because existingList starts with the ---New Order--- placeholder.
     */
    private ArrayList<LinkedHashMap<String, String>> payeeMapList, existingMapList;
    /**
     * Last order string returned by a successful add, in the form Value~Text. When the order list
     * is reloaded by task 2, it is used to select that order again.
     */
    private String existingValue = "";
    /**
     * Shared by payeeData and existingData as the spinner position of the record being edited.
     * payeeData sets it to the matching payee, and existingData resets it to -1 before it searches
     * for the matching order number.
     */
    int indexOfExistingItem;
    /*Select two type of scanning*/
    public TrackInputTypeEditText upcET;
    /**
     * Starts as DEFAULT. After a successful multi-item add, CAMERA_SCAN_TYPE reopens the camera
     * scanner and OTHER_DEVICE_SCAN_TYPE is reset to DEFAULT. A cancelled scan or a failed task
     * also resets it.
     */
    public int scanType;
    public final int CAMERA_SCAN_TYPE = 1, OTHER_DEVICE_SCAN_TYPE = 2, DEFAULT = -1;
    public int after;
    /*typing variable to limit the multiple request*/
    private boolean isChangingField;
    public TextView sixWeekAvgTV;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public FragmentOrderItem() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only views and empty lists are prepared here. The listeners are attached in
        // onViewCreated, and the lists are filled later by MultiResponse.
        data = DataSingleton.getSessionData(getActivity());
        formatter = new TypefaceFormatter(getActivity());
        v = inflater.inflate(R.layout.fragment_order_item, container, false);
        fragItem = this;

        scanType = DEFAULT;
        upcET = (TrackInputTypeEditText) v.findViewById(R.id.upcET);
        qtyET = (EditText) v.findViewById(R.id.qtyET);
        itemInOdrTV = (TextView) v.findViewById(R.id.tv5);
        reviewButton = (TextView) v.findViewById(R.id.reviewButton);
        addButton = (TextView) v.findViewById(R.id.addButton);
        payeeSpinner = (Spinner) v.findViewById(R.id.payeeSpinner);
        existingSpinner = (Spinner) v.findViewById(R.id.existingSpinner);
        sixWeekAvgTV = (TextView) v.findViewById(R.id.tv7);

        payeeList = new ArrayList<String>();
        existingList = new ArrayList<String>();
        payeeMapList = new ArrayList<LinkedHashMap<String, String>>();
        existingMapList = new ArrayList<LinkedHashMap<String, String>>();

        return v;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        formatter.setTypeface((TextView) v.findViewById(R.id.tv2));
        formatter.setTypeface((TextView) v.findViewById(R.id.tv3));
        formatter.setTypeface((TextView) v.findViewById(R.id.tv4));
        formatter.setTypeface((TextView) v.findViewById(R.id.tv6));
        formatter.setTypeface(itemInOdrTV);
        formatter.setTypeface(sixWeekAvgTV);

        /*Disabled spinner while edit order*/
        if (!((OrderActivity) getActivity()).isNewPurchaseItem) {
            // In edit mode the payee and order are selected from the activity's mainDetails once
            // the lists load, and the user cannot change them.
            payeeSpinner.setEnabled(false);
            existingSpinner.setEnabled(false);
        }

        // Index 0 of the order list is this placeholder, which stands for a new order.
        // existingData also puts it first when it replaces the list.
        existingList.add("---New Order---");
        qtyET.setText("1");

        //Existing Spinner adapter
        existingAdapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner_item, existingList);
        existingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // With the adapter set, payees are requested as task 1. A payee selection then starts task
        // 2 through the payee listener below.
        existingSpinner.setAdapter(existingAdapter);

        //For response
        if (ConnectionDetector.isConnectedToInternet(getActivity()))
            new MultiResponse(false).execute("/store/GetPayees", "1");
        else
            MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");

        /** calling on add button for response**/
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before validation, so each branch that rejects the input
                // must dismiss it. On the valid path MultiResponse dismisses it when the add
                // finishes.
                progDialog = new ProgressDialog(getActivity());
                progDialog.setTitle("Loading");
                progDialog.setMessage("Please wait...");
                progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
                progDialog.show();

                if (ConnectionDetector.isConnectedToInternet(getActivity())) {
                    if (payeeSpinner.getSelectedItem() == null || payeeSpinner.getSelectedItem().toString().equals("") ||
                            upcET.getText().toString().equals("") || qtyET.getText().toString().equals("")) {
                        if (progDialog != null && progDialog.isShowing())
                            progDialog.dismiss();
                        MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "All fields are compulsary, please provide the details.");
                    } else {
                        // Only the exact text 0 is rejected here. For example, 5 passes and starts
                        // task 3, which sends the text unchanged as OrderQty.
                        if (!qtyET.getText().toString().equals("0")) {
                            new MultiResponse(false).execute("/store/NewManualOrderItems", "3");
                        } else {
                            if (progDialog != null && progDialog.isShowing())
                                progDialog.dismiss();
                            Toast.makeText(getActivity(), "Qty can't be zero.", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    if (progDialog != null && progDialog.isShowing())
                        progDialog.dismiss();
                    MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
                }
            }
        });

        /**calling on review button for response**/
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ConnectionDetector.isConnectedToInternet(getActivity())) {
                    if (existingSpinner.getSelectedItem() != null) {
                        if (!existingSpinner.getSelectedItem().toString().equals("")) {
                            // An empty count is read as 0. The count is the number of entries task
                            // 4 got for the selected order, and review opens only when it is above
                            // zero.
                            String itemInOrderTxt = itemInOdrTV.getText().toString().equals("") ? "0" : itemInOdrTV.getText().toString();
                            if (Integer.parseInt(itemInOrderTxt) > 0) {
                                // The spinner position minus one indexes existingMapList because
                                // of the placeholder at position 0; for example, position 2 reads
                                // existingMapList entry 1. The placeholder itself maps to order ID
                                // -1.
                                data.orderID = existingSpinner.getSelectedItem().toString().equals("---New Order---") ? "-1" : existingMapList.get(existingSpinner.getSelectedItemPosition() - 1).get("Value");
                                data.payeeID = payeeMapList.get(payeeSpinner.getSelectedItemPosition()).get("ID");
                                // The chosen order and payee IDs reach the review screen through
                                // the session singleton, not through intent extras.
                                Intent intent = new Intent(getActivity(), OrdItemReviewActivity.class);
                                startActivity(intent);
                            } else
                                Toast.makeText(getActivity(), "No item to show.", Toast.LENGTH_LONG).show();
                        } else
                            MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "All fields are compulsary, please provide the details.");
                    } else
                        MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "All fields are compulsary, please provide the details.");
                } else
                    MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
            }
        });

        /**work for increment of qty**/
        v.findViewById(R.id.addIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text counts as 0, so pressing plus on an empty field gives 1.
                String qtyTxt = qtyET.getText().toString().equals("") ? "0" : qtyET.getText().toString();
                int qty = Integer.parseInt(qtyTxt) + 1; //incrementing
                qtyET.setText(qty + "");
            }
        });

        /**work for decrement of qty**/
        v.findViewById(R.id.minusIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value stops at 0 and never goes below it. The Add button rejects only a
                // literal "0".
                String qtyTxt = qtyET.getText().toString().equals("") ? "0" : qtyET.getText().toString();
                int qty = Math.max(Integer.parseInt(qtyTxt) - 1, 0); //decrementing
                qtyET.setText(qty + "");
            }
        });


        /**existingSpinner's listener**/
        existingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a real order refreshes its item count through task 4. The placeholder
                // has no order on the server, so its count is set to 0 directly.
                if (!existingSpinner.getSelectedItem().toString().equals("---New Order---")) {
                    if (ConnectionDetector.isConnectedToInternet(getActivity()))
                        new MultiResponse(false).execute("/store/GetItemAvgOrderQty", "4");
                    else
                        MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
                } else
                    itemInOdrTV.setText("0");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        /**payeeSpinner's listener to show existing spinner**/
        payeeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each non-empty payee selection reloads that payee's orders with task 2. The new
                // list replaces the order spinner's lists and adapter.
                if (!payeeSpinner.getSelectedItem().toString().equals("")) {
                    if (ConnectionDetector.isConnectedToInternet(getActivity()))
                        new MultiResponse(false).execute("/store/GetExistingOrders", "2");
                    else
                        MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        upcET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Gaining focus arms isChangingField, so the later focus loss is the single
                    // point where the entered UPC is looked up.
                    isChangingField = true;
                    upcET.isEnteringTextWithSoftKeyboard = false;
                } else if (isChangingField && !hasFocus) {
                    // The flag is cleared before the lookup, so one focus loss starts at most one
                    // lookup.
                    isChangingField = false;
                    // The lookup runs only when the field holds text and the activity is not
                    // finishing. Without a connection an alert is shown instead.
                    if (upcET.getText().length() > 0 && !getActivity().isFinishing()) {
                        if (ConnectionDetector.isConnectedToInternet(getActivity())) {
                            ItemUPCResponse itemUPCResponse = new ItemUPCResponse(getActivity(), FragmentOrderItem.this, upcET.getText().toString());
                            itemUPCResponse.isUPCTyped = true;
                            itemUPCResponse.execute();
                        } else
                            MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
                    }
                }
            }
        });
        scanBarcode(view);
    }

    /**
     * Method: Close APP Keyboard
     * Input: None
     * Output: Closing APP Keyboard
     */
    @Override
    public void onPause() {
        super.onPause();
        // Closes any soft keyboard open for this window whenever the fragment pauses, using the
        // UPC field's window token.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(upcET.getWindowToken(), 0);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 333 is the request code for every scanner launch here: the scan icon, the permission
        // result and the multi-item loop.
        if (requestCode == 333) {
            if (resultCode == Activity.RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                // Moving focus to the quantity field takes it from the UPC field. Because the scan
                // icon focused the UPC field first, that focus loss starts the UPC lookup for the
                // scanned code.
                upcET.setText(contents);
                qtyET.requestFocus();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled scan ends any multi-item scan loop, and any error text from the
                // scanner is shown.
                scanType = DEFAULT;
                if (data != null) {
                    String error = data.getStringExtra("ERROR_INFO");
                    if (!TextUtils.isEmpty(error)) {
                        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Method: Scan Barcode
     * Input: View
     * Output: Scanned Barcode
     */
    private void scanBarcode(View view) {
        ImageView scanIV = (ImageView) view.findViewById(R.id.scanIV);
        scanIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Focusing the UPC field first arms isChangingField, which the focus move in
                // onActivityResult needs in order to start the lookup.
                upcET.requestFocus();
                if (ConnectionDetector.isCameraAvailable(getActivity())) {
                    if (checkPermissions()) {
                        Intent intent = new Intent(getActivity(), ZBarScannerActivity.class);
                        intent.putExtra("multiple", false);
                        startActivityForResult(intent, 333);
                    }
                } else {
                    Toast.makeText(getActivity(), "Rear Facing Camera Unavailable", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Method: Check Permission
     * Input: none
     * Output: Permission Status
     */
    private boolean checkPermissions() {
        // Before Android 6.0 camera access is granted at install time, so true is returned.
        // Otherwise a missing grant starts a request with code 111 and returns false, and the
        // scanner is opened from onRequestPermissionsResult instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 111);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since only the camera permission is requested. A
        // denial opens nothing.
        if (requestCode == 111) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(getActivity(), ZBarScannerActivity.class);
                intent.putExtra("multiple", false);
                startActivityForResult(intent, 333);
            }
        }
    }

    /**
     * Response for four different Task
     * Task 1:Get payee
     * Task 2:Get existing
     * Task 3:Add item
     * Task 4:Count items of the selected order
     */

    public class MultiResponse extends AsyncTask<String, Integer, String> {
        /**
         * Only task 3 fills message, from the server's "Message" field or a local error notice. On success it is expected
         * to be "Value~Text" of the order the item went into.
         */
        String message = "";
        /**
         * Set by the background work and read in onPostExecute to choose between the success
         * handling for the key and the error path.
         */
        boolean isSuccess = false;
        /**
         * Snapshots taken in onPreExecute on the UI thread, so that doInBackground reads plain
         * values instead of views. key is the task number from params[1].
         */
        int payeeSelPos, existingSelPos, key;
        String existingSpinnerStr, qtyStr, upcStr;
        /**
         * When true, a successful add skips the success alert and may reopen the camera for the
         * next item. A failure sets it back to false.
         */
        private boolean isMultiItem;

        public MultiResponse(boolean isMultiItem) {
            this.isMultiItem = isMultiItem;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Get data from UI
            payeeSelPos = payeeSpinner.getSelectedItemPosition();
            existingSelPos = existingSpinner.getSelectedItemPosition();
            existingSpinnerStr = existingSpinner.getSelectedItem().toString();
            qtyStr = qtyET.getText().toString();
            upcStr = upcET.getText().toString();

            // While the UPC field is not armed, the task runs without a progress dialog. The add
            // button creates its own dialog before it starts task 3.
            if (!isChangingField)
                return;

            if (progDialog != null) {
                if (!progDialog.isShowing())
                    progDialog.show();
            } else {
                progDialog = new ProgressDialog(getActivity());
                progDialog.setTitle("Loading");
                progDialog.setMessage("Please wait...");
                progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
                progDialog.show();
            }

        }

        @Override
        protected String doInBackground(String... params) {
            ServerResponse sr = new ServerResponse();
            // params[0] is the endpoint path and params[1] the task number. A number other than 1
            // to 4 does nothing, and isSuccess stays false.
            key = Integer.parseInt(params[1]);
            switch (key) {
                case 1:
                    /**case 1, get payee**/
                    LinkedList<NameValuePair> para = new LinkedList<NameValuePair>();
                    para.add(new BasicNameValuePair("SToken", data.getSToken()));
                    String str = sr.callPostResponse(params[0], para);
                    // payeeData returns false only when the response cannot be parsed as a JSON
                    // array, and that sends the task down the error path.
                    isSuccess = payeeData(str);

                    break;
                case 2:
                    /**case 2, get existing**/
                    String payeeId = payeeMapList.get(payeeSelPos).get("ID");
                    LinkedList<NameValuePair> param = new LinkedList<NameValuePair>();
                    param.add(new BasicNameValuePair("SToken", data.getSToken()));
                    param.add(new BasicNameValuePair("Payee", payeeId));
                    System.out.println("Params on case 2=======>" + payeeId);
                    String str2 = sr.callPostResponse(params[0], param);
                    isSuccess = existingData(str2);

                    break;
                case 3:
                    /**case 3, add item**/
                    String selectedOrderID = existingSpinnerStr.equals("---New Order---") ? "-1" : existingMapList.get(existingSelPos - 1).get("Value");
                    LinkedList<NameValuePair> p = new LinkedList<NameValuePair>();
                    p.add(new BasicNameValuePair("SToken", data.getSToken()));
                    p.add(new BasicNameValuePair("Payee", payeeMapList.get(payeeSelPos).get("ID")));
                    p.add(new BasicNameValuePair("OrderID", selectedOrderID));
                    p.add(new BasicNameValuePair("OrderQty", qtyStr));
                    p.add(new BasicNameValuePair("UPC", upcStr));

                    String response = sr.callPostResponse(params[0], p);
                    System.out.println("Robin======>>" + response);

                    /**json parsing**/
                    try {
                        // If the response is not JSON, isSuccess stays false and message is set
                        // below, so an error alert is shown.
                        JSONObject jobj = new JSONObject(response);
                        message = jobj.optString("Message");
                        // A missing IsSuccess reads as false, so only an explicit true from the
                        // server counts as an added item.
                        isSuccess = jobj.optBoolean("IsSuccess");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        message = "Unable to confirm whether the item was added, please check the order.";
                    }
                    break;
                case 4:
                    /**case 4, count the items of the selected order**/
                    String orderID = existingSpinnerStr.equals("---New Order---") ? "-1" : existingMapList.get(existingSelPos - 1).get("Value");
                    LinkedList<NameValuePair> param4 = new LinkedList<NameValuePair>();
                    param4.add(new BasicNameValuePair("SToken", data.getSToken()));
                    param4.add(new BasicNameValuePair("OrderID", orderID));

                    // This task ignores params[0] and always posts to the order review endpoint to
                    // count the order's items.
                    String str4 = sr.callPostResponse("/store/ReviewOrderItems", param4);

                    try {
                        JSONArray jarr = new JSONArray(str4);
                        // The count is the number of array entries, not the sum of their
                        // quantities. A response with three entries sets totalItemQty to 3.
                        data.totalItemQty = Integer.toString(jarr.length());
                        isSuccess = true;
                    } catch (Exception e) {
                        // On any failure here isSuccess stays false, and onPostExecute clears the
                        // count field.
                        Log.e("Error:", e.getMessage());
                    }
                    break;
                default:
                    break;
            }
            // Results travel through the task's fields and the session singleton, not through the
            // return value.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // If the fragment has no activity or its activity is finishing, the result is dropped
            // and no view is touched.
            if (getActivity() == null || getActivity().isFinishing())
                return;

            if (isSuccess) {
                switch (key) {
                    /** adding new entry to spinner for case : 3 **/
                    case 3:
                        // After an add the form is reset for the next item: the UPC is cleared,
                        // the quantity goes back to 1 and focus returns to the UPC field.
                        upcET.isEnteringTextWithSoftKeyboard = false;
                        upcET.setText("");
                        qtyET.setText("1");
                        upcET.requestFocus();
                        // Kept on the fragment so that a later task 2 reload can select this order
                        // again.
                        existingValue = message;
                        if (!isMultiItem) {
                            MyAlertDialog.simpleMessageAlert(getActivity(), getString(R.string.app_name), "Item added successfully");
                        }
                        // For "A~B" a spinner entry with Text B and Value A is added if not already
                        // listed, and then selected. Without a "~" the list is left as is.
                        String[] values = existingValue.split("~");
                        if (values.length > 1) {
                            LinkedHashMap<String, String> keyValueMapList = new LinkedHashMap<String, String>();
                            keyValueMapList.put("Selected", "");
                            keyValueMapList.put("Text", values[1]);
                            keyValueMapList.put("Value", values[0]);
                            if (!existingList.contains(values[1])) {
                                existingMapList.add(keyValueMapList);
                                existingList.add(values[1]);
                                existingAdapter.notifyDataSetChanged();
                            }
                            // indexOf finds the entry whether it was just added or already listed,
                            // so the order the item went into becomes the selection.
                            int existingPosition = existingList.indexOf(values[1]);
                            existingSpinner.setSelection(existingPosition);
                        }
                        // Refreshes the count for the order now selected, with the same check as
                        // the order spinner's listener.
                        if (!existingSpinner.getSelectedItem().toString().equals("---New Order---")) {
                            if (ConnectionDetector.isConnectedToInternet(getActivity()))
                                new MultiResponse(false).execute("/store/GetItemAvgOrderQty", "4");
                            else
                                MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
                        } else
                            itemInOdrTV.setText("0");
                        // Only a multi-item add keeps scanning. For the camera type, the scanner
                        // reopens with the same availability check, permission check and request
                        // code as the scan icon.
                        if (isMultiItem) {
                            /*Call its self by getting scanType value*/
                            switch (scanType) {
                                case CAMERA_SCAN_TYPE:
                                    if (ConnectionDetector.isCameraAvailable(getActivity())) {
                                        if (checkPermissions()) {
                                            Intent intent = new Intent(getActivity(), ZBarScannerActivity.class);
                                            intent.putExtra("multiple", false);
                                            startActivityForResult(intent, 333);
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), "Rear Facing Camera Unavailable", Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                case OTHER_DEVICE_SCAN_TYPE:
                                    // For the other-device type nothing is opened; the type is
                                    // only reset.
                                    scanType = DEFAULT;
                                    break;
                            }
                        }
                        break;
                    case 2:
                        // After the orders reload, the order from the last successful add is
                        // selected again if there is one. For the string 12~A-12, the entry A-12
                        // is looked up by its text.
                        if (!existingValue.equals("")) {
                            String[] values1 = existingValue.split("~");
                            if (values1.length > 1) {
                                int position = existingList.indexOf(values1[1]);
                                existingSpinner.setSelection(position);
                                System.out.println("Existing Spinner" + position);
                            }
                        }
                        break;
                    case 4:
                        // Shows the count that doInBackground stored in the session singleton.
                        itemInOdrTV.setText(data.totalItemQty);
                        if (!message.equals(""))
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        // Task 1 ends here. Its message is never filled, so no toast appears.
                        if (!message.equals(""))
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        break;
                }
                if (progDialog != null && progDialog.isShowing())
                    progDialog.dismiss();
            } else {
                if (progDialog != null && progDialog.isShowing())
                    progDialog.dismiss();
                // The failure path dismisses the dialog, clears the count for a failed task 4 and
                // ends any multi-item loop. An alert appears only when task 3 has set a message.
                if (key == 4)
                    itemInOdrTV.setText("");
                /*Set scan type to default, to do nothing*/
                scanType = DEFAULT;
                isMultiItem = false;
                if (!message.equals(""))
                    MyAlertDialog.simpleMessageAlert(getActivity(), "Error", message);
            }

        }

        /**
         * Method Name: payeeData()
         * Case: 1
         * Purposes: Get payee data
         */

        private boolean payeeData(String responseString) {
            // Runs on the background thread. It rebuilds payeeList and payeeMapList from a JSON
            // array of objects with ID and Name, and returns true only when the whole response has
            // been read.
            boolean isSuccess = false;
            try {
                // Both lists are cleared before parsing, so a response that fails partway leaves
                // them holding only the entries read so far.
                payeeList.clear();
                payeeMapList.clear();
                JSONArray jArray = new JSONArray(responseString);
                for (int i = 0; i < jArray.length(); i++) {
                    LinkedHashMap<String, String> keyValueMapList = new LinkedHashMap<String, String>();
                    JSONObject json_data = jArray.getJSONObject(i);

                    keyValueMapList.put("ID", json_data.optString("ID"));
                    keyValueMapList.put("Name", json_data.optString("Name"));

                    // A payee with an empty name is left out of both lists, which keeps them
                    // parallel.
                    if (!json_data.optString("Name").equals("")) {
                        payeeMapList.add(keyValueMapList);
                        payeeList.add(json_data.optString("Name"));
                        if (!((OrderActivity) getActivity()).isNewPurchaseItem) {
                            // In edit mode, the position of the payee whose ID matches the order's
                            // PayeeId is kept. With no match, indexOfExistingItem keeps its
                            // earlier value.
                            if (json_data.optString("ID").equals(((OrderActivity) getActivity()).mainDetails.optString("PayeeId")))
                                indexOfExistingItem = payeeList.size() - 1;
                        }
                    }
                }
                payeeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner_item, payeeList);
                payeeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // The adapter is set on the UI thread through post, since views may only be
                // changed there. In edit mode the saved payee is then selected.
                payeeSpinner.post(new Runnable() {
                    @Override
                    public void run() {
                        payeeSpinner.setAdapter(payeeAdapter);
                        if (!((OrderActivity) getActivity()).isNewPurchaseItem) {
                            payeeSpinner.setSelection(indexOfExistingItem);
                        }
                    }
                });
                isSuccess = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return isSuccess;
        }

        /**
         * Method: existingData()
         * Case: 2
         * Purposes: Get existing order list pass the payee id, on change of payee list
         */
        private boolean existingData(String responseString) {
            boolean isSuccess = false;
            indexOfExistingItem = -1;
            try {
                // A response that is not a JSON array throws before anything is posted, so the
                // current lists stay and false is returned.
                JSONArray jArray = new JSONArray(responseString);
                final ArrayList<String> newList = new ArrayList<String>();
                final ArrayList<LinkedHashMap<String, String>> newMapList = new ArrayList<LinkedHashMap<String, String>>();
                // The placeholder is added first, so the offset of one against existingMapList
                // still holds.
                newList.add("---New Order---");
                for (int i = 0; i < jArray.length(); i++) {
                    LinkedHashMap<String, String> keyValueMapList = new LinkedHashMap<String, String>();
                    JSONObject json_data = jArray.getJSONObject(i);

                    keyValueMapList.put("Selected", json_data.optString("Selected"));
                    keyValueMapList.put("Text", json_data.optString("Text"));
                    keyValueMapList.put("Value", json_data.optString("Value"));

                    newMapList.add(keyValueMapList);
                    newList.add(json_data.optString("Text"));

                    // In edit mode an order is matched by its Text against the loaded OrderNumber.
                    // newList.size() - 1 counts the placeholder, so the first order matches at
                    // position 1.
                    if (!((OrderActivity) getActivity()).isNewPurchaseItem) {
                        if (json_data.optString("Text").equals(((OrderActivity) getActivity()).mainDetails.optString("OrderNumber")))
                            indexOfExistingItem = newList.size() - 1;
                    }
                }
                // Posted to the UI thread, as with the payee spinner: the lists change together
                // with the adapter that shows them.
                existingSpinner.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fields are replaced rather than changed in place. The add handler's
                        // later appends and the review button then use the new lists.
                        existingList = newList;
                        existingMapList = newMapList;
                        existingAdapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner_item, existingList);
                        existingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        existingSpinner.setAdapter(existingAdapter);
                        if (!((OrderActivity) getActivity()).isNewPurchaseItem) {
                            // indexOfExistingItem is reset to -1 before the orders are parsed, so
                            // no order is selected when no order number matched.
                            if ((existingAdapter.getCount() > indexOfExistingItem) && (indexOfExistingItem >= 0)) {
                                existingSpinner.setSelection(indexOfExistingItem);
                            }
                        }
                    }
                });
                isSuccess = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return isSuccess;
        }
    }

    @Override
    public void onDestroy() {
        // The static reference is cleared only while it still points at this instance, so a newer
        // instance stays reachable.
        if (fragItem == this)
            fragItem = null;
        super.onDestroy();
    }
}
