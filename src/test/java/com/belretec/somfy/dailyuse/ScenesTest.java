package com.belretec.somfy.dailyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;
import com.belretec.somfy.view.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Jobs: make, change and delete a scene (config section 257 to the bridge); run a scene (513). */
@RunWith(RobolectricTestRunner.class)
public class ScenesTest {

    @Test
    public void sceneIsMadeChangedAndDeleted() throws Exception {
        AppHost host = Daily.host().start();
        try {
            Activity home = Daily.home();
            Daily.tap(home, "Scenes");
            Daily.tap(home, R.id.add);
            // Done with no name is refused with a prompt, which OK then dismisses.
            Daily.tap(home, R.id.done);
            assertNotNull(Daily.shown(home, "Please enter a name for the scene."));
            Daily.tap(home, "OK");

            ((EditText) home.findViewById(R.id.scene_name)).setText("Morning");
            Daily.tap(home, R.id.addcommand);
            Daily.tap(home, "Blind");
            Daily.tap(home, R.id.up_btn);
            Daily.tap(home, R.id.done);
            assertTrue(AppHost.waitFor(20, () -> Daily.shown(home, "The scene was saved on 1 myLinks.") != null));
            // The bridge holds exactly this one scene record.
            assertEquals(List.of("Morning 01000000000000"), host.bridge.scenes());
            Daily.tap(home, "OK");
            assertNotNull(Daily.shown(home, "Morning"));
            Daily.pause();

            Daily.tap(home, R.id.edit);
            // With edit on, the scene is opened by touching its name.
            Daily.touch(home, "Morning");
            ((EditText) home.findViewById(R.id.scene_name)).setText("Dawn");
            Daily.tap(home, R.id.done);
            assertTrue(AppHost.waitFor(20, () -> Daily.shown(home, "The scene was saved on 1 myLinks.") != null));
            // Renaming replaces the record: the part after the name stays the same and no second
            // scene appears.
            assertEquals(List.of("Dawn 01000000000000"), host.bridge.scenes());
            Daily.tap(home, "OK");
            assertNotNull(Daily.shown(home, "Dawn"));
            Daily.pause();

            int from = host.bridge.received().size();
            Daily.tap(home, "Delete");
            Daily.tap(home, "Yes");
            // Deleting sends config command 257, and the bridge's reply line reads section 2 kept.
            assertTrue(Daily.bridgeGot(host, from, "cmd 257 -> err 0 section 2 kept"));
            assertEquals(List.of(), host.bridge.scenes());
            assertTrue(Daily.settled(home));
            assertNull(Daily.shown(home, "Dawn"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void sceneRunsAndIsRecentlyUsed() throws Exception {
        AppHost host = Daily.host();
        host.bridge.addScene("0007", "Evening", 0, 2, 1, 1);
        host.start();
        try {
            Activity home = Daily.home();
            Daily.tap(home, "Scenes");
            int from = host.bridge.received().size();
            Daily.tap(home, "Evening");
            assertTrue(Daily.bridgeGot(host, from, "cmd 513 -> err 0 scene \"Evening\""));
            assertTrue(Daily.settled(home));
            assertNull(Daily.shown(home, "Error"));
            // The last entry of the recently used ids is the scene just run, so the list must not
            // be empty here.
            List<Long> recent = ((Home) home).getService().getConfiguration().getLastUsed2Scenes();
            assertEquals("Evening", ((Home) home).getService().getConfiguration().getScene(recent.get(recent.size() - 1)).getName());
        } finally {
            host.stop();
        }
    }
}
