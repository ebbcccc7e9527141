package com.brivovia.gamecenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gpndbooster.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import stubserver.StubServer;

/** The device's network and packages, the services the host creates for the app, screens and taps. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class DownloadTestCase extends AppTestCase {

    protected static BrivoViaApplication app() {
        return BrivoViaApplication.getInstance();
    }

    /** Puts the device on Wi-Fi (true), on a 3G mobile network (false), or offline (null). */
    protected static void setNetwork(Boolean wifi) {
        NetworkInfo info = wifi == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, wifi ? 0 : 3, true,
                NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Creates the download service as the host would, and connects it to the app's binding. */
    protected static ServiceController<DownloadService> startDownloadService() {
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class).create();
        for (ServiceConnection c : shadowOf(app()).getBoundServiceConnections()) {
            c.onServiceConnected(new ComponentName(app(), DownloadService.class), controller.get().onBind(null));
        }
        idle();
        return controller;
    }

    /** Downloads the server's file through the service's own call. */
    protected static void download(DownloadService service, String name, String pkg, int versionCode, String path) {
        service.startDownloadTask(name, pkg, "", versionCode, StubServer.baseUrl() + path, "", "", 1, 0, 0, null, false);
    }

    protected static void download(DownloadService service, String name, String pkg, int versionCode) {
        download(service, name, pkg, versionCode, "/files/" + pkg + "_" + versionCode + ".apk");
    }

    /** Waits until the app starts a service of the class, then creates and starts it as the host would. */
    protected static void runStartedService(Class<? extends Service> type) {
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName() + " started", () -> {
            for (Intent i; started[0] == null && (i = shadowOf(app()).getNextStartedService()) != null; ) {
                started[0] = i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return started[0] != null;
        });
        Robolectric.buildService(type, started[0]).create().startCommand(0, 1);
    }

    protected static void idle() {
        waitFor("idle", () -> true);
    }

    protected static DownloadRecord record(String pkg) {
        return app().getBrivoViaDAO().getDownloadRecordByPkgName(pkg);
    }

    protected static void waitForState(String pkg, int state) {
        waitFor(pkg + " in state " + state, () -> record(pkg) != null && record(pkg).state == state);
    }

    protected static void waitForBytes(String pkg) {
        waitFor(pkg + " downloading", () -> record(pkg) != null && record(pkg).getTotalDownloadedBytes() > 0
                && record(pkg).state == 1);
    }

    /** Opens the app manager from the main screen's action bar. */
    protected static AppManagerActivity openAppManager(MainActivity main) {
        main.findViewById(R.id.actionbar_home_down).performClick();
        return openAppManager(shadowOf(main).getNextStartedActivity());
    }

    /** Opens the app manager with the intent, on its downloads tab. */
    protected static AppManagerActivity openAppManager(Intent intent) {
        AppManagerActivity am = Robolectric.buildActivity(AppManagerActivity.class, intent).setup().get();
        View guide = am.findViewById(R.id.booster_guide);
        if (guide != null) {
            // the booster tab's guide on the first visit: a tap closes it
            guide.performClick();
            am.findViewById(R.id.file_manager).performClick();
        }
        idle();
        return am;
    }

    /** The first view of the class in the smallest group around the shown text. */
    protected static <T extends View> T near(View root, String text, Class<T> type) {
        for (View v = findText(root, text); v != null && v.getParent() instanceof ViewGroup; ) {
            v = (View) v.getParent();
            T found = find(v, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        if (v.getVisibility() == View.VISIBLE && type.isInstance(v)) {
            return (T) v;
        }
        for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Taps the shown text: the click goes to it or to the first parent that takes clicks. */
    protected static void tap(View root, String text) {
        View v = findText(root, text);
        if (v == null) {
            throw new AssertionError("no " + text + " in " + texts(root));
        }
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    /** Taps the row of the list that shows the text. */
    protected static void tapRow(ExpandableListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    protected static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    protected static Intent lastActivity() {
        Intent last = null;
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }

    /** "title: text" of every notification shown. */
    protected static List<String> notifications() {
        List<String> out = new ArrayList<String>();
        for (Notification n : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            out.add(shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
        }
        return out;
    }

    /** Installs a launchable package, signed with the certificate (hex) unless it is null. */
    public static void install(Context ctx, String pkg, String label, int versionCode, String certificate) {
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        pi.versionName = "1." + versionCode;
        pi.signatures = certificate == null ? null : new Signature[] { new Signature(certificate) };
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
        pm.installPackage(pi);
        addMainActivity(ctx, new ComponentName(pkg, pkg + ".Main"), Intent.CATEGORY_LAUNCHER);
    }
}
