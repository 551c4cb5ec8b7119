package com.torvetix.stubs;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for Android's bound services, which Robolectric leaves out (part of the phone, see
 * Phone). A service is created on its first bind, and each bind's connection hears
 * onServiceConnected; when the last bind is undone, the service is unbound and destroyed, and a
 * later bind gets a new one. All of that runs on the main thread, whichever thread binds; an
 * unbind there ends the service at once, so an app that then exits leaves no link behind.
 * Robolectric by itself creates no service and calls onServiceDisconnected on every unbind, which
 * Android does only when the service's process dies. Robolectric's activities share one
 * ContextImpl, so binds are counted per connection rather than kept per context.
 */
@Implements(className = "android.app.ContextImpl")
public class PhoneServices extends ShadowContextImpl {
    static ServiceController<? extends Service> service;
    static Intent serviceIntent;
    static IBinder binder;
    static final List<ServiceConnection> bindings = new ArrayList<>();

    static void forget() {
        service = null;
        serviceIntent = null;
        binder = null;
        bindings.clear();
    }

    @Implementation
    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        final Class<? extends Service> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            return false;
        }
        bindings.add(connection);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!bindings.contains(connection)) return;
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create();
                    serviceIntent = intent;
                    binder = service.get().onBind(intent);
                }
                connection.onServiceConnected(intent.getComponent(), binder);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        if (!bindings.remove(connection)) {
            throw new IllegalArgumentException("Service not registered: " + connection);
        }
        if (bindings.isEmpty() && service != null) {
            final ServiceController<? extends Service> gone = service;
            final Intent goneIntent = serviceIntent;
            forget();
            Runnable down = new Runnable() {
                public void run() {
                    gone.get().onUnbind(goneIntent);
                    gone.destroy();
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) down.run();
            else new Handler(Looper.getMainLooper()).post(down);
        }
    }
}
