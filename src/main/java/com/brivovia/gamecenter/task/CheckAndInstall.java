/*
 * Before installing an APK over a package that is already installed, compares the installed app's
 * signature with the APK's on a background thread while a spinner is shown. It then starts the
 * installer if they match, or asks whether to uninstall the existing app if they don't. A package
 * that is not installed goes straight to the installer with no check.
 */
package com.brivovia.gamecenter.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.SpinningPopupWindow;
import com.brivovia.gpndbooster.R;

public class CheckAndInstall extends AsyncTask<Void, Void, Boolean> {

    /**
     * Does nothing if the activity is null or finishing. Otherwise it chooses between the checked
     * and the direct install path.
     */
    public static void checkAndInstall(Activity activity, String packName, String apkPath) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (Util.isAppInstalled(activity, packName)) {
            new CheckAndInstall(activity, packName, apkPath).execute();
        } else {
            Util.startInstall(activity, apkPath);
        }
    }

    private String mApkPath;
    private String mPkgName;
    private Activity mActivity;
    private SpinningPopupWindow mCheckingWindow;

    private CheckAndInstall(Activity activity, String packName, String apkPath) {
        mActivity = activity;
        mPkgName = packName;
        mApkPath = apkPath;
    }

    @Override
    protected void onPreExecute() {
        if (!mActivity.isFinishing()) {
            String msg = mActivity.getString(R.string.spinner_msg_checking_app);
            showSpinningPopupWindow(msg, false);
        }
    }

    /**
     * Runs off the UI thread. If both signatures are null the result is true. If only the
     * installed one is null, or only the APK's is null, the result is false, because equals is
     * false against null. Otherwise the two strings must be equal.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        String appSig1 = Util.getAppSignature(mActivity, mPkgName);
        String appSig2 = Util.getAPKSignatures(mApkPath);
        if (appSig1 == null) {
            return appSig2 == null ? true : false;
        }
        return appSig1.equals(appSig2);
    }

    /**
     * The popup is always dismissed. If the activity is finishing, nothing else happens.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        hideSpinningPopupWindow();
        if (!mActivity.isFinishing()) {
            if (result) {
                Util.startInstall(mActivity, mApkPath);
            } else {
                showCannotInstallMessageBox(mPkgName);
            }
        }
    }

    /**
     * The popup is built once on first use and reused. Its message and cancelable setting are
     * applied on every call.
     */
    private void showSpinningPopupWindow(String msg, boolean cancelable) {
        if (mCheckingWindow == null) {
            String cancelText = mActivity.getString(R.string.cancel);
            mCheckingWindow = new SpinningPopupWindow(mActivity, null, cancelText);
        }

        mCheckingWindow.setMessage(msg);
        mCheckingWindow.show(cancelable);
    }

    private void hideSpinningPopupWindow() {
        if (mCheckingWindow != null && mCheckingWindow.isShowning()) {
            mCheckingWindow.dismiss();
        }
    }

    /**
     * Yes starts uninstalling the existing package; this class does not start the install again
     * afterwards. The dialog is shown only while the activity is still alive.
     */
    private void showCannotInstallMessageBox(final String packName) {
        AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
        b.setTitle(R.string.upgrade);
        b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.startUninstall(mActivity, packName);
            }
        });
        b.setNegativeButton(R.string.no, null);
        b.setMessage(R.string.dlg_msg_signature_incompatible);
        if (mActivity != null && !mActivity.isFinishing()) {
            b.show();
        }
    }
}
