/*
 * Builds one TextView tab per page of a vvp's adapter inside a TabStrip and keeps them in step
 * through an InternalPageListener added in setvvp. Scroll events move the strip's indicator
 * between tabs and scroll this view to keep the tab in sight, then pass to the optional outside
 * listener. Selection events recolour the tabs. setDistributeEvenly must come before setvvp,
 * because tab layout params are chosen only while the tabs are built.
 */
package com.galreria.musicplayer.free.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of text tabs over a vvp, one per page with the adapter's page title. The selected tab is
 * drawn in the active colour with an indicator line under it that follows the pager while it
 * scrolls; tapping a tab selects its page unless sliding is disabled.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip tabStrip;
    private vvp viewPager;
    private vvp.OnPageChangeListener pageChangeListener;
    private boolean distributeEvenly;
    private boolean slidingEnabled = true;
    private int activeColor = Color.WHITE;
    private int inActiveColor = 0xB3FFFFFF;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport makes the strip at least as wide as this view, which evenly distributed
        // tabs need in order to share the width.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Read only while tabs are built, so call it before setvvp.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Receives the pager's events after the tabs have followed them.
     */
    public void setOnPageChangeListener(vvp.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * While disabled, tapping a tab does not change the page.
     */
    public void setSlindingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    /**
     * Sets the text colour of the tabs that are not selected from a colour resource.
     */
    public void changeInActiveColor(int colorResId) {
        inActiveColor = getResources().getColor(colorResId);
        // Applies to the existing tabs at once, keeping the selected one in the active colour.
        updateTabColors();
    }

    public void setvvp(vvp viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalPageListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // Tabs are built only from setvvp, so the pager needs its adapter before that call;
        // without one the strip stays empty.
        if (adapter == null)
            return;
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tab.setAllCaps(true);
            tab.setSingleLine(true);
            tab.setPadding((int) (16 * density), (int) (12 * density), (int) (16 * density), (int) (12 * density));
            tab.setText(adapter.getPageTitle(i));
            // Evenly: zero width with weight 1, so each of n tabs gets 1/n of the strip; otherwise
            // each tab is as wide as its text.
            LinearLayout.LayoutParams lp = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at tap time, so toggling sliding affects tabs already built.
                    if (slidingEnabled)
                        SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab, lp);
        }
        // Places the indicator under the current page before any scroll event arrives.
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0);
        updateTabColors();
    }

    private void updateTabColors() {
        int selected = viewPager == null ? 0 : viewPager.getCurrentItem();
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            ((TextView) tabStrip.getChildAt(i)).setTextColor(i == selected ? activeColor : inActiveColor);
        }
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Keeps the selected tab one tab width from the left edge where the strip allows.
            int x = tab.getLeft() + (int) (offset * tab.getWidth());
            // E.g. a 100 px tab at 300, half scrolled, gives x 350 and a scroll to 250; the first
            // tab gives 0, never a negative scroll.
            scrollTo(Math.max(0, x - tab.getWidth()), 0);
        }
    }

    private class InternalPageListener implements vvp.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The strip and the scroll follow first, then the outside listener sees the event.
            tabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (pageChangeListener != null)
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // Colours change on selection only, not continuously while dragging.
            updateTabColors();
            if (pageChangeListener != null)
                pageChangeListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null)
                pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    private class TabStrip extends LinearLayout {

        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw unless this is cleared, and the indicator is drawn there.
            setWillNotDraw(false);
            indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
            indicatorPaint.setColor(activeColor);
        }

        void onPageScrolled(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(position);
            if (tab == null)
                return;
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(position + 1);
            // Eases both edges toward the next tab: tab 0 at 0 to 100 and tab 1 at 100 to 250,
            // with offset 0.4, give 40 to 160.
            if (offset > 0 && next != null) {
                left += (next.getLeft() - left) * offset;
                right += (next.getRight() - right) * offset;
            }
            // A band indicatorHeight tall, 3 dp, along the strip's bottom edge.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
