/*
 * Reads and writes a per-user goods record on the game backend. getRecord and setRecord each build
 * a JSON body from the app-ID meta-data, the current user's FnUid and the goods fields. They hand
 * it to requestRecord, which POSTs it to the CGI prefix plus a fixed path and turns the response's
 * data object into a RecordResult for the callback. The request runs synchronously, so the
 * callback fires on the caller's thread before the public method returns.
 */
package com.fensatec.game.record;

import com.fensatec.common.log.FNLog;
import com.fensatec.constants.MetaDataConstants;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class RecordHelp {
    private static final String TAG = "RecordHelp";

    /**
     * Queries the record for one goods ID; the body carries only appid, openid and goodsId, and
     * the answer arrives through callback.
     */
    public static void getRecord(GetRecordInfo getRecordInfo, RecordCallback callback){
        FNLog.d(TAG, "getRecord >> goodsId:" + getRecordInfo.goodsId);
        String cgiPrefix = FNUtils.getApplicationMetaData(MetaDataConstants.FN_CGI_PREFIX);
        String appId = FNUtils.getApplicationMetaData(MetaDataConstants.FN_APP_ID);
        String url = cgiPrefix + "/box/game/record/get/";

        JSONObject json = new JSONObject();
        // If any put throws, the exception is only printed and the body built so far is still
        // posted.
        try {
            json.put("appid", appId);
            json.put("openid", FNUserinfo.getInstance().FnUid);
            json.put("goodsId", getRecordInfo.goodsId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        requestRecord(url, json.toString(), callback);
    }

    /**
     * Stores goodsQuantity for the goods ID; the server's returned data object is reported back
     * exactly as for getRecord.
     */
    public static void setRecord(SetRecordInfo setRecordInfo, RecordCallback callback) {
        FNLog.d(TAG, "setRecord >> goodsId:" + setRecordInfo.goodsId);
        String cgiPrefix = FNUtils.getApplicationMetaData(MetaDataConstants.FN_CGI_PREFIX);
        String appId = FNUtils.getApplicationMetaData(MetaDataConstants.FN_APP_ID);
        String url = cgiPrefix + "/box/game/record/set/";

        JSONObject json = new JSONObject();
        try {
            json.put("appid", appId);
            json.put("openid", FNUserinfo.getInstance().FnUid);
            json.put("goodsId", setRecordInfo.goodsId);
            json.put("goodsQuantity", setRecordInfo.goodsQuantity);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        requestRecord(url, json.toString(), callback);
    }

    /**
     * Outcomes go only through callback, which may be null: onError(-1, "ERROR") for a missing
     * body, a missing data object or any thrown exception, otherwise onSuccess with the parsed
     * record.
     */
    private static void requestRecord(String url, String json, RecordCallback callback) {
        // A new client is built for each call, and execute() below blocks the calling thread until
        // the server answers or the call fails.
        OkHttpClient okHttpClient = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(json, mediaType);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        // try-with-resources closes the response, and with it the body, on every path including
        // the early returns.
        try(Response response = okHttpClient.newCall(request).execute()){
            ResponseBody responseBody = response.body();
            if(responseBody == null){
                if(callback != null){
                    callback.onError(-1, "ERROR");
                }
                return;
            }
            // string() reads the whole body; text that is not a JSON object makes the JSONObject
            // constructor throw, which lands in the catch and reports onError.
            String responseJson = responseBody.string();
            FNLog.d(TAG, "getRecord >> onSuccess responseJson:" + responseJson);
            JSONObject responseObject = new JSONObject(responseJson);
            JSONObject jsonObject = responseObject.optJSONObject("data");
            if(jsonObject == null){
                if(callback != null){
                    callback.onError(-1, "ERROR");
                }
                return;
            }
            // Missing fields fall back to local values: appid to the app-ID meta-data, openid to
            // the current FnUid, goodsId to an empty string, goodsQuantity to 0. Example: data
            // {"goodsId":"g1"} yields goodsId g1, quantity 0, and the local appid and openid.
            String appid = jsonObject.optString("appid", FNUtils.getApplicationMetaData(MetaDataConstants.FN_APP_ID));
            String openid = jsonObject.optString("openid", FNUserinfo.getInstance().FnUid);
            String goodsId = jsonObject.optString("goodsId", "");
            int goodsQuantity = jsonObject.optInt("goodsQuantity", 0);
            FNLog.d(TAG, "getRecord >> onSuccess json appid:" + appid);
            FNLog.d(TAG, "getRecord >> onSuccess json openid:" + openid);
            FNLog.d(TAG, "getRecord >> onSuccess json goodsId:" + goodsId);
            FNLog.d(TAG, "getRecord >> onSuccess json goodsQuantity:" + goodsQuantity);

            RecordResult recordResult = new RecordResult();
            recordResult.appid = appid;
            recordResult.openid = openid;
            recordResult.goodsId = goodsId;
            recordResult.goodsQuantity = goodsQuantity;
            if(callback != null){
                callback.onSuccess(recordResult);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if(callback != null){
                callback.onError(-1, "ERROR");
            }
        }
    }
}
