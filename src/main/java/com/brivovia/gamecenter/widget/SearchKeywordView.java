/*
 * A search suggestion panel with a grid of hot keywords and a list of past searches. Both report
 * the chosen string to a KeywordViewClickListener and record a stat. initKeyword supplies the
 * keyword list and attaches both adapters. setHistoryList reloads the history from Prefs and shows
 * or hides the history section. History rows appear in reverse of the stored order, so the adapter
 * and the click handler both map row p to index size-p-1. The click handlers read the listener and
 * both lists, so these must be set before a row can be tapped.
 */
package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gpndbooster.R;

import java.util.List;

public class SearchKeywordView extends LinearLayout {

    private List<String> keywordList;
    private List<String> historyList;

    private GridView search_keyword_gv;
    private ListView search_history_lv;
    private LinearLayout search_history_delete_view;
    private LinearLayout search_history_view;

    private Context mContext;
    private KeywordAdapter gvAdapter;
    private HistoryAdapter lvAdapter;
    private KeywordViewClickListener listener;

    private int[] drawables = {
            R.drawable.search_keyword_bg1,
            R.drawable.search_keyword_bg2,
            R.drawable.search_keyword_bg3,
            R.drawable.search_keyword_bg4,
            R.drawable.search_keyword_bg5,
            R.drawable.search_keyword_bg6,
            R.drawable.search_keyword_bg7,
            R.drawable.search_keyword_bg8,
            R.drawable.search_keyword_bg9, };

    public interface KeywordViewClickListener {
        public void keywordClick(String key);
    }

    public SearchKeywordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // initView runs after mContext is assigned, because it uses mContext for the inflater and
        // both adapters.
        initView();
    };

    private void initView() {

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this view and the lookups
        // below can find them.
        layoutInflater.inflate(R.layout.search_keyword_view, this, true);

        search_keyword_gv = (GridView) findViewById(R.id.search_keyword_gv);
        search_history_lv = (ListView) findViewById(R.id.search_history_lv);
        search_history_delete_view = (LinearLayout) findViewById(R.id.search_history_delete_view);
        search_history_view = (LinearLayout) findViewById(R.id.search_history_view);
        // 常用搜素关键字
        gvAdapter = new KeywordAdapter(mContext);
        // 历史搜索记录
        lvAdapter = new HistoryAdapter(mContext);
        // 绑定点击事件
        search_keyword_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // keywordList is the same list the grid adapter shows, so the grid position
                // indexes it directly.
                listener.keywordClick(keywordList.get(position));
                BrivoViaApplication.getInstance().addStat("btn_click_search_key`2``"+keywordList.get(position));
            }
        });

        // For 3 history entries, row 0 maps to index 2 and row 2 maps to index 0, matching what
        // HistoryAdapter shows.
        search_history_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 历史记录按逆序显示
                listener.keywordClick(historyList.get(historyList.size() - position - 1));
                BrivoViaApplication.getInstance().addStat("btn_click_search_key`3``"+historyList.get(historyList.size() - position - 1));
            }
        });

        // Clears the in-memory list and overwrites the stored preference with an empty string. It
        // then reloads through setHistoryList, which hides the section when the reloaded list is
        // empty.
        search_history_delete_view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                historyList.clear();
                Prefs.putObj("pre_key_search_history", "");
                setHistoryList();
            }
        });

    }

    public void setViewClickListener(KeywordViewClickListener listener) {
        this.listener = listener;
    }

    public void setKeywordList(List<String> list) {
    }

    /**
     * 热门关键词
     * 
     * @param list
     */
    public void initKeyword(List<String> list) {
        // The grid adapter holds this same list object. Both adapters are attached only here, so
        // the history list shows nothing until initKeyword has run.
        this.keywordList = list;
        gvAdapter.setmData(keywordList);
        search_keyword_gv.setAdapter(gvAdapter);
        search_history_lv.setAdapter(lvAdapter);
    }

    /**
     * 从配置中读取历史搜索记录并刷新列表，无记录时隐藏历史区域
     */
    public void setHistoryList() {
        // The list returned by Prefs must not be null, because size() is called on it. When it is
        // empty, the adapter keeps its previous data and the whole section is hidden instead.
        historyList = Prefs.getSearchHistory(mContext);
        if (historyList.size() == 0)
            search_history_view.setVisibility(View.GONE);
        else {
            search_history_view.setVisibility(View.VISIBLE);
            lvAdapter.setmData(historyList);
            // notifyDataSetInvalidated makes the list rebuild its rows from the newly set data.
            lvAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Shows each keyword in a search_keyword_item cell, using a background picked from drawables.
     */
    private class KeywordAdapter extends BaseAdapter {

        private List<String> mData = null;
        Context mContext;

        public KeywordAdapter(Context context) {
            // Views are inflated with the application context, so item views get the application
            // theme, not the activity theme.
            mContext = context.getApplicationContext();
        }

        public void recycle() {
            if (mData != null) {
                mData.clear();
            }
        }

        public void setmData(List<String> list) {
            this.mData = list;
        }

        @Override
        public int getCount() {
            return (null != mData ? mData.size() : 0);
        }

        /**
         * "" is returned only for a null or empty list. Any other position out of range throws
         * from List.get.
         */
        @Override
        public Object getItem(int position) {
            if (null != mData && mData.size() > 0) {
                return mData.get(position);
            } else {
                return "";
            }
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            ViewHolder vHolder;
            if (itemView == null) {
                vHolder = new ViewHolder();
                // Inflating with a null parent means the item root's own layout params are not
                // applied.
                itemView = LayoutInflater.from(mContext).inflate(R.layout.search_keyword_item, null);
                vHolder.keyTv = (TextView) itemView.findViewById(R.id.grid_item);
                // The background is chosen by position only when a cell is first inflated, and
                // recycled cells keep it. drawables has nine entries, so later keyword cells
                // wrap around to the start of the array.
                vHolder.keyTv.setBackgroundResource(drawables[position % drawables.length]);
                itemView.setTag(vHolder);
            } else {
                vHolder = (ViewHolder) itemView.getTag();
            }
            // The text is set on every call, including for recycled cells, so a cell never shows
            // an earlier keyword.
            vHolder.keyTv.setText(mData.get(position));
            return itemView;
        }

    }

    /**
     * Works like KeywordAdapter but shows the list in reverse order and gives no background.
     */
    private class HistoryAdapter extends BaseAdapter {

        private List<String> mData = null;
        Context mContext;

        public HistoryAdapter(Context context) {
            mContext = context.getApplicationContext();
        }

        public void recycle() {
            if (mData != null) {
                mData.clear();
            }
        }

        public void setmData(List<String> list) {
            this.mData = list;
        }

        @Override
        public int getCount() {
            return (null != mData ? mData.size() : 0);
        }

        @Override
        public Object getItem(int position) {
            if (null != mData && mData.size() > 0) {
                return mData.get(position);
            } else {
                return "";
            }
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            ViewHolder vHolder;
            if (itemView == null) {
                vHolder = new ViewHolder();
                itemView = LayoutInflater.from(mContext).inflate(R.layout.search_history_item, null);
                vHolder.keyTv = (TextView) itemView.findViewById(R.id.history_item);
                itemView.setTag(vHolder);
            } else {
                vHolder = (ViewHolder) itemView.getTag();
            }
            // For a list of 4, position 0 shows index 3 and position 3 shows index 0.
            vHolder.keyTv.setText(mData.get(mData.size() - position - 1));
            return itemView;
        }

    }

    /**
     * Caches the row's TextView in the view tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        TextView keyTv;
        int position;
    }

}
