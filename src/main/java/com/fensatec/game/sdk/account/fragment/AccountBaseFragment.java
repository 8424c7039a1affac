/*
 * Gives account screens shared helpers: swapping fragments in the activity's
 * account_tab_frame_layout container and popping the back stack, a click debounce, input filters
 * for account and password fields, and a one-second countdown on the send-code TextView. It also
 * stores the agreement checkbox state in the ImageView's tag, builds agreement text whose links
 * open ProtocolDialog, and opens customer service. Subclasses call these from their click
 * handlers. isTermsNotAccepted combines the debounce with the checkbox test, so one call can gate
 * a submit button.
 */
package com.fensatec.game.sdk.account.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fensatec.FNSdk;
import com.fensatec.common.log.FNLog;
import com.fensatec.game.sdk.account.dialog.ProtocolDialog;
import com.fensatec.game.sdk.china.R;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountBaseFragment extends Fragment {

    private static final String TAG = "AccountBaseFragment";

    /**
     * 点击最小间隔时间
     */
    private static final long DELAY_TIME = 2000;

    /**
     * Static, so the debounce window is shared by every instance and subclass: an accepted click
     * on one account screen blocks clicks on another for two seconds.
     */
    private static long lastClickTime;

    /**
     * 防抖
     *
     * @return 结果
     */
    protected boolean isFastDoubleClick() {
        try {
            long time = System.currentTimeMillis();
            long elapsed = time - lastClickTime;
            // Example: last accepted at 1000 ms, now 2500 ms, elapsed 1500 < 2000, so the click is
            // rejected and lastClickTime is left at 1000. The window therefore counts from the
            // last accepted click. A zero or negative elapsed, such as after a clock change, is
            // accepted.
            if (0 < elapsed && elapsed < DELAY_TIME) {
                return true;
            }
            lastClickTime = time;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * 根据对象名替换fragment
     *
     * @param fragment       替换的fragment
     * @param addBackToStack 是否加入回退栈
     */
    protected void replaceFragment(AccountBaseFragment fragment, boolean addBackToStack) {
        if (getActivity() == null) {
            FNLog.e(TAG, "replaceFragment: Context is null");
            return;
        }
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // The tag is the fragment's simple class name, so findFragmentByTag lookups use that name.
        // commitAllowingStateLoss lets the swap run even after the activity saved its state.
        transaction.replace(R.id.account_tab_frame_layout, fragment, fragment.getClass().getSimpleName());
        if (addBackToStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * popBackStack
     */
    protected void popBackStack() {
        if (getActivity() == null) {
            FNLog.e(TAG, "popBackStack: Context is null");
            return;
        }
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // With an empty back stack nothing happens.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * 登录名key
     */
    protected static final String ACCOUNT_NAME = "account_name";

    /**
     * 登录密码key
     */
    protected static final String ACCOUNT_PWD = "account_pwd";

    /**
     * 登录方式
     */
    public static final String LOGIN_TYPE = "login_type";

    /**
     * 绑定方式
     */
    public static final String BIND_TYPE = "bing_type";

    /**
     * 遮罩后的手机号
     */
    public static final String MASKED_TEL = "masked_tel";

    /**
     * masked_token
     */
    public static final String MASKED_TOKEN = "masked_token";

    /**
     * 字母和数字
     */
    protected static final String LETTER_NUMBER_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * 字母和数字和下划线
     */
    private static final String LETTER_NUMBER_UNDERLINE_CHARACTERS = LETTER_NUMBER_CHARACTERS + "_";


    /**
     * 特殊符号
     */
    protected static final String SPECIAL_SYMBOLS_CHARACTERS = "!@#$%^&*()_+-=[]{}|;':\\\",./<>?";

    /**
     * 获取过滤规则（包含字母和数字或下划线）
     *
     * @return InputFilter[]
     */
    protected InputFilter[] getAccountEditTextFilters() {
        // The whole inserted chunk is judged at once: one character outside letters, digits and
        // underscore makes the filter return "", dropping all of it. Pasting "ab-c" inserts
        // nothing. Returning null accepts the input unchanged.
        return new InputFilter[] {(source, start, end, dest, dstart, dend) -> {
            for (; start < end; start++) {
                if (!LETTER_NUMBER_UNDERLINE_CHARACTERS.contains(String.valueOf(source.charAt(start)))) {
                    return "";
                }
            }
            return null;
        }};
    }

    /**
     * 获取过滤规则（包含字母和数字或下划线或特殊符号）
     *
     * @return InputFilter[]
     */
    protected InputFilter[] getPwdEditTextFilters() {
        return new InputFilter[] {(source, start, end, dest, dstart, dend) -> {
            for (; start < end; start++) {
                // Passwords accept letters, digits and the listed symbols. Underscore is allowed
                // because it appears in SPECIAL_SYMBOLS_CHARACTERS.
                if (!(LETTER_NUMBER_CHARACTERS + SPECIAL_SYMBOLS_CHARACTERS).contains(String.valueOf(source.charAt(start)))) {
                    return "";
                }
            }
            return null;
        }};
    }

    /**
     * 移动光标到字符结尾
     *
     * @param editText editText
     */
    protected void moveSelectionToEnd(EditText editText) {
        if (editText == null) {
            return;
        }
        String text = editText.getText().toString();
        if (TextUtils.isEmpty(text) || text.isEmpty()) {
            return;
        }
        // Places the cursor after the last character. Empty text is skipped above, so an empty
        // field keeps its selection.
        editText.setSelection(editText.getText().toString().length());
    }

    /**
     * 刷新获取手机验证码倒计时
     *
     * @param textView            获取手机验证码
     * @param countdownSecond     倒计时 秒
     */
    protected void updateSendPhoneCode(final TextView textView, final int countdownSecond) {
        if (textView == null) {
            return;
        }
        // Only a call with exactly 60 saves the current label in the tag and switches to countdown
        // text. Callers must start the countdown at 60, or the original label is not saved.
        if (countdownSecond == 60) {
            String countdownText = countdownSecond + "s";
            // 开始倒计时
            textView.setClickable(false);
            textView.setTag(R.id.send_phone_code, textView.getText().toString());
            textView.setText(countdownText);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            FNLog.v(TAG, "showCountdownSecond:" + countdownText);
        }
        final String finalTextViewText = (String) textView.getTag(R.id.send_phone_code);

        // A call with 0 restores the saved label, but only if one was saved.
        if (countdownSecond == 0) {
            if (!TextUtils.isEmpty(finalTextViewText)) {
                textView.setClickable(true);
                textView.setText(finalTextViewText);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            }
            return;
        }
        // Each tick reschedules itself one second later. Trace: 60 shows "60s"; after 1 s the tick
        // shows "59s" and calls with 59; this repeats until the call with 1, whose tick computes 0
        // and restores the label. The chain also stops early if the text already equals the saved
        // label.
        textView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int second = countdownSecond - 1;
                if (second > 0 && !textView.getText().toString().equals(finalTextViewText)) {
                    String countdownText = second + "s";
                    textView.setClickable(false);
                    textView.setText(countdownText);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    FNLog.v(TAG, "showCountdownSecond:" + countdownText);
                    updateSendPhoneCode(textView, second);
                    return;
                }
                // 恢复点击状态
                textView.setClickable(true);
                textView.setText(finalTextViewText);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            }
        }, 1000);
    }

    /**
     * 设置是否阅读的checkbox
     *
     * @param checkBox checkBox
     * @param checked  true or false
     */
    protected void setProtocolChecked(ImageView checkBox, boolean checked) {
        if (checkBox == null) {
            return;
        }
        checkBox.setImageResource(checked ? R.drawable.fn_china_protocol_checked : R.drawable.fn_china_protocol_uncheck);
        // The Boolean in the tag is the only state isProtocolNotChecked reads; the image is
        // display only.
        checkBox.setTag(checked);
    }

    /**
     * 是否未阅读
     *
     * @param checkBox checkBox
     * @return true or false
     */
    protected boolean isProtocolNotChecked(ImageView checkBox) {
        if (checkBox == null) {
            return true;
        }
        Object isChecked = checkBox.getTag();
        // Anything other than Boolean.TRUE counts as unchecked, including a box whose tag was
        // never set.
        return isChecked == null || !isChecked.equals(Boolean.TRUE);
    }

    /**
     * 判断用户协议是否阅读，并且防抖
     *
     * @param checkBox 选中
     * @return 点击过快或未勾选时为 true
     */
    protected boolean isTermsNotAccepted(ImageView checkBox) {
        // The debounce runs first and records an accepted click even if the checkbox test then
        // fails. A null checkbox skips the test and counts as accepted.
        if (isFastDoubleClick()) {
            FNLog.w(TAG, "isTermsNotAccepted >> click too fast");
            return true;
        }

        if (checkBox != null && isProtocolNotChecked(checkBox)) {
            FNLog.w(TAG, "isTermsNotAccepted >> no check");
            // 用户协议
            ToastUtil.toast("请先阅读用户协议和隐私政策，并将其选中");
            return true;
        }

        FNLog.d(TAG, "isTermsNotAccepted >> clickEnabled");
        return false;
    }

    /**
     * 显示用户协议及隐私条款
     *
     * @param activity 容器
     */
    protected void showProtocolDialog(Activity activity) {
        // The agreement URL comes from the application meta-data key FN_PRIVACY_URL.
        showProtocolDialog(activity, "用户协议及隐私条款", FNUtils.getApplicationMetaData("FN_PRIVACY_URL"));
    }

    /**
     * 显示协议弹框
     *
     * @param activity 容器
     * @param title    标题
     * @param url      链接地址
     */
    protected void showProtocolDialog(Activity activity, String title, String url) {
        if (activity == null) {
            return;
        }
        new ProtocolDialog(activity, title, url).show();
    }

    public void setClickableProtocolText(TextView textView) {
        setClickableProtocolText(textView, "我已阅读并同意《用户协议》和《隐私政策》");
    }

    public void setClickableProtocolText(TextView textView, String agreeContent) {
        SpannableString spannableString = new SpannableString(agreeContent);

        // agreeContent must contain both bracketed titles. Each is six characters long (two
        // brackets plus four), which is where the +6 below comes from; a missing title makes
        // indexOf return -1, which setSpan rejects.
        int userAgreementIndex = agreeContent.indexOf("《用户协议》");
        int privacyPolicyIndex = agreeContent.indexOf("《隐私政策》");

        // 协议配置
        ClickableSpan userAgreementSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (getActivity() == null) {
                    return;
                }
                showProtocolDialog(getActivity());
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#ffc46612"));
                ds.setFakeBoldText(true);
                ds.setUnderlineText(false);
            }
        };

        // Both spans open the same combined agreement dialog.
        ClickableSpan privacyPolicySpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (getActivity() == null) {
                    return;
                }
                showProtocolDialog(getActivity());
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#ffc46612"));
                ds.setFakeBoldText(true);
                ds.setUnderlineText(false);
            }
        };

        spannableString.setSpan(userAgreementSpan, userAgreementIndex, userAgreementIndex + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(privacyPolicySpan, privacyPolicyIndex, privacyPolicyIndex + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannableString);
        // Without LinkMovementMethod the ClickableSpans would draw but never receive clicks.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 显示客服中心
     */
    public void showCustomerService() {
        FNLog.d(TAG, "showCustomerService >>");

        if (isFastDoubleClick()) {
            return;
        }

        // A JSONException is only logged; customer service is still opened with whatever the
        // object holds.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("direct_send", "联系客服");
        } catch (JSONException e) {
            FNLog.e(TAG, e.toString());
        }
        FNSdk.ShowCustomerService("", jsonObj);

    }

}
