/*
 * Gives the app's screens a shared shell: a base layout with an action bar, a content container, a
 * no-network panel and a full-size front view, with subclass layouts swapped into the container by
 * the overridden setContentView. A popup menu is built once at the end of onCreate from base items
 * plus those that subclasses add in addChildMenuItem. A receiver registered in onCreate and
 * removed in onDestroy lets one broadcast close every open screen or relay a data refresh. Upgrade
 * checks run in a service that replies through a Messenger, and the mCheckingUpgrade flag decides
 * whether replies are acted on.
 */
package com.brivovia.gamecenter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovia.gamecenter.actionbar.ActionBar;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.service.CheckUpgradeService;
import com.brivovia.gamecenter.util.Constant;
import com.brivovia.gamecenter.util.DialogUtil;
import com.brivovia.gamecenter.util.ShortcutUtil;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.AddToDesktopAlterDialog;
import com.brivovia.gamecenter.widget.AutoCancleAlterDialog.ItemClickListener;
import com.brivovia.gpndbooster.R;

public abstract class BaseFragmentActivity extends FragmentActivity implements OnClickListener {
    private ActionBar mActionBar;
    protected PopupWindow mMenuWindow;
    private LinearLayout mRootContainer;
    /**
     * currentPage and currentTab make the statistics label in gotoSearchActivity and onBackClick:
     * currentPage alone when the tab is empty, otherwise joined by a dot, so "categorydetail" with
     * tab "hot" gives "categorydetail.hot".
     */
    public String currentPage = "";
    public String currentTab = "";
    public String lastTab = "";
    /**
     * When true, onBackClick still records its statistic but no longer calls finish(), which
     * leaves closing to the subclass; it is only ever set to true, by setChildBackClick.
     */
    private boolean clickBackFinish;
    protected RelativeLayout noNetworkLayout;
    protected RelativeLayout mRootWindow;
    /**
     * Empty view that covers the root window; showActionBarMenu makes it visible and brings it
     * above the content while the popup menu is open.
     */
    protected View mFrontView;
    private Dialog mExitDialog = null;
    private Dialog mUninstallDialog = null;
    private ProgressDialog mUpgradeDialog = null;
    private Dialog mUpgradeDialog2 = null;
    public static final int DLG_CHECKING_UPGRADE = 100;
    /**
     * Vertical holder for the popup menu items. The first addMenuItem call creates it lazily, and
     * createMenu hands it to the PopupWindow, so items added after createMenu still land in the
     * menu shown.
     */
    private LinearLayout menuLayout;
    public void setChildBackClick() {
        clickBackFinish = true;
    }

    public ActionBar getBaseActionBar() {
        return mActionBar;
    }
    
