/*
 * Slides the activity's content aside to reveal a menu laid underneath it. Three stacked children
 * do the work: behind holds the menu, above holds the content moved in by attachToActivity, and
 * shadow sits at the content's edge. Every position goes through applyOpenPercent, which shifts
 * above and shadow by openPercent times the menu width. slideTo jumps or animates that value, then
 * onSlideEnded updates menuShowing and calls the listener. onInterceptTouchEvent decides when a
 * gesture is taken from the content, and onTouchEvent follows the finger and settles by fling
 * speed or the halfway point.
 */
package com.belretec.somfy.view.slidemenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Left menu of Home. It lies behind the activity's content; opening it slides the content aside
 * so the menu shows beside it. The menu opens and closes from code (toggle, showMenu) or, while
 * sliding is enabled, by dragging the content.
 */
public class SlidingMenu extends FrameLayout {

    /**
     * Side on which the menu lies. The content slides the opposite way, so RIGHT flips the sign of
     * every offset.
     */
    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    /**
     * Where a touch on the closed content may start a drag: within marginWidth of its edge,
     * anywhere, or nowhere.
     */
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    /**
     * Cleared while a drag on a list item is running, so that opening or closing the menu jumps
     * instead of animating.
     */
    public static boolean shouldSmoothScroll = true;

    private static final int ANIMATION_DURATION = 250;
    private static final int MARGIN_DP = 48;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout behind;
    private final FrameLayout above;
    private final View shadow;
    private View menu;

    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private boolean slidingEnabled = true;
    private int behindOffset;
    /**
     * Menu width in pixels, or -1 to use the view width minus behindOffset.
     */
    private int behindWidth = -1;
    private int shadowWidth;
    private float fadeDegree;

    /**
     * Current position from 0 (closed) to 1 (open). menuShowing changes only when a slide ends, so
     * during a drag or animation it still holds the previous state.
     */
    private float openPercent;
    private boolean menuShowing;
    private ValueAnimator animator;

    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;

    private final int touchSlop;
    private final int marginWidth;
    private boolean dragging;
    private float downX, downY, lastX;
    private VelocityTracker velocityTracker;

    public SlidingMenu(Activity activity) {
        super(activity);
        behind = new FrameLayout(activity);
        above = new FrameLayout(activity);
        shadow = new View(activity);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        marginWidth = (int) (MARGIN_DP * getResources().getDisplayMetrics().density);
        applyOpenPercent(0);
    }

    /**
     * Puts the menu around the activity's content view (SLIDING_CONTENT) or around the whole
     * window content including the title bar (SLIDING_WINDOW).
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent;
        if (slideStyle == SLIDING_WINDOW) {
            parent = (ViewGroup) activity.getWindow().getDecorView();
        } else {
            parent = (ViewGroup) activity.findViewById(android.R.id.content);
        }
        // Always taking the first child keeps the children's order as they move into above.
        while (parent.getChildCount() > 0) {
            View child = parent.getChildAt(0);
            parent.removeViewAt(0);
            above.addView(child);
        }
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        // Inflating with behind as parent gives the menu behind's layout params without attaching
        // it. setMenu(View) then attaches it.
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, behind, false));
    }

    public void setMenu(View view) {
        behind.removeAllViews();
        menu = view;
        behind.addView(menu);
    }

    public View getMenu() {
        return menu;
    }

    public void setMode(int mode) {
        this.mode = mode;
        ((LayoutParams) behind.getLayoutParams()).gravity = mode == RIGHT ? android.view.Gravity.RIGHT : android.view.Gravity.LEFT;
        requestLayout();
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setShadowDrawable(int resId) {
        // The mirroring below reads mode at this moment, so setMode has to be called first for a
        // right menu.
        shadow.setBackgroundResource(resId);
        // The shadow falls from the content onto the menu, so it is mirrored for a right menu.
        shadow.setScaleX(mode == RIGHT ? -1 : 1);
    }

    /**
     * The part of the content that stays visible while the menu is open.
     */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        behindWidth = -1;
        requestLayout();
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
        requestLayout();
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
        applyOpenPercent(openPercent);
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showMenu(boolean animate) {
        slideTo(true, animate);
    }

