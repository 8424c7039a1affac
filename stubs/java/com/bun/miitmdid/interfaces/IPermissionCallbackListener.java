/*
 * Stand-in for the MSA OAID SDK: not the vendor's SDK. Written from the project's calls (OaidHelper).
 */
package com.bun.miitmdid.interfaces;

import java.util.List;

/**
 * Result of MdidSdkHelper.requestOAIDPermission.
 */
public interface IPermissionCallbackListener {
    void onGranted(String[] permissions);

    void onDenied(List<String> permissions);

    void onAskAgain(List<String> permissions);
}
