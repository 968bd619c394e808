package com.zenmevia.android.lib.net.socket.receiver;

import b.a.b_2;
import b.a.h;

import com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver;
import com.zenmevia.android.lib.manager.SyncManager;

import java.util.Set;

/**
 * Sets this receiver's own injected field first, then the members declared by
 * DaggerBroadcastReceiver.
 */
public final class OutOfSyncReceiver$$InjectAdapter extends b_2<OutOfSyncReceiver> {
    private b_2<SyncManager> syncManager;
    private b_2<DaggerBroadcastReceiver> supertype;

    public OutOfSyncReceiver$$InjectAdapter() {
        super("com.zenmevia.android.lib.net.socket.receiver.OutOfSyncReceiver", "members/com.zenmevia.android.lib.net.socket.receiver.OutOfSyncReceiver", false, OutOfSyncReceiver.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(h linker) {
        // Bindings are looked up by key string here, so attach must run before get or
        // injectMembers.
        syncManager = (b_2<SyncManager>)linker.a("com.zenmevia.android.lib.manager.SyncManager", OutOfSyncReceiver.class, getClass().getClassLoader());
        supertype = (b_2<DaggerBroadcastReceiver>)linker.a("members/com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver", OutOfSyncReceiver.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<b_2<?>> get, Set<b_2<?>> injectMembers) {
        injectMembers.add(syncManager);
        injectMembers.add(supertype);
    }

    @Override
    public OutOfSyncReceiver get() {
        // Each call builds a new receiver. Instances are never reused.
        OutOfSyncReceiver result = new OutOfSyncReceiver();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(OutOfSyncReceiver object) {
        object.syncManager = syncManager.get();
        // The supertype is reached through its "members/" key, so its fields are filled after
        // syncManager.
        supertype.injectMembers(object);
    }
}
