/*
 * Inflates a layout, finds a view in it and reads a string, all through the app's R constants
 * under Robolectric, so resource ids and packaged resources must agree.
 */
package cn.lannetor.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packaged resources answer to the committed R ids. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void layoutAndStringResolveByCommittedIds() {
        Application app = RuntimeEnvironment.getApplication();
        // A null parent returns the layout's own root, so the lookup below searches only that
        // inflated tree.
        View empty = LayoutInflater.from(app).inflate(R.layout.view_empty, null);
        assertNotNull(empty.findViewById(R.id.emptyText));
        assertEquals("OK", app.getString(R.string.global_confirm));
    }
}
