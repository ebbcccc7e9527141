/*
 * Shows a pop-up game-booster window with three parts: a grid of games from the application's
 * booster helper, a quick memory-clear button, and a drop-down for picking a battery saving mode,
 * which is stored under the "saveMode" preference. Tapping a game hands the last battery level
 * read to the UI controller and runs its fast-start animation, while the last grid cell opens the
 * manager screen instead. Battery readings come from a receiver that stays registered only until
 * its first broadcast and then posts one message to the handler. The flags isStartApp and
 * isClearMemeryOnly decide whether the handler stores that level or shows a toast with the
 * estimated extra battery time after a memory clear. First-run tips point at the mode selector and
 * then at the clear button, each shown once and tracked by preference flags.
 */
package com.brivovia.gamecenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovia.gamecenter.adapter.GameBoosterWindowAdapter;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.model.GameBoosterAPP;
import com.brivovia.gamecenter.util.AnimationUtils;
import com.brivovia.gamecenter.util.CalculateBatterySaveUtil;
import com.brivovia.gamecenter.util.GameBoosterAppLoaderHelper;
import com.brivovia.gamecenter.util.GameBoosterUIController2;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.HyperlinkTextView;
import com.brivovia.gamecenter.widget.HyperlinkTextView.OnHyperlinkClickListener;
import com.brivovia.gpndbooster.R;

import java.util.List;
import java.util.Random;

import net.frederico.showtipsview.ShowTipsBuilder;
import net.frederico.showtipsview.ShowTipsView;
import net.frederico.showtipsview.ShowTipsViewInterface;

public class GameBoosterWindowActivity extends Activity implements OnClickListener {

	/**
	 * Action matched by mReceiver; such a broadcast hides the loading spinner and rebuilds the
	 * grid from the helper's current list.
	 */
	private String ACTION = "gamebooster_changed";

	private GridView appGrid;

	private GameBoosterWindowAdapter mAdapter;
	private HyperlinkTextView noAppText;

