/*
 * Shows the list of booster apps stored with status 2, reading them from the database on a
 * background task and building the list on the main thread. When the query returns nothing, the
 * list is hidden and an empty-state stub is inflated instead. A hot-games button opens
 * HotAndOthersPlayingGamesActivity and records a stat. When the activity is destroyed and the main
 * activity has not been started, the application's entrance state is reset.
 */
package com.brivovia.gamecenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;

import com.brivovia.gamecenter.adapter.GameBoosterManagerAdapter;
import com.brivovia.gamecenter.db.GameBoosterAppDAO;
import com.brivovia.gamecenter.model.GameBoosterAPP;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gpndbooster.R;

import java.util.List;

/**
 * 游戏管理器
 */
public class GameBoosterManagerActivity extends BaseFragmentActivity {

    /**
     * Created during activity construction on the main thread, so the runnables posted to it run
     * on the UI thread where views may be touched.
     */
    private Handler mHandler = new Handler();
    private GameBoosterManagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_booster_manager_layout);
        setupView();
    }

    private void setupView(){
        setNoMenuActionbar();
        final ListView listView = (ListView) findViewById(R.id.game_booster_manager_list);

        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                GameBoosterAppDAO dao = BrivoViaApplication.getInstance().getGameBoosterHelper().getGameBoosterAppDAO();
                // The query runs on the TaskExecutor thread to keep database work off the UI
                // thread; the result is handed back through mHandler.
                final List<GameBoosterAPP> appList = dao.getGameBoosterAppListByStatus(getApplicationContext(), 2);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(appList.size() > 0){
                            mAdapter = new GameBoosterManagerAdapter(appList, getApplicationContext());
                            listView.setAdapter(mAdapter);
                        }else{
                            // The empty-state ViewStub is inflated only in this branch, which runs
                            // once per onCreate, so it is never inflated twice.
                            listView.setVisibility(View.GONE);
                            ((ViewStub)findViewById(R.id.game_booster_manager_empty)).inflate();
                        }
                    }
                });
            }
        });

        findViewById(R.id.hot_games).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GameBoosterManagerActivity.this, HotAndOthersPlayingGamesActivity.class);
				startActivity(intent);
				
				BrivoViaApplication.getInstance().addStat("btn_boost_recom2", "boostrecom_op", "", "");
			}
		});
    }

    @Override
    public void refreshData() {

    }

    @Override
    public void addChildMenuItem() {

    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The entrance is reset only when the main activity was not started, for example when this
		// screen was opened directly without going through it.
		if(!BrivoViaApplication.getInstance().isMainActivityStart){
        	BrivoViaApplication.getInstance().resetAppEntrance();
        }
	}
}
