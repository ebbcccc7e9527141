/*
 * Renders one row of an app list in one of two modes: upgrade mode, filled from an
 * UpgradableAppInfo, and installed mode, filled from an AppInfo. Each setAppData overload fills
 * the shared name, icon, version and size views, shows either the update or the launch button, and
 * stores its mode in mOperationStatus. showOperationPad later reads that mode to pick which
 * sub-pad to show. Taps on update, more_new, more_ignore and more_detail go to the item button
 * listener together with the group and child positions set beforehand. Launch and uninstall are
 * handled here and use the AppInfo kept by the installed-mode overload.
 */
package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.imageload.AppIconLoader;
import com.brivovia.gamecenter.listener.OnItemButtonClickListener;
import com.brivovia.gamecenter.model.AppInfo;
import com.brivovia.gamecenter.model.UpgradableAppInfo;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gpndbooster.R;

import java.io.File;

public class FileManagerListItemView extends LinearLayout implements View.OnClickListener {

    private ImageView appIcon;
    private TextView appName;
    private TextView appVersion;
    private TextView appSize;
    private ImageView expandButton;
    private Button btnUpdate, btnLaunch;
    private LinearLayout mOperationPadGroup;
    private LinearLayout mOperationPad1, mOperationPad2;

    /**
     * These are the values of mOperationStatus: UPGRADE makes showOperationPad show
     * mOperationPad1, and INSTALL makes it show mOperationPad2.
     */
    private static final int OPERATE_STATUS_UPGRADE = 1;
    private static final int OPERATE_STATUS_INSTALL = 2;

    private AppInfo mAppInfo;
    private DownloadService mDownloadService;
    /**
     * The positions are only handed back to the listener so it can locate the item. They keep
     * their last value, so a reused row needs fresh ones before it is tapped.
     */
    private int mGroupPosition;
    private int mChildPosition;
    /**
     * This stays 0 until a setAppData overload runs. With 0, neither case in showOperationPad
     * matches, so both sub-pads keep their layout visibility when the group is shown.
     */
    private int mOperationStatus;
    private OnItemButtonClickListener mOnItemButtonClickListener;

    public void setChildPosition(int position) {
        mChildPosition = position;
    }

    public void setGroupPosition(int groupPosition) {
        mGroupPosition = groupPosition;
    }

    public void setmOnItemButtonClickListener(OnItemButtonClickListener mOnItemButtonClickListener) {
        this.mOnItemButtonClickListener = mOnItemButtonClickListener;
    }

    public FileManagerListItemView(Context context) {
        this(context, null);
    }

    public FileManagerListItemView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    private void init() {
        // view
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this LinearLayout and the
        // findViewById calls below can find them.
        layoutInflater.inflate(R.layout.file_manager_list_item_view, this, true);

        appIcon = (ImageView) findViewById(R.id.app_icon);
        appName = (TextView) findViewById(R.id.app_name);
        appVersion = (TextView) findViewById(R.id.app_version);
        appSize = (TextView)findViewById(R.id.app_size);

        expandButton = (ImageView) findViewById(R.id.expand);

        findViewById(R.id.more_detail).setOnClickListener(this);
        findViewById(R.id.more_uninstall).setOnClickListener(this);

        // operation pad
        btnUpdate = (Button) findViewById(R.id.update_btn);
        btnLaunch = (Button) findViewById(R.id.launch_btn);
        btnUpdate.setOnClickListener(this);
        btnLaunch.setOnClickListener(this);

        mOperationPadGroup = (LinearLayout) findViewById(R.id.download_operate_pad);

        mOperationPad1 = (LinearLayout) findViewById(R.id.download_operate_layout1);
        // operation pad 1
        findViewById(R.id.more_new).setOnClickListener(this);
        findViewById(R.id.more_ignore).setOnClickListener(this);

        mOperationPad2 = (LinearLayout) findViewById(R.id.download_operate_layout2);
        // The download service is fetched once per view. Only the upgrade overload uses it, to
        // fill in a missing download record.
        mDownloadService = BrivoViaApplication.getInstance().getBoundDownloadService();
    }

