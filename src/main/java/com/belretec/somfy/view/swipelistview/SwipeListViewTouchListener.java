/*
 * Tracks one touch gesture at a time on a SwipeListView and slides the touched row's front view
 * sideways, limited to the row's open distance, while a position map records which rows stay open.
 * The list passes both its intercepted and its own touch events here. A down records the start
 * point, the row and whether the tap lands on an open front view. A horizontal move past the touch
 * slop in an allowed direction starts a swipe, and up or cancel settles the row open or closed.
 * applyOpenedStates lays the map back onto recycled rows after each layout.
 */
package com.belretec.somfy.view.swipelistview;

import android.graphics.Rect;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

import com.belretec.somfy.R;

/**
 * Slides the front_view of a SwipeListView row to uncover the delete_btn behind it, and keeps
 * which rows are open.
 */
public class SwipeListViewTouchListener implements View.OnTouchListener {

    /**
     * Shared by all rows. Set again by every new touch on a row and cleared once the touch turns
     * into a slide, so a slide never counts as a tap on the front view.
     */
    public static boolean isFrontviewEnabled = true;

    /**
     * Milliseconds, as ViewPropertyAnimator.setDuration takes them.
     */
    private static final long ANIMATION_TIME = 150;

    private final SwipeListView listView;
    private final int touchSlop;
    private final int minFlingVelocity;

    private int swipeMode = SwipeListView.SWIPE_MODE_LEFT;
    private boolean slidMenuEnabled = true;
    private boolean smallView;

    /**
     * Open rows by position: -1 slid to the left, 1 slid to the right.
     */
    private final SparseIntArray opened = new SparseIntArray();

    /**
     * State of the current gesture, set in onDown and cleared in finishGesture; frontView stays
     * null when the touched row can't slide, and move events are then ignored.
     */
    private float downX, downY;
    private int downPosition = -1;
    private View frontView;
    private float frontStart;
    private int openDistance;
    private boolean swiping;
    private boolean closingTap;
    private VelocityTracker velocityTracker;

    SwipeListViewTouchListener(SwipeListView listView) {
        this.listView = listView;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
    }

    void setSwipeMode(int swipeMode) {
        this.swipeMode = swipeMode;
    }

    void setSlidMenuEnabled(boolean enabled) {
        slidMenuEnabled = enabled;
    }

    void setSmallView(boolean smallView) {
        this.smallView = smallView;
    }

    private boolean isSwipeEnabled() {
        return slidMenuEnabled && swipeMode != SwipeListView.SWIPE_MODE_NONE;
    }

    /**
     * Children hold only the visible rows, so the index is the position minus the first visible
     * one; a position off screen gives null.
     */
    private View getRowView(int position) {
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    /**
     * Uses the delete button's width, or a quarter of the row before the button is laid out.
     * Example: a 120 px button in a 200 px small row gives min(120, 100) = 100.
     */
    private int getOpenDistance(View row) {
        View action = row.findViewById(R.id.delete_btn);
        int distance = action != null && action.getWidth() > 0 ? action.getWidth() : row.getWidth() / 4;
        if (smallView) {
            distance = Math.min(distance, row.getWidth() / 2);
        }
        return distance;
    }

    void resetItems() {
        opened.clear();
        applyOpenedStates();
    }

    /**
     * A closed row reads the map's default 0 and gets translation 0, and -1 gives a negative slide
     * of the full distance. The dragged front view is skipped so layout doesn't undo the finger,
     * and any running animation is cancelled so it can't overwrite the restored slide.
     */
    void applyOpenedStates() {
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            View front = row.findViewById(R.id.front_view);
            if (front != null && front != frontView) {
                front.animate().cancel();
                front.setTranslationX(opened.get(listView.getFirstVisiblePosition() + i) * getOpenDistance(row));
            }
        }
    }

    /**
     * Rows off screen are only dropped from the map; applyOpenedStates puts them at 0 once they
     * are laid out again.
     */
    void closeOpenedItems() {
        for (int i = 0; i < opened.size(); i++) {
            View row = getRowView(opened.keyAt(i));
            if (row != null && row.findViewById(R.id.front_view) != null) {
                row.findViewById(R.id.front_view).animate().translationX(0).setDuration(ANIMATION_TIME);
            }
        }
        opened.clear();
    }

    /**
     * Runs for both the intercepted and the direct down; when no child takes the down, it runs
     * twice with the same event and reaches the same state.
     */
    private void onDown(MotionEvent ev) {
        isFrontviewEnabled = true;
        swiping = false;
        closingTap = false;
        frontView = null;
        downX = ev.getX();
        downY = ev.getY();
        downPosition = listView.pointToPosition((int) downX, (int) downY);
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
        if (!isSwipeEnabled() || downPosition == AdapterView.INVALID_POSITION) {
            return;
        }
        View row = getRowView(downPosition);
        if (row == null || row.findViewById(R.id.front_view) == null) {
            return;
        }
        frontView = row.findViewById(R.id.front_view);
        openDistance = getOpenDistance(row);
        frontStart = frontView.getTranslationX();
        if (opened.get(downPosition) != 0) {
            // A tap on the visible part of an open front view closes the row instead of
            // clicking it.
            Rect bounds = new Rect();
            // The hit rect is in row coordinates and moves with the translation, so it is offset
            // into list coordinates. Example: a 400 px row slid by -100 gives -100..300, so a tap
            // at x 350 lands on the uncovered button, not on the front view.
            frontView.getHitRect(bounds);
            bounds.offset(row.getLeft(), row.getTop());
            closingTap = bounds.contains((int) downX, (int) downY);
        }
    }

