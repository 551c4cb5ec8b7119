package com.torvetix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.dalrito.IM.BluetoothLeService;
import com.dalrito.IM.IMClass;
import com.dalrito.IM.Protocol_TorveTix;
import com.dalrito.Library.DeviceListAdapter;
import com.dalrito.Library.ExpandableAdapter;
import com.dalrito.Library.MRAActivity;
import com.dalrito.Library.Variable;
import com.dalrito.SQL.DataBaseClass;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the phone around the app under Robolectric: it does what Android does and
 * Robolectric doesn't. start() opens the app in a fresh process (the app's statics as a new
 * process has them), with the user's yes to the permission dialog and Bluetooth on, from the
 * manifest's launcher intent. run() and runUntil() run the main looper in step with real time,
 * since the app's frame timer is a real thread, and start, pause and destroy activities as the app
 * starts and finishes them. When the app calls System.exit, Android ends its process; here a
 * security manager stops the call, and the phone ends the process: exited() then holds. Bound
 * services are PhoneServices' part.
 */
public final class Phone {
    private static final long TICK_MS = 10;
    private static final long MAX_TICK_NS = 100_000_000;
    /** The app's classes whose statics a new process starts from. */
    private static final Class<?>[] APP_CLASSES = {IMClass.class, Protocol_TorveTix.class,
            BluetoothLeService.class, MRAActivity.class, Variable.class, ExpandableAdapter.class,
            DeviceListAdapter.class, DataBaseClass.class};
    private static Map<Field, Object> newProcess;
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private static final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();
    private static boolean exited;
    /** Real time up to which the main looper has run, in nanoseconds. */
    private static long clock;

    private static final class ProcessExit extends SecurityException {
    }

    private static final SecurityManager EXIT_WATCH = new SecurityManager() {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            throw new ProcessExit();
        }
    };

    private Phone() {
    }

    /** Opens the app as its launcher icon would; returns the first screen. */
    public static Activity start() {
        newProcess();
        exited = false;
        System.setSecurityManager(EXIT_WATCH);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        clock = System.nanoTime();
        return top();
    }

    /** Ends the app: its activities are destroyed and its process is gone. */
    public static void stop() {
        try {
            for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
                end(controller);
            }
            newProcess();
        } finally {
            System.setSecurityManager(null); // the test runner's own exit must go through
        }
    }

    /** Tells whether the app has ended its process. */
    public static boolean exited() {
        return exited;
    }

    /** Presses the Back key on the screen in front. */
    public static void back() {
        try {
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } catch (ProcessExit e) {
            exit();
        }
        step();
    }

    public static Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    public static void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Runs until done holds or millis have passed; tells whether done holds. */
    public static boolean runUntil(BooleanSupplier done, long millis) {
        long end = System.nanoTime() + millis * 1_000_000;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            step();
        }
        return true;
    }

    private static void step() {
        if (exited) return;
        try {
            // A pause of the test machine itself (loading classes, say) counts as one long tick.
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.min(now - clock, MAX_TICK_NS)));
            clock = now;
        } catch (RuntimeException e) {
            for (Throwable cause = e; !(cause instanceof ProcessExit); cause = cause.getCause()) {
                if (cause == null) throw e;
            }
            exit();
            return;
        }
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(0, i); // the newest comes first
        }
        for (Intent intent : started) launch(intent);
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) end(controller);
        }
    }

    private static void launch(Intent intent) {
        if (intent.getComponent() == null) return; // no activity of the app's
        ActivityController<? extends Activity> previous = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        if (previous != null && !stopped.contains(previous)) previous.pause();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activities.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (previous != null && !stopped.contains(previous)) {
            previous.stop();
            stopped.add(previous);
        }
    }

    /** The process is gone: no lifecycle call reaches its activities. */
    private static void exit() {
        exited = true;
        newProcess();
    }

    private static void end(ActivityController<? extends Activity> controller) {
        if (!stopped.contains(controller)) controller.pause().stop();
        controller.destroy();
        activities.remove(controller);
        stopped.remove(controller);
    }

    /** Gives the app's statics the values of a new process, and stops the old frame timer. */
    private static void newProcess() {
        activities.clear();
        stopped.clear();
        PhoneServices.forget();
        try {
            if (newProcess == null) {
                newProcess = new HashMap<>();
                for (Class<?> type : APP_CLASSES) {
                    Class.forName(type.getName(), true, type.getClassLoader());
                    for (Field field : type.getDeclaredFields()) {
                        if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
                        field.setAccessible(true);
                        newProcess.put(field, field.get(null));
                    }
                }
                return;
            }
            for (Map.Entry<Field, Object> entry : newProcess.entrySet()) {
                Object old = entry.getKey().get(null);
                if (old instanceof Timer) ((Timer) old).cancel();
                entry.getKey().set(null, entry.getValue());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
