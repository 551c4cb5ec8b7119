/*
 * Runs the list screen against stub fans and a stub phone. The tests cover a scan that lists only
 * matching fans and stores a new one, renaming a fan while offline, the help page and the way back
 * from it, a fresh listing after pause and resume, and the layout scaler leaving the size
 * constants alone. Values saved for each fan are read back through Screens.stored.
 */
package com.torvetix.remote;

import static com.torvetix.remote.Screens.FAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalrito.Library.MRAActivity;
import com.torvetix.stubs.Fan;
import com.torvetix.stubs.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The list screen: scan, offline rename, the help page. */
@RunWith(RobolectricTestRunner.class)
public class ListTest {
    @After
    public void end() {
        Phone.stop();
    }

    @Test
    public void scanListsEachFanOnceAndStoresANewOneWithoutPin() {
        new Fan("TorveTix CF-1", FAN, 0b10100);
        // A device that must not be listed; the single expected row shows that it was filtered
        // out.
        new Fan("Kettle", "C0:FF:EE:00:00:09", 0);
        DeviceListActivity list = Screens.list();
        Phone.run(1000);
        ListView rows = list.findViewById(R.id.divce_lv);
        assertEquals(1, rows.getCount());
        assertEquals("TorveTix CF-1", ((TextView) rows.getChildAt(0).findViewById(R.id.divce_tv)).getText().toString());
        // A fan seen for the first time is stored with "NoData" as its PASS and its advertised
        // name as MODEL.
        assertEquals("NoData", Screens.stored(FAN, "PASS"));
        assertEquals("TorveTix CF-1", Screens.stored(FAN, "MODEL"));
    }

    @Test
    public void offlineRenameStoresTheNameAndKeepsThePin() {
        new Fan("TorveTix CF-1", FAN, 0b10101);
        new Fan("TorveTix CF-2", "C0:FF:EE:00:00:02", 0b00011);
        DeviceListActivity list = Screens.list();
        // Both fans must be listed before a PIN is stored and the right button is pressed.
        assertTrue(Phone.runUntil(() -> ((ListView) list.findViewById(R.id.divce_lv)).getChildCount() == 2, 2000));
        // This stored PASS must come through the rename unchanged.
        Screens.storePass(FAN, "1,0,1,0,1");

        list.findViewById(R.id.right_btn).performClick();
        Phone.run(100);
        // After the right button is pressed, the first row's image is visible.
        assertEquals(View.VISIBLE, ((ListView) list.findViewById(R.id.divce_lv)).getChildAt(0).findViewById(R.id.imageView1).getVisibility());
        Screens.tapRow(FAN);
        RenameActivity rename = Screens.waitFor(RenameActivity.class, 2000);
        ((EditText) rename.findViewById(R.id.rename_et)).setText("Bedroom");
        rename.findViewById(R.id.right_btn).performClick();

        DeviceListActivity again = Screens.waitFor(DeviceListActivity.class, 2000);
        ListView rows = again.findViewById(R.id.divce_lv);
        assertTrue(Phone.runUntil(() -> rows.getChildCount() == 2, 3000));
        assertEquals("Bedroom", Screens.stored(FAN, "NAME"));
        assertEquals("1,0,1,0,1", Screens.stored(FAN, "PASS"));
        assertEquals("TorveTix CF-1", Screens.stored(FAN, "MODEL"));
        boolean shown = false;
        // Row order is not asserted, so every row is searched for the new name.
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown |= "Bedroom".equals(((TextView) rows.getChildAt(i).findViewById(R.id.divce_tv)).getText().toString());
        }
        assertTrue(shown);
    }

    @Test
    public void helpPageShowsTheVersionAndBackListsTheFansAgain() {
        new Fan("TorveTix CF-1", FAN, 0b10100);
        Screens.list().findViewById(R.id.left_btn).performClick();
        VersionActivity help = Screens.waitFor(VersionActivity.class, 2000);
        String html = shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        // The page's HTML must contain the version text, and the HTML is passed as the failure
        // message.
        assertTrue(html, html.contains("v 1.5.6</font>"));
        help.findViewById(R.id.left_btn).performClick();
        ListView rows = Screens.waitFor(DeviceListActivity.class, 2000).findViewById(R.id.divce_lv);
        // only the list in front scans: the gone one's scan, not yet over, would take the fan
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        assertTrue(Phone.runUntil(() -> rows.getChildCount() == 1, 3000));
    }

    @Test
    public void resumedListListsItsFansAgain() {
        new Fan("TorveTix CF-1", FAN, 0b10100);
        DeviceListActivity list = Screens.list();
        // 2200 ms lets the first scan end, so any rows seen after resume cannot come from that
        // scan.
        Phone.run(2200); // the scan is over
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        ListView rows = list.findViewById(R.id.divce_lv);
        assertTrue(Phone.runUntil(() -> rows.getCount() == 1, 3000));
    }

    @Test
    public void scaledLayoutKeepsMatchParentAndWrapContent() {
        // Phone.start provides a top activity to use as a context without opening the list.
        Phone.start();
        FrameLayout root = new FrameLayout(Phone.top());
        View child = new View(Phone.top());
        root.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        MRAActivity.LayoutScanner(root);
        // MATCH_PARENT and WRAP_CONTENT are the negative constants -1 and -2, and the scaler must
        // leave them as they are.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, child.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, child.getLayoutParams().height);
    }
}
