/*
 * Runs a boost screen shown before launching a chosen app. It inflates the layout, shows whether
 * GPS, mobile data, Wi-Fi and Bluetooth are on, frees memory and plays an animated memory counter,
 * then launches the app and finishes the activity. Control runs as a chain: showFastStartAnimation
 * starts the ring rotation, whose start callback turns modules off according to the saved power
 * mode. A worker loop then posts counter ticks to MyHandler, and the last tick makes the ring stop
 * repeating; the ring's end triggers a slide-out, a slide-in of the battery text and a delayed
 * launch. The worker and the handlers share progress, periodTime, list, increase and isBack, so
 * setPowerLevel must be called before showFastStartAnimation to affect the estimate.
 */
package com.brivovia.gamecenter.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.model.AppInfo;
import com.brivovia.gpndbooster.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Holds the boost layout's views and the state of the current run; every view lookup goes through
 * mActivity, so views can only be found while the activity is set.
 */
public class GameBoosterUIController2 {

    /**
     * Preference keys written through Prefs: each *_LAST_STATE key that startSavingMode sets is
     * written true when that module was on and got switched off, MEMORY_LAST_CLEAR_STATE holds the
     * freed fraction of memory and OPEN_APP_ID the launched package.
     */
    public static String GPS_LAST_STATE = "GPS_LAST_STATE";
    public static String GPRS_LAST_STATE = "GPRS_LAST_STATE";
    public static String WIFI_LAST_STATE = "WIFI_LAST_STATE";
    public static String BT_LAST_STATE = "BT_LAST_STATE";
    public static String BRIGHTNESS_LAST_STATE = "BRIGHTNESS_LAST_STATE";
    public static String MEMORY_LAST_CLEAR_STATE = "MEMORY_LAST_CLEAR_STATE";
    public static String OPEN_APP_ID = "OPEN_APP_ID";

    /**
     * The application context serves state reads, resources and preferences, while the activity
     * supplies views and is finished after launch; release nulls both.
     */
    private Context mContext;
    private Activity mActivity;

    private LinearLayout rootLayout;
    private ImageView rotateRing;
    private FrameLayout saving_battery_FrameLayout;
    private RelativeLayout saving_battery_RelativeLayout;

    private CheckBox brightnessBtn;
    private CheckBox bluetoothBtn;
    private CheckBox gpsBtn;
    private CheckBox wifiBtn;
    private CheckBox dataBtn;

    private TextView clearMemoryAmount;
    private TextView saving_batteryTxt;

    private TextView brightnessTxt;
    private TextView bluetoothTxt;
    private TextView gpsTxt;
    private TextView wifiTxt;
    private TextView dataTxt;

    /**
     * Passed to CalculateBatterySaveUtil.getSavingTimeArray; stays 0 unless setPowerLevel runs
     * before showFastStartAnimation.
     */
    private int powerLevel = 0;
    /**
     * Extra battery time as {hours, minutes}, shown by getSavingTxt; it holds {0, 0} until
     * showFastStartAnimation copies a non-null estimate in, so the first inflation shows zeros.
     */
    int[] savingTimeLevel = new int[2];

    /**
     * 加载动画的间隔时间
     */
    private long periodTime = 500L;
    /**
     * 扫描进度
     */
    private int progress;

    /**
     * Background processes found at the start of a run; its size is the number of counter ticks,
     * and clearing it in release ends the worker loop at its next check.
     */
    private List<AppInfo> list = new ArrayList<AppInfo>();

    private Animation circleAnim;

    /**
     * Available memory read just before clearMemory; the divisor of the stored freed fraction.
     */
    private long beforeClear;

    /**
     * Amount the displayed counter grows per tick, never below 2 after showFastStartAnimation sets
     * it.
     */
    private long increase;

    /**
     * Created lazily on the first run and reused; supplies the fallback freed size and the
     * fractional part of each counter value.
     */
    private Random random;

    private OnAnimationListener mListener;

    /**
     * The activity must contain the fast_start_stub ViewStub for the first showFastStartAnimation
     * to succeed.
     */
    public GameBoosterUIController2(Activity activity) {
        this.mActivity = activity;
        mContext = mActivity.getApplicationContext();
    }

