package com.brivovia.gamecenter.widget.common;

/**
 * PanelScrollView posts methods of these names to each ViewPanel on its Handler. scrollY is the
 * offset at which the visibility check ran.
 */
public interface OnPanelListener {

	/**
	 * Panel区域出现回调
	 * @param panelTop Panel顶部距离滚动条顶部距离
	 * @param panelBottom Panel底部距离滚动条顶部距离
	 */
	public abstract void onRegionVisible(int panelId, int panelTop, int panelBottom);

	/**
	 * Panel区域消失回调
	 * @param panelTop
	 * @param panelBottom
	 */
	public abstract void onRegionInvisible(int panelId, int panelTop, int panelBottom);
	
	/**
	 * Panel完全可见时回调
	 */
	public abstract void onPanelVisible(int scrollY);

	/**
	 * Panel不可见时回调
	 */
	public abstract void onPanelInvisible(int scrollY);
	
	/**
	 * Panel即将可见的时候回调，此时需要做一些预处理
	 */
	public abstract void onPreload(int scrollY);
	
	/**
	 * Panel预处理时停止时回调
	 */
	public abstract void onStopPreload(int scrollY);
	
	/**
	 * 当Panel被销毁时回调
	 */
	public abstract void onDestroy();
	
	/**
	 * 设置数据变化回调监听器
	 * 
	 * @param listener
	 */
	public abstract void setOnDataChangedListener(ViewPanel.OnDataChangedListener listener);

	
}
