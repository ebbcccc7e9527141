/*
 * Hosts a RadioGroup of tabs and swaps child fragments into a shared container as tabs are
 * checked. In its onCreate, after super.onCreate has created the FragmentHelper, a subclass must
 * call setContentView with a layout that contains the tab_controller group and the
 * fragment_container. onCreateView then collects the tab ids, lets addChildFragment register one
 * child per id, and shows the child at the position given to check(). The shown child must be a
 * BaseFragment, and it receives home clicks.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.brivovia.gamecenter.util.FragmentHelper;
import com.brivovia.gpndbooster.R;

import java.lang.reflect.Field;

/**
 * 作用：选项卡控制的基类
 */
public abstract class BaseTabFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {
    protected RadioGroup mRadioGroup;
    public BaseFragment mCurrentFragment;
    protected FragmentHelper mFragmentHelper;
    protected int mLayoutViewId;
    private int mDefaultPosition;

    public BaseTabFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentHelper = new FragmentHelper(getChildFragmentManager(), R.id.fragment_container);
    }

    public void setContentView(int layoutViewId) {
        this.mLayoutViewId = layoutViewId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A layout id of 0 or less means setContentView was never called, so view creation fails
        // at once.
        if (mLayoutViewId <= 0) {
            throw new IllegalStateException("content layout is empty");
        }
        View view = inflater.inflate(mLayoutViewId, container, false);

        mRadioGroup = (RadioGroup) view.findViewById(R.id.tab_controller);
        mRadioGroup.setOnCheckedChangeListener(this);

        // Each tab's id is the key for its child fragment, and a tab with no id falls back to its
        // index. For tabs with ids A and B this gives [A, B], and the tags 0 and 1 record each
        // tab's position.
        int[] viewIds = new int[mRadioGroup.getChildCount()];
        for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
            int id = mRadioGroup.getChildAt(i).getId();
            if (id == 0) {
                id = i;
            }
            mRadioGroup.findViewById(id).setTag(Integer.valueOf(i));
            viewIds[i] = id;
        }

        addChildFragment(viewIds);

        // mDefaultPosition must be a valid child index; it is 0 unless check() was called earlier.
        mRadioGroup.check(mRadioGroup.getChildAt(mDefaultPosition).getId());

        // check()实际也可能触发onCheckedChanged方法
        switchFragment(viewIds[mDefaultPosition]);
        return view;
    }

    public abstract void addChildFragment(int[] viewIds);

    public void check(int position) {
        mDefaultPosition = position;
    }

    private void switchFragment(int parentId) {
        // show() returns the fragment for this tab id or null; on null the previous current
        // fragment is kept.
        Fragment fragment = mFragmentHelper.show(parentId, true);
        if (fragment != null) {
            mCurrentFragment = (BaseFragment) fragment;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // 通过反射清空子FragmentManager
        try {
            // Clears the framework's private child manager field after detach; a missing field or
            // denied access ends in a RuntimeException.
            Field childFMField = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFMField.setAccessible(true);
            childFMField.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public void onHomeClick() {
        if (this.mCurrentFragment != null) {
            this.mCurrentFragment.onHomeClick();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switchFragment(checkedId);
    }
}