    /**
     * 加载“加速”布局文件
     *
     * @return true or false
     */
    private boolean initFaststartLayout() {
        // A ViewStub can be inflated only once because inflation replaces it in the hierarchy, so
        // this runs only while rootLayout is null; any exception, such as a missing view or a
        // wrong cast, makes it return false.
        boolean isSuccess = false;
        try {
            rootLayout = (LinearLayout) ((ViewStub) mActivity.findViewById(R.id.fast_start_stub)).inflate();

            // Lookups search the whole activity, not only rootLayout, so these ids must be unique
            // across the activity's views.
            rotateRing = (ImageView) findViewById(R.id.rotateRing);
            saving_battery_FrameLayout = (FrameLayout) findViewById(R.id.saving_battery_FrameLayout);
            saving_battery_RelativeLayout = (RelativeLayout) findViewById(R.id.saving_battery_RelativeLayout);

            brightnessBtn = (CheckBox) findViewById(R.id.brightnessBtn);
            bluetoothBtn = (CheckBox) findViewById(R.id.bluetoothBtn);
            gpsBtn = (CheckBox) findViewById(R.id.gpsBtn);
            wifiBtn = (CheckBox) findViewById(R.id.wifiBtn);
            dataBtn = (CheckBox) findViewById(R.id.dataBtn);

            clearMemoryAmount = (TextView) findViewById(R.id.clearMemoryAmount);
            saving_batteryTxt = (TextView) findViewById(R.id.saving_batteryTxt);
            brightnessTxt = (TextView) findViewById(R.id.brightnessTxt);
            bluetoothTxt = (TextView) findViewById(R.id.bluetoothTxt);
            gpsTxt = (TextView) findViewById(R.id.gpsTxt);
            wifiTxt = (TextView) findViewById(R.id.wifiTxt);
            dataTxt = (TextView) findViewById(R.id.dataTxt);
            // savingTimeLevel may still be {0, 0} here; slidRightInListener sets this text again
            // with the computed values.
            saving_batteryTxt.setText(getSavingTxt(savingTimeLevel));
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * The listener's onAnimationStart fires at the very start of showFastStartAnimation, before
     * inflation, so it fires even when that call then returns false.
     */
    public void setOnAnimationListener(OnAnimationListener listener) {
        this.mListener = listener;
    }

    public interface OnAnimationListener {

        public void onAnimationStart();

        public void onAnimationEnd();
    }

    /**
     * Snapshot of module states taken by initHardModuleState; startSavingMode decides from these
     * which modules to switch off, so they must be set before the ring animation starts.
     */
    private boolean isGPSOpen = false;
    private boolean isGPRSOpen = false;
    private boolean isWifiOpen = false;
    private boolean isBlueToothOpen = false;

    /**
     * Checks each module's box and shows its label with ON in blue_normal or OFF in
     * clearMemoryGreen; brightness shows the raw value from BrightnessTools in the off colour. OFF
     * rows and the brightness row also get the right_icon drawable.
     */
    private void initHardModuleState() {
        isGPSOpen = Util.isGPSOPen(mContext);
        isGPRSOpen = Util.isGPRSOpen(mContext);
        isWifiOpen = Util.isWifiOpen(mContext);
        isBlueToothOpen = Util.isBlutToothOpen(mContext);

        int screenBrightness = BrightnessTools.getScreenBrightness(mContext);
        brightnessTxt.setText(getCheckBoxTxt(new String[]{"Brightness", screenBrightness + ""}, false));
        brightnessTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_icon, 0);

        if (isGPSOpen) {
            gpsBtn.setChecked(true);
            gpsTxt.setText(getCheckBoxTxt(new String[]{"GPS", "ON"}, isGPSOpen));
        } else {
            gpsBtn.setChecked(false);
            gpsTxt.setText(getCheckBoxTxt(new String[]{"GPS", "OFF"}, isGPSOpen));
            gpsTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_icon, 0);
        }

        if (isGPRSOpen) {
            dataBtn.setChecked(true);
            dataTxt.setText(getCheckBoxTxt(new String[]{"DATA", "ON"}, isGPRSOpen));
        } else {
            dataBtn.setChecked(false);
            dataTxt.setText(getCheckBoxTxt(new String[]{"DATA", "OFF"}, isGPRSOpen));
            dataTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_icon, 0);
        }

