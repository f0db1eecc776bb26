/*
 * Collects barcodes in a text field, one per line, either typed or returned by the ZBar scanner
 * activity, and lets the user pick a payee and either a new or an existing order before opening
 * the review screen. When the view is created, a MultiResponse task in mode "1" loads the payees
 * from the server. Picking a payee starts a mode "2" task that loads that payee's existing orders
 * into the second spinner, below a fixed "---New Order---" entry. When the OrderActivity is not
 * adding a new purchase item, both spinners are disabled and preselected to the payee and order
 * number found in its mainDetails. The review button stores the order ID, payee ID and
 * tilde-joined barcodes in the shared DataSingleton, then starts OrdScanerReviewActivity.
 */
package com.norbelor.second.fragments;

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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.norbelor.second.OrdScanerReviewActivity;
import com.norbelor.second.OrderActivity;
import com.norbelor.second.R;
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

@SuppressWarnings("ConstantConditions")
public class FragmentOrderScanner extends Fragment {

    /**
     * Holds the barcodes one per line; the review button splits this text on newlines.
     */
    private EditText upcET;
    private TextView reviewButton;
    private Spinner payeeSpinner, existingSpinner;

    private DataSingleton data;
    private ProgressDialog progDialog;
    private TypefaceFormatter formatter;
    /**
     * Static reference that points to the fragment whose view was created most recently.
     */
    public static FragmentOrderScanner fragOrder;

    /**
     * The String lists are the spinner labels and the map lists hold the matching server records.
     * Payee labels and payeeMapList share indices, but existingList starts with "---New Order---",
     * so the order at spinner position p is existingMapList entry p - 1.
     */
    private ArrayList<String> existingList, payeeList;
    private ArrayAdapter<String> existingAdapter, payeeAdapter;
    private ArrayList<LinkedHashMap<String, String>> existingMapList, payeeMapList;
    /**
     * Position to preselect when editing an existing item; payeeData and existingData each
     * overwrite it.
     */
    int indexOfExistingItem;

    /**
     * Set before the code changes upcET itself, so the text watcher does not append another
     * newline; the watcher's last branch clears it again.
     */
    private boolean isDontHandleTextChanged = false;
    /**
     * Becomes true once upcET gains focus; while it is true, a spinner that gains focus passes
     * focus back to upcET.
     */
    private boolean isDontAllowSpinnerToHaveFocus = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        data = DataSingleton.getSessionData(getActivity());
        formatter = new TypefaceFormatter(getActivity());

        fragOrder = this;
        View v = inflater.inflate(R.layout.fragment_order_scanner, container, false);

        initView(v);
        // Wires the scan icon; the barcodes it returns arrive through onActivityResult.
        scanBarcode(v);

