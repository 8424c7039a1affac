/*
 * Handles incoming deep links and builds outgoing links to the server's /box endpoints.
 * receiveIntent stores the link query in FNContext and, when its source parameter is uid, queues a
 * uid task that checkTask turns into a browser URL from stored fnUid, zoneId and roleId before
 * dropping it; if any of these is empty the task stays queued for a later checkTask call. openLink
 * builds a /box/links URL of user, role and device fields and opens it in-app or in the browser.
 */
package com.fensatec.help;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.fensatec.FNAdjustInfo;
import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.link.LinkActivity;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Link帮助类
 *
*/
public class LinkHelp {
	
	private static final String TAG = "LinkHelp";
	/**
	 * 任务源（获取UID）
	 * */
	public static final String TASK_SOURCE_UID = "uid";
	/**
	 * Pending task names, created on first use; it holds at most one uid entry because
	 * receiveIntent adds it only when absent.
	 */
	private static List<String> taskList;
	
	/**
	 * 处理深链等启动意图数据
	 * @param intent 启动意图
	 * */
	public static void receiveIntent(Context context, Intent intent){
		if(intent == null){
			return;
		}
		String dataString = intent.getDataString();
		FNLog.i(TAG, "dataString:" + dataString);
		Uri linkUri = intent.getData();
		if(linkUri == null){
			return;
		}
		//渠道来源等扩展信息
		String query = linkUri.getQuery();
		FNLog.i(TAG, "query:" + query);
		// An empty or missing query leaves any previously stored query unchanged.
		if(!TextUtils.isEmpty(query)){
			FNContext.getInstance().setDeeplinkQuery(query);
		}
		//获取参数source
		String taskSource = linkUri.getQueryParameter("source");
		FNLog.i(TAG, "source:" + taskSource);
		if(!TASK_SOURCE_UID.equals(taskSource)){
		    //暂不做其他业务处理
			return;
		}
		if(taskList == null){
			taskList = new ArrayList<>();
		}
		// A repeated uid link while the task is still pending neither adds a duplicate nor retries
		// the check here.
		if(!taskList.contains(TASK_SOURCE_UID)) {
		    //添加GET_UID任务
			taskList.add(TASK_SOURCE_UID);
			//检查任务列表
			checkTask(context, TASK_SOURCE_UID);
		}
	}
	
	/**
	 * 执行任务
	 * @param taskName 任务名称
	 * */
	public static void checkTask(Context context, String taskName){
		FNLog.d(TAG, "checkTask >> taskName:" + taskName);
		if(taskList == null){
			taskList = new ArrayList<>();
		}
		//是否存在该任务
		if(!taskList.contains(taskName)){
			return;
		}
		if(TASK_SOURCE_UID.equals(taskName)){
			String fnUid = SharedPreUtil.getString(context,"fnUid","");
			String zoneId = SharedPreUtil.getString(context,"zoneId","");
			String roleId = SharedPreUtil.getString(context, "roleId", "");
			if(TextUtils.isEmpty(fnUid) ||
			   TextUtils.isEmpty(zoneId) ||
			   TextUtils.isEmpty(roleId)){
				FNLog.w(TAG, "checkTask >> 存在空值 fnUid:" + fnUid + " zoneId:" + zoneId + " roleId:" + roleId);
				return;
			}
			//获取Cgi前缀
			StringBuilder sb = new StringBuilder()
										.append(FNUtils.getApplicationMetaData("FN_CGI_PREFIX"))
										.append("/box/app/direct?")
										.append("appid=").append(FNUtils.getApplicationMetaData("FN_APP_ID"))
										.append("&fn_uid=").append(fnUid)
										.append("&roleid=").append(roleId)
										.append("&zoneid=").append(zoneId);
			//跳转浏览器
			FNUtils.jumpBrowser(context, sb.toString());
			//移除该任务
			taskList.remove(TASK_SOURCE_UID);
		}else{
			FNLog.w(TAG, "checkTask >> 暂不支持此任务");
		}
	}
	
