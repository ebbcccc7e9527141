/*
 * Horizontal scroll view that works out which fixed-width items fall inside the visible window and
 * reports that range once scrolling settles. setItemWidth and setContainerWidth feed all of the
 * position math, so they must be set before initVisibleItem is called or the view scrolls.
 * onScrollChanged keeps the range and the latest offset up to date. When the finger lifts, a
 * Handler poll compares offsets every 100 ms and calls the ChildItemVisibleListener once they
 * match.
 */
package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class AppHorizontalScrollLazyView extends HorizontalScrollView {

    private float itemWidth = 0;
    private int itemStartPosition = 1;
    private int itemEndPosition = 0;

    private int containerWidth = 0;
    private ChildItemVisibleListener listener;
    
    /**
     * stopL is the latest scroll offset and previousL is the offset seen at the previous poll.
     * When the two are equal, the view has stopped moving.
     */
    int stopL = 0;
    int previousL = 0;
    
  //判断滚动是否停止
	Handler onStop = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// If the offset has not changed since the last poll, the scroll has settled. Otherwise
			// the new offset is stored and the check runs again after 100 ms, so a fling keeps the
			// poll going until it stops.
			if (previousL == stopL) {
				if (listener != null) {
					listener.onChildVisible(itemStartPosition, itemEndPosition);
				}
			} else {
				previousL = stopL;
				sendEmptyMessageDelayed(0, 100);
			}
		};
	};
    
    public AppHorizontalScrollLazyView(Context context) {
        super(context);
    }

    public AppHorizontalScrollLazyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppHorizontalScrollLazyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    
    public int getItemStartPosition() {
        return itemStartPosition;
    }

    public int getItemEndPosition() {
        return itemEndPosition;
    }

    public void setItemWidth(float width) {
    	
    	this.itemWidth = width;
    	
    }

    public void setContainerWidth(int width) {
    	
    	this.containerWidth = width;
    	
    }
    
    public void setOnChildItemVisibleListener(ChildItemVisibleListener listener) {
    	
        this.listener = listener;
        
    }

   
    public void initVisibleItem(PrepareLoad load) {
    	
        itemStartPosition = 1;
        // Example: a 1080 px container with 300 px items gives ceil(3.6) = 4, so items 1 through 4
        // are loaded first.
        itemEndPosition = (int)Math.ceil(containerWidth / itemWidth);
        load.onLoad(itemStartPosition, itemEndPosition);
        
    }
    
    @Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Positions count item widths from 1. With itemWidth 300 and a 1080 px container, offset
		// 450 gives start ceil(1.5) = 2 and end ceil(1530 / 300) = ceil(5.1) = 6.
		this.itemStartPosition = (int) Math.ceil(l / this.itemWidth);
		this.itemEndPosition = (int) Math.ceil((this.containerWidth + l) / this.itemWidth);
		this.stopL = l;
		super.onScrollChanged(l, t, oldl, oldt);
	}
    
   int startX = 0 ;
   int startY = 0 ;
   int endX = 0 ;
   int endY = 0 ;
   
   @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			startX = (int) ev.getX();
			startY = (int) ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			endX = (int) ev.getX();
			endY = (int) ev.getY();
		}
	    if (ev.getAction() == MotionEvent.ACTION_UP) {
	    	onStop.sendEmptyMessage(0);
		}

		// A drag that is wider than it is tall stops the parent from intercepting, so this view
		// keeps the scroll. A mostly vertical drag of more than 20 px lets the parent take the
		// events back.
		if (Math.abs(endX - startX) > Math.abs(endY - startY)) {
			getParent().requestDisallowInterceptTouchEvent(true);
		} else if (Math.abs(endY - startY) > 20) {
			getParent().requestDisallowInterceptTouchEvent(false);
		}
	    
	    return super.dispatchTouchEvent(ev);
	    
	}
    
    
    public interface ChildItemVisibleListener {
    	
        public void onChildVisible(int pos, int horizontalEndPosition);
        
    }
    
    public interface PrepareLoad {
    	
        public void onLoad(int horizontalStartPosition, int horizontalEndPosition);
        
    }

}