        // Mode "1" loads the payees; until a payee is picked, the order spinner holds only the
        // placeholder.
        if (ConnectionDetector.isConnectedToInternet(getActivity()))
            new MultiResponse().execute("/store/GetPayees", "1");
        else
            MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
        return v;
    }

    //get all views and set up their listeners
    private void initView(View v) {
        upcET = (EditText) v.findViewById(R.id.upcET);
        reviewButton = (TextView) v.findViewById(R.id.reviewButton);
        payeeSpinner = (Spinner) v.findViewById(R.id.payeeSpinner);
        existingSpinner = (Spinner) v.findViewById(R.id.existingSpinner);

        // When editing an existing purchase item, the user cannot change payee or order; the code
        // selects both after each list loads.
        if (!((OrderActivity) getActivity()).isNewPurchaseItem) {
            payeeSpinner.setEnabled(false);
            existingSpinner.setEnabled(false);
        }

        //formatting views
        formatter.setTypeface((TextView) v.findViewById(R.id.tv2));
        formatter.setTypeface((TextView) v.findViewById(R.id.tv3));

        payeeList = new ArrayList<>();
        existingList = new ArrayList<>();

        payeeMapList = new ArrayList<>();
        existingMapList = new ArrayList<>();

        // The placeholder keeps position 0 for a new order, which the review button turns into
        // orderID "-1".
        existingList.add("---New Order---");
        existingAdapter = new ArrayAdapter<>(getActivity(), R.layout.custom_spinner_item, existingList);
        existingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        existingSpinner.setAdapter(existingAdapter);

        reviewButton.setOnClickListener(reviewListener);
        payeeSpinner.setOnItemSelectedListener(listItemListener);

        // upcEtTouch consumes every touch, so tapping the field does nothing; it gets focus only
        // from requestFocus calls in this class.
        upcET.setOnTouchListener(upcEtTouch);
        v.findViewById(R.id.resetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing produces a zero-length insert, so the watcher falls to its last branch
                // and clears the flag again.
                isDontHandleTextChanged = true;
                upcET.setText("");
            }
        });

        upcET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // i2 is the number of characters just inserted. When more than one arrives in a
                // single change and the text does not end in a newline, one is appended to close
                // the line: inserting "0123" into an empty field gives "0123\n". That append fires
                // the watcher again with i2 = 1, so no second newline is added. The next branch
                // collapses a doubled newline, for example "0123\n\n" becomes "0123\n", and moves
                // the cursor back to the end.
                if (i2 > 1 && !isDontHandleTextChanged && !charSequence.toString().endsWith("\n")) {
                    isDontHandleTextChanged = true;
                    upcET.append("\n");
                } else if (charSequence.toString().contains("\n\n")) {
                    isDontHandleTextChanged = true;
                    upcET.setText(charSequence.toString().replace("\n\n", "\n"));
                    upcET.setSelection(upcET.getText().length());
                } else {
                    isDontHandleTextChanged = false;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        upcET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) { // has gained focus
                    // After the first focus on the field, spinners can no longer keep focus until
                    // the review button clears the flag.
                    isDontAllowSpinnerToHaveFocus = true;
                }
            }
        });
        payeeSpinner.setOnFocusChangeListener(spinnerFocusListener);
        existingSpinner.setOnFocusChangeListener(spinnerFocusListener);

        upcET.requestFocus();
    }

    View.OnFocusChangeListener spinnerFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            // Keeps input going to upcET while the user is scanning, instead of to a spinner that
            // took focus.
            if (b && isDontAllowSpinnerToHaveFocus) {
                upcET.requestFocus();
            }
        }
    };
    //tap listener for upcET
    //consumes touch events on upcET so they are not passed on
    View.OnTouchListener upcEtTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };
    //payeeSpinner selected item listener
    //get existing list by selecting payee
    AdapterView.OnItemSelectedListener listItemListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Payees with blank names are never added in payeeData, so a blank label is skipped
            // here.
            if (!payeeSpinner.getSelectedItem().toString().equals("")) {
                if (ConnectionDetector.isConnectedToInternet(getActivity()))
                    new MultiResponse().execute("/store/GetExistingOrders", "2");
                else
                    MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    //review button implementation
    View.OnClickListener reviewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears the flag so the spinners can hold focus again after the review screen
            // returns.
            isDontAllowSpinnerToHaveFocus = false;
            if (ConnectionDetector.isConnectedToInternet(getActivity())) {
                // getSelectedItem returns null while a spinner has no items, for example before
                // the payees have loaded.
                if (existingSpinner.getSelectedItem() != null && payeeSpinner.getSelectedItem() != null) {
                    if (!existingSpinner.getSelectedItem().toString().equals("")) {
                        // Position 0 is the placeholder, so orderID becomes "-1". Any other
                        // position p reads existingMapList entry p - 1; for example, position 2
                        // gives the "Value" of the second order from the server.
                        data.orderID = existingSpinner.getSelectedItem().toString().equals("---New Order---") ? "-1" : existingMapList.get(existingSpinner.getSelectedItemPosition() - 1).get("Value");
                        // Payee spinner positions map straight to payeeMapList because both were
                        // filled in the same loop.
                        data.payeeID = payeeMapList.get(payeeSpinner.getSelectedItemPosition()).get("ID");

                        String scanUpcs = "";
                        // Blank lines are dropped and the rest are joined with "~". For example,
                        // "111 \n222\n\n" gives "111 ~222". Scanned codes keep the trailing space
                        // that onActivityResult appends.
                        for (String upc : upcET.getText().toString().split("\n")) {
                            if (!upc.equals(""))
                                scanUpcs = scanUpcs + (scanUpcs.equals("") ? upc : "~" + upc);
                        }
                        data.scannerUpc = scanUpcs;

                        Intent reviewIntent = new Intent(getActivity(), OrdScanerReviewActivity.class);
                        startActivity(reviewIntent);
                    } else
                        MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "All fields are compulsary, please provide the details.");
                } else
                    MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "All fields are compulsary, please provide the details.");
            } else
                MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(upcET.getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 333 is the request code that both launch paths of ZBarScannerActivity use.
        if (requestCode == 333) {
            if (resultCode == Activity.RESULT_OK) {
                String barcode = intent.getStringExtra("SCAN_RESULT");
                isDontHandleTextChanged = true;//skip text changing handling
                // The appended text already ends in a newline, and the flag stops the watcher from
                // adding another one.
                upcET.append(barcode + " \n");
            } else if (resultCode == Activity.RESULT_CANCELED && intent != null) {
                String error = intent.getStringExtra("ERROR_INFO");
                if (!TextUtils.isEmpty(error))
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //set the scan button listener
    private void scanBarcode(View v) {
        ImageView scanIV = (ImageView) v.findViewById(R.id.scanIV);
        scanIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks camera availability before permission, so devices without a rear camera
                // see a toast and no permission prompt.
                if (ConnectionDetector.isCameraAvailable(getActivity())) {
                    if (checkPermissions()) {
                        Intent intent = new Intent(getActivity(), ZBarScannerActivity.class);
                        intent.putExtra("multiple", true);
                        startActivityForResult(intent, 333);
                    }
                } else
                    Toast.makeText(getActivity(), "Rear Facing Camera Unavailable", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private boolean checkPermissions() {
        // Below Android M the camera permission is granted at install, so this returns true. On M
        // and later, if permission is missing, it returns false after requesting it, and
        // onRequestPermissionsResult launches the scanner if the permission is granted.
        boolean isOpening = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                isOpening = false;
                // Calling the fragment's requestPermissions sends the result to this fragment's
                // onRequestPermissionsResult with code 111.
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 111);
            }
        }
        return isOpening;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 111) {
            // If the permission is denied or the result array is empty, the scanner is not
            // launched and no message is shown.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(getActivity(), ZBarScannerActivity.class);
                intent.putExtra("multiple", true);
                startActivityForResult(intent, 333);
            }
        }
    }

    /**
     * strings[0] is the server path and strings[1] selects the mode, "1" for payees and "2" for
     * existing orders. The parsing methods run on the background thread and post their adapter
     * changes to the spinners, which runs them on the UI thread. onPostExecute closes the dialog
     * and shows message, which only the parsing failures set.
     */
    public class MultiResponse extends AsyncTask<String, Integer, String> {
        /**
         * message stays empty on success, so onPostExecute shows no toast in that case.
         */
        String message = "";
        boolean isSuccess = false;
        int payeeSelectedIndex;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // progDialog is a field of the fragment, and each task replaces it with its own
            // dialog.
            progDialog = new ProgressDialog(getActivity());
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();
            // Read here on the UI thread so doInBackground does not read spinner state.
            payeeSelectedIndex = payeeSpinner.getSelectedItemPosition();
        }

        @Override
        protected String doInBackground(String... strings) {
            ServerResponse response = new ServerResponse();
            // Any mode other than 1 or 2 leaves isSuccess false and message empty, so nothing is
            // shown.
            switch (Integer.parseInt(strings[1])) {
                case 1:
                    LinkedList<NameValuePair> payeeParameters = new LinkedList<>();
                    payeeParameters.add(new BasicNameValuePair("SToken", data.getSToken()));
                    isSuccess = payeeData(response.callPostResponse(strings[0], payeeParameters));
                    break;
                case 2:
                    LinkedList<NameValuePair> existingParameters = new LinkedList<>();
                    existingParameters.add(new BasicNameValuePair("SToken", data.getSToken()));
                    // Uses the position captured in onPreExecute to look up the payee ID.
                    existingParameters.add(new BasicNameValuePair("Payee", payeeMapList.get(payeeSelectedIndex).get("ID")));
                    isSuccess = existingData(response.callPostResponse(strings[0], existingParameters));
                    break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progDialog != null && progDialog.isShowing())
                progDialog.dismiss();
            if (isSuccess) {
                if (!message.equals(""))
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            } else {
                if (!message.equals(""))
                    MyAlertDialog.simpleMessageAlert(getActivity(), "Error", message);
            }
        }

        private boolean payeeData(String response) {
            boolean isSuccess = false;
            try {
                // Empties both lists in place before parsing, so a failed parse leaves them empty
                // or partly filled.
                payeeList.removeAll(payeeList);
                payeeMapList.removeAll(payeeMapList);

                JSONArray jsonArray = new JSONArray(response);
                for (int i = 0; i < jsonArray.length(); i++) {
                    LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    hashMap.put("ID", jsonObject.optString("ID"));
                    hashMap.put("Name", jsonObject.optString("Name"));

                    // Skipping blank names keeps payeeList and payeeMapList the same length and in
                    // the same order.
                    if (!jsonObject.optString("Name").equals("")) {
                        payeeMapList.add(hashMap);
                        payeeList.add(jsonObject.optString("Name"));
                        // size - 1 is the index of the payee just added; if no ID matches PayeeId,
                        // indexOfExistingItem keeps its earlier value.
                        if (!((OrderActivity) getActivity()).isNewPurchaseItem)
                            if (jsonObject.optString("ID").equals(((OrderActivity) getActivity()).mainDetails.optString("PayeeId")))
                                indexOfExistingItem = payeeList.size() - 1; // set on this position
                    }
                }

                payeeAdapter = new ArrayAdapter<>(getActivity(), R.layout.custom_spinner_item, payeeList);
                payeeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // The adapter is set inside post because views may only be changed on the UI
                // thread.
                payeeSpinner.post(new Runnable() {
                    @Override
                    public void run() {
                        payeeSpinner.setAdapter(payeeAdapter);
                        if (!((OrderActivity) getActivity()).isNewPurchaseItem) {
                            payeeSpinner.setSelection(indexOfExistingItem);
                        }
                    }
                });
                // Any exception from the JSON parsing skips this line, and message becomes the
                // load error.
                isSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
                message = "Unable to load payees, please try again.";
            }
            return isSuccess;
        }

        private boolean existingData(String response) {
            boolean isSuccess = false;
            // Reset to -1 so the posted Runnable selects nothing when no order number matches.
            indexOfExistingItem = -1;
            try {
                // New lists are built here, and existingMapList is only replaced inside the posted
                // Runnable, at the same time as the adapter, so the review button never pairs new
                // labels with old records.
                existingList = new ArrayList<>();
                final ArrayList<LinkedHashMap<String, String>> newMapList = new ArrayList<>();

                JSONArray jsonArray = new JSONArray(response);
                // Added before the orders, so the first order from the server lands at position 1.
                existingList.add("---New Order---");
                for (int i = 0; i < jsonArray.length(); i++) {
                    LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    hashMap.put("Selected", jsonObject.optString("Selected"));
                    hashMap.put("Text", jsonObject.optString("Text"));
                    hashMap.put("Value", jsonObject.optString("Value"));

                    newMapList.add(hashMap);
                    existingList.add(jsonObject.optString("Text"));
                    if (!((OrderActivity) getActivity()).isNewPurchaseItem)
                        if (jsonObject.optString("Text").equals(((OrderActivity) getActivity()).mainDetails.optString("OrderNumber")))
                            indexOfExistingItem = existingList.size() - 1;
                }

                existingAdapter = new ArrayAdapter<>(getActivity(), R.layout.custom_spinner_item, existingList);
                existingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                existingSpinner.post(new Runnable() {
                    @Override
                    public void run() {
                        existingMapList = newMapList;
                        existingSpinner.setAdapter(existingAdapter);
                        if (!((OrderActivity) getActivity()).isNewPurchaseItem) {
                            // indexOfExistingItem is reset to -1 before the orders are parsed, so
                            // no order is selected when no order number matched. The range check
                            // keeps setSelection within the new adapter.
                            if (existingAdapter.getCount() > indexOfExistingItem && indexOfExistingItem >= 0) {
                                existingSpinner.setSelection(indexOfExistingItem);
                            }
                        }
                    }
                });
                // Reached only when every array element parsed; any exception jumps to the catch
                // block below.
                isSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
                message = "Unable to load existing orders, please try again.";
            }
            return isSuccess;
        }
    }
}
