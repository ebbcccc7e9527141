package com.brivovia.gamecenter.listener;

/**
 * Progress of a long file job such as an unzip: onPrepare first, then percents from 0 to 100,
 * then onComplete or onError.
 */
public interface OnProgressUpdateListener {

	void onPrepare();

	void onProgressUpdate(int percent);

	void onComplete();

	void onError();
}
