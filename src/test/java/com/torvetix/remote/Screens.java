package com.torvetix.remote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dalrito.IM.IMClass;
import com.dalrito.Library.Variable;
import com.torvetix.stubs.Phone;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests do on the app's screens, as a user would. */
final class Screens {
    static final String FAN = "C0:FF:EE:00:00:01";

    private Screens() {
    }

    /** Opens the app and waits until the scan lists a fan. */
    static DeviceListActivity list() {
        DeviceListActivity list = (DeviceListActivity) Phone.start();
        ListView rows = list.findViewById(R.id.divce_lv);
        assertTrue(Phone.runUntil(() -> rows.getChildCount() > 0, 3000));
        return list;
    }

    /** Taps the list row of the fan at that address. */
    static void tapRow(String address) {
        ListView rows = Phone.top().findViewById(R.id.divce_lv);
        int position = IMClass.btaddress.indexOf(address);
        rows.performItemClick(rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
        Phone.run(50);
    }

    static <T extends Activity> T waitFor(Class<T> screen, long millis) {
        assertTrue("no " + screen.getSimpleName(), Phone.runUntil(() -> screen.isInstance(Phone.top()), millis));
        return screen.cast(Phone.top());
    }

    /** Stores a PIN for a listed fan, as an earlier pairing would have. */
    static void storePass(String address, String pass) {
        Variable.BLESQL.GetBLE(address);
        Variable.BLESQL.Pass = pass;
        Variable.BLESQL.SaveData(address);
    }

    /** Connects to a listed fan whose PIN is stored, as in a later visit. */
    static RemoteControlActivity remote(String address, String pass) {
        list();
        storePass(address, pass);
        tapRow(address);
        RemoteControlActivity remote = waitFor(RemoteControlActivity.class, 5000);
        Phone.run(600);
        return remote;
    }

    static String stored(String address, String column) {
        String path = RuntimeEnvironment.getApplication().getDatabasePath("DalritoDB").getPath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.query("BLE", new String[]{column}, "UUID = ?", new String[]{address}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** Waits for the dialog with that title and presses its button. */
    static void answerDialog(int title, long millis) {
        String text = RuntimeEnvironment.getApplication().getString(title);
        assertTrue(Phone.runUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && text.equals(shadowOf(dialog).getTitle().toString());
        }, millis));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The remote's row of a group (child -1) or of one of its children. */
    static View row(int group, int child) {
        ExpandableListView rows = Phone.top().findViewById(R.id.remote_exlv);
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child);
        return rows.getChildAt(rows.getFlatListPosition(packed) - rows.getFirstVisiblePosition());
    }
}
