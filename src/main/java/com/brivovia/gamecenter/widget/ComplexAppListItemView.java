/*
 * Shows one download entry as a list row: app name, icon, status texts, a progress bar and one
 * action button whose label and behavior follow the record's numeric state. setAppData stores the
 * DownloadRecord and renders it through updateViewForDownloadState, which also picks mButtonState.
 * Download-service callbacks whose package name and version code match the stored record change
 * its state and re-render through that same method. A click on the action button dispatches on
 * mButtonState to pause, resume, open or install, and the delete control cancels the task; both
 * then notify the optional item listener with the group and child positions.
 */
package com.brivovia.gamecenter.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.listener.OnItemButtonClickListener;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.task.CheckAndInstall;
import com.brivovia.gamecenter.util.DialogUtil;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.common.ViewCompat;
import com.brivovia.gpndbooster.R;

/**
 * Row view for one DownloadRecord. It registers for download callbacks at construction and when
 * attached to the window, and unregisters when detached from the window.
 */
public class ComplexAppListItemView extends LinearLayout implements
        DownloadService.DownloadStateChangeCallback, View.OnClickListener {

    /**
     * Values stored in mButtonState by updateViewForDownloadState and switched on in onClick. The
     * field starts at 0, which matches none of them, so the action button does nothing until
     * setAppData has run.
     */
    protected static final int BUTTON_STATE_INSTALL = 4;
    protected static final int BUTTON_STATE_OPEN = 3;
    protected static final int BUTTON_STATE_RESUME = 2;
    protected static final int BUTTON_STATE_STOP = 1;
    private FragmentActivity mActivity;
    /**
     * 状态文字控件组合
     */
    private View mStatusTextGroup;
    /**
     * 下载状态信息1
     */
    private TextView mStatusTextView1;
    /**
     * 下载状态信息2
     */
    private TextView mStatusTextView2;
    /**
     * 下载成功/下载完成
     */
    private TextView mStatusSucceeded;
    /**
     * 下载失败
     */
    private TextView mStatusFailured;
    /**
     * 下载进度条
     */
    private ProgressBar mProgressBar;
    /**
     * 应用图标
     */
    private RoundedImageView mAppIconView;
    /**
     * 应用名称
     */
    private TextView mAppNameView;

    /**
     * Optional; when set, onClick reports every click that passes its null checks, including the
     * delete control, with mGroupPosition and mChildPosition.
     */
    private OnItemButtonClickListener mOnItemButtonClickListener;

    /**
     * 下载操作按钮,(停止/继续/打开/安装)
     */
    private Button mFunctionButton;
    /**
     * 操作功能面板
     */
    private LinearLayout mOperationPadGroup;
    /**
     * 当前下载按钮状态
     */
    private int mButtonState;
    /**
     * Looked up once in init and never reassigned; if the application has no bound service at that
     * moment it stays null and onClick ignores every click on this row.
     */
    private DownloadService mDownloadService;
    /**
     * Last continue-download confirmation shown by resumeTask, kept so a repeated resume or
     * detaching from the window can dismiss it.
     */
    private Dialog mConfirmDialog = null;
    /**
     * Row coordinates within a grouped list; used only as arguments to the item listener.
     */
    private int mChildPosition;

    private int mGroupPosition;
    /**
     * 下载的App信息
     */
    private DownloadRecord mDownloadRecord;

    /**
     * Passed unchanged to CheckAndInstall by installApp, including the install started by
     * onComplete, so set it before the row can see a completed download.
     */
    public void setActivity(FragmentActivity activity) {
        this.mActivity = activity;
    }

    public void setChildPosition(int childPosition) {
        this.mChildPosition = childPosition;
    }

    public void setGroupPosition(int groupPosition) {
        this.mGroupPosition = groupPosition;
    }

    public void setmOnItemButtonClickListener(
            OnItemButtonClickListener mOnItemButtonClickListener) {
        this.mOnItemButtonClickListener = mOnItemButtonClickListener;
    }

    public ComplexAppListItemView(Context context) {
        this(context, null);
    }

    public ComplexAppListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * 查找布局文件控件
     */
    private void init() {
        // Inflating with attachToRoot true adds the layout's children directly under this
        // LinearLayout, so the findViewById calls below search them.
        LayoutInflater.from(getContext()).inflate(
                R.layout.complex_app_list_item_view, this, true);
        mFunctionButton = (Button) findViewById(R.id.down_btn);
        mFunctionButton.setOnClickListener(this);
        mAppIconView = (RoundedImageView) findViewById(R.id.app_icon);
        mAppNameView = (TextView) findViewById(R.id.app_name);

        mStatusTextGroup = findViewById(R.id.status_text_group);
        mStatusTextView1 = (TextView) findViewById(R.id.status_text1);
        mStatusTextView2 = (TextView) findViewById(R.id.status_text2);
        mStatusSucceeded = (TextView) findViewById(R.id.status_succeeded);
        mStatusFailured = (TextView) findViewById(R.id.status_failured);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mOperationPadGroup = (LinearLayout) findViewById(R.id.download_operate_pad);

        findViewById(R.id.more_delete).setOnClickListener(this);
        mDownloadService = BrivoViaApplication.getInstance().getBoundDownloadService();
        // Registering here as well as in onAttachedToWindow lets the row receive callbacks before
        // it is attached.
        DownloadService.registerDownloadStateChangeCallback(this);

    }

    /**
     * Shows the operation pad and hides the divider, or the reverse; exactly one of the two is
     * visible afterwards.
     */
    public void showOperationPad(boolean isShow) {

        if (isShow) {
            mOperationPadGroup.setVisibility(View.VISIBLE);
            findViewById(R.id.divder1).setVisibility(View.GONE);
        } else {
            mOperationPadGroup.setVisibility(View.GONE);
            findViewById(R.id.divder1).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置应用信息等
     *
     * @param data
     */
    public void setAppData(DownloadRecord data) {
        // The record object is kept, not copied, and the callbacks below write state, length and
        // byte counts into it, so the caller's instance sees those changes.
        mDownloadRecord = data;
        this.mAppNameView.setText(data.appName);
        updateViewForDownloadState(data);
        VolleyImageLoaderUitl.getInstance(getContext()).load(mAppIconView,data.appIconUrl);
    }

    /**
     * @param data
     * 更改不同下载状态下的控件显示
     */
    private void updateViewForDownloadState(DownloadRecord data) {
        // State 3 leads to install or installed, 1 and 0 to progress with a pause or wait button,
        // 2 to progress with a resume button, and 4 to the failure text with retry. Any other
        // value leaves every view and mButtonState unchanged. Each branch sets button visibility
        // explicitly because the installed case hides it and the same view may later show another
        // state.
        final int state = data.state;
        // 下载已经完成，安装,功能按钮不可见，
        if (state == 3) {

            showStatusText2();
            // A finished download counts as installed only when the installed versionCode equals
            // the record's; for example installed 12 and downloaded 13 falls through to
            // showDownloadSuccess, offering install again.
            if (Util.isAppInstalled(this.getContext(), data.pkgName)) {

                try {
                    int installVersion = this.getContext().getPackageManager()
                            .getPackageInfo(data.pkgName, 0).versionCode;
                    // 检测当前安装的是否为下载的最新版本
                    if (installVersion == data.versionCode) {
                        mStatusSucceeded.setText(R.string.installed);
                        setBackGroundDrawable(2);
                        mFunctionButton.setVisibility(View.GONE);
                        mButtonState = BUTTON_STATE_OPEN;
                        return;
                    } else {
                        showDownloadSuccess();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    showDownloadSuccess();
                }

            } else {

                showDownloadSuccess();
            }



        } else if (state == 1) {
            // 下载中
            showStatusText1();
            showProgressStatus(data);
            // 功能按钮可见，显示暂停
            mFunctionButton.setVisibility(View.VISIBLE);
            this.mFunctionButton.setText(R.string.pause);
            setBackGroundDrawable(3);
            // STOP makes the next click pause the task; the waiting state uses the same value.
            mButtonState = BUTTON_STATE_STOP;
        }else if(state==4){
            // 下载出错
            showStatusText3();
            // 功能按钮可见，显示重试
            mFunctionButton.setVisibility(View.VISIBLE);
            this.mFunctionButton.setText(R.string.retry);
            setBackGroundDrawable(1);
            // Retry after an error goes through the same resume path as a paused download,
            // including the network check in resumeTask.
            mButtonState = BUTTON_STATE_RESUME;
        }else if(state==0){
            // 等待下载
            showStatusText1();
            showProgressStatus(data);
            // Overwrites the percentage just written by showProgressStatus with the waiting label.
            mStatusTextView2.setText(R.string.waitting);
            // 功能按钮可见，显示等待
            mFunctionButton.setVisibility(View.VISIBLE);
            this.mFunctionButton.setText(R.string.waitting);
            setBackGroundDrawable(3);
            mButtonState = BUTTON_STATE_STOP;
        } else if(state==2){
            // 已暂停
            showStatusText1();
            showProgressStatus(data);
            // 功能按钮可见，显示继续
            mFunctionButton.setVisibility(View.VISIBLE);
            this.mFunctionButton.setText(R.string.resume);
            setBackGroundDrawable(3);
            mButtonState = BUTTON_STATE_RESUME;
        }

    }

    /**
     * Used for a finished download that is not installed, or whose installed version differs or
     * cannot be read; it makes the next click run installApp.
     */
    private void showDownloadSuccess() {
        mStatusSucceeded.setText(R.string.download_success);

        // 功能按钮可见，显示安装
        mFunctionButton.setVisibility(View.VISIBLE);
        mFunctionButton.setText(R.string.install);
        setBackGroundDrawable(2);
        mButtonState = BUTTON_STATE_INSTALL;
    }

    /**
     * The percentage uses long arithmetic, multiplying before dividing so small ratios do not
     * truncate to zero: 512 of 2048 bytes gives 51200 / 2048 = 25, shown as 25%. A total of zero
     * or less skips the division and shows 0%.
     */
    private void showProgressStatus(DownloadRecord data) {
        // 下载进度及状态信息
        if (data.getTotalFileLength() > 0) {
            mProgressBar.setProgress((int) (data.getTotalDownloadedBytes() * 100 / data
                            .getTotalFileLength()));
            mStatusTextView2.setText((int)(data.getTotalDownloadedBytes()*100/data.getTotalFileLength())+"%");
        } else {
            mProgressBar.setProgress(0);
            mStatusTextView2.setText("0%");
        }

        // The size line is written in every case, so an unknown total still shows the downloaded
        // amount over Util's text for the total.
        mStatusTextView1.setText(Util.getFileSizeStr(data
                .getTotalDownloadedBytes())
                + "/"
                + Util.getFileSizeStr(data.getTotalFileLength()));
    }

    /**
     * 显示状态文字
     */
    private void showStatusText1() {
        mStatusTextGroup.setVisibility(View.VISIBLE);
        mStatusFailured.setVisibility(View.GONE);
        mStatusSucceeded.setVisibility(View.GONE);
    }

    /**
     * 显示下载成功
     */
    private void showStatusText2() {
        mStatusTextGroup.setVisibility(View.GONE);
        mStatusFailured.setVisibility(View.GONE);
        mStatusSucceeded.setVisibility(View.VISIBLE);
    }

    /**
     * 显示下载错误
     */
    private void showStatusText3() {
        mStatusTextGroup.setVisibility(View.GONE);
        mStatusFailured.setVisibility(View.VISIBLE);
        mStatusSucceeded.setVisibility(View.GONE);
    }

    /**
     * Unlike onProgressUpdate and the other posted callbacks, this applies the change on the
     * calling thread; a matching record is forced to state 1 and given the reported length.
     */
    @Override
    public void onReceiveFileLength(String pkgName, int versionCode, long fileLength) {

        if (mDownloadRecord != null && mDownloadRecord.pkgName.equals(pkgName) && mDownloadRecord.versionCode == versionCode) {

            mDownloadRecord.state = 1;
            mDownloadRecord.setTotalFileLength(fileLength);
            updateViewForDownloadState(mDownloadRecord);
        }
    }

    @Override
    public void onProgressUpdate(final String pkgName, final int versionCode,
            final long downloadedBytes, final long fileLength) {
            // Posting runs the update on this view's message queue; the match check happens inside
            // the runnable, against whatever record is set when it runs.
            post(new Runnable() {
                @Override
                public void run() {
                    onProgressUpdateUI(pkgName, versionCode, downloadedBytes, fileLength);
                }
            });
    }

    private void onProgressUpdateUI(String pkgName, int versionCode, long downloadedBytes, long fileLength) {
        // Both package name and versionCode must match, so another version of the same app in a
        // different row is not touched. Any progress event also sets state 1, switching a waiting
        // or paused row to downloading.
        if (mDownloadRecord != null && mDownloadRecord.pkgName.equals(pkgName)
                && mDownloadRecord.versionCode == versionCode) {
            mDownloadRecord.state = 1;
            mDownloadRecord.setTotalFileLength(fileLength);
            mDownloadRecord.setTotalDownloadedBytes(downloadedBytes);
            updateViewForDownloadState(mDownloadRecord);
        }
    }

    @Override
    public void onPause(final String pkgName, final int versionCode) {
            post(new Runnable() {
                @Override
                public void run() {
                    onStopUI(pkgName, versionCode);
                }
            });
    }

    /**
     * Handles onPause; state 2 makes the button offer resume.
     */
    private void onStopUI(String pkgName, int versionCode) {
        if (mDownloadRecord != null && mDownloadRecord.pkgName.equals(pkgName)
                && mDownloadRecord.versionCode == versionCode) {
            mDownloadRecord.state = 2;
            updateViewForDownloadState(mDownloadRecord);
        }
    }

    @Override
    public void onResume(final String pkgName, final int versionCode) {
            post(new Runnable() {
                @Override
                public void run() {
                    onResumeUI(pkgName, versionCode);
                }
            });
    }

    private void onResumeUI(String pkgName, int versionCode) {
        if (mDownloadRecord != null && mDownloadRecord.pkgName.equals(pkgName)
                && mDownloadRecord.versionCode == versionCode) {
            mDownloadRecord.state = 1;
            updateViewForDownloadState(mDownloadRecord);
        }
    }

    /**
     * Cancellation produces no change in this row; nothing here clears or hides it.
     */
    @Override
    public void onCancel(String pkgName, int versionCode) {

    }

    @Override
    public void onComplete(final String pkgName, final int versionCode) {
            post(new Runnable() {
                @Override
                public void run() {
                    onCompleteUI(pkgName, versionCode);
                }
            });
    }

    private void onCompleteUI(String pkgName, int versionCode) {
        if (mDownloadRecord != null && mDownloadRecord.pkgName.equals(pkgName)
                && mDownloadRecord.versionCode == versionCode) {
            mDownloadRecord.state = 3;
            updateViewForDownloadState(mDownloadRecord);
            // The install starts straight after the completed state is rendered, without a click;
            // installApp skips this application's own package.
            installApp(mDownloadRecord);
        }
    }

    @Override
    public void onError(final String pkgName, final int versionCode) {
            post(new Runnable() {
                @Override
                public void run() {
                    onErrorUI(pkgName, versionCode);
                }
            });
    }

    /**
     * Like onReceiveFileLength, runs without post; a match sets waiting state 0 and ignores both
     * reported lengths.
     */
    @Override
    public void onPrepare(String pkgName, int versionCode,long downloadedLength,long totalFileSize) {
        if (mDownloadRecord != null && mDownloadRecord.pkgName.equals(pkgName)
                && mDownloadRecord.versionCode == versionCode) {
            mDownloadRecord.state = 0;
            updateViewForDownloadState(mDownloadRecord);
        }
    }

    private void onErrorUI(String pkgName, int versionCode) {
        if (mDownloadRecord != null && mDownloadRecord.pkgName.equals(pkgName)
                && mDownloadRecord.versionCode == versionCode) {
            // State 4 shows the failure text and a retry button.
            mDownloadRecord.state = 4;
            updateViewForDownloadState(mDownloadRecord);
        }
    }

    @Override
    public void onClick(View v) {

        // With no service or record nothing happens, and the item listener is not called either.
        if (mDownloadService == null || mDownloadRecord == null) {
            return;
        }
        int vid = v.getId();
        if (vid == R.id.more_delete) {

            // Only the service is asked to cancel; this row's views are not updated here.
            mDownloadService.cancelDownloadTask(mDownloadRecord.pkgName,
                    mDownloadRecord.versionCode);

        } else if (vid == R.id.down_btn) {

            switch (mButtonState) {
                case BUTTON_STATE_STOP:
                    // Each action first records a stat string made of a fixed prefix, the gameId
                    // and backquote separators; for example gameId 7 gives btn_pause`xz`7`.
                    BrivoViaApplication.getInstance().addStat("btn_pause`xz`" + mDownloadRecord.gameId +"`");
                    pauseTask(mDownloadRecord);
                    break;
                case BUTTON_STATE_RESUME:
                    BrivoViaApplication.getInstance().addStat("btn_resume`xz`" + mDownloadRecord.gameId +"`");
                    resumeTask(mDownloadRecord);
                    break;
                case BUTTON_STATE_OPEN:
                    BrivoViaApplication.getInstance().addStat("btn_open`app`" + mDownloadRecord.gameId +"`");
                    openApp(mDownloadRecord);
                    break;
                case BUTTON_STATE_INSTALL:
                    BrivoViaApplication.getInstance().addStat("btn_install`xz_yxz`" + mDownloadRecord.gameId +"`");
                    installApp(mDownloadRecord);
                    break;
            }
        }
        // Runs after the action for any clicked view, including ids other than the two handled
        // above.
        if(mOnItemButtonClickListener!=null){
            mOnItemButtonClickListener.OnItemButtonClick(v, mGroupPosition, mChildPosition);
        }
    }

    private void pauseTask(DownloadRecord record) {
        if (mDownloadService != null) {
            mDownloadService.pauseDownloadTask(record.pkgName, record.versionCode);
        }
    }

    private void resumeTask(DownloadRecord record) {
        NetworkState networkState = BrivoViaApplication.getInstance()
                .getNetworkState();

        // The button background switches to style 1 before the network is checked, even when the
        // resume then stops at the no-network toast.
        setBackGroundDrawable(1);

        // No network: only a toast. Wi-Fi: resume immediately. Any other NetworkState value: ask
        // for confirmation through a dialog that is given the service, package and version.
        if ((NetworkState.UNAVAILABLE == networkState)) {

            Util.showToast(getContext(), R.string.toast_msg_no_network_tip);

        } else if (networkState == NetworkState.WIFI) {

            if (mDownloadService != null) {
                mDownloadService.resumeDownloadTask(record.pkgName,
                        record.versionCode);
            }
        } else {

            // A dialog still showing from an earlier click is dismissed before the reference is
            // replaced, so only the newest one is kept.
            if (mDownloadRecord != null && mConfirmDialog != null && mConfirmDialog.isShowing()) {
                mConfirmDialog.dismiss();

            }

            mConfirmDialog = DialogUtil.showConfirmContinueDlg(
                    this.getContext(), mDownloadService,
                    mDownloadRecord.pkgName, mDownloadRecord.versionCode);

        }
    }

    private void openApp(DownloadRecord record) {
        Util.startApp(getContext(), record.pkgName);
    }

    private void installApp(DownloadRecord record) {
        // Skips a null record and any record whose package name is this host application's own.
        if (record == null || record.pkgName.equals(this.getContext().getPackageName())) {
            return;
        }

        CheckAndInstall.checkAndInstall(mActivity,
                record.pkgName, record.appDestPath);
    }

    /**
     * 根据不同状态，显示不同按钮背景
     *
     * @param newState
     */
    private void setBackGroundDrawable(int newState) {

        // Style 1 is used for retry and after a resume click, 2 for install and installed, 3 for
        // downloading, waiting and paused; other values keep the current background.
        switch (newState) {
            case 1:
                ViewCompat.setBackground(mFunctionButton, this.getResources().getDrawable(R.drawable.btn_download_bg1));
                break;
            case 2:
                ViewCompat.setBackground(mFunctionButton, this.getResources().getDrawable(R.drawable.btn_download_bg2));
                break;
            case 3:
                ViewCompat.setBackground(mFunctionButton, this.getResources().getDrawable(R.drawable.btn_download_bg3));
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers again on each attach, pairing with the unregister in onDetachedFromWindow so a
        // row that is detached and reattached gets callbacks back.
        DownloadService.registerDownloadStateChangeCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {

        // The confirmation dialog is dismissed so it does not outlive the row, and callbacks are
        // unregistered before super runs.
        if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
            mConfirmDialog.dismiss();

        }
        DownloadService.unregisterDownloadStateChangeCallback(this);
        super.onDetachedFromWindow();
    }
}
