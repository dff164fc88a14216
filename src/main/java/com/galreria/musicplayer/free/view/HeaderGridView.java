/*
 * Lets a GridView show header views above its items by putting a HeaderAdapter in front of
 * whatever adapter setAdapter is given. The wrapper puts headers.size() times the column count of
 * cells before the wrapped items and shifts every later position back by that count. Each header
 * sits in a FullWidthLayout that measures and places it across the whole grid, and the rest of its
 * row is Filler cells copying its height. addHeaderView works before or after setAdapter, because
 * the wrapper reads the headers list on every call.
 */
package com.galreria.musicplayer.free.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * A GridView with header views above the items. Each header takes a whole row: its first cell
 * holds the header stretched over the grid's full width and the other cells of the row are empty
 * fillers of the same height. Positions in clicks count these cells, so with 2 columns and one
 * header the first item is position 2.
 */
public class HeaderGridView extends GridView {

    private final ArrayList<Header> headers = new ArrayList<>();
    private HeaderAdapter headerAdapter;

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * data is returned by getItemAtPosition for the header cell; isSelectable false keeps the
     * header row from being clicked.
     */
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        Header header = new Header();
        // The wrapper, not v, is what the grid lays out, so it can take the grid's full width.
        header.view = new FullWidthLayout(getContext());
        header.view.addView(v);
        header.data = data;
        header.isSelectable = isSelectable;
        headers.add(header);
        // The wrapper reads headers live, so notifying makes the grid re-count its cells.
        if (headerAdapter != null)
            headerAdapter.notifyChanged();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        headerAdapter = adapter == null ? null : new HeaderAdapter(adapter);
        super.setAdapter(headerAdapter);
    }

    private int columns() {
        // Kept at least 1 so the division and modulo in the adapter never see a zero or negative
        // column count.
        return Math.max(1, getNumColumns());
    }

    private static class Header {
        FullWidthLayout view;
        Object data;
        boolean isSelectable;
    }

    /**
     * Measures and places its header over the full width of the grid instead of one column.
     */
    private class FullWidthLayout extends FrameLayout {

        FullWidthLayout(Context context) {
            super(context);
            setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The grid's inner width; before the grid is measured this is 0 or less and the grid's
            // own spec is kept.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            if (width > 0)
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int realLeft = HeaderGridView.this.getPaddingLeft();
            // Moves the header from its column's left to the padding edge, e.g. by -12 when the
            // column starts at 20 and the padding is 8.
            if (realLeft != left)
                offsetLeftAndRight(realLeft - left);
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    /**
     * Empty cell beside a header, as tall as the header so the row below starts under it.
     */
    private class Filler extends View {

        private final View header;

        Filler(Context context, View header) {
            super(context);
            this.header = header;
            setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width follows its own column; the height is whatever the header last measured,
            // so the row below starts under the header.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }
    }

    private class HeaderAdapter implements WrapperListAdapter {

        private final ListAdapter adapter;
        private final ArrayList<DataSetObserver> observers = new ArrayList<>();

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        void notifyChanged() {
            for (DataSetObserver observer : new ArrayList<>(observers))
                observer.onChanged();
        }

        private int headerCells() {
            // E.g. 2 headers in a 3-column grid take positions 0 to 5, and wrapped item 0 is
            // position 6.
            return headers.size() * columns();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return headers.isEmpty() && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            // Only a header's first cell can be enabled, and only when it was added as selectable;
            // fillers never are.
            if (position < headerCells())
                return position % columns() == 0 && headers.get(position / columns()).isSelectable;
            return adapter.isEnabled(position - headerCells());
        }

        @Override
        public Object getItem(int position) {
            if (position < headerCells())
                return position % columns() == 0 ? headers.get(position / columns()).data : null;
            return adapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            if (position < headerCells())
                return -1;
            return adapter.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headerCells()) {
                View header = headers.get(position / columns()).view;
                // Header and filler views are returned whatever convertView is, and a filler is
                // built new on each call.
                return position % columns() == 0 ? header : new Filler(parent.getContext(), header);
            }
            return adapter.getView(position - headerCells(), convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headerCells())
                return ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
            return adapter.getItemViewType(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            // Only the wrapped adapter's types are counted; the header type is a separate constant
            // outside that range.
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Registered on both sides, so the grid hears changes from the wrapped adapter and
            // from addHeaderView.
            observers.add(observer);
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observers.remove(observer);
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
