/*
 * While paging is off, both touch entry points return false, so the pager neither takes drags from
 * its children nor consumes touches itself.
 */
package com.galreria.musicplayer.free.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swipe paging can be switched off; setCurrentItem still works while it is off.
 */
public class vvp extends ViewPager {

    private boolean pagingEnabled = true;

    public vvp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Short-circuits: with paging off, ViewPager's own handling is not called at all.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
