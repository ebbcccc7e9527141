/*
 * Hosts the "Hot" and "All" tabs, each a ChildFeaturedFragment, fed from one merged featured-list
 * request. onCreateView creates the Api, registers this fragment as its callback and sends the
 * request. onGetFeaturedList splits the result at hotCount and caches both parts with their
 * versions. Each response and each tab switch passes the matching cached part to the child
 * fragment currently shown.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.Featured;
import com.brivovia.gamecenter.util.FragmentHelper;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gpndbooster.R;

import java.util.ArrayList;
import java.util.List;

public class FeaturedFragment extends BaseTabFragment implements	Api.OnGetFeaturedListCallback {
	
	public final String TYPE_HOT = "Hot";
	public final String TYPE_ALL = "All";
	
	public List<Featured> hotList = new ArrayList<Featured>();
	public List<Featured> allList = new ArrayList<Featured>();
	public String hotVer;
	public String allVer;
	
	boolean isLoadData;
	
	public int page;
	
	public int code ;

	protected Api mApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.featured_fragment_view);
		check(1);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		loadFirstData();
		return rootView;
	}

	private void loadFirstData() {
		// 初始化Api
		mApi = new Api(getActivity(), BrivoViaApplication.getInstance().getCustomUA());
		mApi.registerOnGetFeaturedListCallback(this);
		mApi.getMergeFeaturedList(getActivity(), 0, "merge", "", 10);
	}
	@Override
	public void addChildFragment(int[] viewIds) {
		// Order matters: viewIds[0] gets Hot and viewIds[1] gets All, so viewIds needs at least
		// two entries.
		String[] types = { TYPE_HOT, TYPE_ALL };
		for (int i = 0; i < types.length; i++) {
			Bundle bundle = new Bundle();
			bundle.putString("type", types[i]);
			mFragmentHelper.addFragmentItem(new FragmentHelper.OperationInfo(
					getActivity(), viewIds[i], ChildFeaturedFragment.class,
					bundle));
		}
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		super.onCheckedChanged(group, checkedId);
		MainActivity act = (MainActivity) getActivity();
		if (checkedId == R.id.radio_hot) {
			act.currentTab = "featured.hot";
		}else if (checkedId == R.id.radio_all) {
			act.currentTab = "featured.all";
		}
		// The stat records the new tab together with the previous tab; only after that is lastTab
		// moved forward.
		BrivoViaApplication.getInstance().addStat("btn_tab", act.currentTab,"", act.lastTab);
		act.lastTab = act.currentTab;
		
		// Gives the newly shown child the cached data; before the first response isLoadData is
		// false and nothing is passed.
		loadCurrentChildData();
	}
	
	@Override
	public void refreshData() {
		LogUtils.i("refreshData");
		if(mCurrentFragment!=null){
			mCurrentFragment.refreshData();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mApi != null) {
			mApi.unregisterOnGetFeaturedListCallbacks(this);
			mApi.setNullable(null);
			mApi = null;
		}
	}

	@Override
	public void onGetFeaturedList(int code, List<Featured> list, int page,
			int totalCount, String ver, int hotCount, String hotVer, String allVer) {
		// Set on every response, including failures, so children then receive a null list and the
		// failure code.
		isLoadData=true;
		this.page = page;
		this.code = code;
		if(list==null){
			LogUtils.v("unable to get the feature data");
			hotList = null;
			allList = null;
			this.hotVer=ver;
			this.allVer=ver;
		}else{
			LogUtils.v("get the feature data");
			// The first hotCount items are Hot and the rest are All: 15 items with hotCount 5 give
			// Hot 0–4 and All 5–14. Both are views over the same list, and hotCount must lie
			// between 0 and list.size() or subList throws.
			List<Featured> mHots = list.subList(0, hotCount);
			List<Featured> mAlls = list.subList(hotCount, list.size());
			hotList = mHots;
			allList = mAlls;
			this.hotVer=hotVer;
			this.allVer=allVer;
		}
		loadCurrentChildData();
	}
	
	private void loadCurrentChildData(){
		if(isLoadData&&mCurrentFragment!=null && mCurrentFragment instanceof ChildFeaturedFragment){
			ChildFeaturedFragment childFragment = (ChildFeaturedFragment) mCurrentFragment;
			// Only a child that is attached gets data; its mType decides which part it receives.
			if(childFragment.isAdded()){
				String type = childFragment.mType;
				if(type.equals(TYPE_HOT)){
					childFragment.loadFirstData(code, hotList, page, hotVer);
				}else if(type.equals(TYPE_ALL)){
					childFragment.loadFirstData(code, allList, page, allVer);
				}
			}
		}
	}
}
