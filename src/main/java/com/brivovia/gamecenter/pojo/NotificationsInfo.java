/*
 * Holds one notice and carries it between components as a Parcelable. writeToParcel writes the
 * fields in a fixed order, and the private Parcel constructor reads them back in that same order
 * by passing them straight to the public constructor. The write order, the read order and the
 * public constructor's parameter order must therefore change together.
 */
package com.brivovia.gamecenter.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One push notice, as a row of table notifications_tb holds it. The fields keep the column names.
 */
public class NotificationsInfo implements Parcelable {
	/** The message id, the key of the row. */
	public int code;
	public int type;
	public String title;
	public String content;
	/** ms */
	public long show_time;
	public String url;
	public int status;
	/** ms */
	public long valid_start;
	/** ms */
	public long valid_end;
	/** "HH:mm:ss" */
	public String show_start;
	/** "HH:mm:ss" */
	public String show_end;
	/** 1 when the notice came through push. */
	public int fromGcm;
	public int notify_type;
	public String icon_url;
	public String icon_big_url;
	/** Icon addresses, separated by ",". */
	public String icons;
	public int download_btn_show;
	public int has_dpk;
	public String category;

	/**
	 * Parameter order is the read order used by the Parcel constructor; a new field has to go in
	 * at the same position here, in writeToParcel and in the reads.
	 */
	public NotificationsInfo(int code, int type, String title, String content, long show_time,
			String url, int status, long valid_start, long valid_end, String show_start,
			String show_end, int fromGcm, int notify_type, String icon_url, String icon_big_url,
			String icons, int download_btn_show, int has_dpk, String category) {
		this.code = code;
		this.type = type;
		this.title = title;
		this.content = content;
		this.show_time = show_time;
		this.url = url;
		this.status = status;
		this.valid_start = valid_start;
		this.valid_end = valid_end;
		this.show_start = show_start;
		this.show_end = show_end;
		this.fromGcm = fromGcm;
		this.notify_type = notify_type;
		this.icon_url = icon_url;
		this.icon_big_url = icon_big_url;
		this.icons = icons;
		this.download_btn_show = download_btn_show;
		this.has_dpk = has_dpk;
		this.category = category;
	}

	/**
	 * 0 because nothing written to the parcel is a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// 写入，读出顺序需要一致
		dest.writeInt(code);
		dest.writeInt(type);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeLong(show_time);
		dest.writeString(url);
		dest.writeInt(status);
		dest.writeLong(valid_start);
		dest.writeLong(valid_end);
		dest.writeString(show_start);
		dest.writeString(show_end);
		dest.writeInt(fromGcm);
		dest.writeInt(notify_type);
		dest.writeString(icon_url);
		dest.writeString(icon_big_url);
		dest.writeString(icons);
		dest.writeInt(download_btn_show);
		dest.writeInt(has_dpk);
		dest.writeString(category);
	}

	/**
	 * Android looks up this field by name when it rebuilds the object from a Parcel, so it must
	 * stay public, static and named CREATOR.
	 */
	public static final Parcelable.Creator<NotificationsInfo> CREATOR = new Parcelable.Creator<NotificationsInfo>() {
		public NotificationsInfo createFromParcel(Parcel in) {
			return new NotificationsInfo(in);
		}

		public NotificationsInfo[] newArray(int size) {
			return new NotificationsInfo[size];
		}
	};

	/**
	 * Java evaluates the arguments left to right, so the reads happen in the listed order; each
	 * read must match the type of its write, e.g. the fifth is readLong for show_time.
	 */
	private NotificationsInfo(Parcel in) {
		this(in.readInt(), in.readInt(), in.readString(), in.readString(), in.readLong(),
				in.readString(), in.readInt(), in.readLong(), in.readLong(), in.readString(),
				in.readString(), in.readInt(), in.readInt(), in.readString(), in.readString(),
				in.readString(), in.readInt(), in.readInt(), in.readString());
	}
}
