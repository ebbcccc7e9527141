/*
 * Backs an expandable list with four groups: downloading and downloaded records, upgradable apps,
 * and installed apps. A group with no entries still reports one child, which is drawn as a
 * placeholder row. Tapping a child toggles its checked flag, which shows or hides its operation
 * pad, and first collapses the item opened before; the selected group and child indexes, together
 * with three flags, record which item is open. upgradeApp either installs a finished download or
 * checks the network, asks for confirmation when needed, queues a download through DownloadService
 * and removes the app from the upgrade list.
 */
package com.brivovia.gamecenter.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.listener.OnItemButtonClickListener;
import com.brivovia.gamecenter.model.AppInfo;
import com.brivovia.gamecenter.model.UpgradableAppInfo;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.network.NetworkUtil;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.task.CheckAndInstall;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.ComplexAppListItemView;
import com.brivovia.gamecenter.widget.FileManagerListItemView;
import com.brivovia.gamecenter.widget.PanelHeaderView;
import com.brivovia.gpndbooster.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadAdapter extends BaseExpandableListAdapter {

	private LayoutInflater mLayoutInflater;
	/**
	 * Index 0 holds the downloading records and index 1 the downloaded ones, matching
	 * GROUP_DOWNLOADING and GROUP_DOWNLOADED. initDownloadRecordList makes sure both inner lists
	 * exist.
	 */
	private List<List<DownloadRecord>> mDownloadRecords;
	private List<UpgradableAppInfo> mUpgradableAppLists = new ArrayList<UpgradableAppInfo>();
	private List<AppInfo> mInstalledAppLists = new ArrayList<AppInfo>();

	/**
	 * setChildSelectedItem leaves at most one of these true. closeLastExpandItem uses them to find
	 * which list holds the item at the stored selection indexes.
	 */
	private boolean isUpgradableAppItemClick;
	private boolean isInstalledAppItemClick;
	private boolean isDownloadAppItemClick;

	// child position with last expand item;
	private int mChildSelectedItem = -1;

	// group position with last expand item;
	private int mGroupSelectedItem = -1;

	/**
	 * Number of child row layouts: placeholder, download row and app row. Recycling depends on
	 * this covering every value getChildType returns.
	 */
	private final int CHILD_TYPE_COUNT = 3;

	private final int TYPE_VIEW_1 = 0;
	private final int TYPE_VIEW_2 = 1;
	private final int TYPE_VIEW_3 = 2;

	/**
	 * Group indexes. The groups array passed to the constructor must list its titles in this
	 * order.
	 */
	private final int GROUP_DOWNLOADING = 0;
	private final int GROUP_DOWNLOADED = 1;
	public static final int GROUP_UPDATE = 2;
	public static final int GROUP_INSTALLED = 3;

	private Context mContext;
	private String[] groups;
	private OnItemButtonClickListener mOnItemButtonClickListener;
	private DownloadService mDownloadService;
	private String downloadingFeatureTitle;

	public DownloadAdapter(Context context, String[] groups,
			OnItemButtonClickListener onItemButtonClickListener,
			DownloadService mDownloadService) {
		this.mContext = context;
		this.groups = groups;
		mLayoutInflater = LayoutInflater.from(context);
		this.mOnItemButtonClickListener = onItemButtonClickListener;
		this.mDownloadService = mDownloadService;
		// Starts with two empty download lists so counts and views work before any records are
		// set.
		initDownloadRecordList();
	}

	/**
	 * A null list is replaced by two empty ones. The selection is cleared when it pointed into a
	 * download group, because the old indexes may not match the new records.
	 */
	public void setDownloadRecordList(List<List<DownloadRecord>> downloadRecords) {
		isDownloadAppItemClick = false;
		mDownloadRecords = downloadRecords;

		if (mDownloadRecords == null) {
			initDownloadRecordList();
		}

		if (mGroupSelectedItem == GROUP_DOWNLOADED
				|| mGroupSelectedItem == GROUP_DOWNLOADING) {

			mChildSelectedItem = -1;
			mGroupSelectedItem = -1;
		}

		notifyDataSetChanged();
	}

	/**
	 * Removes the entry from the list for its group and clears that group's open flag. The
	 * selection is reset only if it lay in the same group.
	 */
	public synchronized void removeItem(int groupPosition, int childPosition) {
		if (groupPosition == GROUP_DOWNLOADING
				|| groupPosition == GROUP_DOWNLOADED) {
			mDownloadRecords.get(groupPosition).remove(childPosition);
			isDownloadAppItemClick = false;
		} else if (groupPosition == GROUP_INSTALLED) {
			mInstalledAppLists.remove(childPosition);
			isInstalledAppItemClick = false;
		} else if (groupPosition == GROUP_UPDATE) {
			mUpgradableAppLists.remove(childPosition);
			isUpgradableAppItemClick = false;
		}

		resetSelectItem(groupPosition);
	}

	public List<List<DownloadRecord>> getDownloadRecords() {
		return this.mDownloadRecords;
	}

	@Override
	public int getGroupCount() {
		return groups.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		int count = 0;

		if (groupPosition == GROUP_DOWNLOADING
				|| groupPosition == GROUP_DOWNLOADED) {
			count = mDownloadRecords.get(groupPosition).size();
		} else if (groupPosition == GROUP_UPDATE) {
			count = mUpgradableAppLists.size();
		} else if (groupPosition == GROUP_INSTALLED) {
			count = mInstalledAppLists.size();
		}

		// Reports one child for an empty group so that a placeholder row appears. For example, no
		// upgradable apps gives one child, which getChildType maps to TYPE_VIEW_1.
		if (count == 0) {
			count++;
		}

		return count;
	}

	@Override
	public String getGroup(int groupPosition) {
		return groups[groupPosition];
	}

	/**
	 * Reads only the two download lists. getChildView calls it only for TYPE_VIEW_2 rows.
	 */
	@Override
	public DownloadRecord getChild(int groupPosition, int childPosition) {
		return mDownloadRecords.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		View v = null;
		if (convertView == null) {
			v = mLayoutInflater.inflate(R.layout.download_group_view, null);
		} else {
			v = convertView;
		}

		View topView = v.findViewById(R.id.divider_top);

		// The first group hides its top divider, and every later group shows it.
		if (groupPosition == GROUP_DOWNLOADING) {
			topView.setVisibility(View.GONE);
		} else {
			topView.setVisibility(View.VISIBLE);
		}

		PanelHeaderView panelHeaderView = (PanelHeaderView) v
				.findViewById(R.id.head_layout);
		panelHeaderView.setTitleHight(mContext.getResources()
				.getDimensionPixelSize(R.dimen.gamecenter_download_group_hight));

		ImageView expandedImage = (ImageView) v.findViewById(R.id.expand);

		// The title is the group name followed by a dark red count, capped at 99+. For example, 7
		// entries show " (7)" and 150 show " (99+)".
		int listSize = 0;
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (groupPosition == GROUP_DOWNLOADING
				|| groupPosition == GROUP_DOWNLOADED) {
			listSize = mDownloadRecords.get(groupPosition).size();
		} else if (groupPosition == GROUP_UPDATE) {
			listSize = mUpgradableAppLists.size();
		} else if (groupPosition == GROUP_INSTALLED) {
			listSize = mInstalledAppLists.size();
		}

		String sizeText;
		if (listSize > 99) {
			sizeText = "99+";
		} else {
			sizeText = String.valueOf(listSize);
		}

		// Positions outside the groups array are titled "Other".
		if (groupPosition >= 0 && groupPosition < groups.length) {
			sb.append(groups[groupPosition]);
		} else {
			sb.append("Other");
		}

		String numText = " (" + sizeText + ")";
		SpannableString ss = new SpannableString(numText);
		ss.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(
				R.color.dark_red)), 0, numText.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		panelHeaderView.setTitle(sb.append(ss));

		if (!isExpanded) {
			expandedImage.setImageResource(R.drawable.expand_off_red);
		} else {
			expandedImage.setImageResource(R.drawable.expand_on_red);
		}

		return v;
	}

	@Override
	public int getChildTypeCount() {
		return CHILD_TYPE_COUNT;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// Chooses the layout by group and emptiness. An empty group gives the placeholder, the
		// download groups give TYPE_VIEW_2, and the update and installed groups give TYPE_VIEW_3.
		int type = TYPE_VIEW_1;

		if (groupPosition == GROUP_DOWNLOADING
				|| groupPosition == GROUP_DOWNLOADED) {
			if (mDownloadRecords.get(groupPosition).size() == 0) {
				type = TYPE_VIEW_1;
			} else {
				type = TYPE_VIEW_2;
			}

		} else if (groupPosition == GROUP_UPDATE) {
			if (mUpgradableAppLists.size() == 0) {
				type = TYPE_VIEW_1;
			} else {
				type = TYPE_VIEW_3;
			}

		} else if (groupPosition == GROUP_INSTALLED) {
			if (mInstalledAppLists.size() == 0) {
				type = TYPE_VIEW_1;
			} else {
				type = TYPE_VIEW_3;
			}
		}

		return type;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		View view = null;
		int type = getChildType(groupPosition, childPosition);
		switch (type) {
		case TYPE_VIEW_1:
			// The placeholder is inflated fresh each time without using convertView. In the
			// downloading group it opens the featured games and records a stat tagged with
			// downloadingFeatureTitle; in other groups it shows the "no" text followed by the
			// group name.
			view = mLayoutInflater.inflate(R.layout.download_no_task, null);
			TextView textView = (TextView) view
					.findViewById(R.id.group_no_task);
			if (groupPosition == GROUP_DOWNLOADING) {
				textView.setText(mContext.getString(R.string.get_hot_games));
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BrivoViaApplication.getInstance().addStat(
								"btn_collection", "download_recom",
								downloadingFeatureTitle, "");

						HashMap<String, String> statisticsMap = new HashMap<String, String>();
						statisticsMap.put("primary", downloadingFeatureTitle);
						Util.openFeaturedDetail(mContext,
								"featured-games.downloading", statisticsMap);
					}
				});
			} else {
				textView.setOnClickListener(null);
				textView.setText(mContext.getText(R.string.no) + " "
						+ groups[groupPosition] + "...");
			}

			break;
		case TYPE_VIEW_2:
			ComplexAppListItemView complexAppListItemView;

			// Reuses convertView only when it is already the matching row class, because a
			// recycled view can come from another layout type.
			if (convertView == null) {
				complexAppListItemView = new ComplexAppListItemView(mContext);
			} else {

				if (convertView instanceof ComplexAppListItemView) {
					complexAppListItemView = (ComplexAppListItemView) convertView;
				} else {
					complexAppListItemView = new ComplexAppListItemView(
							mContext);
				}
			}
			// Requires the adapter's context to be a FragmentActivity.
			complexAppListItemView.setActivity((FragmentActivity) mContext);
			DownloadRecord item = getChild(groupPosition, childPosition);
			complexAppListItemView.setAppData(item);
			complexAppListItemView.setGroupPosition(groupPosition);
			complexAppListItemView.setChildPosition(childPosition);
			complexAppListItemView
					.setmOnItemButtonClickListener(mOnItemButtonClickListener);

			// The record's checked flag decides whether the operation pad is shown, so expansion
			// survives rebinding.
			boolean isExpand1 = mDownloadRecords.get(groupPosition)
					.get(childPosition).isChecked();

			complexAppListItemView.showOperationPad(isExpand1);
			view = complexAppListItemView;
			break;

		case TYPE_VIEW_3:
			FileManagerListItemView fileManagerListItemView;
			if (convertView == null) {
				fileManagerListItemView = new FileManagerListItemView(mContext);
			} else {
				if (convertView instanceof FileManagerListItemView) {
					fileManagerListItemView = (FileManagerListItemView) convertView;
				} else {
					fileManagerListItemView = new FileManagerListItemView(
							mContext);
				}
			}

			// Stays false for any group other than update or installed.
			boolean isExpand2 = false;
			fileManagerListItemView.setChildPosition(childPosition);
			fileManagerListItemView.setGroupPosition(groupPosition);
			fileManagerListItemView
					.setmOnItemButtonClickListener(mOnItemButtonClickListener);

			switch (groupPosition) {
			case GROUP_UPDATE:
				UpgradableAppInfo info = mUpgradableAppLists.get(childPosition);
				fileManagerListItemView.setAppData(info);
				isExpand2 = mUpgradableAppLists.get(childPosition).isChecked();
				break;
			case GROUP_INSTALLED:
				AppInfo appInfo = mInstalledAppLists.get(childPosition);
				fileManagerListItemView.setAppData(appInfo);
				isExpand2 = mInstalledAppLists.get(childPosition).isChecked();
				break;
			default:
				break;
			}
			fileManagerListItemView.showOperationPad(isExpand2);
			view = fileManagerListItemView;
			break;
		default:
			break;
		}

		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Placeholder rows of empty groups report themselves as not selectable.
		boolean selectable = false;

		if (groupPosition == GROUP_DOWNLOADING
				|| groupPosition == GROUP_DOWNLOADED) {

			if (mDownloadRecords.get(groupPosition).size() != 0) {
				selectable = true;
			} else {
				selectable = false;
			}

		} else if (groupPosition == GROUP_UPDATE) {

			if (mUpgradableAppLists.size() != 0) {
				selectable = true;
			} else {
				selectable = false;
			}

		} else if (groupPosition == GROUP_INSTALLED) {

			if (mInstalledAppLists.size() != 0) {
				selectable = true;
			} else {
				selectable = false;
			}

		}

		return selectable;
	}

	/**
	 * If a different item was open, it is closed first, and then the tapped item's checked flag is
	 * flipped. Tapping the same child twice skips closeLastExpandItem and simply toggles it
	 * closed. The indexes are stored even when the toggle closes the item.
	 */
	public void setChildSelectedItem(int groupPosition, int childPosition) {

		/**
		 * This code close the last item.
		 */
		if (mGroupSelectedItem >= 0 && mChildSelectedItem >= 0) {
			if ((mGroupSelectedItem != groupPosition || mChildSelectedItem != childPosition)) {
				closeLastExpandItem();
			}
		}

		/**
		 * expand the current select item.
		 */
		if (groupPosition == GROUP_DOWNLOADING
				|| groupPosition == GROUP_DOWNLOADED) {

			// Returns without changing the selection when the indexes fall outside the download
			// lists.
			if (mDownloadRecords.size() == 0
					|| mDownloadRecords.size() <= groupPosition
					|| mDownloadRecords.get(groupPosition).size() == 0
					|| mDownloadRecords.get(groupPosition).size() <= childPosition) {
				return;
			}

			DownloadRecord downloadRecord = mDownloadRecords.get(groupPosition)
					.get(childPosition);
			boolean checked = !downloadRecord.isChecked();
			downloadRecord.setChecked(checked);
			isDownloadAppItemClick = checked;

			isUpgradableAppItemClick = false;
			isInstalledAppItemClick = false;

		} else if (groupPosition == GROUP_UPDATE) {

			UpgradableAppInfo upgradableAppInfo = mUpgradableAppLists
					.get(childPosition);
			boolean checked = !upgradableAppInfo.isChecked();
			upgradableAppInfo.setChecked(checked);

			isDownloadAppItemClick = false;
			isUpgradableAppItemClick = checked;
			isInstalledAppItemClick = false;
		} else if (groupPosition == GROUP_INSTALLED) {

			AppInfo appInfo = mInstalledAppLists.get(childPosition);

			boolean checked = !appInfo.isChecked();
			appInfo.setChecked(checked);
			// Mirrors the checked state into the application-wide installed list at the same
			// index, so that list is expected to line up with mInstalledAppLists by position.
			AppInfo info = BrivoViaApplication.getInstance()
					.getGameBoosterHelper().getInstalledAppList()
					.get(childPosition);
			info.setChecked(checked);

			isDownloadAppItemClick = false;
			isUpgradableAppItemClick = false;
			isInstalledAppItemClick = checked;
		}

		mGroupSelectedItem = groupPosition;
		mChildSelectedItem = childPosition;

		// Redraws so showOperationPad reflects the new checked flags.
		notifyDataSetChanged();
	}

	/**
	 * Unchecks the previously opened item, found through the open flags and the stored indexes.
	 * The download branch returns quietly if those indexes no longer fit the lists.
	 */
	private void closeLastExpandItem() {
		if (isDownloadAppItemClick) {
			if (mDownloadRecords.size() == 0
					|| mDownloadRecords.size() <= mGroupSelectedItem
					|| mDownloadRecords.get(mGroupSelectedItem).size() == 0
					|| mDownloadRecords.get(mGroupSelectedItem).size() <= mChildSelectedItem) {
				return;
			}

			DownloadRecord downloadRecord = mDownloadRecords.get(
					mGroupSelectedItem).get(mChildSelectedItem);
			downloadRecord.setChecked(false);
			isDownloadAppItemClick = false;

		} else if (isInstalledAppItemClick) {
			AppInfo appInfo = mInstalledAppLists.get(mChildSelectedItem);
			appInfo.setChecked(false);
			AppInfo info = BrivoViaApplication.getInstance()
					.getGameBoosterHelper().getInstalledAppList()
					.get(mChildSelectedItem);
			info.setChecked(false);

			isInstalledAppItemClick = false;

		} else if (isUpgradableAppItemClick) {
			UpgradableAppInfo info = mUpgradableAppLists
					.get(mChildSelectedItem);

			info.setChecked(false);

			isUpgradableAppItemClick = false;

		}

	}

	/**
	 * Passes the app's fields to startDownloadTask and then stores the record the service returns
	 * on the info object. The record stays null without a service, and any exception shows a
	 * failure toast instead.
	 */
	private void addDownloadTask(UpgradableAppInfo info) {
		try {
			String appName = info.label;
			String pkgName = info.pkg;
			String versionName = info.version_name;
			int versionCode = info.version_code;
			String appUrl = info.app_url;
			String iconUrl = info.icon_url;
			String signature = info.signature;
			int gameId = info.game_id;
			DownloadRecord record = null;
			if (mDownloadService != null) {
				mDownloadService.startDownloadTask(appName, pkgName,
						versionName, versionCode, appUrl, iconUrl, signature,
						gameId, 0L, 0L, null, false);
				record = mDownloadService.getDownloadRecord(pkgName,
						versionCode);
			}
			info.download_record = record;
		} catch (Exception e) {
			e.printStackTrace();
			Util.showToast(mContext, R.string.add_download_task_failed);
		}

	}

	public void upgradeApp(final UpgradableAppInfo upgradableAppInfo) {
		// Looks up an existing download of this exact package and version code before deciding
		// whether to install it or to download it.
		upgradableAppInfo.download_record = BrivoViaApplication.getInstance()
				.getBrivoViaDAO()
				.getDownloadRecordByPkgNameAndVersionCode(
						upgradableAppInfo.pkg, upgradableAppInfo.version_code);
		// state 3: the download has finished
		if (upgradableAppInfo.download_record != null
				&& upgradableAppInfo.download_record.state == 3) {
			CheckAndInstall.checkAndInstall((FragmentActivity) mContext,
					upgradableAppInfo.pkg,
					upgradableAppInfo.download_record.appDestPath);
		} else {
			checkNetworkState(upgradableAppInfo);
		}
	}

	private void checkNetworkState(final UpgradableAppInfo upgradableAppInfo) {
		// With no network a toast is shown, on Wi-Fi the download starts at once, and any other
		// connection first asks for confirmation.
		NetworkState netState = NetworkUtil.getNetworkState(mContext);
		if (netState == NetworkState.UNAVAILABLE) {
			Util.showToast(mContext, R.string.toast_msg_no_network_tip);
		} else if (netState == NetworkState.WIFI) {
			addUpgradableTask(upgradableAppInfo);
		} else {
			showConfirmContinueDlg(upgradableAppInfo);
		}
	}

	private void showConfirmContinueDlg(
			final UpgradableAppInfo upgradableAppInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.info);
		builder.setMessage(R.string.dlg_msg_not_wifi_tip);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addUpgradableTask(upgradableAppInfo);
					}
				});
		// The negative button has no listener, so it only closes the dialog.
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	private void addUpgradableTask(UpgradableAppInfo upgradableAppInfo) {
		// When the upgradable package is this app itself, the market page opens and nothing is
		// downloaded. Otherwise the app is queued for download and removed from the upgrade list.
		if (upgradableAppInfo.pkg.equals(mContext.getPackageName())) {
			Util.openMarketUrl(mContext, mContext.getPackageName(),
					"client_upgrade");
		} else {
			addDownloadTask(upgradableAppInfo);
			getUpgradableAppLists().remove(upgradableAppInfo);
			notifyDataSetChanged();
		}

	}

	/**
	 * Replacing the list clears the installed group's open flag and clears the selection if it
	 * pointed into that group.
	 */
	public void setInstalledAppLists(List<AppInfo> mInstalledAppLists) {
		this.mInstalledAppLists = mInstalledAppLists;
		isInstalledAppItemClick = false;
		resetSelectItem(GROUP_INSTALLED);
	}

	public void setUpgradableAppLists(
			List<UpgradableAppInfo> upgradableAppLists) {
		this.mUpgradableAppLists = upgradableAppLists;
		isUpgradableAppItemClick = false;
		resetSelectItem(GROUP_UPDATE);
	}

	public List<AppInfo> getInstalledAppLists() {
		return this.mInstalledAppLists;
	}

	public List<UpgradableAppInfo> getUpgradableAppLists() {
		return this.mUpgradableAppLists;
	}

	/**
	 * Clears the stored selection only when it belongs to the given group, but always redraws.
	 */
	private void resetSelectItem(int groupPosition) {
		if (mGroupSelectedItem == groupPosition) {
			mChildSelectedItem = -1;
			mGroupSelectedItem = -1;
		}

		notifyDataSetChanged();
	}

	public void setDownloadingFeatureTitle(String downloadingFeatureTitle) {
		this.downloadingFeatureTitle = downloadingFeatureTitle;
	}

	/**
	 * Builds the two empty inner lists for the downloading and downloaded groups.
	 */
	private void initDownloadRecordList() {
		mDownloadRecords = new ArrayList<List<DownloadRecord>>();
		mDownloadRecords.add(new ArrayList<DownloadRecord>());
		mDownloadRecords.add(new ArrayList<DownloadRecord>());
	}

}
