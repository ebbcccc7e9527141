/*
 * A vertical scroll view that tracks which panel children of its container overlap the visible
 * area, and drives their loading as the user scrolls. Scroll offsets, layout changes and data
 * changes become tasks on a TaskQueue. Each ScrollTask compares cached panel bounds with the
 * screen area, updates panel visibility and load state, and posts the panel callbacks through
 * mHandler. start prepares the panels and registers this view as their data listener; stop shuts
 * the queue and detaches them. Panel bounds must be recorded by layoutPanels before a ScrollTask
 * can act on any panel.
 */
package com.brivovia.gamecenter.widget.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.brivovia.gamecenter.download.TaskQueue;
import com.brivovia.gpndbooster.R;

public class PanelScrollView extends ScrollView implements ViewPanel.OnDataChangedListener {

    private ViewGroup mContainerView;
    private int mContentHeight;
    private int mScrollViewHeight;
    
    private float mLastTouchX;
    private float mLastTouchY;
    
    private TaskQueue mTaskQueue;
    
    /**
     * True once scrolling has settled and false during a vertical drag. preloadPanel starts loads
     * only while it is true, so nothing loads mid-drag.
     */
    private boolean mCurrentScrollEndState = true;
    /**
     * Becomes DOWN on touch down, then HSCROLL or VSCROLL once the finger moves past
     * TOUCH_DIRETION_THRESHOLD. It keeps that value until the next down.
     */
    private int mTouchMode = TOUCH_MODE_INITIAL_STATE;
    
    private boolean mReseting = false;
    
    private boolean mViewShown = false;

    /**
     * A step of at most 6 px between scroll callbacks counts as the scroll coming to rest.
     */
    private final static int SCROLL_STOP_DISTANCE_THRESHOLD = 6;

    private final static int SCROLL_STOP_DELAY = 10;
    
    /**
     * A ScrollTask runs only when the offset moves more than 100 px from the last processed one.
     * From 0, reaching 101 triggers a task, while 100 does not.
     */
    private final static int PRCOESS_DISTANCE_THRESHOLD = 100;
    
    private final static int TOUCH_DIRETION_THRESHOLD = 10;
    
