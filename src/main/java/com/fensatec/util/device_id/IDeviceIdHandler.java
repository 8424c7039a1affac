/*
 * One source of device ids; it calls back when done so that the next handler runs.
 */
package com.fensatec.util.device_id;

import com.fensatec.callback.IFNCompleteCallback;

public interface IDeviceIdHandler {
    void getDeviceId(IFNCompleteCallback callback);
}
