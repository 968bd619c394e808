package com.zenmevia.android.lib.net.socket.receiver;

import dagger.internal.Binding;
import dagger.internal.Linker;

import com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver;
import com.zenmevia.android.lib.manager.SyncManager;

import java.util.Set;

/**
 * A binding for {@link CallReceiver}'s members.  This adapter ensures that
 * all {@link javax.inject.Inject} annotated fields are injectable. If this
 * type has a superclass, the superclass's {@code @Inject} members are also
 * injected.
 */
public final class CallReceiver$$InjectAdapter extends Binding<CallReceiver>
{
    /**
     * Both bindings stay null until attach runs; injectMembers depends on that order.
     */
    private Binding<SyncManager> syncManager;
    private Binding<DaggerBroadcastReceiver> supertype;

    public CallReceiver$$InjectAdapter()
    {
      // Keys are the plain class name for the instance and the "members/" prefixed name for member
      // injection.
      super("com.zenmevia.android.lib.net.socket.receiver.CallReceiver", "members/com.zenmevia.android.lib.net.socket.receiver.CallReceiver", false, CallReceiver.class);
    }
    
    /**
     * Links this binding to next level objects in
     * the object graph of dependencies.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        // Looked up by fully qualified class name string; renaming SyncManager requires changing
        // this string.
        syncManager = (Binding<SyncManager>) linker.requestBinding("com.zenmevia.android.lib.manager.SyncManager", CallReceiver.class, getClass().getClassLoader());
        // The superclass is requested under its "members/" key so its injected fields are filled
        // too.
        supertype = (Binding<DaggerBroadcastReceiver>) linker.requestBinding("members/com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver", CallReceiver.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings)
    {
        // Both go into the injection set only; the receiver is built by its no-argument
        // constructor.
        injectBindings.add(syncManager);
        injectBindings.add(supertype);
    }

    @Override
    public CallReceiver get()
    {
      CallReceiver result = new CallReceiver();
      injectMembers(result);
      return result;
    }
    
    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * satisfying its' dependencies.
     */

    @Override
    public void injectMembers(CallReceiver object)
    {
        // The own field is set before the superclass members, and this fails if attach has not
        // run.
        object.syncManager = syncManager.get();
        supertype.injectMembers(object);
    }

}