        if (isWifiOpen) {
            wifiBtn.setChecked(true);
            wifiTxt.setText(getCheckBoxTxt(new String[]{"Wi-fi", "ON"}, isWifiOpen));
        } else {
            wifiBtn.setChecked(false);
            wifiTxt.setText(getCheckBoxTxt(new String[]{"Wi-fi", "OFF"}, isWifiOpen));
            wifiTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_icon, 0);
        }

        if (isBlueToothOpen) {
            bluetoothBtn.setChecked(true);
            bluetoothTxt.setText(getCheckBoxTxt(new String[]{"Bluetooth", "ON"}, isBlueToothOpen));
        } else {
            bluetoothBtn.setChecked(false);
            bluetoothTxt.setText(getCheckBoxTxt(new String[]{"Bluetooth", "OFF"}, isBlueToothOpen));
            bluetoothTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_icon, 0);
        }
    }

    /**
     * Bound to the looper of the thread that builds the controller, so view updates happen there
     * rather than on the toggling task. Messages 1 to 4 stand for GPS, data, Wi-Fi and Bluetooth;
     * each re-reads the real state and flips the row to OFF only if the module really is off,
     * leaving it ON otherwise.
     */
    private Handler hartModuleHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // release nulls mContext, so a check still queued after release does nothing.
            if (mContext != null) {

                if (msg.what == 1) {

                    if (!Util.isGPSOPen(mContext)) {
                        gpsBtn.setChecked(false);
                        gpsTxt.setText(getCheckBoxTxt(new String[]{"GPS", "OFF"}, false));
                        gpsTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_icon, 0);
                    }
                }

                if (msg.what == 2) {
                    if (!Util.isGPRSOpen(mContext)) {
                        dataBtn.setChecked(false);
                        dataTxt.setText(getCheckBoxTxt(new String[]{"DATA", "OFF"}, false));
                        dataTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_icon, 0);
                    }
                }

                if (msg.what == 3) {
                    if (!Util.isWifiOpen(mContext)) {
                        wifiBtn.setChecked(false);
                        wifiTxt.setText(getCheckBoxTxt(new String[]{"Wi-fi", "OFF"}, false));
                        wifiTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_icon, 0);
                    }
                }

                if (msg.what == 4) {
                    if (!Util.isBlutToothOpen(mContext)) {
                        bluetoothBtn.setChecked(false);
                        bluetoothTxt.setText(getCheckBoxTxt(new String[]{"Bluetooth", "OFF"}, false));
                        bluetoothTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_icon, 0);
                    }
                }
            }
        }
    };

    /**
     * Tied to the ring rotation: its start launches startSavingMode, and its end, brought about
     * once delayAnimationRunnable sets repeat count 0, posts onClearMemoryFinish to begin the
     * slide sequence.
     */
    private Animation.AnimationListener circleAnimListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            startSavingMode();

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mHandler.post(onClearMemoryFinish);
        }
    };

    /**
     * Hands the switching to TaskExecutor. GPS and Bluetooth go off in SAVINGMODE or SUPERMODE,
     * mobile data and Wi-Fi only in SUPERMODE, and a missing saveMode counts as NORMALMODE, which
     * switches nothing. Each module has its own try, so one failing toggle does not stop the rest;
     * a toggle that throws skips its own state check and preference write.
     */
    private void startSavingMode() {
        TaskExecutor.executeTask(new Runnable() {

            @Override
            public void run() {

                try {
                    if (isGPSOpen && (Prefs.getSharedPreferences().getInt("saveMode", CalculateBatterySaveUtil.NORMALMODE) == CalculateBatterySaveUtil.SAVINGMODE || Prefs.getSharedPreferences().getInt("saveMode", CalculateBatterySaveUtil.NORMALMODE) == CalculateBatterySaveUtil.SUPERMODE)) {
                        Util.toggleGPSModule(mContext, false);
                        // The 500 ms delay lets the toggle act before hartModuleHandler re-reads
                        // the state and updates the row.
                        hartModuleHandler.sendEmptyMessageDelayed(1, 500);
                        // Records that GPS was on before this run turned it off.
                        Prefs.putObj(GPS_LAST_STATE, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (isGPRSOpen && (Prefs.getSharedPreferences().getInt("saveMode", CalculateBatterySaveUtil.NORMALMODE) == CalculateBatterySaveUtil.SUPERMODE)) {
                        Util.toggleGPRS(mContext, false);
                        hartModuleHandler.sendEmptyMessageDelayed(2, 500);
                        Prefs.putObj(GPRS_LAST_STATE, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (isWifiOpen && (Prefs.getSharedPreferences().getInt("saveMode", CalculateBatterySaveUtil.NORMALMODE) == CalculateBatterySaveUtil.SUPERMODE)) {
                        Util.toggleWifi(mContext, false);
                        hartModuleHandler.sendEmptyMessageDelayed(3, 500);
                        Prefs.putObj(WIFI_LAST_STATE, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (isBlueToothOpen && (Prefs.getSharedPreferences().getInt("saveMode", CalculateBatterySaveUtil.NORMALMODE) == CalculateBatterySaveUtil.SAVINGMODE || Prefs.getSharedPreferences().getInt("saveMode", CalculateBatterySaveUtil.NORMALMODE) == CalculateBatterySaveUtil.SUPERMODE)) {
                        Util.toggleBlueTooth(mContext, false);
                        hartModuleHandler.sendEmptyMessageDelayed(4, 500);
                        Prefs.putObj(BT_LAST_STATE, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取带不同颜色的备注文字
     *
     * @param isOn 是否处于打开状态
     */
    private SpannableStringBuilder getCheckBoxTxt(String[] txt, boolean isOn) {
        // Builds "label  value  " with two spaces after each part, the label in text_color_5 and
        // the value in blue_normal when isOn, else clearMemoryGreen. txt needs at least two
        // entries; any failure, including a shorter array, is swallowed and null is returned.
        SpannableStringBuilder builder = null;
        try {
            TextStyle.StyleParams labelStyle = new TextStyle.StyleParams();
            labelStyle.characterStyles = new CharacterStyle[]{TextStyle.getTextColorStyle(mContext.getResources().getColor(R.color.text_color_5))};
            labelStyle.text = txt[0] + "  ";

            TextStyle.StyleParams valueStyle = new TextStyle.StyleParams();
            if (isOn) {
                valueStyle.characterStyles = new CharacterStyle[]{TextStyle.getTextColorStyle(mContext.getResources().getColor(R.color.blue_normal))};
            } else {
                valueStyle.characterStyles = new CharacterStyle[]{TextStyle.getTextColorStyle(mContext.getResources().getColor(R.color.clearMemoryGreen))};
            }
            valueStyle.text = txt[1] + "  ";
            builder = TextStyle.getTextWithStyle(labelStyle, valueStyle);
        } catch (Exception e) {
        }
        return builder;
    }

    /**
     * 获取待加速电量文案
     */
    private SpannableStringBuilder getSavingTxt(int[] time) {

        // Joins five styled parts, numbers in clearMemoryRed and words in clearMemoryGreen; for
        // time {2, 15} the text reads "Extend 2h 15min battery use". time needs at least two
        // entries.
        TextStyle.StyleParams payAccountStyle = new TextStyle.StyleParams();
        payAccountStyle.characterStyles = new CharacterStyle[]{TextStyle.getTextColorStyle(mContext.getResources().getColor(R.color.clearMemoryGreen))};
        payAccountStyle.text = "Extend ";

        TextStyle.StyleParams moneyStyle = new TextStyle.StyleParams();
        moneyStyle.characterStyles = new CharacterStyle[]{TextStyle.getTextColorStyle(mContext.getResources().getColor(R.color.clearMemoryRed))};
        moneyStyle.text = "" + time[0];

        TextStyle.StyleParams moneyAccountStyle = new TextStyle.StyleParams();
        moneyAccountStyle.characterStyles = new CharacterStyle[]{TextStyle.getTextColorStyle(mContext.getResources().getColor(R.color.clearMemoryGreen))};
        moneyAccountStyle.text = "h ";

        TextStyle.StyleParams scoreStyle = new TextStyle.StyleParams();
        scoreStyle.characterStyles = new CharacterStyle[]{TextStyle.getTextColorStyle(mContext.getResources().getColor(R.color.clearMemoryRed))};
        scoreStyle.text = "" + time[1];

        TextStyle.StyleParams scoreAccountStyle = new TextStyle.StyleParams();
        scoreAccountStyle.characterStyles = new CharacterStyle[]{TextStyle.getTextColorStyle(mContext.getResources().getColor(R.color.clearMemoryGreen))};
        scoreAccountStyle.text = "min battery use";

        return TextStyle.getTextWithStyle(payAccountStyle, moneyStyle, moneyAccountStyle, scoreStyle, scoreAccountStyle);
    }

    /**
     * Posted to mHandler from the ring's end callback; slides the saving-battery frame off to the
     * left, and slidLeftOutListener continues the chain when that slide ends.
     */
    private Runnable onClearMemoryFinish = new Runnable() {

        @Override
        public void run() {

            saving_battery_FrameLayout.startAnimation(getLeftSlidingOutAnmitation());

        }
    };

    /**
     * 渐褪结束后显示完成并启动原地渐现动画
     */
    private Animation.AnimationListener FadeOutListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            clearMemoryAmount.setText("Finish");

            Animation myAnimation_Alpha = new AlphaAnimation(0.0f, 1.0f);

            myAnimation_Alpha.setDuration(1000);
            myAnimation_Alpha.setFillAfter(true);
            myAnimation_Alpha.setStartOffset(100);
            clearMemoryAmount.startAnimation(myAnimation_Alpha);
            // 设置渐现监听
            myAnimation_Alpha.setAnimationListener(FadeInListener);

        }
    };

    /**
     * 启动右侧进入动画
     */
    private Animation.AnimationListener slidLeftOutListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {

            // Setting GONE once the slide ends drops the frame's space from the layout before the
            // relative layout slides in from the right.
            saving_battery_FrameLayout.setVisibility(View.GONE);
            saving_battery_RelativeLayout.startAnimation(getRightSlidingInAnmitation());
        }
    };

    /**
     * 右侧进入动画结束后延时打开应用
     */
    private Animation.AnimationListener slidRightInListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            // Made visible as the slide starts so it is seen moving in; the battery text is
            // refreshed with the values computed in showFastStartAnimation.
            saving_battery_RelativeLayout.setVisibility(View.VISIBLE);

            saving_batteryTxt.setText(getSavingTxt(savingTimeLevel));
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Re-reads brightness so the row shows the current value, then waits 500 ms before
            // launching.
            int brightness = BrightnessTools.getScreenBrightness(mContext);

            brightnessTxt.setText(getCheckBoxTxt(new String[]{"Brightness", brightness + ""}, false));
            mHandler.postDelayed(openAppRunnable, 500);

        }
    };

    /**
     * 原地渐现结束后启动左侧移出动画
     */
    private Animation.AnimationListener FadeInListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // 左侧移出消失
            saving_battery_FrameLayout.startAnimation(getLeftSlidingOutAnmitation());

        }
    };

    /**
     * Last step of the chain: asks the application's heartbeat handler for message 0 in 2000 ms,
     * stores the package id, launches it with Util.startApp and finishes the activity, so
     * mActivity must still be set when this runs.
     */
    private Runnable openAppRunnable = new Runnable() {

        @Override
        public void run() {
            BrivoViaApplication.getInstance().globalHeartBeatHandler.sendEmptyMessageDelayed(0, 2000);

            Prefs.putObj(OPEN_APP_ID, openPakageId);
            Util.startApp(mContext, openPakageId);
            mActivity.finish();

        }
    };

    /**
     * 左侧划出的动画
     */
    private Animation getLeftSlidingOutAnmitation() {

        // Moves from x offset 0 to minus the screen width over 400 ms, e.g. 0 to -1080 on a
        // 1080-pixel-wide display; fill-after keeps the view off screen, and slidLeftOutListener
        // is attached.
        Animation animation = new TranslateAnimation(0, 0 - mContext.getResources().getDisplayMetrics().widthPixels, 0, 0);
        animation.setDuration(400);// 设置动画持续时间
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setAnimationListener(slidLeftOutListener);
        return animation;
    }

    /**
     * 右侧划入的动画
     */
    private Animation getRightSlidingInAnmitation() {

        // Mirror of the left slide: starts one screen width to the right, ends at 0 and eases in
        // and out, with slidRightInListener attached.
        Animation animation = new TranslateAnimation(0 + mContext.getResources().getDisplayMetrics().widthPixels, 0, 0, 0);
        animation.setDuration(400);// 设置动画持续时间
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setAnimationListener(slidRightInListener);
        return animation;
    }

    /**
     * 转圈圈动画结束前改为减速
     */
    private Runnable delayAnimationRunnable = new Runnable() {

        @Override
        public void run() {
            // Repeat count 0 with a 2000 ms decelerating interpolator lets the running rotation
            // finish in one slow last turn, which fires circleAnimListener.onAnimationEnd;
            // fill-after holds the final angle.
            circleAnim.setDuration(2000);
            circleAnim.setRepeatCount(0);
            circleAnim.setFillAfter(true);
            circleAnim.setInterpolator(new DecelerateInterpolator());
        }
    };

    /**
     * 显示加速动画
     *
     * @return true or false
     */
    public boolean showFastStartAnimation(String openPackageId) {
        // Stored for openAppRunnable, which launches this package at the end of the chain.
        this.openPakageId = openPackageId;

        if (this.mListener != null) this.mListener.onAnimationStart();

        // The first call inflates the stub; later calls reuse the views and only show the root
        // again, since the stub is gone after inflation.
        if (this.rootLayout == null) {
            boolean isSuccess = this.initFaststartLayout();
            if (!isSuccess) return false;
        } else {
            rootLayout.setVisibility(View.VISIBLE);
        }

        // Must run before the ring starts, because the ring's start callback reads the module
        // flags this sets.
        this.initHardModuleState();

        // The listener is attached before startAnimation so its start callback is not missed.
        circleAnim = AnimationUtils.getCycleRotate();
        circleAnim.setAnimationListener(circleAnimListener);
        rotateRing.startAnimation(circleAnim);

        // Per-run reset: the app list sets the tick count, while progress and periodTime restart
        // at 0 and 500 ms.
        this.list = getRunningAppNameAndIcon(mActivity);
        progress = 0;
        periodTime = 500;
        // The readings taken before and after clearMemory give the amount freed.
        beforeClear = Util.getAvailMemory(mContext);

        Util.clearMemory(mContext);

        long afterClear = Util.getAvailMemory(mContext);
        if (random == null) random = new Random();

        // Memory really freed is used only above 25 MB; otherwise a random 15 to 24 is shown. For
        // example, 800 before and 810 after frees 10, so the figure becomes 15 to 24.
        long clearMemorySize = afterClear - beforeClear > 25 ? afterClear - beforeClear : random.nextInt(10) + 15;
        // Splits the freed amount over the ticks, e.g. 40 over 8 apps gives 5; an empty list or a
        // quotient of 0 or 1 becomes 2 so the counter still moves.
        increase = list.isEmpty() ? 0 : clearMemorySize / list.size();
        increase = (increase == 0 || increase == 1) ? 2 : increase;

        // Fraction of the prior available memory that was freed, e.g. 40 of 800 gives 0.05; stored
        // in preferences and fed to the saving-time estimate along with powerLevel and the saved
        // mode.
        float percentage = (float) clearMemorySize / beforeClear;
        Prefs.putObj(GameBoosterUIController2.MEMORY_LAST_CLEAR_STATE, percentage);

        int[] timeArray = CalculateBatterySaveUtil.getSavingTimeArray(powerLevel, Prefs.getSharedPreferences().getInt("saveMode", CalculateBatterySaveUtil.NORMALMODE), percentage);
        // A null estimate keeps the previous hours and minutes.
        if (timeArray != null) {
            savingTimeLevel[0] = timeArray[0];
            savingTimeLevel[1] = timeArray[1];
        }

        // Worker loop that paces the counter: each pass sleeps periodTime minus 100 ms, posts
        // message 1 with the current progress, then lets setPeroidTime adjust the pace. It stops
        // when progress reaches the list size, when isBack is set or when release empties the
        // list, and always ends with arg1 equal to list size plus 1, which MyHandler treats as the
        // end.
        TaskExecutor.executeTask(new Runnable() {

            @Override
            public void run() {
                while (progress < list.size() && !isBack) {
                    try {
                        Thread.sleep(periodTime - 100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = progress++;
                    mHandler.sendMessage(msg);
                    setPeroidTime(progress);
                }
                // With an empty list this is the only message sent, so the wind-down starts at
                // once.
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                msg.arg1 = list.size() + 1;
                mHandler.sendMessage(msg);
            }
        });
        return true;
    }

    /**
     * 设置加载动画延时的时间
     *
     * @param position 当前动画加载到的位置
     */
    private void setPeroidTime(int position) {
        // Traced from 500 ms: tick 1 resets to 300, ticks 2 to 7 subtract 33 each down to 102, and
        // tick 8 onward resets to 300, so the sleeps run 400, 200, 167, 134, 101, 68, 35, 2, then
        // 200 each. The floor of 102 keeps the sleep time positive.
        if (position >= 2 && position < 8) {
            periodTime -= 33;
        } else {
            periodTime = 300;
        }
    }

    /**
     * Receives the worker's ticks on the looper of the constructing thread; after setBack(true) it
     * ignores them, so the wind-down never starts.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (isBack) break;
                    int progress = msg.arg1;
                    if (progress < list.size()) {
                        // The value is increase times the tick plus a random fraction, cut to one
                        // decimal as text: increase 5 at tick 3 with fraction 0.42 gives "15.42",
                        // shown as "15.4 Mb".
                        String total = (increase * progress + random.nextFloat()) + "";
                        clearMemoryAmount.setText(total.subSequence(0, total.indexOf(".") + 2) + " Mb");
                    } else {
                        // Any arg1 at or above the list size, in practice the final list size plus
                        // 1, schedules delayAnimationRunnable after the current periodTime.
                        mHandler.postDelayed(delayAnimationRunnable, periodTime);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Empties the list so the worker loop ends at its next check, drops queued module checks 1 to
     * 4 and nulls the activity and context; afterwards hartModuleHandler ignores any late message.
     */
    public void release() {
        this.list.clear();
        this.mHandler.removeMessages(0);

        try {
            for (int i = 1; i <= 4; i++) {
                hartModuleHandler.removeMessages(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.mActivity = null;
        this.mContext = null;
    }

    private MyHandler mHandler = new MyHandler();

    /**
     * Set from outside through setBack; read by the worker loop and by MyHandler.
     */
    private boolean isBack;

    private String openPakageId;

    /**
     * Searches the whole activity window, not only rootLayout.
     */
    private View findViewById(int id) {
        return mActivity.findViewById(id);
    }

    /**
     * Collects AppInfo for running processes with importance above 100, that is less important
     * than foreground, skipping this app's own process. The process name is used as a package
     * name, so names that are not installed packages throw NameNotFoundException and are skipped,
     * as are null AppInfo results; a null process list yields an empty list.
     */
    public List<AppInfo> getRunningAppNameAndIcon(Context pContext) {
        List<AppInfo> tmpList = new ArrayList<AppInfo>();
        ActivityManager am = (ActivityManager) pContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
        if (procList != null) {
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : procList) {

                if (appProcessInfo == null) continue;

                if (appProcessInfo.importance > 100 && !appProcessInfo.processName.equals(pContext.getPackageName())) {

                    try {
                        PackageInfo pInfo = pContext.getPackageManager().getPackageInfo(appProcessInfo.processName, 0);
                        AppInfo tmpAppInfo = Util.getAppInfo(pContext, pInfo);
                        if (tmpAppInfo != null) tmpList.add(tmpAppInfo);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
            }
        }

        return tmpList;
    }

    /**
     * Setting true stops the counter loop and makes MyHandler ignore ticks, so
     * delayAnimationRunnable is never posted and the launch chain does not start from the counter.
     */
    public void setBack(boolean isBack) {
        this.isBack = isBack;
    }

    /**
     * Must be called before showFastStartAnimation for the level to reach the saving-time
     * estimate.
     */
    public void setPowerLevel(int level) {
        this.powerLevel = level;
    }
}
