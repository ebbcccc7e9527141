/*
 * Builds and shows the app's confirmation dialogs. Download and launch prompts use plain
 * AlertDialogs, while the other prompts use AutoCancleAlterDialog or AddToDesktopAlterDialog
 * through the createDialog helpers. The new-client prompt checks the download database on a
 * background thread through TaskExecutor, then returns to the UI thread to create the dialog. The
 * createDialog helpers show a dialog only while its activity is still alive, but return it either
 * way.
 */
package com.brivovia.gamecenter.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.task.CheckAndInstall;
import com.brivovia.gamecenter.widget.AddToDesktopAlterDialog;
import com.brivovia.gamecenter.widget.AutoCancleAlterDialog;
import com.brivovia.gpndbooster.R;

public class DialogUtil {

    /**
     * 弹出确认框
     *
     * @param context
     * @param msg
     * @param listener
     */
    public static AlertDialog showAskMessageBox(Context context, String msg,
                                                DialogInterface.OnClickListener listener) {
        final AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(context.getString(R.string.download));
        b.setPositiveButton(context.getString(R.string.yes), listener);
        // With a null listener, the No button relies on the AlertDialog's default dismissal.
        b.setNegativeButton(context.getString(R.string.no), null);
        b.setMessage(msg);
        return b.show();
    }

    /**
     * 确认是否启动应用
     *
     * @param context
     * @param pkgName
     * @param appName
     * @param gameId
     */
    public static AlertDialog showConfirmStartAppDlg(final Context context, final String pkgName, String appName, final int gameId) {
        final AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(context.getString(R.string.launch));
        b.setPositiveButton(context.getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 启动应用程序
                        Util.startApp(context, pkgName);
                        // Records the launch with backtick-separated fields; game 42 gives
                        // "btn_open`dpage`42`".
                        BrivoViaApplication
                                .getInstance()
                                .addStat("btn_open`dpage`" + Integer.toString(gameId) + "`");
                    }
                });
        b.setNegativeButton(context.getString(R.string.no), null);
        // The app name is appended after the resource text and followed by "]?".
        b.setMessage(context.getString(R.string.do_you_launch) + appName + "]?");
        return b.show();
    }

    /**
     * 安装新客户端的dialog
     *
     * @param activity
     */
    public static Dialog showNewClientInstallDilaog(final Activity activity) {
        // The database read runs off the main thread, and the dialog reaches MainActivity later,
        // so this method returns null and callers get no dialog from it.
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                final String pkg = activity.getPackageName();
                final DownloadRecord downloadRecord = BrivoViaApplication.getInstance().getBrivoViaDAO().getDownloadRecordByPkgName(pkg);
                // Prompts only when a download of this app's own package is recorded with a higher
                // versionCode than the running build.
                if (downloadRecord != null && downloadRecord.versionCode > Util.getVersionCode(activity)) {
                    TaskExecutor.runTaskOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Other activity types get no dialog. MainActivity keeps the dialog
                            // through setNewInstallDialog.
                            if (activity != null && activity instanceof MainActivity) {
                                Dialog dialog = createDialog(activity, activity.getString(R.string.new_version_tip), activity.getString(R.string.update_now), new String[]{activity.getString(R.string.ok)},
                                        new AutoCancleAlterDialog.ItemClickListener() {
                                            @Override
                                            public void onItemClick(View view, int index) {
                                                // The index is ignored because OK is the single
                                                // button; it installs from the recorded APK path.
                                                CheckAndInstall.checkAndInstall(activity, pkg, downloadRecord.appDestPath);
                                            }
                                        });
                                ((MainActivity) activity).setNewInstallDialog(dialog);
                            }

                        }
                    });
                }
            }
        });
        return null;
    }

    /**
     * 确认是否继续下载
     *
     * @param context
     * @param downloadService
     * @param pkgName
     * @param versionode
     */
    public static Dialog showConfirmContinueDlg(Context context, final DownloadService downloadService
            , final String pkgName, final int versionode) {
        // A context that is not an Activity gets no dialog: null is returned and nothing is shown.
        if (context instanceof Activity) {
            Resources res = context.getResources();
            return createDialog((Activity) context, res.getString(R.string.info),
                    res.getString(R.string.dlg_msg_not_wifi_tip),
                    new String[]{context.getString(R.string.yes), context.getString(R.string.no)},
                    new AutoCancleAlterDialog.ItemClickListener() {
                        @Override
                        public void onItemClick(View view, int index) {
                            // Index 0 is Yes, which resumes the download task for this package and
                            // version. No does nothing here.
                            if (index == 0 && downloadService != null)
                                downloadService.resumeDownloadTask(pkgName, versionode);
                        }
                    });
        }
        return null;
    }

    /**
     * Sets the title, message, padding of 12 on each side and the listener before showing. An
     * empty or null title hides the title area through setNoTitle.
     */
    public static AutoCancleAlterDialog createDialog(Activity activity, String title, String msg, String[] btnTxts,
                                                     AutoCancleAlterDialog.ItemClickListener listener) {
        AutoCancleAlterDialog mAlterDialog = new AutoCancleAlterDialog(activity, btnTxts);

        if (TextUtils.isEmpty(title)) {
            mAlterDialog.setNoTitle();
        } else {
            mAlterDialog.setTitle(title);
        }
        mAlterDialog.addMorePadding(12, 12, 12, 12);
        mAlterDialog.setMsg(msg);
        mAlterDialog.setItemClickListener(listener);
        // Showing is skipped for a null or finishing activity, so the caller may receive a dialog
        // that is not showing.
        if (activity != null && !activity.isFinishing() && !mAlterDialog.isShowing()) {
            mAlterDialog.show();
        }
        return mAlterDialog;
    }

    /**
     * Applies the same show guard to the add-to-desktop dialog, whose content comes from its own
     * class.
     */
    public static AddToDesktopAlterDialog createDialog(Activity activity,
                                                       AddToDesktopAlterDialog.ItemClickListener listener) {
        AddToDesktopAlterDialog mAlterDialog = new AddToDesktopAlterDialog(activity);
        mAlterDialog.setItemClickListener(listener);
        if (activity != null && !activity.isFinishing() && !mAlterDialog.isShowing()) {
            mAlterDialog.show();
        }
        return mAlterDialog;
    }

}
