/*
 * Puts a floating ball over the game activity's content. The ball has a full icon that can be
 * dragged and clicked, and a half icon shown against a screen edge. After a drag ends, the ball
 * waits two seconds, slides to the nearer side, saves its margins to shared preferences, and 100ms
 * later switches to the half icon; tapping the half icon brings the full icon back and schedules
 * the same switch after two seconds. The active icon is marked by alpha 1, and the handlers ignore
 * an icon whose alpha is below 1; the delayed runnables check the shared isMove, needShrink and
 * deadline fields before they act. show() must run first, because initView builds the views and
 * handlers, and destroy() drops the view so the next show() inflates a new one.
 */
package com.fensatec.game.sdk.ball;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fensatec.FNApplication;
import com.fensatec.FNContext;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.res.DensityUtil;
import com.fensatec.common.runtime.ScreenAdapter;
import com.fensatec.game.sdk.china.ChinaPlatform;
import com.fensatec.game.sdk.china.R;

import java.util.HashMap;

public class FloatBallView {
    private static final String TAG = FloatBallView.class.getSimpleName();
    /**
     * icon is the full ball and smallIcon is the half ball placed at an edge; both come from the
     * one inflated layout.
     */
    private ImageView smallIcon, icon;

    /**
     * Full icon size, read once on the first ACTION_DOWN by getIconSize; it is 0 until then.
     */
    private int iconWidth, iconHeight;
    private View view;
    /**
     * Raw screen position of the previous touch event; each ACTION_MOVE adds only the change since
     * that position.
     */
    private float mPrevX, mPrevY;
    /**
     * Screen size in pixels from the display metrics, set when the view is attached; used for
     * clamping and for edge placement.
     */
    private int mWidth, mHeight;
    /**
     * These params objects are changed in place and applied again after each change.
     */
    private RelativeLayout.LayoutParams mIconLayoutParams;
    private RelativeLayout.LayoutParams mSmallIconLayoutParams;

    /**
     * 滑向边缘动画预计开始的时间，超过该时间一定容错后则不再播放该动画
     */
    private long animTime = 0;
    /**
     * 收缩动画开始时间，容错，超过该时间则不再播放收缩动画
     */
    private long shrinkTime = 0;
    /**
     * 是否收缩,当开始播放收缩动画,但是用户拖动时,进行取消
     */
    private boolean needShrink = false;

    /**
     * True from the first ACTION_MOVE until ACTION_UP; the delayed slide and the delayed shrink
     * both give up while it is set.
     */
    private boolean isMove = false;

    FloatBallView() {
    }

    /**
     * Where the gesture started, used on ACTION_UP to tell a tap from a drag.
     */
    private float downX;
    private float downY;

    /**
     * The size is cached only once it is positive; if the icon had no size yet, the next touch
     * tries again.
     */
    private void getIconSize() {
        if (iconWidth > 0) {
            return;
        }
        iconWidth = icon.getWidth();
        iconHeight = icon.getHeight();
    }


    private final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (icon.getAlpha() < 1) {
                // 大图标透明（显示小图标）时不处理拖动
                return false;
            }

            // ACTION_DOWN and ACTION_MOVE end in return false, which leaves the events to the
            // view's click handling; only ACTION_UP can consume the gesture.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // 获取宽高
                    getIconSize();
                    downX = mPrevX = event.getRawX();
                    downY = mPrevY = event.getRawY();

                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    needShrink = false;
                    isMove = true;
                    float x = event.getRawX();
                    float y = event.getRawY();
                    // The deltas are truncated to whole pixels before they are added to the
                    // margins.
                    float dx = x - mPrevX;
                    float dy = y - mPrevY;

                    mIconLayoutParams.leftMargin += (int) dx;
                    mIconLayoutParams.topMargin += (int) dy;
                    mPrevX = x;
                    mPrevY = y;

                    // Keeps the icon on screen horizontally: with mWidth 1080 and iconWidth 120,
                    // the left margin stays within 0..960.
                    if (mIconLayoutParams.leftMargin < 0) {
                        mIconLayoutParams.leftMargin = 0;
                    }
                    if (mIconLayoutParams.leftMargin >= mWidth - iconWidth) {
                        mIconLayoutParams.leftMargin = mWidth - iconWidth;
                    }
                    if (mIconLayoutParams.topMargin < 0) {
                        mIconLayoutParams.topMargin = 0;
                    }