    public void setAppData(final UpgradableAppInfo info) {
        if (info == null) {
            return;
        }
        // The record is looked up by package and version code and written back onto the info
        // object, so later binds of the same object skip the lookup.
        if (info.download_record == null) {
            info.download_record = mDownloadService.getDownloadRecord(info.pkg, info.version_code);
        }

        appName.setText(info.label);
        appIcon.setImageDrawable(info.icon);
        // Builds "v<old> | v<new>" with only the new part coloured. For old 1.2 and new 1.3 the
        // text is "v1.2 | v1.3", and the span covers all 4 characters of "v1.3", because append
        // keeps the span set on ss.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append("v").append(info.old_version_name).append(" | ");

        String text = "v" + info.version_name;
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dark_red)), 0, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(ss);

        appVersion.setText(sb);
        appSize.setText(Util.getFileSizeStr(info.size));

        // showOperationPad reads this later to show pad 1.
        mOperationStatus = OPERATE_STATUS_UPGRADE;

        btnLaunch.setVisibility(View.GONE);
        btnUpdate.setVisibility(View.VISIBLE);
    }

    /**
     * The AppInfo is kept in mAppInfo because openApp and the uninstall branch of onClick read it.
     * The icon is requested from AppIconLoader by package name, not taken from a drawable.
     */
    public void setAppData(AppInfo appInfo) {
        mAppInfo = appInfo;
        appName.setText(appInfo.getAppName());
        AppIconLoader.getInstance(getContext()).displayImage(appInfo.getPackageName(), appIcon);
        appVersion.setText("V" + appInfo.getVersionName());
        appSize.setText(getAppSize(appInfo.getAppPath()));

        btnLaunch.setVisibility(View.VISIBLE);
        btnUpdate.setVisibility(View.GONE);

        mOperationStatus = OPERATE_STATUS_INSTALL;
    }
    /* 应用大小 */
    public String getAppSize(String appPath){
        // File.length() returns 0 for a path that does not exist or cannot be read, so such an app
        // shows the size string Util gives for 0.
        return Util.getFileSizeStr(new File(appPath).length());
    }

    /**
     * A backtick-separated stat "btn_open`fm`<package>`<name>" is recorded before the app is
     * started.
     */
    private void openApp() {
        String packageName = mAppInfo.getPackageName();

        // 统计点击
        BrivoViaApplication.getInstance().addStat(
                "btn_open`fm`" + packageName + "`" + mAppInfo.getAppName());

        // 打开应用
        Util.startApp(getContext(), packageName);
    }

    @Override
    public void onClick(View v) {
        // The four ids that forward to the listener pass the same view, so the listener tells them
        // apart by v.getId().
        switch (v.getId()) {
            // 立即升级
            case R.id.update_btn:
                if (mOnItemButtonClickListener != null) {
                    mOnItemButtonClickListener.OnItemButtonClick(v, mGroupPosition, mChildPosition);
                }
                break;
            // 打开应用
            case R.id.launch_btn:
                openApp();
                break;
            // 暂不更新
            case R.id.more_new:
                if (mOnItemButtonClickListener != null) {
                    mOnItemButtonClickListener.OnItemButtonClick(v, mGroupPosition, mChildPosition);
                }
                break;
            case R.id.more_ignore:
                if (mOnItemButtonClickListener != null) {
                    mOnItemButtonClickListener.OnItemButtonClick(v, mGroupPosition, mChildPosition);
                }
                break;
            // 更多一详情
            case R.id.more_detail:
                if (mOnItemButtonClickListener != null) {
                    mOnItemButtonClickListener.OnItemButtonClick(v, mGroupPosition, mChildPosition);
                }
                break;
            // 更多一卸载
            case R.id.more_uninstall:
                // The uninstall stat leaves its third field empty and puts the app name last. The
                // package name itself is then handed to Util.startUninstall.
                BrivoViaApplication.getInstance().addStat(
                        "btn_uninstall`fm``" + mAppInfo.getAppName());
                Util.startUninstall(getContext(), mAppInfo.getPackageName());
                break;
        }
    }

    /**
     * When shown, the arrow switches to expand_off_red and the sub-pad follows the stored mode.
     * When hidden, only the group and the arrow change. The sub-pad visibilities stay as they were
     * and are set again on the next show.
     */
    public void showOperationPad(boolean isShow) {

        if (isShow) {
            mOperationPadGroup.setVisibility(View.VISIBLE);
            expandButton.setImageDrawable(getContext().getResources().getDrawable(
                    R.drawable.expand_off_red));
            switch (mOperationStatus) {
                case OPERATE_STATUS_UPGRADE:
                    mOperationPad1.setVisibility(View.VISIBLE);
                    mOperationPad2.setVisibility(View.GONE);

                    break;
                case OPERATE_STATUS_INSTALL:
                    mOperationPad1.setVisibility(View.GONE);
                    mOperationPad2.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            mOperationPadGroup.setVisibility(View.GONE);
            expandButton.setImageDrawable(getContext().getResources().getDrawable(
                    R.drawable.expand_on_red));
        }
    }
}
