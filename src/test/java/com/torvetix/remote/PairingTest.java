/*
 * Drives the app through pairing, connecting with a stored PIN and losing the link, against a Fan
 * on Robolectric's Bluetooth shadows. Each test asserts which screen or error dialog follows and
 * what the app stored. Each test builds its Fan first, so the scan can list it. A PIN is either
 * entered on the passcode screen or written to the database with Screens.storePass, which skips
 * that screen.
 */
package com.torvetix.remote;

import static com.torvetix.remote.Screens.FAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dalrito.IM.IMClass;
import com.torvetix.stubs.Fan;
import com.torvetix.stubs.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pairing a new fan, connecting a known one, and losing the link. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    @After
    public void end() {
        // Destroys the app's activities, cancels its timers and resets its statics, so nothing
        // carries into the next test.
        Phone.stop();
    }

    /**
     * Opens the list and taps the fan's row. Once the passcode screen appears within 2 s, it flips
     * each given switch, then confirms with the right button.
     */
    private static PasscodeActivity passcode(int... toggles) {
        Screens.list();
        Screens.tapRow(FAN);
        PasscodeActivity passcode = Screens.waitFor(PasscodeActivity.class, 2000);
        for (int toggle : toggles) passcode.findViewById(toggle).performClick();
        passcode.findViewById(R.id.right_btn).performClick();
        return passcode;
    }

    @Test
    public void rightPinPairsNamesAndOpensTheRemote() {
        // Pin 0b10100 has switches 1 and 3 on, the first switch being bit 4. So toggle1 and
        // toggle3 enter it, and PASS lists the switches in order: 1,0,1,0,0.
        Fan fan = new Fan("TorveTix CF-1", FAN, 0b10100);
        passcode(R.id.toggle1, R.id.toggle3);
        RenameActivity rename = Screens.waitFor(RenameActivity.class, 5000);
        ((EditText) rename.findViewById(R.id.rename_et)).setText("Living Room");
        rename.findViewById(R.id.right_btn).performClick();
        Screens.waitFor(RemoteControlActivity.class, 2000);
        assertEquals("1,0,1,0,0", Screens.stored(FAN, "PASS"));
        assertEquals("Living Room", Screens.stored(FAN, "NAME"));
        assertTrue(fan.linked());
    }

    @Test
    public void wrongPinShowsTheErrorAndForgetsThePin() {
        Fan fan = new Fan("TorveTix CF-1", FAN, 0b10100);
        // Toggle1 alone gives 0b10000, so the Fan's answers leave bit 0x20 clear. The app must
        // then store NoData instead of the PIN and drop the link.
        passcode(R.id.toggle1);
        Screens.answerDialog(R.string.dialog_error_title, 5000);
        Screens.waitFor(DeviceListActivity.class, 2000);
        assertEquals("NoData", Screens.stored(FAN, "PASS"));
        assertTrue(Phone.runUntil(() -> !fan.linked(), 1000));
    }

    @Test
    public void storedFanConnectsWithoutPasscode() {
        Fan fan = new Fan("TorveTix CF-1", FAN, 0b00110);
        // The stored 0,0,1,1,0 matches pin 0b00110, so tapping the row opens the remote with no
        // passcode screen.
        Screens.remote(FAN, "0,0,1,1,0");
        assertTrue(fan.linked());
    }

    @Test
    public void fanSwitchedOffShowsTheBluetoothErrorThenTheList() {
        Fan fan = new Fan("TorveTix CF-1", FAN, 0b00110);
        Screens.remote(FAN, "0,0,1,1,0");
        // The Fan drops the link at once and takes no new one.
        fan.switchOff();
        Screens.answerDialog(R.string.bluetooth_error_title, 3000);
        Screens.waitFor(DeviceListActivity.class, 2000);
    }

    @Test
    public void fanNoLongerAnsweringShowsTheDisconnect() {
        Fan fan = new Fan("TorveTix CF-1", FAN, 0b00110);
        Screens.remote(FAN, "0,0,1,1,0");
        // The link stays up but frames go unanswered, so the app has to notice the silence itself;
        // the dialog is awaited for up to 8 s.
        fan.answering = false;
        Screens.answerDialog(R.string.bluetooth_disconnect_title, 8000);
        Screens.waitFor(DeviceListActivity.class, 2000);
        assertTrue(Phone.runUntil(() -> !fan.linked(), 1000));
    }

    @Test
    public void fanNeverConnectingTimesOut() {
        Fan fan = new Fan("TorveTix CF-1", FAN, 0b00110);
        Screens.list();
        Screens.storePass(FAN, "0,0,1,1,0");
        // This comes after list(), whose rows fill only while the fan advertises. Switched off,
        // the fan refuses the link, so only the timeout dialog, awaited up to 35 s, ends the
        // attempt.
        fan.switchOff();
        Screens.tapRow(FAN);
        Screens.answerDialog(R.string.bluetooth_timeout_title, 35000);
        Screens.waitFor(DeviceListActivity.class, 2000);
    }

    @Test
    public void fanLinkedButSlowToAnswerIsWaitedFor() {
        Fan fan = new Fan("TorveTix CF-1", FAN, 0b00110);
        fan.answering = false;
        Screens.list();
        Screens.storePass(FAN, "0,0,1,1,0");
        Screens.tapRow(FAN);
        // The link comes up while no frame is answered, and the app must keep waiting rather than
        // count the silence as a loss.
        assertTrue(Phone.runUntil(fan::linked, 3000));
        Phone.run(6000); // past the 4 s after which a fan that had answered counts as lost
        fan.answering = true;
        Screens.waitFor(RemoteControlActivity.class, 3000);
    }

    @Test
    public void disconnectBeforeTheServiceIsUpReleasesIt() {
        Fan fan = new Fan("TorveTix CF-1", FAN, 0b00110);
        DeviceListActivity list = Screens.list();
        Screens.storePass(FAN, "0,0,1,1,0");
        IMClass.DoConnection(list, IMClass.CONNECT_BT40);
        // Disconnecting right after the connect call, before the app's service is up, must still
        // leave the fan unlinked 1.5 s later.
        IMClass.DoDisConnection(list);
        Phone.run(1500);
        assertFalse(fan.linked());
    }
}
