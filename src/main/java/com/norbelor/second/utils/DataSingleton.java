/*
 * Keeps one shared, process-wide holder of session data for the app. Scratch values passed between
 * screens live in public fields held only in memory. Login, fuel, store and token values are read
 * from and written to the "Norbelor" SharedPreferences file. getSessionData must run before any
 * accessor, because it rebinds the static preference handle and editor that every getter and
 * setter uses. The selected-store values and the store list are also cached in fields: each loads
 * from preferences on first read, and its setter updates both the preference and the field.
 */
package com.norbelor.second.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.norbelor.second.NorbeLorApplication;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.crypto.Cipher;

public class DataSingleton implements Serializable {
    /**
     * Static handles that getSessionData replaces on each call; until the first call they are
     * null, so any accessor would throw NullPointerException.
     */
    private static SharedPreferences pref;
    private static SharedPreferences.Editor edit;
    /**
     * -1 is the value held until some caller assigns an age.
     */
    public int minAge = -1;

    public String transTypeID;
    public int weightTypeId;
    public String itemWeight;
    public String invItemKey;
    public String invQty;
    public String sPosItemKey;
    public String sPosretail;
    public String sPosTax;
    public String sPosUpc;
    public String sPosDept;
    public String scannerUpc;
    public String upc;
    public int itemSize;
    public String itemKey;
    public String linkedItem;
    public String returnItemUpc;
    public String maxInventory;
    public String minInventory;
    public String payeeID;
    public String bankID;
    public String id;
    public String desc;
    public String currQty;
    public String ICurrQty;
    public int acl;
    public String taxRate;
    public String orderID;
    public String caseCost;
    public String caseDiscount;
    public String extCaseCost;
    public String unitRetail;
    public String itemUpc;
    public String nascCode;
    public String unitsPerCase;
    public String productCat;
    public String checkNum;
    public String margin;
    public String departName;
    public String totalItemQty;
    public int saleTypeId;


    /**
     * Holds a cipher between screens; FingerprintHandler resets it to null after a successful
     * fingerprint enrollment.
     */
    public Cipher cipher;
    public boolean isBank;
    public boolean isMultiStore;
    public boolean isPos;
    public boolean isInventory;
    public boolean isLottery;
    public boolean isQuickInv;
    public boolean isProfit;
    public boolean isSendPos;
    public boolean isPosLive;
    public boolean isOrder;
    public boolean isItems;
    public boolean isFoodStamp;
    public boolean isTransaction;
    public boolean isEbook;
    public boolean isFuelInv;
    public boolean isFuelPrice;
    public boolean isPurchase;
    public boolean isOptBankActive;
    public boolean isBalSheet;
    public boolean isPOSClosing;

    /**
     * Lazily filled caches of the matching preference keys; once a field holds a non-null value,
     * its getter no longer reads preferences.
     */
    private String selectedStoreCCode;
    private String selectedStore;
    private String selectedStoreID;
    private String selectedStoreDisplayID;
    private ArrayList<LinkedHashMap<String, String>> storesList;
    public String taxDepart;
    public String productGroup;


    /**
     * Created eagerly when the class loads, so every getSessionData call returns this same object.
     */
    private static DataSingleton singleton = new DataSingleton();

    private DataSingleton() {}

    //get the only object available
    public static DataSingleton getSessionData(Context context) {
        // Rebinding with the caller's context on each call means the most recent caller's context
        // backs all later reads and writes.
        pref = context.getSharedPreferences("Norbelor", Context.MODE_PRIVATE);
        edit = pref.edit();
        return singleton;
    }

    /**
     * getSessionData returns the existing instance, so this keeps every field and preference
     * except selectedStoreAppUrl, which becomes "".
     */
    public static void clearAll() {
        singleton = getSessionData(NorbeLorApplication.getAppContext());
        singleton.setSelectedStoreAppUrl("");
    }


    public String getFuelID() {
        return pref.getString("fuelID", "");
    }

    public void setFuelID(String value) {
        // commit writes synchronously on the calling thread, so a following getter sees the value
        // at once; every setter here commits immediately.
        edit.putString("fuelID", value).commit();
    }

    public String getTransID() {
        return pref.getString("transID", "");
    }

    public void setTransID(String value) {
        edit.putString("transID", value).commit();
    }

    public String getFuelType() {
        return pref.getString("fuelType", "");
    }

    public void setFuelType(String value) {
        edit.putString("fuelType", value).commit();
    }

    public String getCurrentPrice() {
        return pref.getString("currentPrice", "");
    }

    public void setCurrentPrice(String value) {
        edit.putString("currentPrice", value).commit();
    }

    public String getNewPrice() {
        return pref.getString("newPrice", "");
    }

    public void setNewPrice(String value) {
        edit.putString("newPrice", value).commit();
    }


    public String getUsername() {
        return pref.getString("username", "");
    }

