/*
 * Dagger 1 binding that creates OutOfSyncReceiver instances and fills their injected fields.
 * attach() must run first: it looks up the SyncManager binding and the superclass members binding,
 * and both get() and injectMembers() dereference them. getDependencies() reports the two as
 * member-injection dependencies. get() calls the no-argument constructor, and injectMembers() sets
 * syncManager before handing the object to the superclass injector.
 */
package com.zenmevia.android.lib.net.socket.receiver;

import dagger.internal.Binding;
import dagger.internal.Linker;

import com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver;
import com.zenmevia.android.lib.manager.SyncManager;

import java.util.Set;

public final class OutOfSyncReceiver$$InjectAdapter extends Binding<OutOfSyncReceiver> {
    private Binding<SyncManager> syncManager;
    private Binding<DaggerBroadcastReceiver> supertype;

    public OutOfSyncReceiver$$InjectAdapter() {
        // Not a singleton; the members/ key names the field injector for this class.
        super("com.zenmevia.android.lib.net.socket.receiver.OutOfSyncReceiver", "members/com.zenmevia.android.lib.net.socket.receiver.OutOfSyncReceiver", false, OutOfSyncReceiver.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        syncManager = (Binding<SyncManager>)linker.requestBinding("com.zenmevia.android.lib.manager.SyncManager", OutOfSyncReceiver.class, getClass().getClassLoader());
        // The members/ key asks for DaggerBroadcastReceiver's field injector rather than a
        // provider of that type.
        supertype = (Binding<DaggerBroadcastReceiver>)linker.requestBinding("members/com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver", OutOfSyncReceiver.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
        injectMembers.add(syncManager);
        injectMembers.add(supertype);
    }

    @Override
    public OutOfSyncReceiver get() {
        OutOfSyncReceiver result = new OutOfSyncReceiver();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(OutOfSyncReceiver object) {
        object.syncManager = syncManager.get();
        supertype.injectMembers(object);
    }
}
