/*
 * Answers info queries described by QueryParams, reporting through the callback in those params
 * rather than by return value. getFbFriends, getShareInfo and queryInviteInfo are handed to a
 * controller set through registerController, and they report 400 when none is set. The other
 * queries read values from FNUserinfo or FNContext, or start a remote check in checkMsgContent. Of
 * these, getZoneRegion, getGoogleDMA and checkMsgContent report 401 or 402 on failure. The
 * controller is static, so one registration serves the lazily created singleton.
 */
package com.fensatec.info;

import android.app.Activity;
import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.missions.FNMissions;
import com.fensatec.missions.FNResponseHandler;
import com.fensatec.user.FNUserinfo;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FNQueryInfoManager {
    private final static String TAG = FNQueryInfoManager.class.getSimpleName();
    /**
     * Set only by registerController. A later registration replaces the earlier one, and
     * registering null makes delegated queries fail with 400 again.
     */
    private static IFNQueryInfoController mController;

    /**
     * Marked volatile for the double-checked lock in getInstance.
     */
    private volatile static FNQueryInfoManager mInstance = null;

    private FNQueryInfoManager() {
    }

    public static FNQueryInfoManager getInstance() {
        if (mInstance == null) {
            synchronized (FNQueryInfoManager.class) {
                if (mInstance == null) {
                    mInstance = new FNQueryInfoManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 注册透传接口的控制器
     * @param controller
     */
    public void registerController(IFNQueryInfoController controller) {
        FNQueryInfoManager.mController = controller;
    }

    /**
     * 获取fb好友列表
     * @param activity 上下文
     * @param params 查询参数
     */
    public void getFbFriends(Activity activity, QueryParams params) {
        // Read once into a local so the null check and the call use the same controller even if
        // registerController runs in between. Callers must pass non-null params, because the
        // no-controller branch reads the callback directly.
        IFNQueryInfoController controller = FNQueryInfoManager.mController;
        if (controller != null) {
            controller.getFbFriends(activity, params);
        } else {
            IFNQueryInfoCallback callback = params.getCallback();
            if (callback != null) {
                // Without a controller the message names the type, for example "Unsupported
                // operation type: GET_FB_FRIENDS".
                callback.onError(400, "Unsupported operation type: " + params.getType());
            }
        }
    }

    /**
     * 获取区域信息
     * @param params 查询参数
     */
    public void getZoneRegion(QueryParams params) {
        if (params == null) {
            return;
        }

        IFNQueryInfoCallback callback = params.getCallback();
        if (callback == null) {
            return;
        }

        try {
            int ret = FNUserinfo.getInstance().getZoneRegion();
            // Only non-negative values count as a region. A result of 0 gives onSuccess(0), while
            // -1 falls through to onError(401), the same report sent when FNUserinfo throws.
            if (ret >= 0) {
                callback.onSuccess(ret);
                return;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        callback.onError(401, "getZoneRegion Error");
    }

    /**
     * 获取GoogleDMA信息
     * @param params 查询参数
     */
    public void getGoogleDMA(QueryParams params) {
        if (params == null) {
            return;
        }

        IFNQueryInfoCallback callback = params.getCallback();
        if (callback == null) {
            return;
        }

        try {
            String googleDMA = FNUserinfo.getInstance().getGoogleDMA();
            // A null or empty string counts as failure and ends in onError(401) below.
            if (!TextUtils.isEmpty(googleDMA)) {
                callback.onSuccess(googleDMA);
                return;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        callback.onError(401, "getGoogleDMA Error");
    }

    /**
     * 检测文本是否合法
     * @param params 查询参数
     */
    public void checkMsgContent(final QueryParams params) {
        if (params == null) {
            return;
        }

        final IFNQueryInfoCallback callback = params.getCallback();
        if (callback == null) {
            return;
        }

        // Reports onSuccess(content) when the response has ret 0. Any other ret gives onError(402)
        // with the server's msg, and a failed request gives onError(402, "response fail"). If
        // starting the mission throws, onError(401) is sent. Null params or no callback end
        // silently.
        try {
            Map<String, String> extraParams = params.getExtraParams();
            String scene = extraParams.get("scene");
            // An empty scene defaults to "2" before the mission is added.
            scene = TextUtils.isEmpty(scene) ? "2" : scene;
            final String content = extraParams.get("content");

            FNMissions.addMsgCheckMission(scene, content, new FNResponseHandler() {
                @Override
                public void onResponse(boolean isSuccess, String jsonStr) throws JSONException {
                    if (isSuccess) {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        int msg_code = jsonObject.optInt("ret", -1);
                        if (msg_code == 0) {
                            callback.onSuccess(content);
                            return;
                        } else {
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
     * 获取推送信息
     * @param params 查询参数
     */
    public void getPushInfo(QueryParams params) {
        if (params == null) {
            return;
        }

        IFNQueryInfoCallback callback = params.getCallback();
        if (callback == null) {
            return;
        }

        // The FNContext value is passed on unchecked, so a null arrives as onSuccess(null). This
        // query has no error path.
        callback.onSuccess(FNContext.getInstance().getPushInfo());
    }

    /**
     * 获取广告渠道信息
     * @param params 查询参数
     */
    public void getAdSourceName(QueryParams params) {
        if (params == null) {
            return;
        }

        IFNQueryInfoCallback callback = params.getCallback();
        if (callback == null) {
            return;
        }

        // Like getPushInfo, it always reports success with whatever FNContext returns.
        callback.onSuccess(FNContext.getInstance().getAdSourceName());
    }

    /**
     * 触发分享
     * @param params
     */
    public void getShareInfo(Activity activity, QueryParams params) {
        IFNQueryInfoController controller = FNQueryInfoManager.mController;
        if (controller != null) {
            // Delegates like getFbFriends. With no controller it fails with 400, and params must
            // be non-null here.
            controller.getShareInfo(activity, params);
        } else {
            IFNQueryInfoCallback callback = params.getCallback();
            if (callback != null) {
                callback.onError(400, "Unsupported operation type: " + params.getType());
            }
        }
    }

    /**
     * 查询邀请信息
     * @param params
     */
    public void queryInviteInfo(Activity activity, QueryParams params) {
        IFNQueryInfoController controller = FNQueryInfoManager.mController;
        if (controller != null) {
            // Delegates the same way and has the same 400 fallback.
            controller.queryInviteInfo(activity, params);
        } else {
            IFNQueryInfoCallback callback = params.getCallback();
            if (callback != null) {
                callback.onError(400, "Unsupported operation type: " + params.getType());
            }
        }
    }

    /**
     * 获取DeepLink信息
     * @param params 查询参数
     */
    public void getDeepLinkQuery(QueryParams params) {
        if (params == null) {
            return;
        }

        IFNQueryInfoCallback callback = params.getCallback();
        if (callback == null) {
            return;
        }

        // Passes the stored deeplink query through with no error path.
        callback.onSuccess(FNContext.getInstance().getDeeplinkQuery());
    }
}
