/*
 * Shows a search-suggestion panel: one highlighted app row above a list of keyword suggestions,
 * both filled from a SearchSmarttips passed to setData. The constructor inflates the layout and
 * wires both click handlers. Those handlers read the data field, so they do nothing until setData
 * has stored a non-null SearchSmarttips. Tapping a suggestion forwards that keyword string to the
 * KeywordViewClickListener. Tapping the app row opens that game's detail page. Each show and click
 * also records a statistics event on the application instance.
 */
package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.model.SearchSmarttips;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gpndbooster.R;

import java.util.HashMap;
import java.util.List;

public class SearchTipWindow extends LinearLayout {
	private ListView listView;
	/**
	 * Last non-null tips passed to setData; the click handlers read the keyword, app and
	 * suggestion list from here.
	 */
	private SearchSmarttips data;
	private TipsAdapter mAdapter;
	private Context mContext;
	private SearchKeywordView.KeywordViewClickListener listener;
	private SimpleAppListItemView appView;

	/**
	 * Extra statistics values for the app row. setData adds the game id and keyword, the app-row
	 * click adds "value", and setData hands the map to the row's download button through
	 * setStatisticsMap.
	 */
	protected HashMap<String, String> mStatisticsMap = new HashMap<String, String>();

	/**
	 * Needed before any suggestion is tapped, because onItemClick calls it without a null check.
	 */
	public void setListener(SearchKeywordView.KeywordViewClickListener listener) {
		this.listener = listener;
	}

	public SearchTipWindow(Context context, AttributeSet attributes) {
		super(context, attributes);
		mContext = context;
		// inflate layout
		initView();

	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.search_tip_window, this, true);
		appView = (SimpleAppListItemView) findViewById(R.id.search_tip_app);
		// In this panel the app row is shown without its footer area.
		appView.setFootSpaceVisible(false);
		listView = (ListView) findViewById(R.id.search_tip_list);
		mAdapter = new TipsAdapter(mContext);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position maps straight into the tips list, because the adapter draws exactly
				// that list in order.
				if(data!=null&&data.getTipsList()!=null){
					listener.keywordClick(data.getTipsList()
							.get(position));
					BrivoViaApplication.getInstance().addStat("btn_click_search_hotkey```"+data.getKeyword());
				}
			}

		});
		appView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(data!=null &&data.getApp()!=null){
					App app=data.getApp();
					int gameId=app.getGameId();
					// The game id is stored under "value" just before the map is passed to
					// openAppDetail.
					mStatisticsMap.put("value", String.valueOf(gameId));
					Util.openAppDetail(mContext, gameId, mStatisticsMap);
					BrivoViaApplication.getInstance().addStat("btn_click_search_item`"+app.getGameId()+"``"+data.getKeyword());
				}
			}
		});
	}

	/**
	 * A null argument is ignored, so the previous content stays on screen. Otherwise each half of
	 * the panel is shown only when its part of tips is non-null and hidden with GONE when it is
	 * null. For example, tips with an app and a null tips list show only the app row.
	 */
	public void setData(SearchSmarttips tips) {
		if (tips != null) {
			this.data = tips;
			if (tips.getApp() != null) {
				appView.setVisibility(VISIBLE);
				appView.setApp(data.getApp());
				mStatisticsMap.put("btn_down_search_item", String.valueOf(tips.getApp().getGameId()));
				mStatisticsMap.put("keyword", tips.getKeyword());
				appView.setStatisticsMap(mStatisticsMap);
				BrivoViaApplication.getInstance().addStat("00_search_show_item`"+data.getApp().getGameId()+"``"+tips.getKeyword());
			}else{
				appView.setVisibility(GONE);
			}
			if (tips.getTipsList() != null) {
				listView.setVisibility(VISIBLE);
				// The adapter keeps the list it is given rather than a copy, and
				// notifyDataSetInvalidated makes the ListView rebuild its rows from it.
				mAdapter.setmData(data.getTipsList());
				mAdapter.notifyDataSetInvalidated();
				BrivoViaApplication.getInstance().addStat("00_search_show_hotkey```"+tips.getKeyword());
			}else{
				listView.setVisibility(GONE);
			}
		}
	}

	/**
	 * Cached child view for a recycled list row. getView only sets keyTv; position is not written.
	 */
	public static class ViewHolder {
		TextView keyTv;

		int position;
	}

	/**
	 * Shows each suggestion string as one row using the search_tip_list_item layout.
	 */
	private class TipsAdapter extends BaseAdapter {
		private List<String> mData = null;

		Context mContext;

		public TipsAdapter(Context context) {
			// Keeps the application context instead of the view's context.
			mContext = context.getApplicationContext();
		}

		/**
		 * Empties whatever list was last passed to setmData.
		 */
		public void recycle() {
			if (mData != null) {
				mData.clear();
			}
		}

		public void setmData(List<String> datas) {
			mData = datas;
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows, so the ListView draws nothing before the first
			// setmData.
			return mData != null ? mData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns "" when the list is null or empty; otherwise it returns the string at that
			// position.
			return mData != null && mData.size() > 0 ? mData.get(position) : "";
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vHolder = null;
			// Inflates and tags a new row only when there is no view to recycle; a recycled row
			// reuses the TextView stored in its tag.
			if (convertView == null) {
				vHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.search_tip_list_item, null);
				vHolder.keyTv = (TextView) convertView
						.findViewById(R.id.search_tips_item_tv);
				convertView.setTag(vHolder);
			} else {
				vHolder = (ViewHolder) convertView.getTag();
			}
			
			vHolder.keyTv.setText(mData.get(position));
			return convertView;
		}
	}
}
