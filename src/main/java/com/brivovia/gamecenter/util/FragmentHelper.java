package com.brivovia.gamecenter.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;

import com.brivovia.gpndbooster.R;

/**
 * 管理一个容器里按 id（通常是页卡按钮的 id）切换的子 Fragment：
 * 首次显示时才用 class 和参数创建，显示一个时隐藏其余的。
 */
public class FragmentHelper {

    public static class OperationInfo {
        private final Context context;
        private final int id;
        private final Class<? extends Fragment> clss;
        private final Bundle args;
        private Fragment fragment;

        public OperationInfo(Context context, int id, Class<? extends Fragment> clss) {
            this(context, id, clss, null);
        }

        public OperationInfo(Context context, int id, Class<? extends Fragment> clss, Bundle args) {
            this.context = context;
            this.id = id;
            this.clss = clss;
            this.args = args;
        }
    }

    private final FragmentManager mFragmentManager;
    private final int mContainerId;
    private final SparseArray<OperationInfo> mOperationInfos = new SparseArray<OperationInfo>();

    public FragmentHelper(FragmentManager fragmentManager, int containerId) {
        mFragmentManager = fragmentManager;
        mContainerId = containerId;
    }

    /**
     * An item added again under the same id replaces the earlier one; its fragment, if already
     * added, is found again by tag.
     */
    public void addFragmentItem(OperationInfo info) {
        mOperationInfos.put(info.id, info);
    }

    /**
     * Shows the fragment registered under id, creating it on first use, and hides the others.
     *
     * @param animate whether the switch fades
     * @return the shown fragment, or null when no item has that id
     */
    public Fragment show(int id, boolean animate) {
        OperationInfo info = mOperationInfos.get(id);
        if (info == null) {
            return null;
        }

        FragmentTransaction ft = mFragmentManager.beginTransaction();
        if (animate) {
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        }
        for (int i = 0; i < mOperationInfos.size(); i++) {
            OperationInfo other = mOperationInfos.valueAt(i);
            Fragment otherFragment = findFragment(other);
            if (other != info && otherFragment != null && !otherFragment.isHidden()) {
                ft.hide(otherFragment);
            }
        }

        Fragment fragment = findFragment(info);
        if (fragment == null) {
            fragment = Fragment.instantiate(info.context, info.clss.getName(), info.args);
            ft.add(mContainerId, fragment, getTag(info.id));
        } else {
            ft.show(fragment);
        }
        info.fragment = fragment;
        ft.commitAllowingStateLoss();
        return fragment;
    }

    private Fragment findFragment(OperationInfo info) {
        if (info.fragment == null) {
            // After the host was recreated the manager restores the fragment under its tag.
            info.fragment = mFragmentManager.findFragmentByTag(getTag(info.id));
        }
        return info.fragment;
    }

    private static String getTag(int id) {
        return "fragment_helper_" + id;
    }
}
