package com.belretec.somfy.view.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belretec.somfy.view.components.SceneListAdapterView;

/**
 * ListView whose rows slide sideways to uncover the actions behind them. A row is a
 * SceneListAdapterView: its front_view slides and its delete_btn lies behind it.
 */
public class SwipeListView extends ListView {

    public static final int SWIPE_MODE_NONE = 0;
    public static final int SWIPE_MODE_BOTH = 1;
    public static final int SWIPE_MODE_RIGHT = 2;
    public static final int SWIPE_MODE_LEFT = 3;

    private final SwipeListViewTouchListener touchListener;
    private SceneListAdapterView.SceneListListener listener;
    private ListAdapter observedAdapter;

    /**
     * Positions shift when rows are added or removed, so every opened row is forgotten when the
     * data changes.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            touchListener.resetItems();
        }

        @Override
        public void onInvalidated() {
            touchListener.resetItems();
        }
    };

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchListener = new SwipeListViewTouchListener(this);
    }

    /**
     * The host that is told to hide the delete button of other rows when a row starts to open.
     */
    public void setListener(SceneListAdapterView.SceneListListener listener) {
        this.listener = listener;
    }

    SceneListAdapterView.SceneListListener getListener() {
        return listener;
    }

    /**
     * One of SWIPE_MODE_NONE, SWIPE_MODE_BOTH, SWIPE_MODE_RIGHT, SWIPE_MODE_LEFT.
     */
    public void setSwipeMode(int swipeMode) {
        touchListener.setSwipeMode(swipeMode);
    }

    /**
     * Switches the sliding of rows on or off.
     */
    public void setSlidMenuEnabled(boolean enabled) {
        touchListener.setSlidMenuEnabled(enabled);
    }

    /**
     * An opened row slides by the width of its action.
     */
    public void setOffsetLeft() {
        touchListener.setSmallView(false);
    }

    /**
     * For the small rows of the settings screens: an opened row slides by the width of its
     * action, but never by more than half the row, so its label stays readable.
     */
    public void setOffsetLeftForSmallView() {
        touchListener.setSmallView(true);
    }

    public void closeOpenedItems() {
        touchListener.closeOpenedItems();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        super.setAdapter(adapter);
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        touchListener.resetItems();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Recycled row views take the slide of the position they now show.
        touchListener.applyOpenedStates();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchListener.onInterceptTouchEvent(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchListener.onTouch(this, ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Ends the list's own handling of the current gesture (scrolling, clicking) once a row takes
     * it over.
     */
    void cancelListTouch(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }
}