    /**
     * Both actions share one receiver; the registration made here in onCreate is balanced by the
     * unregisterReceiver call in onDestroy.
     */
    private void registerExitReciver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brivovia.gamecenter.exit");
        filter.addAction("com.brivovia.gamecenter.refresh.data");
        registerReceiver(commonReciver, filter);
    }
    
    private BroadcastReceiver commonReciver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every live instance of a subclass has this receiver registered, so one exit
            // broadcast finishes all of them together.
            if ("com.brivovia.gamecenter.exit".equals(intent.getAction())) {
                finish();
            } else if ("com.brivovia.gamecenter.refresh.data".equals(intent.getAction())) {
                // The refresh is passed on only after onCreate has found the root window, and it
                // goes out under a different action for receivers listening on that one.
                if (mRootWindow != null) {
                	Intent refreshIntent = new Intent();
                	refreshIntent.setAction("com.brivovia.gamecenter.refresh.basefragment.data");
                	sendBroadcast(refreshIntent);
                }
            }
        }
    };
    
    @Override
    protected void onDestroy() {
        unregisterReceiver(commonReciver);
        // Clearing the flag makes any late reply from the upgrade service a no-op in the Messenger
        // handler.
        mCheckingUpgrade = false;
        // Dismisses the popup and every dialog that is still showing, so none of these windows
        // outlives the activity.
        if (mMenuWindow != null && mMenuWindow.isShowing()) {
            mMenuWindow.dismiss();
        }
        if (mExitDialog != null && mExitDialog.isShowing()) {
        	mExitDialog.dismiss();
        }
        if (mUninstallDialog != null && mUninstallDialog.isShowing()) {
        	mUninstallDialog.dismiss();
        }
        if (mUpgradeDialog != null && mUpgradeDialog.isShowing()) {
        	mUpgradeDialog.dismiss();
        }
        if (mUpgradeDialog2 != null && mUpgradeDialog2.isShowing()) {
        	mUpgradeDialog2.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Called by initMenu after the four base items and before createMenu; since items go in at
     * position 0, child items end up above the base items.
     */
    public abstract void addChildMenuItem();
    
    /**
     * Called by the no-network refresh button once the network is reachable again and the panel
     * has been hidden.
     */
    public abstract void refreshData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT > 11) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        // Calls the superclass version because this class's own setContentView puts views into
        // mRootContainer, which is only looked up on the next lines.
        super.setContentView(R.layout.base_activity);
        registerExitReciver();
        mRootContainer = (LinearLayout) findViewById(R.id.root_contain);
        mRootWindow = (RelativeLayout) findViewById(R.id.root_window);
        mActionBar = (ActionBar) findViewById(R.id.actionbar);
        Button noNetworkSetup = (Button) findViewById(R.id.no_network_setup);
        Button noNetworkRefresh = (Button) findViewById(R.id.no_network_refresh);
        noNetworkSetup.setOnClickListener(this);
        noNetworkRefresh.setOnClickListener(this);
        noNetworkLayout = (RelativeLayout) findViewById(R.id.no_network_layout);
        mFrontView = new View(this);
        // Added after the layout's own children, so it sits above them in the root window.
        mRootWindow.addView(mFrontView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Runs at the end of super.onCreate, so a subclass's addChildMenuItem runs before the rest
        // of that subclass's onCreate body has set any fields.
        initMenu();
    }

    /**
     * Each item is inserted at the top, so the final order from top to bottom is: child items,
     * feedback, like us, check update, exit.
     */
    private void initMenu() {
        addExitMenu();
        addCheckUpdateMenu();
        addLikeUsMenu();
        addFeedbackMenu();
        addChildMenuItem();
        createMenu();
    }
    
	public void addLikeUsMenu() {
		addMenuItem(getResources().getString(R.string.like_us), new OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.openWebViewActivity(v.getContext(), getResources().getString(R.string.like_us_url), null);
				mMenuWindow.dismiss();
			}
		});
	}

    /**
     * INVISIBLE rather than GONE keeps the hidden container and action bar laid out, so switching
     * back does not reflow the screen.
     */
    public void showNoNetworkView() {
        noNetworkLayout.setVisibility(View.VISIBLE);
        mRootContainer.setVisibility(View.INVISIBLE);
        mActionBar.setVisibility(View.INVISIBLE);
    }

    public void hideNoNetworkView() {
        noNetworkLayout.setVisibility(View.INVISIBLE);
        mRootContainer.setVisibility(View.VISIBLE);
        mActionBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated without a parent, so the layout's root params are dropped and the container
        // gives it MATCH_PARENT in both directions; this needs mRootContainer, so subclasses must
        // call it after super.onCreate.
        View v = View.inflate(this, layoutResID, null);
        mRootContainer.removeAllViews();
        mRootContainer.addView(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * The home, back and search bars are mutually exclusive: each setter shows one of them and
     * hides the other two, and clicks on their buttons go to this activity's onClick.
     */
    public void setHomeActionBar() {
        mActionBar.findViewById(R.id.actionbar_home).setVisibility(View.VISIBLE);
        mActionBar.findViewById(R.id.back_actionbar).setVisibility(View.GONE);
        mActionBar.findViewById(R.id.search_actionbar).setVisibility(View.GONE);

        mActionBar.findViewById(R.id.actionbar_home_logo).setOnClickListener(this);
        mActionBar.findViewById(R.id.actionbar_home_menu).setOnClickListener(this);
        mActionBar.findViewById(R.id.actionbar_home_search).setOnClickListener(this);
        mActionBar.findViewById(R.id.actionbar_home_down).setOnClickListener(this);
    }

    public void setBackActionBar() {
        mActionBar.findViewById(R.id.actionbar_home).setVisibility(View.GONE);
        mActionBar.findViewById(R.id.back_actionbar).setVisibility(View.VISIBLE);
        mActionBar.findViewById(R.id.search_actionbar).setVisibility(View.GONE);

        mActionBar.findViewById(R.id.actionbar_back_img).setOnClickListener(this);
        mActionBar.findViewById(R.id.actionbar_back_menu).setOnClickListener(this);
        mActionBar.findViewById(R.id.actionbar_back_search).setOnClickListener(this);
    }
    
    public void setSearchActionBar() {
        mActionBar.findViewById(R.id.actionbar_home).setVisibility(View.GONE);
        mActionBar.findViewById(R.id.back_actionbar).setVisibility(View.GONE);
        mActionBar.findViewById(R.id.search_actionbar).setVisibility(View.VISIBLE);
    }
    
    //只显示返回按钮的actionbar
    public void setNoMenuActionbar() {
    	setBackActionBar();
    	// Search is removed from the layout, while the menu button turns INVISIBLE and keeps its
    	// space, so the back bar's layout does not shift.
    	mActionBar.findViewById(R.id.actionbar_back_search).setVisibility(View.GONE);
    	mActionBar.findViewById(R.id.actionbar_back_menu).setVisibility(View.INVISIBLE);
    }
    
    public void addMenuItem(String title, OnClickListener onClickListener, int addPostion) {
    	if (menuLayout == null) {
	    	menuLayout = new LinearLayout(this);
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	                (int) getResources().getDimension(R.dimen.menu_width), LayoutParams.WRAP_CONTENT);
	        menuLayout.setLayoutParams(params);
	        menuLayout.setOrientation(LinearLayout.VERTICAL);
    	}
        View item = LayoutInflater.from(this).inflate(R.layout.popup_action_menu_item, null);
        TextView titleText = (TextView) item.findViewById(R.id.menu_item_title);
        titleText.setText(title);
        item.setOnClickListener(onClickListener);
        // Position follows ViewGroup.addView, where 0 puts the item at the top and -1 appends it
        // at the end.
        menuLayout.addView(item, addPostion);
    }
    
    public void addMenuItem(String title, OnClickListener onClickListener) {
    	// With the default position 0, each new item appears above the ones added before it.
    	addMenuItem(title, onClickListener, 0);
    }

    private void createMenu() {
        // Uses the same menu_width dimension as menuLayout. Focus, outside touch and a non-null
        // background let a tap outside the popup or the back key close it.
        mMenuWindow = new PopupWindow(menuLayout, (int) getResources().getDimension(R.dimen.menu_width),
                LayoutParams.WRAP_CONTENT);
        mMenuWindow.setFocusable(true);
        mMenuWindow.setOutsideTouchable(true);
        mMenuWindow.setBackgroundDrawable(new BitmapDrawable());
        mMenuWindow.update();
    }

    public void showConfirmExitDlg() {
    	mExitDialog = DialogUtil.createDialog(this, getString(R.string.exit), getString(R.string.dialog_sure), new String[] { getString(R.string.yes), getString(R.string.no) },
				new ItemClickListener() {
					@Override
					public void onItemClick(View view, int index) {
						// Index 0 is the yes button. The exit broadcast reaches this activity's
						// receiver as well, so this screen closes along with the others.
						if (index == 0) {
                            BrivoViaApplication.getInstance().fromAppShortCutIcon = false;
							Intent intent = new Intent();
							intent.setAction("com.brivovia.gamecenter.exit");
							sendBroadcast(intent);
							// The format string yields "btn_conform`diabox``", because both
							// trailing arguments are empty.
							BrivoViaApplication.getInstance().addStat(String.format("btn_conform`%s`%s`%s", "diabox", "", ""));
						}
					}
				});
    }

    public void showUninstallOldCientDlg() {
    	mUninstallDialog = DialogUtil.createDialog(this, getString(R.string.latest_version_installed), getString(R.string.remove_old_version),
    			new String[] { getString(R.string.remove), getString(R.string.exit) }, new ItemClickListener() {
					@Override
					public void onItemClick(View view, int index) {
						// Index 1 is the exit button and behaves like the exit confirmation; index
						// 0 starts uninstalling the package that exitClient checks for.
						if (index == 1) {
                            BrivoViaApplication.getInstance().fromAppShortCutIcon = false;
							Intent intent = new Intent();
							intent.setAction("com.brivovia.gamecenter.exit");
							sendBroadcast(intent);
							BrivoViaApplication.getInstance().addStat("uninstalloldver", "Exit", "", "");
						} else if (index == 0) {
							Util.startUninstall(BaseFragmentActivity.this, "com.brivovia.client4");
							BrivoViaApplication.getInstance().addStat("uninstalloldver", "uninstall", "", "");
						}
					}
				});
    	// Recorded once for each time the dialog is created, whatever the user then chooses.
    	BrivoViaApplication.getInstance().addStatOnlyAction("uninstallpopup");
    }

    public void exitClient() {
        // The uninstall prompt takes the place of the exit confirmation whenever that package is
        // installed, and its exit button still closes the app.
        if (Util.isAppInstalled(getApplicationContext(), "com.brivovia.client4")) {
            showUninstallOldCientDlg();
        } else {
            showConfirmExitDlg();
        }
    }

    
    /**
     * msg.obj depends on the code: an Integer holding the model on failure or no new version, and
     * a Bundle with a "model" key when a new version is found. Only manual checks dismiss the
     * progress dialog and show a toast.
     */
    private Messenger mCheckUpgradeCallback = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops results that arrive after the user cancelled the progress dialog or the
            // activity was destroyed.
            if (!mCheckingUpgrade) {
                return;
            }
            switch (msg.what) {
            case CheckUpgradeService.CODE_FAILED:
                Integer model = (Integer) msg.obj;
                if (model.intValue() == Constant.MODEL_MANUAL_CHECK_UPGRADE) {
                	if (mUpgradeDialog != null && mUpgradeDialog.isShowing()) {
                		mUpgradeDialog.dismiss();
                    }
                    Util.showToast(BaseFragmentActivity.this, R.string.check_upgrade_failed);
                }
                break;
            case CheckUpgradeService.CODE_HAS_NEW_VERSION: {
                Bundle bun = (Bundle) msg.obj;
                model = Integer.valueOf(bun.getInt("model"));
                if (model.intValue() == Constant.MODEL_MANUAL_CHECK_UPGRADE){
                	if (mUpgradeDialog != null && mUpgradeDialog.isShowing()) {
    	                mUpgradeDialog.dismiss();
                    }
                }
                // Shown for both manual and automatic checks; only the progress dialog's dismissal
                // above depends on the model.
                showUpgradeDlg(bun);
            }
                break;
            case CheckUpgradeService.CODE_NO_NEW_VERSION: {
                model = (Integer) msg.obj;
                if (model.intValue() == Constant.MODEL_MANUAL_CHECK_UPGRADE) {
                	if (mUpgradeDialog != null && mUpgradeDialog.isShowing()) {
                		mUpgradeDialog.dismiss();
                    }
                    Util.showToast(BaseFragmentActivity.this, R.string.client_latest_version);
                }
            }
                break;
            }
        }
    });

    /**
     * 检测升级
     *
     * @param model 1:主动检测，需要提示 0: 自动检测，不需要提示
     */
    public void startCheckUpgrade(int model) {
        // A finishing activity starts no check, so no dialog gets attached to a closing window.
        if (isFinishing()) {
            return;
        }
        // Only one check runs at a time; a manual request during a running check just gets a
        // toast, and an automatic one is silently dropped.
        if (Util.isServiceRunning(this, CheckUpgradeService.class.getCanonicalName())) {
            if (model == Constant.MODEL_MANUAL_CHECK_UPGRADE) {
                Util.showToast(this, R.string.checking2);
            }
        } else {
            if (model == Constant.MODEL_MANUAL_CHECK_UPGRADE) {
	            createProgressDialog();
	            mUpgradeDialog.show();
            }
            // Set before starting the service so that its reply passes the check in the Messenger
            // handler.
            mCheckingUpgrade = true;
            CheckUpgradeService.startCheck(this, mCheckUpgradeCallback, model);
        }
    }
    /**
     * True while a started check's reply is still wanted; the cancel listener and onDestroy set it
     * back to false.
     */
    private boolean mCheckingUpgrade;
    
    protected Dialog createProgressDialog() {
    	// Replaces any progress dialog that is still showing rather than stacking a second one.
    	if (mUpgradeDialog != null && mUpgradeDialog.isShowing()) {
            mUpgradeDialog.dismiss();
        }
        mUpgradeDialog = new ProgressDialog(this);
        mUpgradeDialog.setMessage(getString(R.string.checking));
        // Back can still cancel the dialog, but a touch outside it cannot; cancelling clears
        // mCheckingUpgrade so the service's reply is ignored.
        mUpgradeDialog.setCanceledOnTouchOutside(false);
        mUpgradeDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_uc));
        mUpgradeDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
                mCheckingUpgrade = false;
			}
		});
        return mUpgradeDialog;
    }

    private void showUpgradeDlg(Bundle data) {
        String versionName = data.getString("versionName");
        final int versionCode = data.getInt("versionCode");
        final String url = data.getString("apk_url");
        final String desc = data.getString("desc");
        int id = data.getInt("gameId");
        final int gameId = id;
        boolean force = data.getBoolean("force");
        
        BrivoViaApplication.getInstance().addStat("btn_checkupdate```");
        String msg = null;
        // With no description, the message is built from the version: versionName "2.1" and
        // versionCode 21 give "Found new version 2.1(21)", plus a line break and the force-update
        // text when force is set. A non-empty desc is used as is.
        if (TextUtils.isEmpty(desc)) {
            msg = "Found new version " + versionName + "(" + versionCode + ")";
            if (force) {
                msg += "\r\n";
                msg += this.getResources().getString(R.string.force_update);
            }
        } else {
            msg = desc;
        }
        mUpgradeDialog2 = DialogUtil.createDialog(this, getString(R.string.upgrade), msg, new String[] {getString(R.string.upgrade),
                    getString(R.string.later) }, new ItemClickListener() {

                @Override
                public void onItemClick(View view, int index) {
                    if (index == 0) {
                        // The download is started with the application context, so it does not
                        // depend on this activity staying alive.
                        CheckUpgradeService.startDownload(BaseFragmentActivity.this.getApplication(), url, gameId);
                        BrivoViaApplication.getInstance().addStat("btn_update", String.valueOf(versionCode), "", "");
                    }
                }
            });
    }
    
    private void gotoAppManagerActivity(int tcid) {
        BrivoViaApplication.getInstance().addStatOnlyAction("btn_gamecenter");
    	Util.openAppManager(this, tcid, -1, false);
    }

    private void gotoSearchActivity() {
        Intent intent = new Intent(this, SearchActivity.class);
        this.startActivity(intent);
        
        String page = currentPage;
        if (!TextUtils.isEmpty(currentTab)) {
        	// Gives the same page label as onBackClick, e.g. "featureddetail" alone when no tab is
        	// set.
        	page = page + "." + currentTab;
        }
        BrivoViaApplication.getInstance().addStat("btn_search", page, "", "");
        
    }

    private void gotoFeedbackActivity() {
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivity(intent);
    }

    public void showActionBarMenu(View v) {
    	int[] location = new int[2];
    	getBaseActionBar().getLocationOnScreen(location);
        // Anchored at the top right, 10 pixels in from the edge, with y at the action bar's screen
        // top plus its height: a bar at y 50 with height 96 puts the menu at y 146, just below the
        // bar.
        mMenuWindow.showAtLocation(v, Gravity.RIGHT|Gravity.TOP, 
        		10,
        		location[1] + getBaseActionBar().getHeight());
        // Shows the front view over the content while the menu is open.
        mFrontView.setVisibility(View.VISIBLE);
        mFrontView.bringToFront();
        BrivoViaApplication.getInstance().addStatOnlyAction("btn_menu");
        
    }

    public void gotoSetNetwork() {
        // Opens the system Wi-Fi settings screen by its action string.
        Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
        startActivity(wifiSettingsIntent);
    }

    private void addExitMenu() {
    	addMenuItem(getResources().getString(R.string.exit),
    			new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BrivoViaApplication.getInstance().addStat(String.format("btn_exit`%s`%s`%s", "tc", "", ""));
                        exitClient();
                        mMenuWindow.dismiss();
                    }
                });
    }
    
    private void addCheckUpdateMenu() {
    	addMenuItem(getResources().getString(R.string.check_update), new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 1 is the manual mode, so the user sees the progress dialog and a toast or an
				// upgrade dialog.
				startCheckUpgrade(1);
				mMenuWindow.dismiss();
			}
		});
    }
    
    public void addGameCenterMenu() {
    	addMenuItem(getResources().getString(R.string.game_center), new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoAppManagerActivity(0);
				mMenuWindow.dismiss();
			}
		});
    }

    public void addGameBoosterMenu() {
    	addMenuItem(getResources().getString(R.string.game_mode), new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (BrivoViaApplication.getInstance() != null) {
    					final Context context = BrivoViaApplication.getInstance();
    					// Counts the existing shortcuts that have the game shortcut's name; the
    					// add dialog is only offered when there are none.
    					final int mygame_shortcut_count = ShortcutUtil.checkShortcutIsExist(context, context
    							.getString(R.string.game_short_cut));
    					if (mygame_shortcut_count == 0) {
    						DialogUtil.createDialog(BaseFragmentActivity.this,
    								new AddToDesktopAlterDialog.ItemClickListener() {
    								@Override
    								public void onItemClick(View view) {
    									// Creating the shortcut and recording the statistic run
    									// through TaskExecutor, not inside the dialog's click
    									// callback.
    									TaskExecutor.executeTask(new Runnable() {
    										@Override
    										public void run() {
    											ShortcutUtil.createGameBoosterShortcut(context);
    											BrivoViaApplication.getInstance().addStat("btn_add_icon", Build.MODEL, "", "");
    										}
    									});
    								}
    							});
    					} else {
    						Toast.makeText(context, context.getString(R.string.games_short_cut_added), Toast.LENGTH_SHORT)
    								.show();
    					}

    				}
    				
    				// The menu is dismissed whether the add dialog or the toast was shown.
    				mMenuWindow.dismiss();
    			}
    		});
    }
    
    public void addFeedbackMenu() {
    	addMenuItem(getResources().getString(R.string.feedback), new OnClickListener() {
			@Override
			public void onClick(View v) {
                BrivoViaApplication.getInstance().addStat("btn_feedback", "", "", "menu");
				gotoFeedbackActivity();
				mMenuWindow.dismiss();
			}
		});
    }

    @Override
    public void onClick(View v) {
        // Handles both the action bar buttons wired in setHomeActionBar and setBackActionBar and
        // the two buttons on the no-network panel.
        switch (v.getId()) {
        case R.id.actionbar_home_menu:
        case R.id.actionbar_back_menu:
            showActionBarMenu(v);
            break;
        case R.id.actionbar_home_search:
        case R.id.actionbar_back_search:
            gotoSearchActivity();
            break;
        case R.id.actionbar_home_down:
            gotoAppManagerActivity(0);
            break;
        case R.id.actionbar_back_img:
            onBackClick();
            break;
        case R.id.no_network_setup:
            gotoSetNetwork();
            break;
        case R.id.no_network_refresh:
            // While the network state is still UNAVAILABLE the panel stays up and only a toast
            // appears; otherwise the panel is hidden and the subclass reloads its data.
            if (BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE) {
                Toast.makeText(getApplicationContext(), "connect failed", Toast.LENGTH_SHORT).show();
            } else {
                hideNoNetworkView();
                refreshData();
            }
            break;
        }
    }

    protected void onBackClick() {
        
    	String page = currentPage;
        if (!TextUtils.isEmpty(currentTab)) {
        	page = page + "." + currentTab;
        }
        BrivoViaApplication.getInstance().addStat("btn_backforword", page, "", "");
        
        // Subclasses that called setChildBackClick get the statistic here but must close
        // themselves.
        if (!clickBackFinish) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then onBackClick records the statistic and runs
        // any subclass override.
        super.onBackPressed();
        onBackClick();
    }
}
