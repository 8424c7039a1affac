/*
 * Shows the update prompt over the game. launch() starts it from the game activity unless a prompt
 * is already up, there is no game activity, or the update is optional and prompts were hidden less
 * than three days ago. The static isLaunch flag is set there and cleared on each early return and
 * in finish. For a forced update the cancel and hide buttons stay hidden and back does nothing.
 */
package com.fensatec.game.sdk.update;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensatec.FNContext;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.runtime.ScreenAdapter;
import com.fensatec.conf.GameConf;
import com.fensatec.game.sdk.china.R;

/**
* 更新弹窗
* */
public class UpdateAppActivity extends Activity {

	private static final String TAG = "UpdateAppActivity";

	/**
	* 保证同一时间只会有SDK更新弹窗一个实例
	* */
	private static boolean isLaunch;

	/**
	* 在需要的地方调用这条语句后，弹出SDK更新提示弹窗
	* */
	public static void launch(){
		if(isLaunch) return;
		isLaunch = true;

		Activity gameActivity = FNContext.getInstance().getGameActivity();
		if(gameActivity == null){
			isLaunch = false;
			return;
		}

		//上次点击“隐藏本条更新提示”时的时间戳
		long forceUpdateLastNoPromptsTtl = SharedPreUtil.getLong(
				gameActivity,
				"force_update_last_no_prompts_ttl", 0);
		// With no stored timestamp the default 0 makes the interval the whole current epoch time,
		// so the first prompt is never suppressed.
		long forceUpdateInterval = System.currentTimeMillis() - forceUpdateLastNoPromptsTtl;
		FNLog.d(TAG, "launch >> forceUpdateLastNoPromptsTtl:" + forceUpdateLastNoPromptsTtl +
			" forceUpdateInterval:" + forceUpdateInterval);

		//是否强更/距离上次点击“隐藏本条更新提示”时间是否超过3天
		if(!GameConf.isForceUpdate &&
				forceUpdateInterval < 1000L * 60 * 60 * 24 * 3){
			// Three days is 259,200,000 ms; an optional update hidden two days ago (172,800,000
			// ms) stays silent, while a forced update ignores the timestamp.
			FNLog.i(TAG, "近期不再进行更新提示!");
			isLaunch = false;
			return;
		}

		Intent intent = new Intent(FNContext.getInstance().getGameActivity(), UpdateAppActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// isLaunch stays true until finish clears it, so later launch calls return at once while
		// the prompt is open.
		gameActivity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenAdapter.setFullScreen(this);
		setScreenOrientation();
		setContentView(R.layout.fn_china_act_update_app);

		//更新文案
		TextView tvContent = findViewById(R.id.update_app_tv_content);
		tvContent.setText(GameConf.ReleaseNote);

		if(!GameConf.isForceUpdate){
			findViewById(R.id.update_app_tv_no).setVisibility(View.VISIBLE);
			findViewById(R.id.update_app_tv_hide_prompt).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 按当前屏幕方向锁定更新弹窗的屏幕方向
	 * */
	private void setScreenOrientation() {
		Resources resources = getResources();
		//获取屏幕方向信息
		Configuration configuration = resources.getConfiguration();
		int orientation = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		setRequestedOrientation(orientation);
	}

	public void onConfirm(View view){
		FNLog.d(TAG, "onConfirm >>");
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GameConf.UpdateUrl));
		startActivity(browserIntent);
	}

	public void onCancel(View view){
		FNLog.d(TAG, "onCancel >>");
		finish();
	}

	public void onHidePrompt(View view){
		FNLog.d(TAG, "onHidePrompt >>");
		// Stores the current time as the start of the three-day quiet period that launch checks
		// for optional updates.
		SharedPreUtil.putLong(this, "force_update_last_no_prompts_ttl", System.currentTimeMillis());
		finish();
	}

	@Override
	public void finish() {
		// Cleared before closing so the next launch call can show the prompt again.
		isLaunch = false;

		super.finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onBackPressed() {
		if(!GameConf.isForceUpdate) {
			super.onBackPressed();
		}
	}
}