                    // The bottom limit leaves room for two icon heights: mHeight 1920 and
                    // iconHeight 120 cap the top margin at 1680.
                    if (mIconLayoutParams.topMargin > mHeight - iconHeight * 2) {
                        mIconLayoutParams.topMargin = mHeight - iconHeight * 2;
                    }

                    icon.setLayoutParams(mIconLayoutParams);
                    break;
                }
                case MotionEvent.ACTION_UP:
                    if (isMove) {
                        // 延时滑向边缘
                        animTime = System.currentTimeMillis() + 2000;
                        FNLog.d(TAG, "startBallAnimation >> animTime:" + animTime);
                        view.postDelayed(startBallAnimation, 2000);
                    }
                    isMove = false;
                    // The distance is the larger of the two axis offsets from the down point. Down
                    // at (500,800) and up at (506,790) give 10, which consumes the event so no
                    // click fires; a distance of 9 or less lets the click through.
                    int moveX = (int) (downX - event.getRawX());
                    int moveY = (int) (downY - event.getRawY());
                    int move = Math.max(Math.abs(moveX), Math.abs(moveY));
                    // 移动距离较大时消费事件，不作为单击
                    return move >= 10;
            }
            return false;
        }
    };

    /**
     * 开始滑向边缘动画,动画结束后开始显示缩小的浮球
     */
    private final Runnable startBallAnimation = new Runnable() {
        @Override
        public void run() {
            // 只允许200ms 延时
            if (animTime < System.currentTimeMillis() - 200) {
                FNLog.w(TAG, "startBallAnimation >> 不处理开始动画 animTime:" + animTime);
                return;
            }
            if (isMove) {
                // 当前是移动状态,不需要滑动动画
                return;
            }
            float leftX = mIconLayoutParams.leftMargin;
            // Slides to whichever side is nearer. With mWidth - iconWidth = 960, a left margin of
            // 600 (ratio 0.625) goes to 960 and a margin of 400 (ratio about 0.42) goes to 0;
            // exactly half goes to 0.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(leftX,
                    leftX / (mWidth - iconWidth) > 0.5 ? mWidth - iconWidth : 0);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float f = (float) animation.getAnimatedValue();
                    mIconLayoutParams.leftMargin = f.intValue();
                    icon.setLayoutParams(mIconLayoutParams);
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation, boolean isReverse) {
                    super.onAnimationEnd(animation, isReverse);
                    Context appContext = FNContext.getInstance().getApplicationContext();
                    // Saved in pixels under the keys that initView reads back on the next show.
                    SharedPreUtil.putInt(appContext, "floatBallLeftMarginPX", mIconLayoutParams.leftMargin);
                    SharedPreUtil.putInt(appContext, "floatBallTopMarginPX", mIconLayoutParams.topMargin);
                    // needShrink lets showSmallIconRunnable proceed; any ACTION_MOVE before that
                    // runnable runs clears it.
                    needShrink = true;
                    // 延时显示小图标
                    icon.postDelayed(showSmallIconRunnable, 100);
                    shrinkTime = System.currentTimeMillis() + 100;
                    FNLog.d(TAG, "startBallAnimation >> shrinkTime:" + shrinkTime);
                }
            });


            valueAnimator.start();

        }
    };

    /**
     * Runnable 开始半显示浮球
     */
    private final Runnable showSmallIconRunnable = new Runnable() {
        @Override
        public void run() {
            // 只允许200ms 延时
            if (shrinkTime < System.currentTimeMillis() - 200) {
                FNLog.w(TAG, "showSmallIconRunnable >> 不处理显示小图标 shrinkTime:" + shrinkTime);
                return;
            }
            FNLog.d(TAG, "showSmallIconRunnable >> isMove:" + isMove + " needShrink:" + needShrink);
            if (isMove || !needShrink) {
                // 大图已移动,未隐藏,不显示半cube
                return;
            }

            // A left margin of exactly 0 means the ball sits on the left edge. Any other value
            // puts the half icon on the right, mirrored with a 180-degree Y rotation.
            if (mIconLayoutParams.leftMargin == 0) {
                // 吸在靠左位置，smallIcon 不翻转
                smallIcon.setRotationY(0);
                mSmallIconLayoutParams.leftMargin = 0;
            } else {
                smallIcon.setRotationY(180);
                mSmallIconLayoutParams.leftMargin = mWidth - smallIcon.getWidth();
            }
            mSmallIconLayoutParams.topMargin = mIconLayoutParams.topMargin;
            smallIcon.setLayoutParams(mSmallIconLayoutParams);
            smallIcon.setAlpha(1f);
            smallIcon.bringToFront();

            // The full icon stays in the layout, but at alpha below 1 its touch and click handlers
            // ignore it.
            icon.setAlpha(0.01F);
        }
    };

    /**
     * Views are built at most once. The visibility change is delayed 200ms, so it runs after the
     * attach that initView posts, and it also undoes an earlier hide().
     */
    public void show() {
        initView();

        // 在200ms后将 view放到最顶层
        FNContext.getInstance().getUiThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    return;
                }
                view.setVisibility(View.VISIBLE);
                view.bringToFront();
                FNLog.d(TAG, "show >> view.bringToFront");
            }
        }, 200);
    }

    public void hide() {
        // Only hides the view; it stays attached, so updateShow() or show() can make it visible
        // again.
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    return;
                }
                view.setVisibility(View.GONE);
            }
        });
    }

    public void updateShow() {
        // Same as the delayed part of show() but without building views, so it does nothing before
        // the first show() or after destroy().
        FNContext.getInstance().getUiThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    return;
                }
                view.setVisibility(View.VISIBLE);
                view.bringToFront();
                FNLog.d(TAG, "updateShow >> view.bringToFront");
            }
        }, 200);
    }

    /**
     * Unlike the other calls, this runs directly on the caller's thread. view is set to null on
     * every path, so the next show() inflates a fresh layout even when the old one could not be
     * found and removed.
     */
    public void destroy() {
        if (view == null) {
            return;
        }
        view.setVisibility(View.GONE);
        Activity gameActivity = FNContext.getInstance().getGameActivity();
        if (gameActivity == null) {
            view = null;
            return;
        }
        ViewGroup rootView = gameActivity.findViewById(android.R.id.content);
        if (rootView == null) {
            view = null;
            return;
        }
        View floatBallRoot = rootView.findViewById(R.id.float_ball_root);
        FNLog.d(TAG, "destroy >> floatBallRoot:" + floatBallRoot);
        if (floatBallRoot == null) {
            view = null;
            return;
        }
        rootView.removeView(floatBallRoot);
        view = null;
    }

    private void initView() {
        FNLog.d(TAG, "initView >>");
        // An existing view is reused, so repeated show() calls do not add a second ball.
        if (view != null) {
            // 不再初始化
            return;
        }
        Activity activity = FNContext.getInstance().getGameActivity();
        // 加载自定义浮动球布局
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent; it is attached later with addContentView on the UI thread.
        view = inflater.inflate(R.layout.fn_china_float_ball, null);

        ViewGroup.LayoutParams layoutViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutViewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        // 将布局的绘制区域高度设为0
        Rect drawFloatBallRect = new Rect();
        view.getDrawingRect(drawFloatBallRect);
        drawFloatBallRect.bottom = 0;
        drawFloatBallRect.top = 0;
        view.layout(drawFloatBallRect.left, drawFloatBallRect.top, drawFloatBallRect.right, drawFloatBallRect.bottom);

        icon = view.findViewById(R.id.float_ball_iv_icon);
        smallIcon = view.findViewById(R.id.float_ball_iv_half_icon);

        // Attaching and sizing are posted to the UI thread handler, so destroy() may have cleared
        // view before this runs.
        FNContext.getInstance().getUiThreadHandler().post(() -> {
            if (view == null) {
                return;
            }
            FNContext.getInstance().getGameActivity().addContentView(view, layoutViewParams);
            DisplayMetrics metrics = FNApplication.getAppContext().getResources().getDisplayMetrics();
            mWidth = metrics.widthPixels;
            mHeight = metrics.heightPixels;
            // 默认出现在屏幕中间
            mIconLayoutParams = (RelativeLayout.LayoutParams) icon.getLayoutParams();
            mSmallIconLayoutParams = (RelativeLayout.LayoutParams) smallIcon.getLayoutParams();

            // Provisional values; the inner post below overwrites both top margins once the icons
            // have sizes.
            mIconLayoutParams.topMargin = mHeight / 2 - 150;
            mSmallIconLayoutParams.topMargin = mHeight / 2 - 150;

            // Posted once more so it runs after the newly added layout has been measured and the
            // icon widths are known.
            view.post(new Runnable() {
                @Override
                public void run() {
                    int smallHeight = smallIcon.getHeight();
                    int smallWidth = smallIcon.getWidth();
                    // 是在流海之后
                    mIconLayoutParams.topMargin = mSmallIconLayoutParams.topMargin = (ScreenAdapter.getNotchHeight(activity) + DensityUtil.dp2px(activity, 8));
                    mIconLayoutParams.leftMargin = mWidth - icon.getWidth();
                    mSmallIconLayoutParams.leftMargin = mWidth - smallWidth;
                    smallIcon.setRotationY(180);

                    // 同步之前保存的界面位置
                    Context appContext = FNContext.getInstance().getApplicationContext();
                    // A saved left margin above 0 keeps the full icon where it was and puts the
                    // half icon on the right; a saved 0 puts both icons on the left.
                    if (SharedPreUtil.containsKey(appContext, "floatBallLeftMarginPX")) {
                        int leftMarginPX = SharedPreUtil.getInt(appContext, "floatBallLeftMarginPX", 0);
                        if (leftMarginPX > 0) {
                            mIconLayoutParams.leftMargin = leftMarginPX;
                            mSmallIconLayoutParams.leftMargin = mWidth - smallWidth;
                            smallIcon.setRotationY(180);
                        } else {
                            mIconLayoutParams.leftMargin = 0;
                            mSmallIconLayoutParams.leftMargin = 0;
                            smallIcon.setRotationY(0);
                        }
                    }
                    if (SharedPreUtil.containsKey(appContext, "floatBallTopMarginPX")) {
                        int topMarginPX = SharedPreUtil.getInt(appContext, "floatBallTopMarginPX", 0);
                        // topMarginPX 在安全区域内
                        if (topMarginPX < 0 || topMarginPX + smallHeight > mHeight) {
                            // 如果超出了范围，则设置为中间
                            topMarginPX = mHeight / 2 - smallHeight;
                        }
                        mIconLayoutParams.topMargin = topMarginPX;
                        mSmallIconLayoutParams.topMargin = topMarginPX;
                    }
                    icon.setLayoutParams(mIconLayoutParams);
                    smallIcon.setLayoutParams(mSmallIconLayoutParams);
                    smallIcon.setVisibility(View.VISIBLE);
                    // 开始之前 使用透明图标
                    icon.setVisibility(View.VISIBLE);
                    // The ball starts in its half-icon state, with the full icon present but
                    // inactive.
                    icon.setAlpha(0.01F);
                }
            });

            smallIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (smallIcon.getAlpha() < 1f) {
                        return;
                    }
                    smallIcon.setAlpha(0.01F);
                    icon.setAlpha(1f);
                    icon.bringToFront();
                    // 两秒后收起
                    icon.postDelayed(showSmallIconRunnable, 2000);
                    needShrink = true;
                    isMove = false;
                    // shrinkTime matches the 2000ms delay posted above, which gives
                    // showSmallIconRunnable its 200ms window.
                    shrinkTime = System.currentTimeMillis() + 2000;
                    FNLog.d(TAG, "smallIcon onClick >> shrinkTime:" + shrinkTime);
                }
            });

            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (icon.getAlpha() < 1f) {
                        return;
                    }
                    showFloatWindowActivity();
                }
            });

            icon.setOnTouchListener(onTouchListener);
        });

        FNLog.d(TAG, "initView >> called");
    }

    /**
     * Called from the full icon's click; it passes an empty string and a new empty map to
     * ChinaPlatform.openPage.
     */
    public void showFloatWindowActivity() {
        FNLog.d(TAG, "showFloatWindowActivity >>");
        // 打开默认首页界面
        ChinaPlatform.getInstance().openPage("", new HashMap<>());
    }

}
