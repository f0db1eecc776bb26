/*
 * Bundles seven lookup lists: departments, product groups, product categories, tax levels, linked
 * items, minimum ages and item sizes. The lists are public fields set once by a package-private
 * constructor, so only code in the apis package builds one. Each list is stored as passed, without
 * copying.
 */
package com.norbelor.second.apis;

import com.norbelor.second.model.Department;
import com.norbelor.second.model.IdNameModel;
import com.norbelor.second.model.LinkedItem;
import com.norbelor.second.model.ProductCategory;
import com.norbelor.second.model.ProductGroup;
import com.norbelor.second.model.TaxLevel;

import java.util.ArrayList;

public class GetItemLookupListsApiResponse {

    public ArrayList<Department> departments;
    public ArrayList<ProductGroup> productGroups;
    public ArrayList<ProductCategory> productCategories;
    public ArrayList<TaxLevel> taxLevels;
    public ArrayList<LinkedItem> linkedItems;
    public ArrayList<IdNameModel> minAges;
    public ArrayList<IdNameModel> itemSizes;

    /**
     * Arguments map to fields in order. minAges and itemSizes share a type, so passing them in
     * swapped order still compiles.
     */
    GetItemLookupListsApiResponse(ArrayList<Department> departments, ArrayList<ProductGroup> productGroups,
                                  ArrayList<ProductCategory> productCategories, ArrayList<TaxLevel> taxLevels,
                                  ArrayList<LinkedItem> linkedItems, ArrayList<IdNameModel> minAges, ArrayList<IdNameModel> itemSizes) {
        this.departments = departments;
        this.productGroups = productGroups;
        this.productCategories = productCategories;
        this.taxLevels = taxLevels;
        this.linkedItems = linkedItems;
        this.minAges = minAges;
        this.itemSizes = itemSizes;
    }
}
