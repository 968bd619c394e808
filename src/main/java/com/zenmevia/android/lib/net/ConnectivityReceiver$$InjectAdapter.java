package com.zenmevia.android.lib.net;

import dagger.internal.Binding;
import dagger.internal.Linker;

import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver;
import com.zenmevia.android.lib.manager.SendManager;
import com.zenmevia.android.lib.manager.SyncManager;

import java.util.Set;

/**
 * A binding for {@link ConnectivityReceiver}'s members.  This adapter ensures that
 * all {@link javax.inject.Inject} annotated fields are injectable. If this
 * type has a superclass, the superclass's {@code @Inject} members are also
 * injected.
 */
public final class ConnectivityReceiver$$InjectAdapter extends Binding<ConnectivityReceiver>
{
    /**
     * Bindings stay null until attach runs; injectMembers depends on that order.
     */
    private Binding<SyncManager> syncManager;
    private Binding<SendManager> sendManager;
    private Binding<AccountPreferences> accountPreferences;
    private Binding<DaggerBroadcastReceiver> supertype;

    public ConnectivityReceiver$$InjectAdapter() {
        // The plain class name keys the instance, and the "members/" prefixed name keys member
        // injection.
        super("com.zenmevia.android.lib.net.ConnectivityReceiver", "members/com.zenmevia.android.lib.net.ConnectivityReceiver", false, ConnectivityReceiver.class);
    }
    
    /**
     * Links this binding to next level objects in
     * the object graph of dependencies.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // Dependencies are looked up by fully qualified class name strings, so renaming or moving
        // one of these classes requires changing the string too.
        syncManager = (Binding<SyncManager>) linker.requestBinding("com.zenmevia.android.lib.manager.SyncManager", ConnectivityReceiver.class, getClass().getClassLoader());
        sendManager = (Binding<SendManager>) linker.requestBinding("com.zenmevia.android.lib.manager.SendManager", ConnectivityReceiver.class, getClass().getClassLoader());
        accountPreferences = (Binding<AccountPreferences>) linker.requestBinding("com.zenmevia.android.lib.account.AccountPreferences", ConnectivityReceiver.class, getClass().getClassLoader());
        // The superclass is requested under its "members/" key so its own injected fields are
        // filled as well.
        supertype = (Binding<DaggerBroadcastReceiver>) linker.requestBinding("members/com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver", ConnectivityReceiver.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings)
    {
        // All four go into the injection set and none into the get set, because the receiver
        // itself is built by its no-argument constructor.
        injectBindings.add(syncManager);
        injectBindings.add(sendManager);
        injectBindings.add(accountPreferences);
        injectBindings.add(supertype);
    }

    @Override
    public ConnectivityReceiver get()
    {
      ConnectivityReceiver result = new ConnectivityReceiver();
      injectMembers(result);
      return result;
    }
    
    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * satisfying its' dependencies.
     */

    @Override
    public void injectMembers(ConnectivityReceiver object)
    {
        // Own fields are set first, then the superclass members; calling this before attach fails
        // on null bindings.
        object.syncManager = syncManager.get();
        object.sendManager = sendManager.get();
        object.accountPreferences = accountPreferences.get();
        supertype.injectMembers(object);
    }

}
