/*
 * Base background task for server calls. It can show a loading dialog before the work starts and
 * dismisses it once a result arrives. It holds the caller's context weakly, along with a session
 * token and a callback. DepartmentListApi overrides doInBackground and calls super.onPostExecute
 * first, so the dialog closes before results are handed on.
 */
package com.norbelor.second.apis;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.norbelor.second.R;

import java.lang.ref.WeakReference;

public class ApiAsyncTask extends AsyncTask<String, Integer, String> {

    /**
     * Held weakly so a pending task does not keep an activity alive; if the reference has been
     * cleared, no dialog is shown.
     */
    private WeakReference<? extends Context> weakContext;
    private boolean showLoader;
    String sToken = "";
    ApiResponse delegate = null;
    private ProgressDialog progressDialog;

    public ApiAsyncTask(WeakReference<? extends Context> weakContext, boolean showLoader, String sToken, ApiResponse asyncResponse) {
        this.weakContext = weakContext;
        this.showLoader = showLoader;
        this.sToken = sToken;
        delegate = asyncResponse;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Context context = weakContext.get();
        if (showLoader && context != null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading");
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminateDrawable(context.getResources().getDrawable( R.drawable.my_progress_indeterminate));
            progressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    protected String doInBackground(String... strings) {
        // Returns null unless overridden; DepartmentListApi replaces this with its own request.
        return null;
    }
}