    /**
     * Example in SWIPE_MODE_LEFT: a closed row with dx -30 is allowed (false != true), an open row
     * with dx -30 is refused. SWIPE_MODE_NONE never gets here, since onDown then leaves frontView
     * null.
     */
    private boolean directionAllowed(float dx) {
        if (swipeMode == SwipeListView.SWIPE_MODE_BOTH) {
            return true;
        }
        boolean open = opened.get(downPosition) != 0;
        boolean towardsLeft = dx < 0;
        // Opening goes towards the mode's side, closing goes back.
        if (swipeMode == SwipeListView.SWIPE_MODE_LEFT) {
            return open != towardsLeft;
        }
        return swipeMode == SwipeListView.SWIPE_MODE_RIGHT && open == towardsLeft;
    }

    /**
     * Only opening a closed row closes the others and hides the host's delete buttons. Disallowing
     * interception keeps the list's parents from taking the gesture, and the cancel stops the list
     * from scrolling or clicking.
     */
    private void startSwipe(MotionEvent ev) {
        swiping = true;
        isFrontviewEnabled = false;
        if (opened.get(downPosition) == 0) {
            if (listView.getListener() != null) {
                listView.getListener().hideDeleteBtnOnView();
            }
            closeOpenedItems();
        }
        listView.requestDisallowInterceptTouchEvent(true);
        listView.cancelListTouch(ev);
    }

    /**
     * Example in SWIPE_MODE_LEFT with distance 100: the range is -100..0, so an open row at -100
     * dragged +40 sits at -60, and a closed row dragged -150 stops at -100.
     */
    private void moveFront(float dx) {
        float min = swipeMode == SwipeListView.SWIPE_MODE_RIGHT ? 0 : -openDistance;
        float max = swipeMode == SwipeListView.SWIPE_MODE_LEFT ? 0 : openDistance;
        frontView.setTranslationX(Math.max(min, Math.min(max, frontStart + dx)));
    }

    private void endSwipe() {
        // Pixels per second. A fling opens only towards the side the front already sits on: tx -60
        // with velocity -800 opens to -100, with +800 it closes. A slow release opens past half
        // the distance: -60 opens, -40 closes.
        velocityTracker.computeCurrentVelocity(1000);
        float velocityX = velocityTracker.getXVelocity();
        float tx = frontView.getTranslationX();
        boolean open;
        if (Math.abs(velocityX) > minFlingVelocity) {
            open = Math.signum(velocityX) == Math.signum(tx) && tx != 0;
        } else {
            open = Math.abs(tx) > openDistance / 2f;
        }
        float target = open ? Math.signum(tx) * openDistance : 0;
        frontView.animate().translationX(target).setDuration(ANIMATION_TIME);
        if (open) {
            opened.put(downPosition, (int) Math.signum(tx));
        } else {
            opened.delete(downPosition);
        }
    }

    /**
     * isFrontviewEnabled is left as set, so a slide or closing tap keeps blocking the front view
     * until the next down.
     */
    private void finishGesture() {
        swiping = false;
        closingTap = false;
        frontView = null;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Decides whether the list takes the gesture away from the row's children.
     */
    boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true on a closing tap takes the whole gesture from the row's children, and
        // returning true once swiping starts routes the rest to onTouch, where the front view
        // actually moves.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                return closingTap;
            case MotionEvent.ACTION_MOVE:
                if (frontView != null && velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                    float dx = ev.getX() - downX;
                    float dy = ev.getY() - downY;
                    if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && directionAllowed(dx)) {
                        startSwipe(ev);
                    }
                }
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                finishGesture();
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                return closingTap;
            case MotionEvent.ACTION_MOVE:
                if (frontView == null || velocityTracker == null) {
                    return false;
                }
                velocityTracker.addMovement(ev);
                float dx = ev.getX() - downX;
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY) && directionAllowed(dx)) {
                    startSwipe(ev);
                }
                if (swiping) {
                    moveFront(dx);
                    return true;
                }
                return closingTap;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Taken before finishGesture clears the flags; a cancel also settles the row
                // through endSwipe.
                boolean handled = swiping || closingTap;
                if (swiping) {
                    velocityTracker.addMovement(ev);
                    endSwipe();
                } else if (closingTap) {
                    // The tap only closes the row; the cleared flag keeps it from also counting as
                    // a tap on the front view.
                    isFrontviewEnabled = false;
                    frontView.animate().translationX(0).setDuration(ANIMATION_TIME);
                    opened.delete(downPosition);
                }
                finishGesture();
                return handled;
        }
        return false;
    }
}
