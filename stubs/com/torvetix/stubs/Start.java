package com.torvetix.stubs;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torvetix.remote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the app under Robolectric as a phone would, beside two stand-in fans, lets it
 * scan, and prints what the list screen shows. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        new Fan("TorveTix CF-1", "C0:FF:EE:00:00:01", 0b10100);
        new Fan("TorveTix CF-2", "C0:FF:EE:00:00:02", 0b00111);
        Activity list = Phone.start();
        Phone.run(2500);
        StringBuilder screen = new StringBuilder("\n=== " + list.getClass().getSimpleName() + " ===\n");
        screen.append("[").append(((Button) list.findViewById(R.id.left_btn)).getText()).append("]    [")
                .append(((Button) list.findViewById(R.id.right_btn)).getText()).append("]\n");
        ListView rows = list.findViewById(R.id.divce_lv);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            screen.append("  ").append(((TextView) row.findViewById(R.id.divce_tv)).getText())
                    .append("  /  ").append(((TextView) row.findViewById(R.id.divce_tv2)).getText()).append('\n');
        }
        System.out.println(screen);
        Phone.stop();
    }
}
