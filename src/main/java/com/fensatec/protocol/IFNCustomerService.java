/*
 * Opens customer service for an entrance id with custom JSON data.
 */
package com.fensatec.protocol;

import org.json.JSONObject;

public interface IFNCustomerService {
    void ShowCustomerService(String entranceId, JSONObject customData);
}
