/*
 * Holds the departments parsed from one department-list reply; its constructor is package-private,
 * so only code in the apis package can create it.
 */
package com.norbelor.second.apis;

import com.norbelor.second.model.Department;

import java.util.ArrayList;

public class DepartmentListResponse {

    public ArrayList<Department> departments;

    DepartmentListResponse(ArrayList<Department> departments) {
        this.departments = departments;
    }
}
