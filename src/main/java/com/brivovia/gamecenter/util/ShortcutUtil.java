/*
 * Adds, removes, repairs and counts this app's home-screen shortcuts. Shortcuts are added and
 * removed by sending the launcher's INSTALL_SHORTCUT and UNINSTALL_SHORTCUT broadcasts. Existing
 * shortcuts are inspected by querying the launcher's favorites content provider, whose authority
 * is found by resolving the default home app and scanning its providers for a read permission.
 * createShortcut ties these together on a TaskExecutor thread once per app version code, recorded
 * by a flag in Prefs. It deletes the old shortcuts, counts the ones that remain, and creates only
 * the missing app and booster shortcuts.
 */
package com.brivovia.gamecenter.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.GameBoosterWindowActivity;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.UserGuideActivity;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gpndbooster.R;

import java.util.List;

public class ShortcutUtil {

	/**
	 * 用于创建设备的应用快捷方式
	 * 
	 */
	public static void createAPPShortcut(Context context) {
		// A null context does nothing. Any failure while building or sending the broadcast is
		// printed and ignored.
		if (context != null) {
			int brivoviaTitle = R.string.app_name;
			int brivoviaIcon = R.drawable.icon;
			try {

				// 创建快捷方式的intent广播
				Intent addShortcutIntent = new Intent(
						"com.android.launcher.action.INSTALL_SHORTCUT");
				// 不允许重复创建
				addShortcutIntent.putExtra("duplicate", false);
				// The shortcut is named with the app_name string, the same title that
				// createShortcut checks with checkShortcutIsExist.
				String title = context.getString(brivoviaTitle);
				addShortcutIntent
						.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);// 快捷键的名称
				Parcelable icon = Intent.ShortcutIconResource.fromContext(
						context, brivoviaIcon);
				addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
						icon);// 快捷键图片

				// 快捷方式的标识
				Intent intent;
				// Launches MainActivity as a launcher entry, with the fromAppShortCut extra
				// marking launches that come from this shortcut.
				intent = new Intent(context, MainActivity.class);
				intent.putExtra("fromAppShortCut", true);

				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				addShortcutIntent
						.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
				context.sendBroadcast(addShortcutIntent);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @Description 创建游戏加速快捷方式
	 * @param context
	 */
	public static void createGameBoosterShortcut(Context context) {
		if (context != null) {
			// Uses game_short_cut as the title, the same string createShortcut passes to
			// checkShortcutIsExist for this shortcut.
			int brivoviaTitle = R.string.game_short_cut;
			int brivoviaIcon = R.drawable.accelerate_start;
			try {

				// 创建快捷方式的intent广播
				Intent addShortcutIntent = new Intent(
						"com.android.launcher.action.INSTALL_SHORTCUT");
				// 不允许重复创建
				addShortcutIntent.putExtra("duplicate", false);
				String title = context.getString(brivoviaTitle);
				addShortcutIntent
						.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
				Parcelable icon = Intent.ShortcutIconResource.fromContext(
						context, brivoviaIcon);
				addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
						icon);

				// 快捷方式的标识
				Intent intent;
				
				intent = new Intent(context,
						GameBoosterWindowActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				// These extras are delivered to GameBoosterWindowActivity when the shortcut is
				// tapped.
				intent.putExtra("tabx", 1);
				intent.putExtra("game_booster", true);
				addShortcutIntent
						.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
				
				context.sendBroadcast(addShortcutIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @Description 快捷方式 是否被创建过
	 * @param key
	 * @return
	 */
	private static boolean hasCreateShortcut(String key) {
		// The flag is read from Prefs and defaults to false, so a key that was never written
		// counts as not created.
		return Prefs.getSharedPreferences().getBoolean(key, false);
	}

	/**
	 * @param activityClass
	 * @Description 删除快捷方式
	 * @param context
	 */
	public static void deleteShortcut(Context context, String shortcutName,
			Class<? extends Activity> activityClass) {
		if (context != null) {
			// The removal broadcast carries the shortcut name and an intent built the same way as
			// at creation: the target class, ACTION_MAIN and the LAUNCHER category.
			Intent shortcut = new Intent(
					"com.android.launcher.action.UNINSTALL_SHORTCUT");
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);

			Intent intent = new Intent();
			intent.setClass(context, activityClass);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
			context.sendBroadcast(shortcut);
		}
	}

	/**
	 * @Description 更新应用快捷方式
	 * @param ctx
	 */
	public static void updateAPPShortCut(Context ctx) {
		try {
			// The launcher's settings provider is located by a read permission that contains this
			// substring.
			String READ_PERMISSION = "launcher.permission.READ_SETTINGS";
			String AUTHORITY = getAuthorityFromPermission(ctx, READ_PERMISSION);
			
			if (AUTHORITY != null) {
				String URI_STRING = "content://" + AUTHORITY
						+ "/favorites?notify=true";
				String s_name = ctx.getString(R.string.app_name);

				// Selects favorites rows whose title equals the app name.
				Cursor cursor = ctx.getContentResolver().query(Uri.parse(URI_STRING),
						null, "title=?", new String[] { s_name }, null);

				if (cursor != null) {
					try {
					int count = cursor.getCount();
					if (count > 0 && cursor.moveToFirst()) {
						while (!cursor.isAfterLast()) {
							String intentText = cursor.getString(cursor
									.getColumnIndex("intent"));
							// Matches only a row that points at the UserGuideActivity component
							// and does not yet carry the flag. In Intent URI text, "B." marks a
							// boolean extra, so the replacement adds fromAppShortCut=true right
							// after the component. The row is updated by its exact old intent
							// text, and the break stops after the first match.
							if (intentText != null
									&& intentText
											.contains("com.brivovia.client4/com.brivovia.gamecenter.UserGuideActivity") && !intentText.contains("B.fromAppShortCut=true")) { //$NON-NLS-1$
								String newIntent = intentText.replace(
										"com.brivovia.client4/com.brivovia.gamecenter.UserGuideActivity",
										"com.brivovia.client4/com.brivovia.gamecenter.UserGuideActivity;B.fromAppShortCut=true");
								ContentValues cv = new ContentValues();
								cv.put("intent", newIntent);

								ctx.getContentResolver().update(Uri.parse(URI_STRING),
										cv, "intent=?",
										new String[] { intentText });
								
								break;
							}
							cursor.moveToNext();
						}
					}
					} finally {
					// The finally block closes the cursor on every path, including a thrown
					// update.
					cursor.close();
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a denied provider query, is logged and otherwise ignored.
			LogUtils.w("", e);
		}
	}
	
	/**
	 * @Description 更新游戏加速快捷方式
	 * @param ctx
	 */
	public static void updateGameBoosterShortCut(Context ctx) {
		try {
			String READ_PERMISSION = "launcher.permission.READ_SETTINGS";
			String AUTHORITY = getAuthorityFromPermission(ctx, READ_PERMISSION);
			
			if (AUTHORITY != null) {
				String URI_STRING = "content://" + AUTHORITY
						+ "/favorites?notify=true";
				String s_name = ctx.getString(R.string.game_booster);

				Cursor cursor = ctx.getContentResolver().query(Uri.parse(URI_STRING),
						null, "title=?", new String[] { s_name }, null);

				if (cursor != null) {
					try {
					int count = cursor.getCount();
					if (count > 0 && cursor.moveToFirst()) {
						while (!cursor.isAfterLast()) {
							String intentText = cursor.getString(cursor
									.getColumnIndex("intent"));
							// Retargets the first matching row from AppManagerActivity to
							// GameBoosterWindowActivity, leaving the rest of its intent text
							// unchanged.
							if (intentText != null
									&& intentText
											.contains("component=com.brivovia.client4/com.brivovia.gamecenter.AppManagerActivity")) { //$NON-NLS-1$
								String newIntent = intentText.replace(
										"component=com.brivovia.client4/com.brivovia.gamecenter.AppManagerActivity",
										"component=com.brivovia.client4/com.brivovia.gamecenter.GameBoosterWindowActivity");
								ContentValues cv = new ContentValues();
								cv.put("intent", newIntent);

								ctx.getContentResolver().update(Uri.parse(URI_STRING),
										cv, "intent=?",
										new String[] { intentText });
								
								break;
							}
							cursor.moveToNext();
						}
					}
					} finally {
					cursor.close();
					}
				}
			}
		} catch (Exception e) {
			LogUtils.w("", e);
		}
	}

	/**
	 * @Description 用于判断快捷方式是否存在 如果快捷方式指向的是我们在创建才能执行
	 * @param ctx
	 * @param shortCutName
	 * @return
	 */
	public static int checkShortcutIsExist(Context ctx, String shortCutName) {
		// Returns the number of favorites rows with the given title, or 0 for a null context, no
		// provider authority, a null cursor or any exception.
		if (ctx == null) {
			return 0;
		}

		try {
			String READ_PERMISSION = "launcher.permission.READ_SETTINGS";
			String AUTHORITY = getAuthorityFromPermission(ctx, READ_PERMISSION);
			if (AUTHORITY == null)
				return 0;

			String URI_STRING = "content://" + AUTHORITY
					+ "/favorites?notify=true";
			Cursor cursor = ctx.getContentResolver().query(Uri.parse(URI_STRING),
					null, "title=?", new String[] { shortCutName }, null);
			if (cursor == null) {
				return 0;
			}

			int count = cursor.getCount();

			if (count > 0) {
				boolean isOurShortcut = false;
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						String intentText = cursor.getString(cursor
								.getColumnIndex("intent"));
						// If any row's intent mentions this app's package, the full row count is
						// returned; otherwise the result is 0. Example: two rows with the title,
						// one of them ours, returns 2.
						if (intentText != null
								&& intentText.contains(ctx.getPackageName())) {
							isOurShortcut = true;
							break;
						}
						cursor.moveToNext();
					}
				}

				if (!isOurShortcut) {
					count = 0;
				}
			}
			cursor.close();

			return count;
		} catch (Exception e) {
			LogUtils.w("", e);
		}

		return 0;
	}

	private static String getAuthorityFromPermission(Context ctx,
			String permission) {
		if (permission == null)
			return null;
		// Without a resolvable default home app there is no provider to look for.
		String launcherPkg = getLauncherPackageName(ctx);
		if (TextUtils.isEmpty(launcherPkg))
			return null;

		// Fetches every installed package with its providers, but only the launcher's package is
		// examined.
		List<PackageInfo> packInfos = ctx.getPackageManager()
				.getInstalledPackages(PackageManager.GET_PROVIDERS);
		if (packInfos == null) {
			return null;
		}
		for (PackageInfo info : packInfos) {

			if (info.packageName.equals(launcherPkg)) {
				ProviderInfo[] providers = info.providers;
				if (providers != null) {
					for (ProviderInfo provider : providers) {
						if (provider.readPermission != null
								&& provider.readPermission
										.contains(permission)) {
							// A read permission that contains "htc" returns the fixed authority
							// string below instead of the provider's own authority.
							if (provider.readPermission.contains("htc")) {
								return "com.htc.launcher.settings";
							} else {
								return provider.authority;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns package name of the Launcher application.
	 * 
	 * @param context
	 *            The context which is used to call getPackageManager().
	 * @return The package name of current Launcher application.
	 */
	public static String getLauncherPackageName(Context context) {
		// Create launcher Intent
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// Use PackageManager to get Launcher package name
		PackageManager pm = context.getPackageManager();
		// Resolves the default HOME activity. The package "android" appears when no default
		// launcher is set and the system chooser resolves, so null is returned then.
		ResolveInfo info = pm.resolveActivity(intent, 0);
		if (info.activityInfo == null
				|| info.activityInfo.packageName.equals("android"))
			return null;
		return info.activityInfo.packageName;
	}

	/**
	 * @Description 当前版本首次运行时重建应用及游戏加速快捷方式
	 * @param context
	 */
	public static void createShortcut(final Context context) {
		TaskExecutor.executeTask(new Runnable() {
			public void run() {
				// The version code in the key makes the whole rebuild run once per installed app
				// version.
				final String key = "pref_create_shortcut" + Util.getVersionCode(context);
				if (!hasCreateShortcut(key)) {

					try {
						// First removes the shortcuts that pointed at UserGuideActivity and
						// AppManagerActivity. The sleeps space out the broadcasts and run on the
						// executor thread, not the caller's thread.
						ShortcutUtil.deleteShortcut(context,
								context.getString(R.string.app_name),
								UserGuideActivity.class);
						
						Thread.sleep(200);
						
						ShortcutUtil.deleteShortcut(context,
								context.getString(R.string.game_booster),
								AppManagerActivity.class);
						
						// The counts are taken after the deletions, so a shortcut that still
						// exists and belongs to this app is not created again.
						int brivovia_shortcut_count = checkShortcutIsExist(
								context,
								context.getString(R.string.app_name));
						
						int mygame_shortcut_count = checkShortcutIsExist(
								context,
								context.getString(R.string.game_short_cut));

						if (brivovia_shortcut_count == 0) {
							ShortcutUtil.createAPPShortcut(context);
						} 
						
						Thread.sleep(1000);
						
						if (mygame_shortcut_count == 0) {
							ShortcutUtil.createGameBoosterShortcut(context);
						}
						
						// The flag is written only when the sequence finishes without an
						// exception, so a failed run is repeated on the next call.
						Prefs.putObj(key, true);
						LogUtils.i("create gamebooster shortuct");

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
