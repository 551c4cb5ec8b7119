/*
 * Checks the four ways out of the app. After each one it asserts whether the stub fan's link was
 * dropped and whether the app exited. Phone.stop resets the stubs after every test.
 */
package com.torvetix.remote;

import static com.torvetix.remote.Screens.FAN;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.torvetix.stubs.Fan;
import com.torvetix.stubs.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Leaving: Back on the remote drops the link; Back on the list, Home or screen off end the app. */
@RunWith(RobolectricTestRunner.class)
public class LeaveTest {
    private final Fan fan = new Fan("TorveTix CF-1", FAN, 0b00001);

    @After
    public void end() {
        Phone.stop();
    }

    @Test
    public void backOnTheRemoteDropsTheLinkAndShowsTheList() {
        Screens.remote(FAN, "0,0,0,0,1");
        Phone.back();
        Screens.waitFor(DeviceListActivity.class, 2000);
        assertFalse(fan.linked());
        // Back on the remote returns to the list, and the app keeps running.
        assertFalse(Phone.exited());
    }

    @Test
    public void homeKeyDropsTheLinkAndEndsTheApp() {
        Screens.remote(FAN, "0,0,0,0,1");
        // The reason "homekey" is the value HomeWatcher maps to onHomePressed.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertTrue(Phone.runUntil(Phone::exited, 1000));
        assertFalse(fan.linked());
    }

    @Test
    public void screenOffEndsTheApp() {
        Screens.list();
        // Sent directly, in the way the system would send it on screen off.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(Phone.runUntil(Phone::exited, 1000));
    }

    @Test
    public void backOnTheListEndsTheApp() {
        Screens.list();
        Phone.back();
        assertTrue(Phone.exited());
    }
}