    private final static int TOUCH_MODE_INITIAL_STATE = 0;
    private final static int TOUCH_MODE_DOWN = 1;
    private final static int TOUCH_MODE_VSCROLL = 1 << 5;
    private final static int TOUCH_MODE_HSCROLL = 1 << 6;
    
    
    private final static int MSG_SCROLL_END = 1001;
    
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
        // onScrollChanged removes any pending MSG_SCROLL_END before posting a new one, so this
        // runs only after 10 ms with no further scroll.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCROLL_END:{
                	mCurrentScrollEndState = true;
                	// Rechecks at the final scroll offset once scrolling settles.
                	mLastProcessY = getScrollY();
                	scheduleScrollTask(new ScrollTask(mLastProcessY));
                    break;
                }
                default:
                    break;
            }
        }
    };

    public PanelScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PanelScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Panels still in their initial state get onInit once the view is attached.
     */
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	
    	int panelsCount = getContainerView().getChildCount();
    	for (int i=0; i<panelsCount; i++) {
    		View panelChild = getContainerView().getChildAt(i);
    		if (panelChild instanceof ViewPanel) {
    			ViewPanel panel = (ViewPanel) getContainerView().getChildAt(i);
    			if (panel.getDataLoadState() == ViewPanel.PRELOAD_STATE_INITAIL) {
    				panel.onInit();
    			}
    		}
    	}
    }

	/**
	 * 开始面板滚动
	 * @param resetAll 是否将panel设置成初始状态
	 */
    public void start(boolean resetAll) {
    	
    	// Prevents start from re-entering while it is already resetting panels.
    	if (mReseting) {
    		return;
    	}
    	
    	mReseting = true;
    	
    	// Forgetting the processed offset makes the next ScrollTask measure from the top.
    	if (resetAll) {
    		mLastProcessY = 0;
    		this.smoothScrollTo(0, 0);
    	}
    	
    	int panelsCount = getContainerView().getChildCount();
    	for (int i=0; i<panelsCount; i++) {
    		View panelChild = getContainerView().getChildAt(i);
    		if (panelChild instanceof ViewPanel) {
    			ViewPanel panel = (ViewPanel) panelChild;
    			
    			int state = panel.getDataLoadState();
    			// Panels that were already set up are marked for work. resetAll marks the data
    			// dirty, so the panel reloads; otherwise only the UI is dirty, so the panel just
    			// gets onShow. Initial panels stay initial and load the first time they are seen.
    			if (state != ViewPanel.PRELOAD_STATE_INITAIL) {
    				if (resetAll) {
    					state = ViewPanel.PRELOAD_STATE_DATA_DIRTY;
    				} else {
    					state = ViewPanel.PRELOAD_STATE_UI_DIRTY;
    				}
    				panel.setDataLoadState(state, false);
    			}
    			
    			// With every panel marked hidden, the next ScrollTask treats each panel in view as
    			// newly visible and fires onPanelVisible again.
    			panel.setPanelVisibility(false);
    			panel.setOnDataChangedListener(this);
    		}
    	}
    	
    	// Zeroing the height forces layoutPanels to re-record bounds. It also marks the pass as a
    	// first layout, so a ScrollTask follows.
    	mContentHeight = 0;
    	layoutPanels();
    	
    	mReseting = false;
    }
    
    /**
     * 重新刷新所有panel的数据
     */
    public void refresh() {
    	int panelsCount = getContainerView().getChildCount();
    	for (int i=0; i<panelsCount; i++) {
    		View panelChild = getContainerView().getChildAt(i);
    		if (panelChild instanceof ViewPanel) {
    			ViewPanel panel = (ViewPanel) panelChild;
    			
    			int state = panel.getDataLoadState();
    			if (state != ViewPanel.PRELOAD_STATE_INITAIL) {
    				state = ViewPanel.PRELOAD_STATE_DATA_DIRTY;
    				panel.setDataLoadState(state, false);
    			}
    			// Every panel gets onPreload(0) directly, whether or not it is visible.
    			panel.onPreload(0);
    		}
    	}
    	mContentHeight = 0;
    	layoutPanels();
    }
    /**
     * 更新已经下载过的panel
     */
    public void update() {
    	int panelsCount = getContainerView().getChildCount();
    	for (int i=0; i<panelsCount; i++) {
    		View panelChild = getContainerView().getChildAt(i);
    		if (panelChild instanceof ViewPanel) {
    			ViewPanel panel = (ViewPanel) panelChild;
    			int state = panel.getDataLoadState();
    			// Only panels whose load succeeded are asked to update.
    			if (state == ViewPanel.PRELOAD_STATE_LOAD_SUCCESS) {
    				panel.onUpdate();
    			} 
    		}
    	}
    }
    
    public void stop(boolean clear) {
    	
    	// The queue is dropped, and scheduleScrollTask creates and starts a new one the next time
    	// it is called.
    	if (mTaskQueue != null) {
    		mTaskQueue.stopTaskQueue();
    		mTaskQueue = null;
    	}
    	
    	int panelsCount = getContainerView().getChildCount();
    	for (int i=0; i<panelsCount; i++) {
    		View panelChild = getContainerView().getChildAt(i);
    		if (panelChild instanceof ViewPanel) {
    			ViewPanel panel = (ViewPanel) panelChild;
    			panel.onStopPreload(mLastProcessY);
    			
    			panel.setOnDataChangedListener(null);
    			panel.setPanelVisibility(false);
    			if (clear) {
    				panel.onDestroy();
    			}
    		}
    	}
    }
    
    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        mHandler.removeMessages(MSG_SCROLL_END);
        
        // The scroll-end check is armed on a small step, at or past the bottom (y >= content
        // height - view height), or at the top.
        if (Math.abs(y - oldY) <= SCROLL_STOP_DISTANCE_THRESHOLD || y >= mContentHeight - mScrollViewHeight || y == 0) {
            mHandler.sendEmptyMessageDelayed(MSG_SCROLL_END, SCROLL_STOP_DELAY);
        }
        
        if (Math.abs(y - mLastProcessY) > PRCOESS_DISTANCE_THRESHOLD) {
        	mLastProcessY = y;
            
        	scheduleScrollTask(new ScrollTask(mLastProcessY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	super.onLayout(changed, l, t, r, b);
    	
    	layoutPanels();
    }
    
    private int[] mScreenArea = {0, 0};
    private int mLastProcessY = 0;
    
    private void layoutPanels() {
    	// True on the first layout, or after start or refresh zeroed the height.
    	final boolean firstLayoutState = (mContentHeight == 0);
    	
    	final int currentContentHeight = getContainerView().getMeasuredHeight();
    	// Bounds are re-recorded only when the container height changes. The screen area is [0,
    	// view height] in the view's own coordinates.
    	if (currentContentHeight != mContentHeight) {
    		mContentHeight = currentContentHeight;
    		
    		mScrollViewHeight = getMeasuredHeight();
    		mScreenArea[0] = 0;
    		mScreenArea[1] = mScrollViewHeight;
    		
    		scheduleScrollTask(new Runnable() {

				@Override
				public void run() {
					int panelsCount = getContainerView().getChildCount();
					// The array has one slot per child, so index i matches getChildAt(i) in
					// ScrollTask. Slots for non-panel children stay {0, 0}.
					int[][] panelArea = new int[panelsCount][2];
					for (int i=0; i<panelsCount; i++) {
						View panelChild = getContainerView().getChildAt(i);
						if (panelChild instanceof ViewPanel) {
							final ViewPanel panel = (ViewPanel) getContainerView().getChildAt(i);
							panelArea[i][0] = panel.getTop();
							panelArea[i][1] = panel.getBottom();
						}
					}
					setPanelAreas(panelArea);
					
					// This ScrollTask is queued after the areas are stored, so it sees them.
					if (firstLayoutState) {
						scheduleScrollTask(new ScrollTask(mLastProcessY));
					}
				}
			});
    	}
    }
    
    /**
     * Looks up the child with id main_container on first use and caches it. Every panel loop goes
     * through this container.
     */
    public ViewGroup getContainerView() {
    	if (mContainerView == null) {
    		mContainerView = (ViewGroup) findViewById(R.id.main_container);
    	}
        return mContainerView;
    }
    
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		try {
			float x = ev.getX();
			float y = ev.getY();

			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN :
					mLastTouchX = x;
					mLastTouchY = y;
					mTouchMode = TOUCH_MODE_DOWN;
					break;
				case MotionEvent.ACTION_MOVE :
					if (mTouchMode == TOUCH_MODE_DOWN) {
						int dx = (int) (x - mLastTouchX);
						int dy = (int) (y - mLastTouchY);
						int adx = Math.abs(dx);
						int ady = Math.abs(dy);

						// Direction is decided once per gesture by the larger axis. For example,
						// dx=15 and dy=8 gives horizontal.
						if (adx > TOUCH_DIRETION_THRESHOLD || ady > TOUCH_DIRETION_THRESHOLD) {
							if (adx > ady) {
								mTouchMode = TOUCH_MODE_HSCROLL;
							} else {
								mTouchMode = TOUCH_MODE_VSCROLL;
								mCurrentScrollEndState = false;
							}
						}
					}
					break;
				default :
					break;
			}

			// Horizontal drags are never intercepted, so children receive them. A vertical drag
			// also marks scrolling as not ended.
			if (mTouchMode != TOUCH_MODE_HSCROLL) {
				//计算可滚动的距离或者手指按下的位置,对页面进行滚动或者点击的判断
				result = super.onInterceptTouchEvent(ev);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
    
	// The panel areas
    private int[][] mPanelAreas;
    
    /**
     * The areas are written inside a queued task and read by ScrollTask, so access to the
     * reference goes through synchronized methods.
     */
    public synchronized void setPanelAreas(int[][] panelAreas) {
    	mPanelAreas = panelAreas;
    }

    public synchronized int[][] getPanelAreas() {
    	return mPanelAreas;
    }

	/**
	 * Reruns the visibility and load checks at the last processed offset.
	 */
	@Override
	public void onDataChanged() {
		scheduleScrollTask(new ScrollTask(mLastProcessY));
	}
	
    /**
     * Holds the scroll offset that was current when the task was created, and uses it for every
     * check and callback.
     */
    private class ScrollTask implements Runnable {

    	int mScrollY = 0;
    	
    	public ScrollTask(int scrollY) {
    		mScrollY = scrollY;
    	}
		@Override
		public void run() {
			int[][] panelAreas = getPanelAreas();
			int panelsCount = (panelAreas != null) ? panelAreas.length : 0;
			
			for (int i=0; i<panelsCount; i++) {
				View panelChild = getContainerView().getChildAt(i);
				if (panelChild instanceof ViewPanel) {
					final ViewPanel panel = (ViewPanel) panelChild;
					
					// Converts content coordinates to view coordinates. A panel spanning 500 to
					// 800 with scrollY 400 sits at 100 to 400.
					int curPanelTop = panelAreas[i][0] - mScrollY;
					int curPanelBottom = panelAreas[i][1] - mScrollY;
					
					checkPanelArea(curPanelTop, curPanelBottom, panel);
					preloadPanel(panel);
					
				}
			}
		}

		private void preloadPanel(final ViewPanel panel) {
			int dataLoadState = panel.getDataLoadState();
			if (mCurrentScrollEndState && panel.isPanelVisible()) {
				
				// The state becomes LOADING before onPreload is posted, so a later task does not
				// start a second load.
				if (dataLoadState == ViewPanel.PRELOAD_STATE_INITAIL
						|| dataLoadState == ViewPanel.PRELOAD_STATE_DATA_DIRTY
						|| dataLoadState == ViewPanel.PRELOAD_STATE_LOAD_FAILED) {
					
					panel.setDataLoadState(ViewPanel.PRELOAD_STATE_LOADING, false);
					
		              mHandler.post(new Runnable() {
			                  @Override
			                  public void run() {
			                      panel.onPreload(mScrollY);
			                  }
			              });
				} else if (dataLoadState == ViewPanel.PRELOAD_STATE_UI_DIRTY) {
		              // A panel with only a dirty UI is marked loaded and shown again without
		              // fetching.
		              panel.setDataLoadState(ViewPanel.PRELOAD_STATE_LOAD_SUCCESS, false);
		              
		              mHandler.post(new Runnable() {
			                  @Override
			                  public void run() {
			                      panel.onShow();
			                  }
			              });
				}
			} else if (!panel.isPanelVisible() && dataLoadState == ViewPanel.PRELOAD_STATE_LOADING) {
				
	              // A panel that leaves view while loading is marked dirty and told to stop, so it
	              // reloads when it comes back into view.
	              panel.setDataLoadState(ViewPanel.PRELOAD_STATE_DATA_DIRTY, false);
	              
	              mHandler.post(new Runnable() {

	                  @Override
	                  public void run() {
	                      panel.onStopPreload(mScrollY);
	                  }
	              });
				
			}
		}
		
		private boolean checkPanelArea(int curPanelTop, int curPanelBottom, final ViewPanel panel) {
			// The panel overlaps the view if its top is above the bottom edge and its bottom is
			// below the top edge. With a view height of 800, a panel at 100..500 is in, and one
			// whose top is exactly 800 is out.
			boolean inPanelArea = curPanelTop < mScreenArea[1] && curPanelBottom > mScreenArea[0];
			if (inPanelArea && !panel.isPanelVisible()) {

				panel.setPanelVisibility(true);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						panel.onPanelVisible(mScrollY);
					}
				});
			} else if (!inPanelArea && panel.isPanelVisible()) {
				panel.setPanelVisibility(false);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						panel.onPanelInvisible(mScrollY);
					}
				});
			}
			return inPanelArea;
		}
    	
    }
    
    /**
     * Creates and starts the queue the first time a task is scheduled.
     */
    private void scheduleScrollTask(Runnable task) {
    	if (mTaskQueue == null) {
    		mTaskQueue = new TaskQueue();
    		mTaskQueue.start();
		}
		mTaskQueue.scheduleTask(task);
    	
    }
    
	@Override
	protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
		return 0;
	}
}
