/*
 * Gates game start behind the privacy policy. With the stored isReadPrivacy flag set it goes
 * straight to the game; otherwise it loads the policy URL from app metadata into a WebView.
 * Agreeing stores the flag, reports the event, starts the game, fires the privacy lifecycle event
 * and finishes. Refusing opens PrivacyTipsActivity, and a RESULT_OK from it ends the process.
 */
package com.fensatec.game.sdk.privacy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fensatec.FNSdk;
import com.fensatec.analysis.FNActInfo;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.runtime.ScreenAdapter;
import com.fensatec.game.sdk.china.R;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.fensatec.util.device_id.FNDeviceInfo;

import java.util.Objects;

/**
 * 同意/不同意隐私协议的Activity
 * */
public class PrivacyWebActivity extends Activity {

	private static final String TAG = "PrivacyWebActivity";
	//跳转到二次隐私确认设置页面的ResultCode
	private static final int REQUEST_CODE_PRIVACY_CONFIRM = 100912;
    /**
     * Both views are set only on the path that shows the policy; when agreement is already stored
     * they stay null and the activity finishes inside onCreate.
     */
    private ImageView back;
	private WebView mWebView;
	protected RelativeLayout rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		FNLog.d(TAG, "FNPrivacyWebActivity onCreate");
		super.onCreate(savedInstanceState);

        rootView = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.fn_china_act_privacy_web, null, true);
        setContentView(rootView);

		ScreenAdapter.setFullScreen(this);

		// The stored flag is written only by onYes(true), so a saved agreement skips the page, and
		// onYes(false) neither reports again nor rewrites it.
		if(isReadPrivacy()){
			FNLog.d(TAG, "onCreate is read privacy");
			onYes(false);
		}else{
			back = findViewById(R.id.privacy_web_iv_back);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mWebView.goBack();
					// After stepping back, the arrow hides once the WebView has no earlier page,
					// for example when it is back on the first policy page.
					back.setVisibility(mWebView.canGoBack() ? View.VISIBLE : View.INVISIBLE);
				}
			});

			mWebView = findViewById(R.id.privacy_web_wv_content);
			mWebView.setBackgroundColor(Color.WHITE);
			mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    // Every link opens in this same WebView instead of an outside browser;
                    // returning true tells WebView the load is handled here.
                    webView.loadUrl(url);
                    return true;
                }

                @Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					FNLog.d(TAG, "onPageStarted:"+url);
					back.setVisibility(view.canGoBack() ? View.VISIBLE : View.INVISIBLE);
				}
            });

			//隐私政策地址
			String privacyUrl = FNUtils.getApplicationMetaData("FN_PRIVACY_URL");
			mWebView.loadUrl(privacyUrl);

			FNDeviceInfo.getInstance().setUserAgent(mWebView.getSettings().getUserAgentString());

//		点击"不同意"，跳转到二次隐私确认页面
			findViewById(R.id.privacy_web_tv_no).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onNo();
				}
			});
//		点击"同意"
			findViewById(R.id.privacy_web_tv_yes).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onYes(true);
				}
			});
		}

	}

	/**
	 * 处理第一次隐私同意弹窗，点击“不同意”时的操作
	 * */
	public void onNo(){
        //跳转到二次隐私确认页面
		Intent intent = new Intent(this, PrivacyTipsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivityForResult(intent, REQUEST_CODE_PRIVACY_CONFIRM);
	}

	/**
	 * 处理隐私弹窗点击“同意”操作
	 * @param report 是否上报行为日志，并更新手动同意隐私拉起状态
	 * */
	public void onYes(boolean report){
		FNLog.d(TAG, "onYes");
		// The game is started before this screen finishes, and the lifecycle event carries true on
		// both paths; only the report and the stored flag depend on report.
		if(report) {
			//上报用户同意隐私行为日志
			FNSdk.reportActivityBehavior(new FNActInfo("100", "privacy", "agree",
					FNUserinfo.getInstance().IsNewDevice ? "1" : "0"));

			//添加缓存，下次不再拉起
			SharedPreUtil.putBoolean(this, "isReadPrivacy", true);
		}

		//跳转到游戏画面
		goToGame();

		//触发生命周期，隐私同意授权
		FNLifecycleBroadcast.getInstance().onPrivacyAuthorization(true);

		//关闭当前隐私弹窗
		finish();
	}

    /**
     * 跳转到真正游戏的Activity
     * */
    public void goToGame(){
		// Fallback action for when the class can't be loaded, e.g. package com.example.game gives
		// com.example.game.START_GAME.
		String gameActivityActionName = getPackageName() + ".START_GAME";
        FNLog.d(TAG,"goToGame >> gameActivityActionName:" + gameActivityActionName);

		Intent intent;
        try {
        	//获取宿主游戏主Activity类名
			String gameClazzName = FNUtils.getGameActivityClassName(this);
			// requireNonNull turns a missing class name into an exception, so it takes the same
			// fallback as an unknown class.
			Class<?> gameClazz = Class.forName(Objects.requireNonNull(gameClazzName));

			intent = new Intent(this, gameClazz);
			// The launching intent's data URI, such as a deep link, is carried over to the game
			// activity.
			intent.setData(getIntent().getData());
        } catch (Throwable e) {
            e.printStackTrace();
            intent = new Intent(gameActivityActionName);
        }
		startActivity(intent);
	}

	/**
	 * 处理返回按钮点击事件
	 * */
	public void onBack(){
		String privacyUrl = FNUtils.getApplicationMetaData("FN_PRIVACY_URL");
		if (!Objects.equals(mWebView.getUrl(), privacyUrl)){
			mWebView.goBack();
		}
	}

	/**
	 * 查看是否已经阅读话过隐私
	 * @return boolean 是否拉起隐私弹窗，true：不拉起 ；false： 拉起
	 * */
	public boolean isReadPrivacy(){
		return SharedPreUtil.getBoolean(PrivacyWebActivity.this,"isReadPrivacy",false);
	}

	/**
	 * 关闭Activity
	 * */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onBackPressed() {
		FNLog.d(TAG, "onBackPressed");
		// super.onBackPressed is never called, and onBack does nothing while the exact policy URL
		// is showing, so the back key can't close this screen.
		onBack();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FNLog.d(TAG, "onPause");
		// Only RESULT_OK from the tips screen ends the app; RESULT_CANCELED leaves this policy
		// page open with its buttons still active.
		if(REQUEST_CODE_PRIVACY_CONFIRM == requestCode &&  resultCode==RESULT_OK){
			exitGame();
		}
	}
	/**
	 * Closes this activity and the ones below it in the task, then terminates the process.
	 */
	public void exitGame(){
		finish();
	    finishAffinity();
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
