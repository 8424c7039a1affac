/*
 * Hands a response handler to the force-update check in FNMissions and, on a successful reply,
 * copies the update URL and release note into GameConf and fires the onAppUpdate lifecycle event.
 * Return code 40010 also marks the update as forced; any other code or a failed request changes
 * nothing.
 */
package com.fensatec.game.sdk.update;

import com.fensatec.common.log.FNLog;
import com.fensatec.conf.GameConf;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.fensatec.missions.FNMissions;
import com.fensatec.missions.FNResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 强更逻辑处理管理类
 * */
public class UpdateAppHelp {

	private static final String TAG = "UpdateAppHelp";

	public static void checkUpdate(){
		FNLog.i(TAG, "checkUpdate >>");
		FNMissions.addCheckForceUpdateMission(new FNResponseHandler() {
			@Override
			public void onResponse(boolean isSuccess, String response) throws JSONException {
				FNLog.i(TAG, "checkUpdate >> isSuccess:" + isSuccess + " response:" + response);
					if(!isSuccess){
						//请求失败不处理
					} else {
					// A reply that is not valid JSON, or lacks the ret or data fields, throws
					// JSONException out of onResponse.
					JSONObject responseJson = new JSONObject(response);
                    //返回码
                    int ret = responseJson.getInt("ret");
                    // 40010 has no break, so it sets the force flag and then falls through into
                    // the 40009 steps that read data and fire the event.
                    switch (ret) {
                        case 40010:
                            //强制更新，继续执行40009的逻辑
                            GameConf.isForceUpdate = true;
                        case 40009:
                            //读取更新地址和更新说明
                            JSONObject dataObject = responseJson.getJSONObject("data");
                            GameConf.UpdateUrl = dataObject.getString("update_url");
                            GameConf.ReleaseNote = dataObject.getString("release_note");
                            FNLog.i(TAG, "addCheckForceUpdateMission >> updateUrl:" + GameConf.UpdateUrl + " releaseNote:" + GameConf.ReleaseNote);
                            FNLifecycleBroadcast.getInstance().onAppUpdate();
                            break;
                    }
                }
			}
		});
	}
}
