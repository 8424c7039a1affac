/*
 * Builds and runs the floating-ball menu window: account binding and password changes, customer
 * service, follow channels, the privacy link, logout and account deletion. onCreate binds the
 * views, then initVisible shows or hides sections from manifest metadata and login state, and
 * initEvents attaches the click handlers. The bind-phone and change-password handlers both ask
 * AccountHelp for the masked phone number. They then open AccountTabActivity on a route chosen by
 * whether that number is empty. Deletion is confirmed through AskDialog, runs an FNMissions call,
 * and then logs out. This activity registers itself with FNActivityManager when created and clears
 * that registration in onDestroy.
 */
package com.fensatec.game.sdk.ball;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fensatec.FNContext;
import com.fensatec.FNQqGroup;
import com.fensatec.FNSdk;
import com.fensatec.IFNHandler;
import com.fensatec.callback.IMissionCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.res.DensityUtil;
import com.fensatec.common.runtime.ScreenAdapter;
import com.fensatec.conf.GameConf;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.game.sdk.account.dialog.AskDialog;
import com.fensatec.game.sdk.account.help.AccountHelp;
import com.fensatec.game.sdk.china.R;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.fensatec.login.FNLoginManager;
import com.fensatec.missions.FNMissions;
import com.fensatec.protocol.IFNActivity;
import com.fensatec.ui.FNActivityManager;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ResourceUtil;
import com.fensatec.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 悬浮球界面，有账号管理、常见问题、关注我们等
 */
public class FloatWindowActivity extends Activity implements IFNActivity {
    private static final String TAG = "FloatWindowActivity";
    /**
     * View references assigned in onCreate; initVisible and initEvents dereference them, so both
     * must run after the findViewById calls.
     */
    ImageView ivClose;
    ConstraintLayout clAccountManage;
    ConstraintLayout clBindPhone;
    ConstraintLayout clChangePwd;
    ConstraintLayout clFaq;
    TextView tvFaqContactCs;
    ConstraintLayout clFollow;
    ConstraintLayout clQqGroup;
    ConstraintLayout clWxPublicAccounts;
    ImageView ivLogout;
    ImageView ivDelAccount;
    TextView tvDelAccount;
    TextView tvPrivacy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenAdapter.setFullScreen(this);
        setContentView(R.layout.fn_china_act_float_window);
        ivClose = findViewById(R.id.float_window_iv_close);
        clAccountManage = findViewById(R.id.float_window_cl_account_manage);
        clBindPhone = findViewById(R.id.float_window_cl_bind_phone);
        clChangePwd = findViewById(R.id.float_window_cl_change_pwd);
        clFaq = findViewById(R.id.float_window_cl_faq);
        tvFaqContactCs = findViewById(R.id.float_window_tv_faq_contact_cs);
        clFollow = findViewById(R.id.float_window_cl_follow);
        clQqGroup = findViewById(R.id.float_window_cl_qq_group);
        clWxPublicAccounts = findViewById(R.id.float_window_cl_wx_public_accounts);
        ivLogout = findViewById(R.id.float_window_iv_logout);
        ivDelAccount = findViewById(R.id.float_window_iv_del_account);
        tvDelAccount = findViewById(R.id.float_window_tv_del_account);
        tvPrivacy = findViewById(R.id.float_window_tv_privacy);
        // Underlines the privacy text so it reads as a link.
        tvPrivacy.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        TextView tvVersion = findViewById(R.id.float_window_tv_version);
        tvVersion.setText(FNUtils.getVersionInfo());

