/*
 * Singleton IDeviceIdHandler that answers an id request by running a fresh OaidHelper query. A
 * successful result stores the OAID, plus the VAID and AAID when non-empty, in FNDeviceIdManager;
 * success, repeat success and failure all end by calling Done once on the pending callback and
 * clearing it.
 */
package com.fensatec.libOaid;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fensatec.FNApplication;
import com.fensatec.callback.IFNCompleteCallback;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.data.OaidData;
import com.fensatec.util.device_id.FNDeviceIdManager;
import com.fensatec.util.device_id.IDeviceIdHandler;

// 获取oaid、vaid、aaid
public class OaidUtils implements IDeviceIdHandler {
    private static final String TAG = "OaidUtils";
    private IFNCompleteCallback mCallback;
    /**
     * Set by the first success and never cleared, so later results add nothing to
     * FNDeviceIdManager.
     */
    private String oaid;

    /**
     * Created on the first getInstance call, through initialization of this holder class.
     */
    private static  class  SingletonHolder {
        private static  final OaidUtils INSTANCE = new OaidUtils();
    }

    private OaidUtils() {
    }

    public static OaidUtils getInstance() {
        return  SingletonHolder.INSTANCE;
    }

    public static void InitOaid(Context context) {
        OaidHelper.Init(context);
    }

    private void getOaidFromMsa() {
        OaidHelper oaidHelper = new OaidHelper(new IFNSysCallback<OaidData>() {
            @Override
            public void onSuccess(OaidData oaidData) {
                Log.d(TAG, "getOaidFromMsa success:" + oaidData.getOaid());
                OaidUtils.this.onSuccess(oaidData);
            }

            @Override
            public void onError(int code, String msg) {
                Log.d(TAG, "getOaidFromMsa failed:" + code + "," + msg);
                // Failure codes are only logged; upstream gets the same Done as on success and
                // cannot tell the outcome from the callback alone.
                onFailed(code, msg);
            }
        });
        oaidHelper.getDeviceIds(FNApplication.getAppContext(), true, true, true);
    }

    private void onSuccess(OaidData oaidData) {
        // 保存oaid等信息到预留的全局区域
        // 通知上游获取结束
        if (!TextUtils.isEmpty(oaid)) {
            Log.d(TAG, "getOaidFromMsa success:" + oaid + ",already get oaid from other sdk");
            // The ids are kept already; the request still ends.
            if (null != mCallback) {
                mCallback.Done();
                mCallback = null;
            }
            return;
        }

        oaid = oaidData.getOaid();

        FNDeviceIdManager.getInstance().addDeviceId("OAID", oaid);

        if (!TextUtils.isEmpty(oaidData.getVaid())) {
            FNDeviceIdManager.getInstance().addDeviceId("VAID", oaidData.getVaid());
        }

        if (!TextUtils.isEmpty(oaidData.getAaid())) {
            FNDeviceIdManager.getInstance().addDeviceId("AAID", oaidData.getAaid());
        }

        if (null != mCallback) {
            mCallback.Done();
            mCallback = null;
        }

    }

    private void onFailed(int code, String msg) {
        // 通知上游获取失败
        if (null != mCallback) {
            mCallback.Done();
            mCallback = null;
        }
    }

    @Override
    public void getDeviceId(IFNCompleteCallback callback) {
        // Only one pending callback is held; a second request before the first finishes replaces
        // it, and the earlier callback is not called.
        mCallback = callback;
        getOaidFromMsa();
    }
}
