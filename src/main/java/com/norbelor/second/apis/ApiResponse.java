/*
 * Callback through which a finished task hands back its parsed result, or null.
 */
package com.norbelor.second.apis;

public interface ApiResponse {
    void processFinish(Object output);
}
