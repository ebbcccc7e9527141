/*
 * Shows a dialog that lets the user pick the game's APK, its data package or both, then starts
 * those downloads through the application's bound DownloadService and passes each resulting record
 * to an optional DialogDownloadCallback. showDialog must run first, since it builds the dialog and
 * sets the checkbox, button and dialog fields that the click and check handlers read. Choosing
 * only the APK starts a task at once; any choice with data first fetches NPK details in
 * GetNpkDetailTask. Its onPostExecute then either starts the task or, for the WiFi-only button,
 * stores the records in the database and resumes them only when already on WiFi.
 */
package com.brivovia.gamecenter.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.db.BrivoViaDBHelper;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.model.NPK;
import com.brivovia.gamecenter.model.ObbRecord;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.network.NetworkUtil;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gpndbooster.R;

import java.util.List;

/**
 * 下载npk的dialog控制类
 *
 */
public class NpkDialogController implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Suffix added to the app id for a data-only task, so its record is kept apart from the APK
     * record of the same app, e.g. com.x.game becomes com.x.game.obb.
     */
    public static final String NPK_DATA = ".obb";
    private App mApp;
    private Context mContext;
    private Api mApi;
    /**
     * Set in download when only data is chosen and read later in onPostExecute to pick the task id
     * and the last startDownloadTask argument; nothing here sets it back to false.
     */
    private boolean downloadObbOnly = false;
    /**
     * False while the data box is unchecked; the WiFi-only button then ignores clicks.
     */
    private boolean clickAble = true;
    private DialogDownloadCallback mDialogDownloadCallback;

    private CheckBox apkCheck;
    private CheckBox dataCheck;

    private Dialog dialog;
    private Button onWifiBtn;

    public NpkDialogController(Context mContext, App mApp) {
        this.mContext = mContext;
        this.mApp = mApp;
    }

    @Override
    public void onClick(View v) {
        // Only this button checks connectivity first; the WiFi-only path may store its tasks in
        // the database without starting them.
        if (v.getId() == R.id.downImmediatelyBtn) {//立即下载
            download(false);
        } else if (v.getId() == R.id.downOnlyWifiBtn) {//仅WIFI下载
            if (clickAble) {
                download(true);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.downapk) {//apk
            String lebal = isChecked ? "apk" : "-apk";
            BrivoViaApplication.getInstance().addStat("btn_9pk_setting", lebal, "", String.valueOf(mApp.getGameId()));
        } else if (buttonView.getId() == R.id.downdata) {//data

            // Unchecking data gives the WiFi-only button its pressed background and blocks it;
            // checking data again restores both.
            if (!isChecked) {
                clickAble = false;
                onWifiBtn.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.red_round_conner_bg_press));
            } else {
                onWifiBtn.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_red));
                clickAble = true;
            }
            String lebal = isChecked ? "data" : "-data";

            BrivoViaApplication.getInstance().addStat("btn_9pk_setting", lebal, "", String.valueOf(mApp.getGameId()));

        }
    }

    public void setDialogDownloadCallback(DialogDownloadCallback dialogDownloadCallback) {
        mDialogDownloadCallback = dialogDownloadCallback;
    }


    public NpkDialogController showDialog(boolean isDownloadDataOnly) {

        // Dialog width is the screen width less 20 pixels, e.g. 1080 gives 1060, applied to the
        // title view together with the title height dimension.
        int width = mContext.getResources().getDisplayMetrics().widthPixels - 20;
        LinearLayout view = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.npk_dialog, null);

        apkCheck = ((CheckBox) view.findViewById(R.id.downapk));
        dataCheck = (CheckBox) view.findViewById(R.id.downdata);
        dataCheck.setOnCheckedChangeListener(this);
        apkCheck.setOnCheckedChangeListener(this);

        apkCheck.setText(mContext.getString(R.string.game_apk) + " (" + Util.getFileSizeStr(mApp.getPackageSize()) + ")");
        dataCheck.setText(mContext.getString(R.string.game_data) + " (" + Util.getFileSizeStr(mApp.getNpkdataSize()) + ")");
        // In data-only mode the APK box is hidden and unchecked, so download can only take the
        // data branch.
        if (isDownloadDataOnly) {
            apkCheck.setVisibility(View.GONE);
            apkCheck.setChecked(false);
        }
        view.findViewById(R.id.downImmediatelyBtn).setOnClickListener(this);
        onWifiBtn = ((Button) view.findViewById(R.id.downOnlyWifiBtn));
        onWifiBtn.setOnClickListener(this);
        int hight = mContext.getResources().getDimensionPixelSize(R.dimen.dialog_title_hight);
        TextView textTitle = (TextView) view.findViewById(R.id.dialogTitle);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, hight);
        textTitle.setLayoutParams(params);


        // Opaque light fill with 8-pixel corners; createDialog makes the window itself transparent
        // so the rounded corners show.
        view.setBackgroundDrawable(getRoundConnerBg(0xfffffbef, 8));

        dialog = createDialog(mContext, view, true);
        dialog.show();

        return this;
    }

    /**
     * 下载NPK
     */
    private void download(boolean clickWifiOnly) {
        // With no network the immediate path shows a toast, closes the dialog and starts nothing.
        if (!clickWifiOnly) {
            //判断网络
            NetworkState state = BrivoViaApplication.getInstance().getNetworkState();
            if (state == NetworkState.UNAVAILABLE) {
                Util.showToast(mContext, R.string.toast_msg_no_network_tip);
                dialog.dismiss();
                return;
            }
        }

        // May be null when the service is not bound; each branch then returns before dismissing
        // the dialog or logging the stat.
        DownloadService service = BrivoViaApplication.getInstance().getBoundDownloadService();
        int versionCode = mApp.getVersionCode();

        // Stat type: 1 for APK only, 2 for data only, 3 for both, 0 when nothing is checked.
        int type = 0; //点击类型
        // With both boxes checked, NPK details are fetched in the background and downloadObbOnly
        // is left as it was, so the whole package is started while it is false.
        if (apkCheck.isChecked() && dataCheck.isChecked()) {
            type = 3;
            if (service == null) return;
            // The Api object is made once and reused on later clicks.
            if (mApi == null) {
                mApi = new Api(mContext, BrivoViaApplication.getInstance().getCustomUA());
            }
            new GetNpkDetailTask(clickWifiOnly).execute(mApi.getNPKUrl(mContext, false, mApp.getGameId() + ""));
        } else {
            // Only one box can be checked here, since both checked takes the branch above.
            if (apkCheck.isChecked()) {
                type = 1;
                if (service == null) return;
                // The APK task starts straight from the App fields, with zero sizes and no OBB
                // list.
                DownloadRecord downloadRecord = service.startDownloadTask(mApp.getAppName(),
                        mApp.getAppId(), mApp.getVersionName(), versionCode,
                        mApp.getDownloadUrl(), mApp.getIconUrl(), mApp.getSignature(),
                        mApp.getGameId(), 0, 0, null, false);

                if (mDialogDownloadCallback != null) {
                    mDialogDownloadCallback.onDownloadCallback(downloadRecord, false);
                }
            }
            if (dataCheck.isChecked()) {
                type = 2;

                if (service == null) return;

                // Set before the task runs, because onPostExecute reads it to choose the data-only
                // id.
                downloadObbOnly = true;
                new GetNpkDetailTask(clickWifiOnly).execute();
            }
        }
        // Reached for every choice, including none checked, which still logs type 0.
        dialog.dismiss();

        String menu = clickWifiOnly ? "9pk_later" : "9pk";
        BrivoViaApplication.getInstance()
                .addStat("btn_down", menu, String.valueOf(mApp.getGameId()), String.valueOf(type));
    }

    /**
     * 得到圆角背景图
     *
     * @param color 背景色
     * @param conner 圆角半径
     */
    private ShapeDrawable getRoundConnerBg(int color, int conner) {
        // The eight values are x and y radii for the four corners, all equal; the null inner shape
        // gives a solid rounded rectangle.
        float[] outerR = new float[]{conner, conner, conner, conner,
                conner, conner, conner, conner};
        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);
        drawable.getPaint().setColor(color);
        drawable.getPaint().setStyle(Paint.Style.FILL);
        return drawable;
    }

    /**
     * 创建样式dialog
     *
     * @param c 上下文
     * @param customView 自定义布局view
     * @param enableCancel 是否可取消
     */
    private Dialog createDialog(Context c, View customView, boolean enableCancel) {
        Dialog dialog = new Dialog(c, android.R.style.Theme_Dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(enableCancel);
        // Must be requested before setContentView, because Android rejects window features once
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(customView);
        return dialog;
    }

    /**
     * 获取NPK信息线程
     */
    private class GetNpkDetailTask extends AsyncTask<String, Integer, NPK> {
        private boolean clickWifiOnly = false;

        public GetNpkDetailTask(boolean clickWifiOnly) {
            this.clickWifiOnly = clickWifiOnly;
        }

        @Override
        protected NPK doInBackground(String... params) {
            // Looks up NPK details by game id only; this network work runs off the UI thread.
            NPK npk = NetService.getNPKGameInfo(mContext, mApp.getGameId());

            return npk;
        }

        @Override
        protected void onPostExecute(NPK npk) {
            if (npk != null) {
                int status = npk.getStatus();
                // Status 500 or 304 ends here with no task and no callback, as does a null result.
                if (status == 500 || status == 304) {
                    return;
                }
                // The service is fetched again because it may have been unbound while the task
                // ran.
                DownloadService service = BrivoViaApplication.getInstance().getBoundDownloadService();

                if (service != null) {
                    List<ObbRecord> obblist = Util.getObbListByNPK(npk);
                    // WiFi-only: records are written to the database instead of starting a task
                    // straight away.
                    if (clickWifiOnly) {//仅下载到数据库
                        BrivoViaDBHelper mDbHelper = BrivoViaDBHelper.getInstance(mContext.getApplicationContext());
                        BrivoViaDAO mDao = new BrivoViaDAO(mDbHelper);
                        int versionCode = mApp.getVersionCode();
                        String apksDir = Util.getApksCacheDir(mContext).toString();
                        // Destination is apksDir/appId.versionCode.apk, e.g. id com.x.game at
                        // version 12 gives .../com.x.game.12.apk.
                        StringBuilder appDestPath = Util.getThreadSafeStringBuilder()
                                .append(apksDir).append('/').append(mApp.getAppId()).append('.').append(versionCode).append(".apk");

                        DownloadRecord record = new DownloadRecord(mApp.getAppId(),
                                mApp.getAppName(), mApp.getVersionName(), versionCode,
                                mApp.getDownloadUrl(), appDestPath.toString(),
                                mApp.getIconUrl(), "", mApp.getSignature(), mApp.getGameId(),
                                npk.getApkFileSize(), 0, npk.getTotalFileSize(), downloadObbOnly);
                        // The main record is stored first, then its OBB records, and then its
                        // state is set to 3 both in the database and on the object.
                        mDao.addDownloadRecord(record);

                        if (obblist != null) {
                            record.setObbRecordlist(obblist);
                            for (ObbRecord r : obblist) {
                                mDao.addObbRecord(r);
                            }
                        }
                        mDao.updateDownloadRecord(mApp.getAppId(), versionCode, 3);
                        record.setDownloadNpk(3);
                        boolean show = true;
                        NetworkState mNetworkState = NetworkUtil.getNetworkState(mContext);

                        //如果为wifi
                        if (mNetworkState == NetworkState.WIFI) {
                            show = false;
                            service.resumeDownloadTask(mApp.getAppId(), versionCode);
                        }

                        if (mDialogDownloadCallback != null) {
                            mDialogDownloadCallback.onDownloadCallback(record, show);
                        }
                    } else {//正常下载
                        DownloadRecord downloadRecord = null;
                        int versionCode = mApp.getVersionCode();
                        // A data-only task uses the .obb id; both paths take the download URL and
                        // sizes from the NPK reply rather than from the App.
                        if (downloadObbOnly) {//只下载数据包
                            downloadRecord = service.startDownloadTask(mApp.getAppName(),
                                    mApp.getAppId() + NPK_DATA, mApp.getVersionName(), versionCode,
                                    npk.getApkDownloadUrl(), mApp.getIconUrl(), mApp.getSignature(),
                                    mApp.getGameId(), npk.getApkFileSize(), npk.getTotalFileSize(), obblist, downloadObbOnly);
                        } else {//下载整包
                            downloadRecord = service.startDownloadTask(mApp.getAppName(),
                                    mApp.getAppId(), mApp.getVersionName(), versionCode,
                                    npk.getApkDownloadUrl(), mApp.getIconUrl(), mApp.getSignature(),
                                    mApp.getGameId(), npk.getApkFileSize(), npk.getTotalFileSize(), obblist, downloadObbOnly);
                        }
                        if (mDialogDownloadCallback != null) {
                            mDialogDownloadCallback.onDownloadCallback(downloadRecord, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives each record the dialog starts or stores; the flag is true only for a WiFi-only task
     * left waiting because the device is not on WiFi.
     */
    public interface DialogDownloadCallback {
        abstract public void onDownloadCallback(DownloadRecord record, boolean remainInSmallPackage);
    }




}
