package com.zenmevia.android.lib.net.c2dm;

import dagger.internal.Binding;
import dagger.internal.Linker;

import com.zenmevia.android.lib.manager.SyncManager;

import java.util.Set;

/**
 * A binding for {@link C2DMReceiver}'s members.  This adapter ensures that
 * all {@link javax.inject.Inject} annotated fields are injectable.
 */
public final class C2DMReceiver$$InjectAdapter extends Binding<C2DMReceiver>
{
    private Binding<SyncManager> syncManager;

    /**
     * No superclass binding is requested, unlike the adapters for receivers with an injected
     * superclass.
     */
    public C2DMReceiver$$InjectAdapter()
    {
      super("com.zenmevia.android.lib.net.c2dm.C2DMReceiver", "members/com.zenmevia.android.lib.net.c2dm.C2DMReceiver", false, C2DMReceiver.class);
    }
    
    /**
     * Links this binding to next level objects in
     * the object graph of dependencies.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        syncManager = (Binding<SyncManager>) linker.requestBinding("com.zenmevia.android.lib.manager.SyncManager", C2DMReceiver.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings)
    {
        // syncManager is the only dependency reported, and only as an injection dependency.
        injectBindings.add(syncManager);
    }

    @Override
    public C2DMReceiver get()
    {
      // The constructor already injects from the application graph; injectMembers then sets
      // syncManager again from this binding.
      C2DMReceiver result = new C2DMReceiver();
      injectMembers(result);
      return result;
    }
    
    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * satisfying its' dependencies.
     */

    @Override
    public void injectMembers(C2DMReceiver object)
    {
        object.syncManager = syncManager.get();
    }

}
