/*
 * Base for the app's fragments. On creation it registers a receiver on the host activity for a
 * custom refresh broadcast, and it unregisters that receiver in onDestroy; each broadcast goes to
 * an overridable hook that does nothing here. Subclasses set mRootView to a layout that may
 * contain a no-network panel and a loading view, and the two visibility helpers look these up
 * under mRootView. initNoNetworkView wires the panel's buttons so that a retry hides the panel and
 * calls refreshData only when the application reports a network. onDestroyView detaches the root
 * and empty views from their parents, so a subclass can return the same cached view from a later
 * onCreateView.
 */
package com.brivovia.gamecenter.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.listener.OnHomeClickListener;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gpndbooster.R;

/**
 * Fragment基类：监听刷新广播，控制无网络视图和加载视图的显示。
 */
public abstract class BaseFragment extends Fragment implements OnHomeClickListener {

    protected LayoutInflater mLayoutInflater;

    protected ViewGroup mContainer;

    protected View mRootView;

    /**
     * Extra argument bundle kept apart from the framework arguments; it starts empty and
     * setBundleArguments replaces it whole.
     */
    private Bundle mArgs = new Bundle();

    protected View mEmptyView;

    /**
     * Caller-defined type tag; it stays -1 until setFragmentType is called.
     */
    private int fragmentType = -1;

    public BaseFragment() {
        super();
    }

    public void setFragmentType(int type) {
        this.fragmentType = type;
    }

    public int getFragmentType() {
        return this.fragmentType;
    }

    public void setBundleArguments(Bundle args) {
        this.mArgs = args;
    }

    public Bundle getBundleArguments() {
        return this.mArgs;
    }

    /**
     * 刷新数据接口
     */
    public abstract void refreshData();

    private void gotoSetNetwork() {
        // Opens the system Wi-Fi settings screen through its public settings action; the
        // no-network panel's setup button calls this.
        Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
        startActivity(wifiSettingsIntent);
    }

    /**
     * Each broadcast that matches the refresh action goes to freshDataSetOnNetWorkAvailavle, so a
     * subclass reacts by overriding that hook.
     */
    private BroadcastReceiver networkStatReciver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // 收到刷新广播
            freshDataSetOnNetWorkAvailavle();

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration needs getActivity(); any failure here is swallowed, and the fragment then
        // gets no refresh broadcasts.
        try {
            registerNetWorkReciver();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Unregisters from the same activity the receiver was registered on; an exception,
            // such as the one thrown when the receiver was never registered, is swallowed so that
            // super.onDestroy still runs.
            Activity activity = getActivity();
            if (activity != null) {
                activity.unregisterReceiver(networkStatReciver);
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    private void registerNetWorkReciver() {
        IntentFilter filter = new IntentFilter();
        // The filter holds only this app-defined action, so the receiver gets no other broadcast.
        filter.addAction("com.brivovia.gamecenter.refresh.basefragment.data");
        Activity activity = getActivity();
        if (activity != null) {
            activity.registerReceiver(networkStatReciver, filter);
        }
    }

    /**
     * Empty hook called on every refresh broadcast; subclasses override it to reload.
     */
    public void freshDataSetOnNetWorkAvailavle() {
        // 网络恢复监听
    }

    /**
     * rootView must contain both buttons, because their listeners are set without null checks.
     */
    protected void initNoNetworkView(View rootView) {
        Button no_network_setup = (Button) rootView.findViewById(R.id.no_network_setup);
        Button no_network_refresh = (Button) rootView.findViewById(R.id.no_network_refresh);

        no_network_setup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                gotoSetNetwork();
            }
        });

        no_network_refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Retry checks the application-wide network state first. When it is unavailable,
                // only a toast is shown and the panel stays visible; otherwise the panel is hidden
                // before the subclass is asked to reload.
                NetworkState state = BrivoViaApplication.getInstance().getNetworkState();
                if (state == NetworkState.UNAVAILABLE) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.network_unavailable_toast), Toast.LENGTH_SHORT).show();
                } else {
                    setNoNetworkVisible(View.GONE);
                    refreshData();
                }
            }
        });
    }

    @Override
    public void onHomeClick() {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Detaching lets a subclass that caches mRootView hand it back from onCreateView, because
        // a view that still has a parent cannot be added to a new container.
        if (mRootView != null) {
            // 把根视图从layout中移除
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        }

        if (mEmptyView != null) {
            // 把emptyview从layout中移除
            ((ViewGroup) mEmptyView.getParent()).removeView(mEmptyView);
        }
        super.onDestroyView();
    }

    /**
     * 设置无网络视图是否可见
     * 
     * @param visibility
     */
    protected void setNoNetworkVisible(int visibility) {
        try {

            if (mRootView != null) {
                View noNetworkView = null;
                // Only views under the root are searched; a layout without this panel is ignored,
                // and any exception is printed, not thrown.
                if ((noNetworkView = mRootView.findViewById(R.id.no_network_layout)) != null) {
                    noNetworkView.setVisibility(visibility);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 设置loading可见不可见
     * 
     * @param visibility
     */
    protected void setLoadingViewVisible(int visibility) {
        try {
            if (mRootView != null) {
                View loadingView = null;
                // Same lookup as for the no-network panel, using the loading view id.
                if ((loadingView = mRootView.findViewById(R.id.loadingView)) != null) {
                    loadingView.setVisibility(visibility);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
