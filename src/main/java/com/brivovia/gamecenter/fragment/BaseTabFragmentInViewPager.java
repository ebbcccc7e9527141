/*
 * A tab host for pages in a pager that builds its tab layout, held behind a ViewStub, only when
 * the page first becomes visible to the user. onCreateView inflates a wrapper holding the stub and
 * a loading layout, and points the stub at the layout given to setContentView. setupViews runs
 * from onViewCreated if the page is already visible, or later from setUserVisibleHint(true). It
 * inflates the stub, registers children through addChildFragment, shows the default child and
 * hides the loading layout. The init flag limits that work to once per created view.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.brivovia.gamecenter.util.FragmentHelper;
import com.brivovia.gpndbooster.R;

import java.lang.reflect.Field;

public abstract class BaseTabFragmentInViewPager extends BaseFragment implements RadioGroup.OnCheckedChangeListener {
    protected FragmentHelper mFragmentHelper;
    /**
     * Layout resource for the stub; it must be positive and set before onCreateView, normally from
     * the subclass onCreate.
     */
    protected int mContentViewId;
    public BaseFragment mCurrentFragment;

    private int mDefaultPosition;
    private ViewStub mViewStub;
    /**
     * True once the stub has been inflated for the current view; reset in onCreateView because
     * each new view has a fresh stub.
     */
    private boolean init;
    private LinearLayout mLoadingLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentHelper = new FragmentHelper(getChildFragmentManager(), R.id.fragment_container);
    }

    public void setContentView(int contentViewId) {
        this.mContentViewId = contentViewId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mContentViewId <= 0) {
            throw new IllegalStateException("content layout is empty");
        }
        // The wrapper layout must contain the content_view stub and the loading_layout; the tab
        // layout itself is not inflated yet.
        View view = inflater.inflate(R.layout.base_tab_viewpager_view, container, false);
        mViewStub = (ViewStub) view.findViewById(R.id.content_view);
        if (null == mViewStub)
            throw new IllegalStateException("ViewStub inflate error");
        mViewStub.setLayoutResource(mContentViewId);

        mLoadingLayout = (LinearLayout) view.findViewById(R.id.loading_layout);
        init = false;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A page that is visible at creation builds its tabs now; hidden pages wait for
        // setUserVisibleHint.
        if (getUserVisibleHint()) {
            setupViews();
        }
    }

    public abstract void addChildFragment(int[] viewIds);

    // 首次可见时才加载选项卡内容
    private void setupViews() {
        if (!init) {
            // The inflated content must have a LinearLayout root containing the tab_controller
            // group. A ViewStub can be inflated only once, and the init check guards that.
            LinearLayout linearLayout = (LinearLayout)mViewStub.inflate();
            RadioGroup tab = (RadioGroup) linearLayout.findViewById(R.id.tab_controller);
            tab.setOnCheckedChangeListener(this);

            int[] viewIds = new int[tab.getChildCount()];
            // Tab ids and position tags are built as in the plain tab host, with the index used
            // for a tab that has no id.
            for (int i = 0; i < tab.getChildCount(); i++) {
                int id = tab.getChildAt(i).getId();
                if (id == 0) {
                    id = i;
                }
                tab.findViewById(id).setTag(Integer.valueOf(i));
                viewIds[i] = id;
            }
            addChildFragment(viewIds);
            // Only the child fragment is switched here; code does not set the RadioGroup's checked
            // button.
            switchFragment(viewIds[mDefaultPosition]);
            mLoadingLayout.setVisibility(View.GONE);
            init = true;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        System.out.println(isVisibleToUser);
        // The null check skips hints that arrive before onCreateView has created the stub;
        // onViewCreated covers that case.
        if (isVisibleToUser && mViewStub != null) {
            setupViews();
        }
    }

    public void check(int position) {
        mDefaultPosition = position;
    }

    private void switchFragment(int parentId) {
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
            // Same reflective clearing of the child fragment manager as in the plain tab host.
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
