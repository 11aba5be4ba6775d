/*
 * Checks under Robolectric that MainActivity, once built and set up, shows a FrameLayout as its
 * content view's root, shows its action bar, and fills an options menu with a Settings item.
 */
package com.ixnoro.languagelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithItsLayoutAndPutsItsMenuInTheActionBar() {
        // setup() runs the activity through create, start and resume, so its views and action bar
        // exist before the checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
        assertTrue(activity.getActionBar().isShowing());
        // the action bar hands the activity an empty menu to fill
        Menu menu = new PopupMenu(activity, content).getMenu();
        // A true return means the menu is to be shown; the Settings item must then be found by its
        // id with its inflated title.
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
    }
}
