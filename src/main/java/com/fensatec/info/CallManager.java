/*
 * Handles two kinds of requests. checkMsgContent sends a text to a message-check mission and
 * reports the server's verdict through the query callback. callMethod moves onto the UI thread and
 * dispatches a CallParams by its CallType; the only case is showUrlDialog, which builds a dialog
 * found by reflection and shows it. CallManager is a lazily created singleton with no state of its
 * own. Every outcome goes back through the callback carried in the params, so callers must attach
 * one to learn the result.
 */
package com.fensatec.info;

import android.app.Activity;
import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNMissions;
import com.fensatec.missions.FNResponseHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CallManager {
    private static final String TAG = CallManager.class.getSimpleName();
    /**
     * Marked volatile so the double-checked lock in getInstance hands other threads a fully
     * constructed object.
     */
    private volatile static CallManager instance;

    private CallManager() {
    }

    public static CallManager getInstance() {
        if (instance == null) {
            synchronized (CallManager.class) {
                // This second check runs inside the lock because two threads can both pass the
                // first check, and only the first one to enter may create the instance.
                if (instance == null) {
                    instance = new CallManager();
                }
            }
        }
        return instance;
    }

    public void checkMsgContent(final QueryParams params) {
        if (params == null) {
            return;
        }

        final IFNQueryInfoCallback callback = params.getCallback();
        if (callback == null) {
            return;
        }

        // Reports onSuccess(content) when the response JSON has ret 0. A failed request or any
        // other ret gives onError(402), and onError(401) follows if setting up the mission throws.
        // With null params or no callback it returns without reporting anything.
        try {
            Map<String, String> extraParams = params.getExtraParams();
            String scene = extraParams.get("scene");
            // A missing or empty scene falls back to "2", so extras {content: "hi"} are sent with
            // scene "2".
            scene = TextUtils.isEmpty(scene) ? "2" : scene;
            final String content = extraParams.get("content");

            // The handler may run after addMsgCheckMission returns, and failures inside it are
            // then outside the catch below.
            FNMissions.addMsgCheckMission(scene, content, new FNResponseHandler() {
                @Override
                public void onResponse(boolean isSuccess, String jsonStr) throws JSONException {
                    if (isSuccess) {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        // A missing ret reads as -1 and so counts as an error.
                        int msg_code = jsonObject.optInt("ret", -1);
                        if (msg_code == 0) {
                            callback.onSuccess(content);
                            return;
                        } else {
                            // The server's msg is passed on, and the fixed default is used when
                            // the response has none.
                            String msg = jsonObject.optString("msg", "response error msg");
                            callback.onError(402, msg);
                        }
                    } else {
                        callback.onError(402, "response fail");
                    }
                }
            });
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            callback.onError(401, "checkMsgContent Error");
        }
    }

    /**
     * 通过传入CallParams，调用特定方法
     * @param params
     */
    public void callMethod(final Activity activity, final CallParams params) {
        // The whole dispatch, null check included, runs later on the UI thread handler. callMethod
        // therefore returns at once, and the callback fires on that thread.
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (params == null) {
                    FNLog.e(TAG, "queryInfo: params is null");
                    return;
                }
                switch (params.getType()) {
                    case ShowUrlDialog:
                        showUrlDialog(activity, params);
                        break;
                    // A type without a case is logged, and the callback, if present, gets onCancel
                    // rather than onError.
                    default:
                        FNLog.e(TAG, "Unsupported call type: " + params.getType());
                        IFNCallback callback = params.getCallback();
                        if (callback != null) {
                            callback.onCancel();
                        }
                        break;
                }
            }
        });
    }

    private void showUrlDialog(final Activity activity, CallParams params) {
        FNLog.d(TAG, "showUrlDialog");
        IFNCallback callback = params.getCallback();
        // Both title and url extras must be non-empty. Otherwise onError(-1) is sent before the
        // dialog class is touched.
        String title = params.getExtraParams().get("title");
        String url = params.getExtraParams().get("url");
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
            // 参数有误
            if (callback != null) {
                callback.onError(-1, "传参有误");
            }
            return;
        }
        try {
            // The class is looked up by name at run time, so this code needs no compile-time
            // dependency on it. If the class is renamed or its (Activity, String, String)
            // constructor or public no-arg show() changes, the failure surfaces only as the catch
            // below.
            String className = "com.fensatec.game.sdk.account.dialog.ProtocolDialog";
            Class<?> clazz = Class.forName(className);

            Constructor<?> constructor = clazz.getConstructor(Activity.class,
                    String.class, String.class);
            Object dialog = constructor.newInstance(activity, title, url);

            Method functionShow = clazz.getMethod("show");
            functionShow.invoke(dialog);

            // onSuccess is sent as soon as show() returns.
            if (callback != null) {
                callback.onSuccess("调用完成");
            }
        } catch (Throwable throwable) {
            FNLog.e(TAG, throwable);
            // 展示弹窗失败
            if (callback != null) {
                callback.onError(-1, "调用失败");
            }
        }
    }
}
