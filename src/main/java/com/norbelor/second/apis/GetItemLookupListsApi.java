/*
 * Fetches the item screen's lookup lists in the background and delivers them on the UI thread.
 * doInBackground posts only the session token and returns the raw reply. onPostExecute runs the
 * base class's step first, then passes the delegate either the parsed result or null.
 * parseResponse builds all seven lists from one JSON object, so if any one array is missing, or
 * any element fails to parse, the delegate gets null rather than a partial result.
 */
package com.norbelor.second.apis;

import android.content.Context;

import com.norbelor.second.model.Department;
import com.norbelor.second.model.IdNameModel;
import com.norbelor.second.model.LinkedItem;
import com.norbelor.second.model.ProductCategory;
import com.norbelor.second.model.ProductGroup;
import com.norbelor.second.model.TaxLevel;
import com.norbelor.second.utils.Constants;
import com.norbelor.second.utils.ServerResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts the session token to /store/GetItemLookupLists and hands the delegate the seven lookup
 * lists of the item screen, or null when the call or its reply fails.
 */
public class GetItemLookupListsApi extends ApiAsyncTask {

    public GetItemLookupListsApi(WeakReference<? extends Context> context, boolean showLoader, String sToken, ApiResponse asyncResponse) {
        super(context, showLoader, sToken, asyncResponse);
    }

    /**
     * Runs off the main thread. The varargs are ignored, and the only form field sent is SToken,
     * held by the base class.
     */
    @Override
    protected String doInBackground(String... strings) {
        LinkedList<NameValuePair> nameValuePairs = new LinkedList<>();
        nameValuePairs.add(new BasicNameValuePair("SToken", this.sToken));
        return new ServerResponse().callPostResponse(Constants.GET_ITEM_LOOKUP_LISTS_URL, nameValuePairs);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // With no delegate the reply is dropped. A null or empty body, as from a failed call,
        // reaches the delegate as null without being parsed.
        if (delegate != null) {
            if (s != null && !s.isEmpty()) {
                delegate.processFinish(parseResponse(s));
            } else {
                delegate.processFinish(null);
            }
        }
    }

    /**
     * Reads the arrays by key in a fixed order. getJSONArray throws when a key is absent or holds
     * no array, and the catch below turns that into null. An empty array under a key just gives an
     * empty list, so a reply whose seven arrays are all empty still yields a response.
     */
    private GetItemLookupListsApiResponse parseResponse(String jsonResponse) {
        try {
            JSONObject object = new JSONObject(jsonResponse);
            ArrayList<Department> departments = new ArrayList<>();
            ArrayList<ProductGroup> productGroups = new ArrayList<>();
            ArrayList<ProductCategory> productCategories = new ArrayList<>();
            ArrayList<TaxLevel> taxLevels = new ArrayList<>();
            ArrayList<LinkedItem> linkedItems = new ArrayList<>();
            // Minimum ages and item sizes share the plain IdNameModel type, and each of their
            // elements is read by the same constructor.
            ArrayList<IdNameModel> minAges = new ArrayList<>();
            ArrayList<IdNameModel> itemSizes = new ArrayList<>();

            JSONArray array = object.getJSONArray(Constants.RES_LOOKUP_DEPARTMENTS);
            for (int i = 0; i < array.length(); i++)
                departments.add(new Department(array.getJSONObject(i)));
            array = object.getJSONArray(Constants.RES_LOOKUP_PRODUCT_GROUPS);
            for (int i = 0; i < array.length(); i++)
                productGroups.add(new ProductGroup(array.getJSONObject(i)));
            array = object.getJSONArray(Constants.RES_LOOKUP_PRODUCT_CATEGORIES);
            for (int i = 0; i < array.length(); i++)
                productCategories.add(new ProductCategory(array.getJSONObject(i)));
            array = object.getJSONArray(Constants.RES_LOOKUP_TAX_LEVELS);
            for (int i = 0; i < array.length(); i++)
                taxLevels.add(new TaxLevel(array.getJSONObject(i)));
            array = object.getJSONArray(Constants.RES_LOOKUP_LINKED_ITEMS);
            for (int i = 0; i < array.length(); i++)
                linkedItems.add(new LinkedItem(array.getJSONObject(i)));
            array = object.getJSONArray(Constants.RES_LOOKUP_MIN_AGES);
            for (int i = 0; i < array.length(); i++)
                minAges.add(new IdNameModel(array.getJSONObject(i)));
            array = object.getJSONArray(Constants.RES_LOOKUP_ITEM_SIZES);
            for (int i = 0; i < array.length(); i++)
                itemSizes.add(new IdNameModel(array.getJSONObject(i)));

            // The lists go in the order departments, groups, categories, tax levels, linked items,
            // minimum ages, sizes, and the constructor's parameter order must match it.
            return new GetItemLookupListsApiResponse(departments, productGroups, productCategories,
                    taxLevels, linkedItems, minAges, itemSizes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
