/*
 * Extends the installed-app record with the booster's sort status and popular flag. It carries
 * both through a Parcel by appending them after the values AppInfo writes.
 */
package com.brivovia.gamecenter.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An installed game of the booster list.
 */
public class GameBoosterAPP extends AppInfo {
	/** 0 = not yet sorted, 1 = in the booster list, 2 = removed from it. */
	private int status;
	/** 1 = a popular game. */
	private int popular;

	public GameBoosterAPP() {
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getPopular() {
		return popular;
	}

	public void setPopular(int popular) {
		this.popular = popular;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// 写入，读出顺序需要一致
		super.writeToParcel(dest, flags);
		dest.writeInt(status);
		dest.writeInt(popular);
	}

	/**
	 * A CREATOR of its own is needed so that unparcelling yields this subclass and not a plain
	 * AppInfo from the parent's CREATOR.
	 */
	public static final Parcelable.Creator<GameBoosterAPP> CREATOR = new Parcelable.Creator<GameBoosterAPP>() {
		public GameBoosterAPP createFromParcel(Parcel in) {
			return new GameBoosterAPP(in);
		}

		public GameBoosterAPP[] newArray(int size) {
			return new GameBoosterAPP[size];
		}
	};

	/**
	 * super(in) must run first: it reads AppInfo's five values, which leaves the read position on
	 * status and then popular, matching writeToParcel.
	 */
	private GameBoosterAPP(Parcel in) {
		super(in);
		status = in.readInt();
		popular = in.readInt();
	}
}
