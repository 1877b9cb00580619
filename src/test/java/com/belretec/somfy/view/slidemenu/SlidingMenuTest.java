package com.belretec.somfy.view.slidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belretec.somfy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest {

    /**
     * Set up as Home does it: the content stays reachable, toggling slides the content aside and
     * reports opened/closed (Home sends the logs from onClosed).
     */
    @Test
    public void togglesMenuBesideContentAndReportsOpenAndClose() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView content = new TextView(activity);
        content.setId(R.id.version_name_txt);
        activity.setContentView(content);

        SlidingMenu menu = new SlidingMenu(activity);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.leftmenu);
        final List<String> events = new ArrayList<>();
        menu.setOnOpenedListener(() -> events.add("opened"));
        menu.setOnClosedListener(() -> events.add("closed"));
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(content, activity.findViewById(R.id.version_name_txt));
        assertFalse(menu.isMenuShowing());
        assertEquals(View.INVISIBLE, ((View) menu.getMenu().getParent()).getVisibility());

        menu.toggle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(menu.isMenuShowing());
        assertEquals(View.VISIBLE, ((View) menu.getMenu().getParent()).getVisibility());
        assertTrue(((View) content.getParent()).getTranslationX() > 0);

        menu.toggle(false);
        assertFalse(menu.isMenuShowing());
        assertEquals(0f, ((View) content.getParent()).getTranslationX(), 0f);
        assertEquals(List.of("opened", "closed"), events);
    }
}