    public void setUsername(String value) {
        edit.putString("username", value).commit();
    }

    public String getPassword() {
        return pref.getString("password", "");
    }

    public void setPassword(String value) {
        edit.putString("password", value).commit();
    }

    /**
     * 0 is returned when the flag was never saved.
     */
    public int getRememberMe() {
        return pref.getInt("rememberMe", 0);
    }

    public void setRememberMe(int value) {
        edit.putInt("rememberMe", value).commit();
    }

    public String getFingerprintUsername() {
        return pref.getString("FingerprintUsername", "");
    }

    public void setFingerprintUsername(String value) {
        edit.putString("FingerprintUsername", value).commit();
    }

    public String getFingerprintPassword() {
        return pref.getString("FingerprintPassword", "");
    }

    public void setFingerprintPassword(String value) {
        edit.putString("FingerprintPassword", value).commit();
    }

    public boolean getFingerprint() {
        return pref.getBoolean("Fingerprint", false);
    }

    public void setFingerprint(boolean value) {
        edit.putBoolean("Fingerprint", value).commit();
    }


    public String getSToken() {
        return pref.getString("sToken", "");
    }

    public void setSToken(String value) {
        edit.putString("sToken", value).commit();
    }

    /**
     * Reads preference "accessLevel" with default -1; this is separate from the public acl field,
     * which the setter does not touch.
     */
    public int getAcl() {
        return pref.getInt("accessLevel", -1);
    }

    public void setAcl(int value) {
        edit.putInt("accessLevel", value).commit();
    }

    public String getSelectedStoreCCode() {
        // A null cache triggers the read; with no saved key the field caches "" and stays at "".
        if (selectedStoreCCode == null) {
            selectedStoreCCode = pref.getString("selectedStoreCCode", "");
        }
        return selectedStoreCCode;
    }

    public void setSelectedStoreCCode(String selectedStoreCCode) {
        edit.putString("selectedStoreCCode", selectedStoreCCode).commit();
        this.selectedStoreCCode = selectedStoreCCode;
    }

    public String getSelectedStore() {
        if (selectedStore == null) {
            selectedStore = pref.getString("selectedStore", "");
        }
        return selectedStore;
    }

    public void setSelectedStore(String selectedStore) {
        edit.putString("selectedStore", selectedStore).commit();
        this.selectedStore = selectedStore;
    }

    public String getSelectedStoreID() {
        if (selectedStoreID == null) {
            selectedStoreID = pref.getString("selectedStoreID", "");
        }
        return selectedStoreID;
    }

    public void setSelectedStoreID(String selectedStoreID) {
        edit.putString("selectedStoreID", selectedStoreID).commit();
        this.selectedStoreID = selectedStoreID;
    }


    public String getSelectedStoreDisplayInfo() {
        // For store "Main" and display ID "12" this gives "Main 12"; an empty part still leaves
        // the separating space.
        return String.format("%s %s", getSelectedStore(), getSelectedStoreDisplayID());
    }

    public String getSelectedStoreDisplayID() {
        if (selectedStoreDisplayID == null) {
            selectedStoreDisplayID = pref.getString("selectedStoreDisplayID", "");
        }
        return selectedStoreDisplayID;
    }

    public void setSelectedStoreDisplayID(String selectedStoreDisplayID) {
        edit.putString("selectedStoreDisplayID", selectedStoreDisplayID).commit();
        this.selectedStoreDisplayID = selectedStoreDisplayID;
    }


    public boolean getSelectedStoreIsNew() {
        return pref.getBoolean("selectedStoreIsNew", false);
    }

    /**
     * The Boolean is unboxed for putBoolean, so passing null throws NullPointerException.
     */
    public void setSelectedStoreIsNew(Boolean isNew) {
        edit.putBoolean("selectedStoreIsNew", isNew).commit();
    }


    public void setSelectedStoreAppUrl(String value) {
        edit.putString("selectedStoreAppUrl", value).commit();
    }

    public String getSelectedStoreAppUrl() {
        return pref.getString("selectedStoreAppUrl", "");
    }


    public ArrayList<LinkedHashMap<String, String>> getStoresList() {
        // With no "storeList" key, fromJson gets null and returns null, so the method returns null
        // and tries preferences again on the next call.
        if (storesList == null) {
            String storesJson = pref.getString("storeList", null);
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<LinkedHashMap<String, String>>>() {}.getType();
            // Parses the JSON into a list of string maps; LinkedHashMap keeps each store's keys in
            // their JSON order.
            storesList = gson.fromJson(storesJson, type);
        }
        return storesList;
    }

    public void setStoresList(ArrayList<LinkedHashMap<String, String>> storesList) {
        this.storesList = storesList;

        // Pretty-printed JSON is still read back by the plain Gson in getStoresList, since
        // whitespace is ignored when parsing.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String storesJson = gson.toJson(storesList);
        edit.putString("storeList", storesJson).commit();
    }


}