	/**
	 * 打开万能链接
	 * @param scene 场景ID（万能链接后台配置）
	 * @param inApp true：内置Webview打开；false：系统默认浏览器打开
	 * @param extend 扩展信息（区服信息由SDK控制）
	 * @param cb 回调
	 * */
	public static void openLink(String scene, boolean inApp, Map<String, String> extend, IFNCallback<Boolean> cb){
		FNLog.d(TAG, "openLink >> scene:" + scene + " inApp:" + inApp + " extend:" + extend + " callback:" + cb);
		//场景是否为空
		if(TextUtils.isEmpty(scene)){
			// An empty or null scene fails at once with code -1 and no link is opened.
			cb.onError(-1, "scene is empty");
			return;
		}
		//主URL
		HashMap<String,String> commonInfo = new HashMap<>();
		//默认信息
		commonInfo.put("fnUid", FNUserinfo.getInstance().FnUid);
		commonInfo.put("zoneId", FNUserinfo.getRoleinfo().ZoneId);
		commonInfo.put("roleId",FNUserinfo.getRoleinfo().RoleId);
		commonInfo.put("lang", FNUtils.getLanguage());
		commonInfo.put("appid", FNUtils.getApplicationMetaData("FN_APP_ID"));
		commonInfo.put("wv", "1");
		commonInfo.put("tz", FNUtils.getTimeZone());
		commonInfo.put("adjustid", FNAdjustInfo.getAdjustId());
		commonInfo.put("model", android.os.Build.MODEL.trim());
		commonInfo.put("manufacturer", android.os.Build.MANUFACTURER);
		commonInfo.put("deviceid", FNUserinfo.getInstance().getDeviceId());
		commonInfo.put("os", "android");
		commonInfo.put("osVersion", android.os.Build.VERSION.RELEASE);
		commonInfo.put("zoneRegion", String.valueOf(FNUserinfo.getRoleinfo().getZoneRegion()));
		// The extend entries are added after these defaults, so a key such as scene or lang in
		// extend replaces the default value.
		commonInfo.put("scene",scene);
		//扩展信息
		commonInfo.putAll(extend);
		
		//获取Cgi前缀
		String cgiUrl = FNUtils.getApplicationMetaData("FN_CGI_PREFIX");
		//拼接主URL
		StringBuilder sb = new StringBuilder(cgiUrl + "/box/links");
		//是否存在query
		int queryIndex = sb.lastIndexOf("?");
		// In the usual case the string ends in /box/links, so a slash and '?' are appended, giving
		// /box/links/? before the parameters.
		if(queryIndex == -1){
			//补齐分隔符
			if(sb.lastIndexOf("/") != (sb.length() - 1)){
			    sb.append("/");
			}
			sb.append("?");
		}else{
			//存在query，判断是否还有结尾分隔符
			if(queryIndex != (sb.length() - 1)){
			    sb.append("&");
			}
		}
		//添加通用信息
		for(String key : commonInfo.keySet()){
		    // String.valueOf turns a null value, such as an unset user field, into the text null
		    // before encoding.
		    String value = String.valueOf(commonInfo.get(key));
		    try {
		        // Each value is URL-encoded. If encoding fails, the raw value is used.
		        value = URLEncoder.encode(value, "UTF-8");
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		    // Each pair ends with '&', so the finished URL has a trailing '&'; key order follows
		    // HashMap iteration, which is not fixed.
		    sb.append(key + "=" + value + "&");
		}
		//完整的主URL
		String mainUrl = sb.toString();
		FNLog.d(TAG, "openLink >> mainUrl:" + mainUrl);
		//打开方式
		Activity curAct = FNContext.getInstance().getGameActivity();
		// In-app mode hands cb to LinkActivity; browser mode reports success right after starting
		// the view intent, without waiting for the page.
		if(inApp){
		    //内置WebView
			LinkActivity.launch(curAct, mainUrl, cb);
		}else{
			//系统默认浏览器
			Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mainUrl));
			curAct.startActivity(viewIntent);
			if(cb != null){
			    cb.onSuccess(true);
			}
		}
	}
}