    public void showContent(boolean animate) {
        slideTo(false, animate);
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (menuShowing) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    private int getMenuWidth() {
        // Before the first layout the width is 0, so the screen width stands in. For example, 1080
        // minus an offset of 120 gives a 960-pixel menu.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return behindWidth >= 0 ? behindWidth : Math.max(0, width - behindOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Same rule as getMenuWidth, but using the width offered by the parent.
        behind.getLayoutParams().width = behindWidth >= 0 ? behindWidth : Math.max(0, width - behindOffset);
        shadow.getLayoutParams().width = shadowWidth;
        ((LayoutParams) shadow.getLayoutParams()).gravity = mode == RIGHT ? android.view.Gravity.RIGHT : android.view.Gravity.LEFT;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyOpenPercent(openPercent);
    }

    /**
     * Moves the content by the given share of the menu width (0 closed, 1 open) and fades the
     * menu in by fadeDegree.
     */
    private void applyOpenPercent(float percent) {
        openPercent = percent;
        float direction = mode == RIGHT ? -1 : 1;
        float offset = direction * percent * getMenuWidth();
        above.setTranslationX(offset);
        // The shadow sits just outside the content's leading edge. For a left menu, with the
        // content shifted 480 pixels and a 16-pixel shadow, it starts at 464.
        shadow.setTranslationX(offset - direction * shadowWidth);
        shadow.setVisibility(percent > 0 ? VISIBLE : INVISIBLE);
        behind.setVisibility(percent > 0 ? VISIBLE : INVISIBLE);
        // With a fadeDegree of 0.35 the menu starts near alpha 0.65 when barely open and reaches 1
        // when fully open.
        behind.setAlpha(1 - fadeDegree * (1 - percent));
    }

    private void slideTo(final boolean open, boolean animate) {
        // A running slide is stopped first; its cancel flag keeps it from reporting an end.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        float target = open ? 1 : 0;
        // Jumps when animation is off, when shouldSmoothScroll is cleared, or when already at the
        // target. The listener is still called in each case.
        if (!animate || !shouldSmoothScroll || openPercent == target) {
            applyOpenPercent(target);
            onSlideEnded(open);
            return;
        }
        animator = ValueAnimator.ofFloat(openPercent, target);
        // Scales the time to the distance left, for example 250 × 0.6 = 150 ms from 0.4 to open.
        animator.setDuration((long) (ANIMATION_DURATION * Math.abs(target - openPercent)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyOpenPercent((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // onAnimationEnd also runs after a cancel. Without this flag a cancelled slide would
            // set menuShowing and call a listener for a position it never reached.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    animator = null;
                    onSlideEnded(open);
                }
            }
        });
        animator.start();
    }

    private void onSlideEnded(boolean open) {
        menuShowing = open;
        if (open) {
            if (openedListener != null) {
                openedListener.onOpened();
            }
        } else {
            if (closedListener != null) {
                closedListener.onClosed();
            }
        }
    }

    /**
     * Distance of x from the content's leading edge, the edge that slides away from the menu.
     */
    private float fromContentEdge(float x) {
        // Positive on the content side. For a left menu shifted 480 pixels, x = 500 gives 20. For
        // a right menu on a 1080-wide view shifted by -960, the edge is at 120 and x = 100 gives
        // 20.
        return mode == RIGHT ? (getWidth() + above.getTranslationX()) - x : x - above.getTranslationX();
    }

    private boolean touchMayStartDrag(float x) {
        if (menuShowing) {
            // While open, the visible part of the content takes the touch and closes the menu.
            return fromContentEdge(x) >= 0;
        }
        if (touchModeAbove == TOUCHMODE_FULLSCREEN) {
            return true;
        }
        // TOUCHMODE_NONE never starts a drag on closed content. With a 96-pixel margin on a left
        // menu, x = 50 may start one and x = 200 may not.
        return touchModeAbove == TOUCHMODE_MARGIN && fromContentEdge(x) <= marginWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With TOUCHMODE_NONE an open menu can still be closed by touching the content.
        if (!slidingEnabled || (touchModeAbove == TOUCHMODE_NONE && !menuShowing)) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // A touch on the content beside an open menu belongs to the menu: it closes it.
                return menuShowing && fromContentEdge(ev.getX()) >= 0;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // A drag begins only for mostly horizontal movement past the touch slop that
                // started where touchMayStartDrag allows, so vertical scrolling stays with the
                // content.
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && touchMayStartDrag(downX)) {
                    dragging = true;
                    lastX = ev.getX();
                }
                // Returning true takes the rest of the gesture for onTouchEvent and cancels it for
                // the content's views.
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!slidingEnabled) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        float direction = mode == RIGHT ? -1 : 1;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // Returning false here means no more events of this gesture come to onTouchEvent.
                return touchMayStartDrag(ev.getX());
            case MotionEvent.ACTION_MOVE:
                // Gestures taken at ACTION_DOWN, or that no child view handled, start dragging
                // here after the slop, with no check on vertical movement.
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging && getMenuWidth() > 0) {
                    if (animator != null) {
                        animator.cancel();
                        animator = null;
                    }
                    // Moves by the finger's step as a share of the menu width. For example, 96
                    // pixels right on a 960-pixel left menu adds 0.1, and the result is held to
                    // 0..1.
                    float percent = openPercent + direction * (ev.getX() - lastX) / getMenuWidth();
                    applyOpenPercent(Math.max(0, Math.min(1, percent)));
                }
                lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                // Units of 1000 give pixels per second. The sign is flipped for a right menu so
                // positive always means toward open.
                float velocity = direction * velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (dragging) {
                    // A fast enough fling decides by its direction. Otherwise the nearer end wins,
                    // so letting go at 0.6 opens and at 0.4 closes.
                    boolean open = Math.abs(velocity) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()
                            ? velocity > 0 : openPercent > 0.5f;
                    slideTo(open, true);
                } else if (menuShowing && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    // A tap on the content beside the open menu closes it.
                    showContent(true);
                }
                dragging = false;
                return true;
        }
        return false;
    }
}