	private Animation mAnimation;
	private Button clearMemory;
	private GameBoosterUIController2 mController;
	private LinearLayout normalMode;
	private LinearLayout savingMode;
	private LinearLayout superSavingMode;
	/**
	 * Written on the TaskExecutor thread inside clearMemory and read later on the main thread by
	 * mBatteryReceiver to build the cleared percentage.
	 */
	private long cleared;
	/**
	 * Divisor of that percentage; it stays 0 until a clear has run.
	 */
	private long beforeCleared;
	private String clearSize;
	private ProgressBar progressBar;
	private ImageView progressImage;
	private CheckBox dropDownIcon;
	private TextView savingContentTxt;
	private RadioButton normalModeRadio;
	private RadioButton savingModeRadio;
	private RadioButton superSavingModeRadio;
	/**
	 * Built on the first call to showSavingModePopWindow and reused after that, so its radio
	 * buttons and listeners are created once per activity.
	 */
	PopupWindow popupWindow;
	private TextView titleTxt;
	/**
	 * Set by the clear button and reset by the handler once the toast is shown.
	 */
	private boolean isClearMemeryOnly = false;
	private boolean isStartApp = false;
	/**
	 * Last level stored by the handler, where a 0 reading is replaced by 50; the field itself is 0
	 * only before any reading.
	 */
	private int powerLevel = 0;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
	 * activity.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION)) {
				progressBar.setVisibility(View.GONE);
				refreshGridView();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BrivoViaApplication.getInstance().setAppEntranceIfNone("booster");
		BrivoViaApplication.getInstance().addStatOnlyAction("btn_boost_startup");

		// Registered before the views are looked up; this is still safe because the receiver runs
		// on the main thread and so cannot fire before onCreate returns and progressBar is set.
		registerMyReceiver();
		setContentView(R.layout.game_booster_window_layout);
		appGrid = (GridView) findViewById(R.id.window_grid);
		findViewById(R.id.hotgame).setOnClickListener(this);
		findViewById(R.id.empty_view).setOnClickListener(this);
		clearMemory = (Button) findViewById(R.id.window_clear_memory);
		clearMemory.setOnClickListener(this);
		progressImage = (ImageView) findViewById(R.id.window_clear_memory_progress);
		progressBar = (ProgressBar) findViewById(R.id.window_app_progress);
		noAppText = (HyperlinkTextView) findViewById(R.id.window_nogame_text);
		dropDownIcon = (CheckBox) findViewById(R.id.save_selector_icon);
		String text = noAppText.getText().toString();
		// The link spans from the first occurrence of "add" to the end of the text.
		noAppText.setHyperlinkText(text, text.indexOf("add"), text.length()).setColor(getResources().getColor(R.color.dark_red))
				.showUnderline(false);
		noAppText.setOnHyperlinkClickListener(new OnHyperlinkClickListener() {

			@Override
			public void OnHyperlinkClick() {
				BrivoViaApplication.getInstance().addStat("btn_gb_add", "", "", "desktop");
				Intent i = new Intent(GameBoosterWindowActivity.this, GameBoosterManagerActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				// The window closes once the manager screen is launched; the grid's add cell does
				// the same.
				finish();
			}
		});
		mController = new GameBoosterUIController2(this);
		// In a new instance powerLevel is still at its initial 0, so creation always requests a
		// battery reading, and isStartApp tells the handler to store it.
		if (powerLevel == 0) {
			isStartApp = true;
			startToGetBattery();
		}

		final GameBoosterAppLoaderHelper loaderHelper = BrivoViaApplication.getInstance().getGameBoosterHelper();
		// The item click listener captures this list and looks up the package and name by grid
		// position.
		final List<GameBoosterAPP> gameBoosterAppList = loaderHelper.getGameBoosterAppList();

		mAdapter = new GameBoosterWindowAdapter(gameBoosterAppList, getApplicationContext());
		appGrid.setAdapter(mAdapter);
		appGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Any tap leaves edit mode first, before the add or launch branch runs.
				mAdapter.setAppEdit(false);

				// The last adapter position is the add entry. Every other position is used
				// directly as an index into gameBoosterAppList.
				if (position == mAdapter.getCount() - 1) {
					// 跳转到添加界面
					BrivoViaApplication.getInstance().addStatOnlyAction("btn_boost_addbtn");
					startActivity(new Intent(GameBoosterWindowActivity.this, GameBoosterManagerActivity.class));
					finish();
				} else {

					// The power level is handed over first: the fast start estimates the battery
					// time from it.
					mController.setPowerLevel(powerLevel);
					mController.showFastStartAnimation(gameBoosterAppList.get(position).getPackageName());
					// The stored mode is read here only to tag the statistic.
					int saveMode = Prefs.getSharedPreferences().getInt("saveMode", CalculateBatterySaveUtil.NORMALMODE);
					BrivoViaApplication.getInstance().addStat("btn_open_boost", gameBoosterAppList.get(position).getAppName(), "" + saveMode, "desktop");

				}

			}
		});

		appGrid.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				// A long press puts the adapter into edit mode; the next tap on a cell or on
				// empty_view leaves it again.
				mAdapter.setAppEdit(true);
				return false;// 继续按原流程执行
			}

		});
		// If the helper has already filtered the apps, the grid or the empty text appears at once.
		// Otherwise both stay hidden behind the spinner until the ACTION broadcast triggers
		// refreshGridView.
		if (loaderHelper.isAppFilterd()) {
			progressBar.setVisibility(View.GONE);
			if (gameBoosterAppList.size() > 0) {
				noAppText.setVisibility(View.GONE);
				appGrid.setVisibility(View.VISIBLE);
			} else {
				noAppText.setVisibility(View.VISIBLE);
				appGrid.setVisibility(View.GONE);
			}
		} else {
			noAppText.setVisibility(View.GONE);
			appGrid.setVisibility(View.GONE);
		}
		BrivoViaApplication.getInstance().addStat("btn_boost_startup", "", "", String.valueOf(!BrivoViaApplication.getInstance().fromAppShortCutIcon));
		BrivoViaApplication.getInstance().getGameBoosterHelper().reloadContent();

		titleTxt = (TextView) findViewById(R.id.title_text);
		savingContentTxt = (TextView) findViewById(R.id.save_baettery_text);
		// The header follows the stored mode. A stored value that matches none of the three
		// constants leaves the layout's default texts.
		if (Prefs.getSharedPreferences().getInt("saveMode", CalculateBatterySaveUtil.NORMALMODE) == CalculateBatterySaveUtil.NORMALMODE) {
			titleTxt.setText(R.string.normal_mode);
			savingContentTxt.setText(R.string.extend_battery_use);

		} else if (Prefs.getSharedPreferences().getInt("saveMode", CalculateBatterySaveUtil.NORMALMODE) == CalculateBatterySaveUtil.SAVINGMODE) {
			titleTxt.setText(R.string.saving_mode);
			savingContentTxt.setText(R.string.extend_battery_use_1);
		} else if (Prefs.getSharedPreferences().getInt("saveMode", CalculateBatterySaveUtil.NORMALMODE) == CalculateBatterySaveUtil.SUPERMODE) {
			titleTxt.setText(R.string.super_saving_mode);
			savingContentTxt.setText(R.string.extend_battery_use_2);
		}

		final View selectModelayout = findViewById(R.id.select_mode_layout);
		selectModelayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checkbox serves as the drop-down arrow; the popup's dismiss listener
				// unchecks it again.
				dropDownIcon.setChecked(true);
				showSavingModePopWindow(GameBoosterWindowActivity.this, v);
			}
		});
		// The guides run in a chain. The first creation shows the mode tip, and the clean tip
		// appears only on a later creation, once saveModeGuild is true and cleanGuild is still
		// false.
		if (!Prefs.getSharedPreferences().getBoolean("saveModeGuild", false)) {
			final ShowTipsView showtips = new ShowTipsBuilder(this).setTarget(titleTxt).setTitle(getString(R.string.title_choose_game_mode))
					.setTipsMode(2).setDelay(200).build();
			showtips.setCallback(new ShowTipsViewInterface() {

				@Override
				public void gotItClicked() {
					dropDownIcon.setChecked(true);
					Prefs.putObj("saveModeGuild", true);
					// Confirming the tip opens the mode popup below the selector row, just as a
					// tap on that row does.
					showSavingModePopWindow(GameBoosterWindowActivity.this, selectModelayout);
				}
			});
			showtips.show(GameBoosterWindowActivity.this);
		} else if (!Prefs.getSharedPreferences().getBoolean("cleanGuild", false)) {
			final ShowTipsView showtips = new ShowTipsBuilder(this).setTarget(clearMemory).setTitle(getString(R.string.title_clean_app))
					.setTipsMode(1).setDelay(200).build();
			showtips.setCallback(new ShowTipsViewInterface() {

				@Override
				public void gotItClicked() {
					Prefs.putObj("cleanGuild", true);
				}
			});
			showtips.show(GameBoosterWindowActivity.this);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes through empty_view's click handler, so in edit mode the first Back only
			// ends editing instead of closing the window.
			findViewById(R.id.empty_view).performClick();
		}
		return false;
	}

	private void registerMyReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION);
		registerReceiver(mReceiver, filter);
	}

	/**
	 * Starts the spinner on the UI thread and runs measure, clear and measure again in the
	 * background. Nothing waits for the task: the battery reading that uses its results is
	 * requested only when the end animation finishes, 400 ms × 3 passes + 900 ms = 2100 ms after
	 * the tap.
	 */
	private void clearMemory() {
		startAnimation();
		TaskExecutor.executeTask(new Runnable() {

			@Override
			public void run() {
				long before = Util.getAvailMemory(getApplicationContext());
				Util.clearMemory(getApplicationContext());
				long after = Util.getAvailMemory(getApplicationContext());
				beforeCleared = before;
				// The gain in free memory produced by the clear.
				long size = after - before;
				// Util.getAvailMemory counts MB, so the threshold is 50 MB. Below it, nextInt(25)
				// + 25 gives a value from 25 to 49, which is shown with the mega unit instead of
				// the measured amount.
				if (size < 50) {
					Random ran = new Random();
					int cle = ran.nextInt(25) + 25;
					cleared = cle;
					clearSize = cle + getString(R.string.mega);
				} else {
					cleared = size;
					// Scales the amount by 1024 * 1024 in long arithmetic before formatting, e.g.
					// 120 becomes 125829120.
					clearSize = Util.getFileSizeStr(size * 1024 * 1024);
				}

			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		// Releases the controller that the grid's fast-start animations use.
		mController.release();
	}

	/**
	 * Replaces the adapter's list only when the helper returns games. With an empty list the
	 * adapter keeps its old data and the empty text is shown instead.
	 */
	private void refreshGridView() {
		GameBoosterAppLoaderHelper loaderHelper = BrivoViaApplication.getInstance().getGameBoosterHelper();
		List<GameBoosterAPP> gameBoosterAppList = loaderHelper.getGameBoosterAppList();
		if (gameBoosterAppList.size() > 0) {
			mAdapter.setAppList(gameBoosterAppList);
			mAdapter.notifyDataSetChanged();
			noAppText.setVisibility(View.GONE);
			appGrid.setVisibility(View.VISIBLE);
		} else {
			noAppText.setVisibility(View.VISIBLE);
			appGrid.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.empty_view:
			// A tap outside the content either ends edit mode or closes the window, the same
			// choice that Back makes through onKeyDown.
			if (mAdapter.isEdit()) {
				mAdapter.setAppEdit(false);
			} else {
				finish();
				// The entrance is reset here and in onBackPressed only when the main activity has
				// not been started.
				if (!BrivoViaApplication.getInstance().isMainActivityStart) {
					BrivoViaApplication.getInstance().resetAppEntrance();
				}
			}
			break;
		case R.id.window_clear_memory:
			// Set before the clear starts so that the battery reading taken after the animation
			// leads to the toast.
			isClearMemeryOnly = true;
			clearMemory();
			BrivoViaApplication.getInstance().addStatOnlyAction("btn_boostquick");
			break;
		case R.id.hotgame:
			BrivoViaApplication.getInstance().addStat("btn_boost_recom", "", "", "desktop");
			BrivoViaApplication.getInstance().addStat("btn_collection", "boostrecom_op", "", "");
			Intent i = new Intent(this, HotAndOthersPlayingGamesActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			finish();
			break;
		}
	}

	private void startAnimation() {
		progressImage.startAnimation(createStartAnimation());
	}

	/**
	 * Returns the animation object from AnimationUtils.getCycleRotate, played 3 times (repeat
	 * count 2) at 400 ms each. It keeps the button disabled from the start, and when the spin ends
	 * it starts the slow-down phase on the same view.
	 */
	private Animation createStartAnimation() {
		mAnimation = AnimationUtils.getCycleRotate();
		mAnimation.setDuration(400);
		mAnimation.setRepeatCount(2);
		mAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				clearMemory.setEnabled(false);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				progressImage.startAnimation(createEndAnimation());

			}
		});
		return mAnimation;
	}

	/**
	 * Reconfigures the same mAnimation object into one decelerating 900 ms pass, so it must run
	 * after createStartAnimation has set mAnimation.
	 */
	private Animation createEndAnimation() {
		mAnimation.setRepeatCount(0);
		mAnimation.setDuration(900);
		mAnimation.setInterpolator(new DecelerateInterpolator());
		mAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				clearMemory.setEnabled(true);
				// The reading is requested only now, after the clear, so the toast's percentage
				// uses the values that the background task wrote.
				startToGetBattery();
				// The return value is dropped. The call only reassigns mAnimation and gives it the
				// start settings again for the next clear.
				createStartAnimation();
			}
		});
		return mAnimation;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (!BrivoViaApplication.getInstance().isMainActivityStart) {
			BrivoViaApplication.getInstance().resetAppEntrance();
		}

	}

	private void showSavingModePopWindow(Context context, View parent) {

		// Later calls skip the build and only show the existing popup again.
		if (popupWindow == null) {
			View layout = findViewById(R.id.parent_layout);
			int[] location = new int[2];
			layout.getLocationOnScreen(location);

			View view = LayoutInflater.from(context).inflate(R.layout.saving_mode_pop_window, null);
			normalModeRadio = (RadioButton) view.findViewById(R.id.normalModeRadio);
			savingModeRadio = (RadioButton) view.findViewById(R.id.savingModeRadio);
			superSavingModeRadio = (RadioButton) view.findViewById(R.id.superSavingRadio);
			if (Prefs.getSharedPreferences().getInt("saveMode", CalculateBatterySaveUtil.NORMALMODE) == CalculateBatterySaveUtil.NORMALMODE) {
				normalModeRadio.setChecked(true);

			} else if (Prefs.getSharedPreferences().getInt("saveMode", CalculateBatterySaveUtil.NORMALMODE) == CalculateBatterySaveUtil.SAVINGMODE) {
				savingModeRadio.setChecked(true);
			} else if (Prefs.getSharedPreferences().getInt("saveMode", CalculateBatterySaveUtil.NORMALMODE) == CalculateBatterySaveUtil.SUPERMODE) {
				superSavingModeRadio.setChecked(true);
			}

			normalMode = (LinearLayout) view.findViewById(R.id.normalMode);
			normalMode.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					normalModeRadio.setChecked(true);
					savingModeRadio.setChecked(false);
					superSavingModeRadio.setChecked(false);
					titleTxt.setText(R.string.normal_mode);
					savingContentTxt.setText(R.string.extend_battery_use);
					Prefs.putObj("saveMode", CalculateBatterySaveUtil.NORMALMODE);
					dismiss();

				}
			});
			savingMode = (LinearLayout) view.findViewById(R.id.savingMode);
			savingMode.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					normalModeRadio.setChecked(false);
					savingModeRadio.setChecked(true);
					superSavingModeRadio.setChecked(false);
					titleTxt.setText(R.string.saving_mode);
					savingContentTxt.setText(R.string.extend_battery_use_1);
					Prefs.putObj("saveMode", CalculateBatterySaveUtil.SAVINGMODE);
					dismiss();
				}
			});

			superSavingMode = (LinearLayout) view.findViewById(R.id.superSavingMode);
			superSavingMode.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					normalModeRadio.setChecked(false);
					savingModeRadio.setChecked(false);
					superSavingModeRadio.setChecked(true);
					titleTxt.setText(R.string.super_saving_mode);
					savingContentTxt.setText(R.string.extend_battery_use_2);
					Prefs.putObj("saveMode", CalculateBatterySaveUtil.SUPERMODE);
					dismiss();
				}
			});

			// measure(0, 0) measures with UNSPECIFIED in both dimensions. The height is capped at
			// half the screen: on a 1920 px screen a measured 1100 becomes 960, and a failed or 0
			// measure also becomes 960.
			int height = 0;
			try {
				view.measure(0, 0);
				height = view.getMeasuredHeight();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (height == 0 || height > getResources().getDisplayMetrics().heightPixels / 2) {
				height = getResources().getDisplayMetrics().heightPixels / 2;
			}

			// The popup is as wide as parent_layout at this moment.
			int width = layout.getRight() - layout.getLeft();
			popupWindow = new PopupWindow(view, width, height);
			// Focusable, outside-touchable and given a background, so a touch outside closes the
			// popup and fires the dismiss listener below.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {
					dropDownIcon.setChecked(false);
				}
			});
		}

		// Anchored 1 px below the row that was tapped.
		popupWindow.showAsDropDown(parent, 0, 1);
	}

	public void dismiss() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	/**
	 * Shows a custom toast with the extra time at relativeView's x position, raised above it by
	 * twice the toast's measured height and kept at 0 or below. For example, a view at y 300 with
	 * a toast 60 px high gives Y = 180, and a view at y 80 gives -40, which becomes 0.
	 */
	public void showSavingToast(Context context, int duration, View relativeView, String saveTime) {

		int[] location = new int[2];
		View layoutView = LayoutInflater.from(this).inflate(R.layout.saving_battery_toast, null);
		TextView text = (TextView) layoutView.findViewById(R.id.saving_toast_txt);
		text.setText(getString(R.string.extend_time) + saveTime);
		text.setTextSize(getResources().getDimensionPixelSize(R.dimen.textSize_18px));
		layoutView.measure(0, 0);

		relativeView.getLocationInWindow(location);
		int layoutViewheight = layoutView.getMeasuredHeight();
		int Y = location[1];
		Toast toast = new Toast(context);
		Y = Y - layoutViewheight * 2;
		if (Y < 0) {
			Y = 0;
		}
		toast.setGravity(Gravity.TOP | Gravity.LEFT, location[0], Y);
		toast.setDuration(duration);
		toast.setView(layoutView);
		toast.show();
	}

	/**
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state at
	 * once. The receiver unregisters itself after the first intent, giving one reading per
	 * startToGetBattery call.
	 */
	BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				// A missing level extra yields 0, which the handler's start branch turns into 50.
				int current = intent.getIntExtra("level", 0);// 获得当前电量
				int total = intent.getIntExtra("scale", 100);// 获得最大电量
				Message msg = Message.obtain();
				Bundle bundle = new Bundle();
				// cleared holds the freed MB only when at least the threshold was freed. Otherwise
				// it holds the 25 to 49 figure. The ratio is taken against the free memory
				// measured before clearing.
				bundle.putFloat("percentage", (cleared * 1.0f) / beforeCleared);
				bundle.putInt("level", current);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
			stopGettingBattery();
		}
	};

	/**
	 * Created on the main thread during construction, so it runs on the main looper. When both
	 * flags are set, one message serves both branches.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (isClearMemeryOnly) {
				float percentage = msg.getData().getFloat("percentage");
				int level = msg.getData().getInt("level");
				// The level and the cleared ratio are passed to CalculateBatterySaveUtil in its
				// clear-memory-only mode to obtain the time text.
				String saveTime = CalculateBatterySaveUtil.getSavingTime(level, CalculateBatterySaveUtil.JUSTCLEARMEMORY, percentage);
				showSavingToast(GameBoosterWindowActivity.this, Toast.LENGTH_LONG, clearMemory, saveTime);
				isClearMemeryOnly = false;

			}

			if (isStartApp) {
				int level = msg.getData().getInt("level");
				if (level == 0) {
					level = 50;
				}
				powerLevel = level;
				// From here on, game taps hand this stored level to the controller until the next
				// reading replaces it.
				isStartApp = false;
			}
		}

	};

	private void startToGetBattery() {
		try {
			IntentFilter mFilter = new IntentFilter();
			mFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			// A second registration before the first reading arrives reuses the same receiver
			// object.
			registerReceiver(mBatteryReceiver, mFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void stopGettingBattery() {
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException. The
			// catch keeps the app running, so this method can be called more often than needed.
			unregisterReceiver(mBatteryReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
