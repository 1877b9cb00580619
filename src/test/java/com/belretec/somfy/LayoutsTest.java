/*
 * Reads each line of layout-ids.txt as "layout: id id ...", inflates that layout by resource name
 * in a set-up FragmentActivity, and asserts that every listed id is found in the inflated tree.
 */
package com.belretec.somfy;

import static org.junit.Assert.assertNotNull;

import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Every layout inflates, and holds every id the code looks up in it (src/test/resources/layout-ids.txt). */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflatesWithTheIdsTheCodeLooksUp() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BufferedReader ids = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/layout-ids.txt")));
        for (String line; (line = ids.readLine()) != null; ) {
            String[] parts = line.split(":");
            // An unknown layout name gives 0, and inflating resource 0 throws, so a misspelled
            // layout fails the test instead of being passed over.
            int layout = activity.getResources().getIdentifier(parts[0].trim(), "layout", "com.belretec.somfy");
            View root = LayoutInflater.from(activity).inflate(layout, null);
            // A line without ':' only checks that the layout inflates; for "main: " the trimmed
            // part is "", which splits to [""], so the isEmpty check skips it.
            for (String id : parts.length > 1 ? parts[1].trim().split("\\s+") : new String[0]) {
                if (!id.isEmpty()) {
                    int resId = activity.getResources().getIdentifier(id, "id", "com.belretec.somfy");
                    assertNotNull(parts[0] + " lacks " + id, root.findViewById(resId));
                }
            }
        }
    }
}
