/*
 * Fetches the store's tax departments by posting the session token to /store/gettaxdepts in the
 * background. It then parses the reply into Department objects on the main thread. The parent
 * class handles the loading dialog. The callback receives a DepartmentListResponse, or null when
 * the reply is empty or cannot be parsed.
 */
package com.norbelor.second.apis;

import android.content.Context;

import com.norbelor.second.model.Department;
import com.norbelor.second.utils.ServerResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DepartmentListApi extends ApiAsyncTask {

    public DepartmentListApi(WeakReference<? extends Context> context, boolean showLoader, String sToken, ApiResponse asyncResponse) {
        super(context, showLoader, sToken, asyncResponse);
    }

    @Override
    protected String doInBackground(String... strings) {
        LinkedList<NameValuePair> nameValuePairs = new LinkedList<>();
        nameValuePairs.add(new BasicNameValuePair("SToken", this.sToken));
        String response = new ServerResponse().callPostResponse("/store/gettaxdepts", nameValuePairs);
        return response;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (delegate != null) {
            // A null or empty reply skips parsing and reports null, the same value a failed parse
            // yields, so the callback cannot tell the two cases apart.
            if (s != null && !s.isEmpty()) {
                delegate.processFinish(parseResponse(s));
            } else {
                delegate.processFinish(null);
            }
        }
    }

    /**
     * Expects the whole reply to be a JSON array. An element that cannot become a Department is
     * logged and skipped, so a three-element array with one bad element gives two departments. A
     * reply that is not an array returns null.
     */
    private DepartmentListResponse parseResponse(String jsonResponse) {

        try {
            ArrayList<Department> array = new ArrayList<>();
            JSONArray arrayObject = new JSONArray(jsonResponse);
            for (int i = 0; i < arrayObject.length(); i++) {
                try {
                    JSONObject object = arrayObject.getJSONObject(i);
                    array.add(new Department(object));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return new DepartmentListResponse(array);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