        // initVisible stores the privacy URL in the view tag, and the privacy click handler reads
        // it back from there instead of querying the metadata again.
        initVisible();
        initEvents();
        // Registered here and emptied in onDestroy, so the manager's handler points at this window
        // only while it exists.
        FNActivityManager.getInstance().setActivityHandler(this);
    }

    /**
     * 视图差异化初始化
     */
    private void initVisible() {
        // The FAQ block is shown only when FNContext.hasCustomerService is set, and is removed
        // from layout otherwise.
        clFaq.setVisibility(FNContext.hasCustomerService ? View.VISIBLE : View.GONE);
        String privacyUrl = FNUtils.getApplicationMetaData("FN_PRIVACY_URL");
        // A missing or empty FN_PRIVACY_URL hides the link, and the tag then holds that empty
        // value, so the click handler returns early.
        tvPrivacy.setVisibility(TextUtils.isEmpty(privacyUrl) ? View.GONE : View.VISIBLE);
        tvPrivacy.setTag(privacyUrl); // 将隐私政策的url存在tag中

        // 悬浮球内账号管理模块管控
        String bindControl = FNUtils.getApplicationMetaData("FN_FLOAT_WINDOW_BIND_CONTROL");
        // Any one of three conditions hides account management: metadata exactly "false", a
        // LoginType other than 11, or GameConf.isCloseBind. Example: metadata absent, LoginType 11
        // and isCloseBind false match no branch, so the layout's own visibility is kept.
        if ("false".equals(bindControl)) {
            clAccountManage.setVisibility(View.GONE);
        } else if (FNUserinfo.getInstance().LoginType != 11) {
            clAccountManage.setVisibility(View.GONE);
        } else if (GameConf.isCloseBind) {
            clAccountManage.setVisibility(View.GONE);
        }

        // 悬浮球内关注我们模块管控
        String followControl = FNUtils.getApplicationMetaData("FN_FLOAT_WINDOW_FOLLOW_CONTROL");
        // Only the exact string "false" hides the follow block; null or any other value leaves the
        // layout default.
        if ("false".equals(followControl)) {
            clFollow.setVisibility(View.GONE);
        }

        // 悬浮球内删除账号模块管控
        String delAccountControl = FNUtils.getApplicationMetaData("FN_FLOAT_WINDOW_DEL_ACCOUNT_CONTROL");
        // Opt-in: only the exact string "true" shows both delete-account views; other values leave
        // their layout visibility untouched.
        if ("true".equals(delAccountControl)) {
            ivDelAccount.setVisibility(View.VISIBLE);
            tvDelAccount.setVisibility(View.VISIBLE);
        }
    }

    private void initEvents() {
        // 绑定手机号
        clBindPhone.setOnClickListener(v -> {
            FNLog.d(TAG, "bindPhone >>");
            HashMap<String, String> params = new HashMap<>();
            // Bind lookup sends only the type "maskedTel"; unlike the password flow, no userid is
            // added.
            params.put("maskedTelType", "maskedTel");
            AccountHelp.requestMaskedTel(params, new IMissionCallback() {
                @Override
                public void onSuccess(String content, JSONObject jsonObj) {
                    // A success with no JSON body is handled like a failure, with the same toast
                    // and no navigation.
                    if (jsonObj == null) {
                        ToastUtil.toast("用户信息查询失败");
                        return;
                    }
                    // optString with a "" default means a missing "tel" key counts as no bound
                    // phone.
                    String maskedTel = jsonObj.optString("tel", "");
                    // The intent is built on the game activity and started from it, so the account
                    // screen opens from the game rather than from this window, which closes right
                    // after.
                    Intent intent = new Intent(FNContext.getInstance().getGameActivity(), AccountTabActivity.class);
                    Bundle bundle = new Bundle();
                    // Example: tel "" gives router_page "account_bind" with bing_type
                    // "account_bind"; tel non-empty gives "account_rebind" with masked_tel.
                    // router_page is set directly on the intent, and the bundle is merged in by
                    // putExtras below.
                    if (TextUtils.isEmpty(maskedTel)) {
                        intent.putExtra("router_page", "account_bind");
                        bundle.putString("bing_type", "account_bind");
                    } else {
                        intent.putExtra("router_page", "account_rebind");
                        bundle.putString("masked_tel", maskedTel);
                    }
                    intent.putExtras(bundle);
                    FNContext.getInstance().getGameActivity().startActivity(intent);
                    // This window closes only on a successful lookup; on onFail it stays open
                    // after the toast.
                    FloatWindowActivity.this.finish();
                }

                @Override
                public void onFail(int code, String message) {
                    ToastUtil.toast("用户信息查询失败");
                }
            });
        });

        // 修改密码
        clChangePwd.setOnClickListener(v -> {
            FNLog.d(TAG, "changePwd >>");
            HashMap<String, String> params = new HashMap<>();
            // The password lookup uses type "updatePwd" and adds the current user's Openid as
            // userid.
            params.put("maskedTelType", "updatePwd");
            params.put("userid", FNUserinfo.getInstance().Openid);
            AccountHelp.requestMaskedTel(params, new IMissionCallback() {
                @Override
                public void onSuccess(String content, JSONObject jsonObj) {
                    if (jsonObj == null) {
                        ToastUtil.toast("用户信息查询失败");
                        return;
                    }
                    String maskedTel = jsonObj.optString("tel", "");

                    // 修改密码 首先：需要判断当前账号是否已绑定手机号（绑定手机号 与 修改密码 的逻辑几乎一样）
                    Intent intent = new Intent(FNContext.getInstance().getGameActivity(), AccountTabActivity.class);
                    Bundle bundle = new Bundle();
                    // Same branching as the bind flow, but an unbound account is sent to binding
                    // with bing_type "account_pwd", and a bound one to the "account_pwd" route
                    // with its masked number.
                    if (TextUtils.isEmpty(maskedTel)) {
                        // 1.如果未绑定手机号，则跳转绑定手机号界面
                        intent.putExtra("router_page", "account_bind");
                        bundle.putString("bing_type", "account_pwd");
                    } else {
                        // 2.如果已绑定手机号，则跳转修改密码界面
                        intent.putExtra("router_page", "account_pwd");
                        bundle.putString("masked_tel", maskedTel);
                    }
                    intent.putExtras(bundle);
                    FNContext.getInstance().getGameActivity().startActivity(intent);
                    FloatWindowActivity.this.finish();
                }

                @Override
                public void onFail(int code, String message) {
                    ToastUtil.toast("用户信息查询失败");
                }
            });
        });

        // 微信公众号
        clWxPublicAccounts.setOnClickListener(v -> {
            showWxPublicAccounts(FloatWindowActivity.this);
        });

        // 常见问题
        tvFaqContactCs.setOnClickListener(v -> {
            // Opens customer service with an empty first argument and the JSON from
            // getLocalizationParams.
            FNSdk.ShowCustomerService("", getLocalizationParams());
        });

        // 加入QQ群
        clQqGroup.setOnClickListener(v -> {
            // The join call is made only when a QQ group URL is configured; otherwise a toast
            // points to customer service.
            if (TextUtils.isEmpty(GameConf.qqGroupUrl)) {
                ToastUtil.toast("QQ群暂未开通，请联系客服咨询~");
            } else {
                FNQqGroup.joinQqGroup();
            }
        });

        // 隐私政策
        tvPrivacy.setOnClickListener(v -> {
            // Reads the URL stored as the tag by initVisible.
            String url = (String) tvPrivacy.getTag();
            if (TextUtils.isEmpty(url)) return;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // startActivity throws when no installed app handles the ACTION_VIEW URI. The
            // exception is logged and its text is shown as a toast, and the window stays open.
            try {
                startActivity(intent);
            } catch (Exception e) {
                FNLog.e(TAG, "startActivity error", e);
                ToastUtil.toast(e.toString());
            }
        });

        // 退出登录
        ivLogout.setOnClickListener(v -> logout());

        // 删除账号
        ivDelAccount.setOnClickListener(v -> showDelAccountTipDialog());

        // 关闭
        ivClose.setOnClickListener(v -> this.finish());
    }

    /**
     * 弹出删除账号的提示对话框
     */
    private void showDelAccountTipDialog() {
        // 1.弹出确认框
        AskDialog dialog = new AskDialog(this,
                "警告！\n确认删除账号，请点击 [删除账号] 按钮",
                "我再想想", "删除账号");
        // The listener registered through setCancelListener is the one that performs deletion, as
        // its log line states. Nothing is attached for the other button.
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FNLog.i(TAG, "showDelAccountTipDialog onClick >> 删除账号");
                // 2.调用接口，删除账号
                FNMissions.addDelAccountMission(new HashMap<>(), new IFNHandler() {
                    @Override
                    public void onSuccess(JSONObject responseJson) {
                        ToastUtil.toast("删除账号成功！");
                        // Logout is delayed 1000 ms on the UI thread so the success toast appears
                        // before logout() logs out and closes this window.
                        FNContext.getInstance().getUiThreadHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 3.删除账号后，退出登录
                                logout();
                            }
                        }, 1000);
                    }

                    @Override
                    public void onFail(int code, String message, JSONObject obj) {
                        // On failure the user stays logged in and the window stays open.
                        ToastUtil.toast("删除失败，请稍后重试");
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * 从drawable资源加载公众号二维码图片并弹窗展示
     */
    public void showWxPublicAccounts(Activity activity) {
        // The QR image is looked up by resource name, and a non-positive id is treated as absent
        // and ends with a toast before any dialog is built.
        int imageResId = ResourceUtil.getResourcesIdByName(this, "drawable", "fn_float_public_accounts_pic");
        if (imageResId <= 0) {
            ToastUtil.toast("公众号暂未开通，请联系客服咨询~");
            return;
        }
        // dp values become pixels: an 8dp top margin above the text, 20dp used both below the text
        // and as the padding around all content, and a 240dp square for the image.
        int margin = DensityUtil.dp2px(activity, 8);
        int padding = DensityUtil.dp2px(activity, 20);
        int imageSize = DensityUtil.dp2px(activity, 240);

        // A transparent window background lets the rounded GradientDrawable set below form the
        // visible edge of the dialog.
        Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The corner radius 30 and stroke width 2 are raw pixel values, not passed through dp2px
        // like the other sizes.
        int roundRadius = 30;
        int strokeWidth = 2;
        int roundColor = Color.WHITE;
        int strokeColor = Color.GRAY;
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(roundRadius);
        gd.setColor(roundColor);
        gd.setStroke(strokeWidth, strokeColor);
        linearLayout.setBackground(gd);

        TextView tv = new TextView(activity);
        tv.setText("扫码添加官方公众号\n获取第一手游戏资讯、福利");
        tv.setTextSize(18);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        lp.topMargin = margin;
        lp.bottomMargin = padding;
        linearLayout.addView(tv, lp);

        ImageView iv = new ImageView(activity);
        // Decodes the full bitmap from the resource; the ImageView then shows it inside the fixed
        // 240dp square.
        iv.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), imageResId));
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(imageSize, imageSize);
        lp2.gravity = Gravity.CENTER;
        linearLayout.addView(iv, lp2);

        linearLayout.setPadding(padding, padding, padding, padding);
        dialog.setContentView(linearLayout);
        dialog.setCancelable(true);// 可以用“返回键”取消
        dialog.setCanceledOnTouchOutside(true);// 点击弹窗外部也可取消
        dialog.show();
    }

    /**
     * 退出登录
     */
    private void logout() {
        // Order: end the login session, destroy the floating ball, then close this window.
        FNLog.i(TAG, "退出登录");
        FNLoginManager.getInstance().logout();
        FloatBallHelp.destroy();
        finish();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        super.onDestroy();
        // 清理窗口引用，防止内存泄漏
        FNActivityManager.getInstance().emptyActivityHandler();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FNLog.d(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        // Results are forwarded to the lifecycle broadcast before the base class handles them.
        FNLifecycleBroadcast.getInstance().onLifecycleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 将顶部resume状态的变化转发给生命周期广播
     *
     * @param isTopResumedActivity 是否resume
     */
    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        super.onTopResumedActivityChanged(isTopResumedActivity);
        // Forwards each top-resumed change with a fixed false as the second argument.
        FNLifecycleBroadcast.getInstance().onTopResumedActivityChanged(isTopResumedActivity, false);
    }

    /**
     * 提供给跳转常见问题的本地化上报字段
     *
     * @return {direct_send= "xxx"}
     */
    private JSONObject getLocalizationParams() {
        JSONObject json = new JSONObject();
        // If put throws, the error is logged and the object is still returned, so the caller
        // always receives a non-null JSONObject.
        try {
            json.put("direct_send", "联系客服");
        } catch (JSONException e) {
            FNLog.e(TAG, e.toString());
        }
        return json;
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
