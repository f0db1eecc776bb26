/*
 * Screen for adjusting an item's inventory: the user enters or scans a UPC, picks a date, sets a
 * quantity with plus and minus buttons, then saves. When the UPC field loses focus after having
 * gained it, an InventoryUPCResponse lookup starts with this fragment. Saving posts the session
 * token, UPC, date, quantity and the session data's invItemKey to /store/AdjItemInv in a
 * background task. setContext must be called before the view is created, because the session data,
 * formatter, dialogs and toasts all use that static context. Scanning passes through a camera
 * permission check and a ZBar scanner activity, whose result lands in the UPC field.
 */
package com.norbelor.second.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.norbelor.second.R;
import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.InventoryUPCResponse;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;

import java.util.Calendar;
import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAdjustment extends Fragment {

    /**
     * Static, so it is shared by every instance; it is set through setContext rather than taken
     * from the host activity.
     */
    private static Context context;
    private View rootView;
    private DataSingleton data;
    private TypefaceFormatter formatter;
    public EditText upcET;
    public TextView dateTV;
    public EditText qtyET;
    public TextView qtyTV;
    private TableRow datePickerTR;
    private ProgressDialog progDialog;
    public TextView saveButton;

    /**
     * The date last shown in dateTV, with the month zero-based as Calendar gives it; the date
     * picker opens on these values.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Set when the UPC field gains focus, so that only a later loss of focus triggers a lookup.
     */
    private boolean isChangingField;

    public static void setContext(Context c) {
        context = c;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        data = DataSingleton.getSessionData(context);
        formatter = new TypefaceFormatter(context);
        rootView = inflater.inflate(R.layout.inventory_fragment, container, false);

        dateTV = rootView.findViewById(R.id.dateText);
        formatter.setTypeface(dateTV);
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        // Calendar months start at 0, so one is added for display; January, month 0, appears as 1
        // in the month/day/year text.
        final StringBuilder currentDate = new StringBuilder()
                .append(month + 1).append("/").append(day).append("/")
                .append(year).append("");
        dateTV.setText(currentDate);

        formatter.setTypeface((TextView) rootView.findViewById(R.id.tv1));
        formatter.setTypeface((TextView) rootView.findViewById(R.id.tv2));
        formatter.setTypeface((TextView) rootView.findViewById(R.id.tv3));

        upcET = rootView.findViewById(R.id.upcET);

        qtyET = rootView.findViewById(R.id.qtyET);
        qtyTV = rootView.findViewById(R.id.qtyTV);

        datePickerTR = rootView.findViewById(R.id.datePicker);
        datePickerTR.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createDatePicker();
            }
        });

        saveButton = rootView.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap starts a new task; the non-cancelable dialog it shows covers the screen
                // until the reply comes back.
                new SaveAdjustment().execute();
            }
        });

        TextView resetButton = rootView.findViewById(R.id.resetButton);
        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Restores the date text captured when the view was created. The year, month and
                // day fields keep any value picked since then.
                dateTV.setText(currentDate);
                upcET.setText("");
                qtyET.setText("");
                qtyTV.setText("");
            }
        });

        upcET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Gaining focus sets the flag. The later loss of focus clears it and, if the field
                // has text and the activity is not finishing, looks up the UPC when online or
                // shows an error alert when offline.
                if (hasFocus) {
                    isChangingField = true;
                } else if (isChangingField && !hasFocus) {
                    isChangingField = false;
                    if (upcET.getText().length() > 0 && !getActivity().isFinishing()) {
                        if (ConnectionDetector.isConnectedToInternet(context)) {
                            new InventoryUPCResponse(context, FragmentAdjustment.this, upcET.getText().toString()).execute();
                        } else {
                            MyAlertDialog.simpleMessageAlert(context, "Error",
                                    "Unable to connect, please check you internet connectivity");
                        }
                    }
                }
            }
        });

        ImageView addIV = rootView.findViewById(R.id.addIV);
        addIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String enterQty = qtyET.getText().toString();
                // Empty text counts as 0, so plus on an empty field gives 1.
                if (enterQty.equals("")) {
                    enterQty = "0";
                }

                int newQty = Integer.parseInt(enterQty) + 1;
                qtyET.setText("" + newQty);
            }
        });

        ImageView minIV = rootView.findViewById(R.id.minusIV);
        minIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String enterQty = qtyET.getText().toString();
                // There is no lower bound: minus on an empty field gives -1, and repeated taps
                // keep decreasing.
                if (enterQty.equals("")) {
                    enterQty = "0";
                }

                int newQty = Integer.parseInt(enterQty) - 1;
                qtyET.setText("" + newQty);
            }
        });

        // Focusing the UPC field at start sets isChangingField, so the first time focus leaves the
        // field a lookup can run.
        upcET.requestFocus();

        scanBarcode(rootView);

        return rootView;
    }

    // Puts the scanned code into the UPC field
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // 333 is the request code used for every scanner launch.
        if (requestCode == 333) {
            // Result code 333 marks a scanner result; any other request code is ignored here.
            if (resultCode == Activity.RESULT_OK) {
                String resultString = data.getStringExtra("SCAN_RESULT");
                upcET.setText(resultString);
                // The scan click focused the UPC field, so moving focus to the quantity field
                // makes the UPC field lose focus, and the focus listener then looks up the scanned
                // code.
                qtyET.requestFocus();

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled scan may return no intent, hence the null check; any error text it
                // does carry is shown as a toast.
                if (data != null) {
                    String error = data.getStringExtra("ERROR_INFO");
                    if (!TextUtils.isEmpty(error)) {
                        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    private void scanBarcode(View v) {
        ImageView scanIV = v.findViewById(R.id.scanIV);
        scanIV.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Focusing the UPC field first sets the flag for the lookup that runs when focus
                // moves away after the scan.
                upcET.requestFocus();
                boolean hasCamera = ConnectionDetector.isCameraAvailable(getActivity());
                if (hasCamera) {
                    // When the permission is missing, checkPermissions asks for it and returns
                    // false; the scanner then starts from onRequestPermissionsResult instead.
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

    public void createDatePicker() {
        DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int d) {
                year = y;
                month = m;
                day = d;
                dateTV.setText(month + 1 + "/" + day + "/" + year + "");
            }
        };
        DatePickerDialog dp = new DatePickerDialog(context, myDateListener, year, month, day);
        dp.show();
    }

    /**
     * Before API level M, camera permission is granted at install, so this returns true without
     * checking. From M on, it requests the permission under code 111 when it is missing and
     * returns false.
     */
    private boolean checkPermissions() {
        boolean hasPermissions = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                hasPermissions = false;
                requestPermissions(new String[] { Manifest.permission.CAMERA}, 111);
            }
        }
        return hasPermissions;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 111 matches the request made in checkPermissions. If permission is granted, the
        // scanner opens just as a direct tap would open it; a denial does nothing.
        if (requestCode == 111) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(getActivity(), ZBarScannerActivity.class);
                intent.putExtra("multiple", false);
                startActivityForResult(intent, 333);
            }
        }
    }

    /**
     * Posts the adjustment and reports the server's message. Its result fields are written in
     * doInBackground and read in onPostExecute, which AsyncTask runs after the background work
     * ends.
     */
    class SaveAdjustment extends AsyncTask<String, Integer, String> {

        boolean isSuccess;
        /**
         * Stays empty unless the reply carries a Message; an empty message is never shown to the
         * user.
         */
        String message = "";

        SaveAdjustment() {
            isSuccess = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progDialog = new ProgressDialog(context);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(
                    R.drawable.my_progress_indeterminate));
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            progDialog.setCancelable(false);
            progDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String qty = qtyET.getText().toString();
            // An empty quantity is sent as 0.
            if (qty.isEmpty()) {
                qty = "0";
            }
            LinkedList<NameValuePair> nameValuePairs = new LinkedList<>();
            nameValuePairs.add(new BasicNameValuePair("SToken", data.getSToken()));
            nameValuePairs.add(new BasicNameValuePair("UPC", upcET.getText().toString()));
            // The date is sent as the text shown, in month/day/year form without zero padding.
            nameValuePairs.add(new BasicNameValuePair("Date", dateTV.getText().toString()));
            nameValuePairs.add(new BasicNameValuePair("Qty", qty));
            // invItemKey is read from the session data; this class never assigns it.
            nameValuePairs.add(new BasicNameValuePair("ItemKey", data.invItemKey));

            String response = new ServerResponse().callPostResponse("/store/AdjItemInv", nameValuePairs);
            // A reply that is not JSON is logged and leaves isSuccess false and message empty, so
            // the user sees nothing at all.
            try {
                JSONObject jobject = new JSONObject(response);
                message = jobject.optString("Message");
                isSuccess = jobject.optBoolean("IsSuccess");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }

            // On success the form clears and refocuses the UPC field, ready for the next item, and
            // any message shows as a toast. On failure, a non-empty message shows as an error
            // alert.
            if (isSuccess) {
                upcET.setText("");
                qtyET.setText("");
                qtyTV.setText("");
                upcET.requestFocus();
                if (!message.equals("")) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            } else {
                if (!message.equals("")) {
                    MyAlertDialog.simpleMessageAlert(context, "Error", message);
                }
            }
        }
    }
}
