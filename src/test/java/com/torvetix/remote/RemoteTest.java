/*
 * Checks the remote control screen in both directions. User actions on its expandable rows must
 * change the Fan's status bytes, and status the Fan reports must change the rows. Each test
 * connects with the stored PIN 1,0,1,0,1, so no passcode screen appears. A test edits status
 * before remote() when the first answer must already carry it.
 */
package com.torvetix.remote;

import static com.torvetix.remote.Screens.FAN;
import static com.torvetix.remote.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalrito.Library.ExpandableAdapter;
import com.dalrito.Library.Variable;
import com.torvetix.stubs.Fan;
import com.torvetix.stubs.Phone;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The remote control rows, the timers and the fan info page, against the stand-in fan. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    /**
     * Pin 0b10101 matches the stored 1,0,1,0,1. JUnit builds a new instance per test, so each test
     * gets a fresh Fan with default status.
     */
    private final Fan fan = new Fan("TorveTix CF-1", FAN, 0b10101);

    @After
    public void end() {
        Phone.stop();
    }

    /**
     * setProgress alone reports only a progress change. Wrapping it in the start and stop tracking
     * calls gives the app the same sequence a finger drag would.
     */
    private static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    /**
     * Polls for up to 3 s until the masked status byte equals value. The mask lets a test check
     * one field, such as the speed bits 0x1F of FAN_NOW, and ignore the rest.
     */
    private boolean fanHas(int index, int mask, int value) {
        return Phone.runUntil(() -> (fan.status[index] & mask) == value, 3000);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void speedAndNaturalWindReachTheFan() {
        Screens.remote(FAN, "1,0,1,0,1");
        // Progress 2 is speed 3, since the bar counts from 0 and the fan's speed from 1.
        drag(row(1, 0).findViewById(R.id.child_sb), 2);
        assertTrue(fanHas(Fan.FAN_NOW, 0x1F, 3));
        // As a user would, wait for the row to show it: until the next status, an answer that was
        // on its way before the drag can hold the old speed, and the next press would send that.
        assertTrue(Phone.runUntil(() -> text(row(1, 0), R.id.child_tv).equals("Speed 3"), 2000));
        row(1, 1).findViewById(R.id.child_sw).performClick();
        // Mask 0x5F keeps the natural wind bit 0x40 and the speed bits, leaving out reverse 0x20;
        // 0x43 means wind on with speed 3 still set.
        assertTrue(fanHas(Fan.FAN_NOW, 0x5F, 0x43));
        // With natural wind on, the speed bar is disabled.
        assertTrue(Phone.runUntil(() -> !row(1, 0).findViewById(R.id.child_sb).isEnabled(), 2000));
    }

    @Test
    public void dimmerAndLightSwitchReachTheFan() {
        // Bit 0x80 is the light's on bit and the low seven bits its level, so this is the down
        // light on at 50.
        fan.status[Fan.DOWN_LIGHT] = 0x80 | 50;
        Screens.remote(FAN, "1,0,1,0,1");
        drag(row(3, 0).findViewById(R.id.child_sb), 80);
        // Checks only the up light's level bits for 80; its on bit is ignored.
        assertTrue(fanHas(Fan.UP_LIGHT, 0x7F, 80));
        row(4, -1).findViewById(R.id.group_sw).performClick();
        // The switch clears only the on bit: 0x80 | 50 becomes 50, and the level is kept.
        assertTrue(fanHas(Fan.DOWN_LIGHT, 0xFF, 50));
    }

    @Test
    public void changeTheFanReportsShowsInTheRows() {
        Screens.remote(FAN, "1,0,1,0,1");
        // This is changed on the Fan's side only; the app learns it from a later status answer,
        // hence the wait.
        fan.status[Fan.FAN_NOW] = 4;
        assertTrue(Phone.runUntil(() -> text(row(1, 0), R.id.child_tv).equals("Speed 4"), 2000));
        // A nonzero speed also shows group 0's switch checked.
        assertTrue(((CompoundButton) row(0, -1).findViewById(R.id.group_sw)).isChecked());
    }

    @Test
    public void reverseStaysDisabledWhileTheFanTurnsRound() {
        Screens.remote(FAN, "1,0,1,0,1");
        row(2, -1).findViewById(R.id.group_btn).performClick();
        // Reverse is bit 0x20 of FAN_NOW.
        assertTrue(fanHas(Fan.FAN_NOW, 0x20, 0x20));
        // While NR_Counter is above 0 the reverse button is disabled; it is enabled again, within
        // 8 s, once the counter is -1.
        assertTrue(ExpandableAdapter.NR_Counter > 0);
        assertFalse(row(2, -1).findViewById(R.id.group_btn).isEnabled());
        assertTrue(Phone.runUntil(() -> row(2, -1).findViewById(R.id.group_btn).isEnabled(), 8000));
        assertEquals(-1, ExpandableAdapter.NR_Counter);
    }

    @Test
    public void rowsTheFanLacksAreHidden() {
        fan.status[Fan.FAN_INFO] = 0x06; // six speeds, no natural wind, no reverse
        fan.status[Fan.LIGHT_TIMER_INFO] = 0x84; // auto on; up light without dimmer
        Screens.remote(FAN, "1,0,1,0,1");
        // Speed, up light and auto on stay visible; natural wind, reverse, the up light's dimmer,
        // the down light and auto off are gone.
        assertEquals(View.VISIBLE, row(1, 0).findViewById(R.id.child_box).getVisibility());
        assertEquals(View.VISIBLE, row(3, -1).findViewById(R.id.group_box).getVisibility());
        assertEquals(View.VISIBLE, row(6, -1).findViewById(R.id.group_box).getVisibility());
        assertEquals(View.GONE, row(1, 1).findViewById(R.id.child_box).getVisibility());
        assertEquals(View.GONE, row(2, -1).findViewById(R.id.group_box).getVisibility());
        assertEquals(View.GONE, row(3, 0).findViewById(R.id.child_box).getVisibility());
        assertEquals(View.GONE, row(4, -1).findViewById(R.id.group_box).getVisibility());
        assertEquals(View.GONE, row(7, -1).findViewById(R.id.group_box).getVisibility());
    }

    @Test
    public void autoOnSetWithRepeatReachesTheFan() {
        Screens.remote(FAN, "1,0,1,0,1");
        row(6, 0).findViewById(R.id.child_btn).performClick();
        SelectTimeActivity select = Screens.waitFor(SelectTimeActivity.class, 2000);
        // This switch is the repeat flag.
        select.findViewById(R.id.select_sw).performClick();
        Calendar now = Calendar.getInstance();
        // Setting 90 minutes ahead makes the timer 90 minutes, shown as 1:30 left.
        now.add(Calendar.MINUTE, 90);
        TimePicker picker = select.findViewById(R.id.select_tp);
        picker.setHour(now.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(now.get(Calendar.MINUTE));
        select.findViewById(R.id.set_btn).performClick();
        Screens.waitFor(RemoteControlActivity.class, 2000);
        // The auto-on timer is 12 bits, with TIMER as the low byte and the low nibble of TIMER + 1
        // as bits 8 to 11. Here 0x800 is repeat and 90 is the minutes.
        assertTrue(Phone.runUntil(() -> (fan.status[Fan.TIMER] | (fan.status[Fan.TIMER + 1] & 0x0F) << 8) == (0x800 | 90), 3000));
        assertTrue(Phone.runUntil(() -> text(row(6, 0), R.id.child_tv).equals("1:30 left"), 2000));
    }

    @Test
    public void autoOffSetKeepsTheRepeatTheSwitchShows() {
        fan.status[Fan.TIMER + 2] = 0x80; // auto off: no time, repeat daily
        Screens.remote(FAN, "1,0,1,0,1");
        row(7, 0).findViewById(R.id.child_btn).performClick();
        SelectTimeActivity select = Screens.waitFor(SelectTimeActivity.class, 2000);
        // The switch shows the repeat read from the fan.
        assertTrue(((CompoundButton) select.findViewById(R.id.select_sw)).isChecked());
        select.findViewById(R.id.set_btn).performClick();
        Screens.waitFor(RemoteControlActivity.class, 2000);
        // The auto-off timer takes the high nibble of TIMER + 1 as its low bits and TIMER + 2
        // above them, so 0x80 there is repeat 0x800. After Set, the fan must hold repeat with 1
        // minute.
        assertTrue(Phone.runUntil(() -> ((fan.status[Fan.TIMER + 1] >> 4) | fan.status[Fan.TIMER + 2] << 4) == (0x800 | 1), 3000));
    }

    @Test
    public void leavingTheTimerPageWithoutSetKeepsTheTime() {
        Screens.remote(FAN, "1,0,1,0,1");
        row(6, 0).findViewById(R.id.child_btn).performClick();
        // Leaving by the left button must not set a time.
        Screens.waitFor(SelectTimeActivity.class, 2000).findViewById(R.id.left_btn).performClick();
        assertEquals(0, Variable.BLESQL.Timer_Now_On_Time);
        Screens.waitFor(RemoteControlActivity.class, 2000);
        row(7, 0).findViewById(R.id.child_btn).performClick();
        Screens.waitFor(SelectTimeActivity.class, 2000);
        // The Back key is the other way out, and it too must leave the time unset.
        Phone.back();
        assertEquals(0, Variable.BLESQL.Timer_Now_Off_Time);
    }

    @Test
    public void fanInfoShowsTheFanAndItsPin() {
        Screens.remote(FAN, "1,0,1,0,1");
        Phone.top().findViewById(R.id.title_btn).performClick();
        FanInfoActivity info = Screens.waitFor(FanInfoActivity.class, 2000);
        // The model is the advertised name, and version byte 0x15 reads as v1.5.
        assertEquals("TorveTix CF-1", text(info.getWindow().getDecorView(), R.id.model_tv));
        assertEquals("v1.5", text(info.getWindow().getDecorView(), R.id.version_tv));
        // The switches show the stored PIN 1,0,1,0,1.
        int[] toggles = {R.id.toggle1, R.id.toggle2, R.id.toggle3, R.id.toggle4, R.id.toggle5};
        boolean[] on = {true, false, true, false, true};
        for (int i = 0; i < 5; i++) {
            assertEquals(on[i], ((CompoundButton) info.findViewById(toggles[i])).isChecked());
        }
        info.findViewById(R.id.left_btn).performClick();
        Screens.waitFor(RemoteControlActivity.class, 2000);
        // Visiting the info page must not drop the link.
        assertTrue(fan.linked());
    }
}
