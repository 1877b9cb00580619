/*
 * Stand-in for the maker's pull-to-refresh library (com.somfy.view.refreshablescrollview), which no
 * package registry serves: the pull-to-refresh wrapper around a ScrollView. Children given in the
 * layout file go into the ScrollView.
 */
package com.somfy.view.refreshablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context) {
        super(context);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        return new ScrollView(context);
    }

    @Override
    protected boolean isReadyForPull() {
        return getRefreshableView().getScrollY() == 0;
    }
}
