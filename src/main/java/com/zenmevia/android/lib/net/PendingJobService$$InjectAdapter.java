package com.zenmevia.android.lib.net;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code PendingJobService}. This binding performs field injection for all of its fields and
 * delegates to its supertype; this supports circular dependencies.
 */
public final class PendingJobService$$InjectAdapter extends Binding<com.zenmevia.android.lib.net.PendingJobService>
{

	/**
	 * Bindings are null until attach runs; get and injectMembers must not be called before
	 * linking.
	 */
	private Binding<com.zenmevia.android.lib.manager.SyncManager> syncManager;
	private Binding<com.zenmevia.android.lib.manager.SendManager> sendManager;
	private Binding<com.zenmevia.android.lib.account.AccountPreferences> accountPreferences;
	/**
	 * Binding for the superclass members, so fields declared in DaggerJobService are injected too.
	 */
	private Binding<com.zenmevia.android.lib.dagger.DaggerJobService> supertype;

	public PendingJobService$$InjectAdapter()
	{
		super("com.zenmevia.android.lib.net.PendingJobService", "members/com.zenmevia.android.lib.net.PendingJobService",
				false, com.zenmevia.android.lib.net.PendingJobService.class);
	}

	/**
	 * Attach this binding to the specified linker.
	 * 
	 * @param linker the linker used to link the binding.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker)
	{
		syncManager = (Binding<com.zenmevia.android.lib.manager.SyncManager>) linker.requestBinding(
				"com.zenmevia.android.lib.manager.SyncManager", com.zenmevia.android.lib.net.PendingJobService.class,
				com.zenmevia.android.lib.net.PendingJobService$$InjectAdapter.class.getClassLoader());
		sendManager = (Binding<com.zenmevia.android.lib.manager.SendManager>) linker.requestBinding(
				"com.zenmevia.android.lib.manager.SendManager", com.zenmevia.android.lib.net.PendingJobService.class,
				com.zenmevia.android.lib.net.PendingJobService$$InjectAdapter.class.getClassLoader());
		accountPreferences = (Binding<com.zenmevia.android.lib.account.AccountPreferences>) linker.requestBinding(
				"com.zenmevia.android.lib.account.AccountPreferences", com.zenmevia.android.lib.net.PendingJobService.class,
				com.zenmevia.android.lib.net.PendingJobService$$InjectAdapter.class.getClassLoader());
		// Superclass members are requested as a members-only binding, so no DaggerJobService
		// instance is created.
		supertype = (Binding<com.zenmevia.android.lib.dagger.DaggerJobService>) linker.requestBinding(
				"members/com.zenmevia.android.lib.dagger.DaggerJobService",
				com.zenmevia.android.lib.net.PendingJobService.class,
				com.zenmevia.android.lib.net.PendingJobService$$InjectAdapter.class.getClassLoader(), false, true);
	}

	/**
	 * Narrow this scope to the bindings it depends on.
	 * 
	 * @param getBindings the registry of bindings to select from.
	 * @param injectMembersBindings the set to add injects-only dependencies to.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// All dependencies are added as injects-only, since this class performs field injection
		// and no constructor injection.
		injectMembersBindings.add(syncManager);
		injectMembersBindings.add(sendManager);
		injectMembersBindings.add(accountPreferences);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Creates a new instance and injects its fields.
	 * 
	 * @return the instance
	 */
	@Override
	public com.zenmevia.android.lib.net.PendingJobService get()
	{
		// The service is built with its no-argument constructor and then field-injected, the same
		// path used for instances Android creates.
		com.zenmevia.android.lib.net.PendingJobService result = new com.zenmevia.android.lib.net.PendingJobService();
		injectMembers(result);
		return result;
	}

	/**
	 * Injects members to an instance.
	 * 
	 * @param object the instance to inject members to
	 */
	@Override
	public void injectMembers(com.zenmevia.android.lib.net.PendingJobService object)
	{
		object.syncManager = syncManager.get();
		object.sendManager = sendManager.get();
		object.accountPreferences = accountPreferences.get();
		// Superclass fields are injected after this class's own fields.
		supertype.injectMembers(object);
	}

}
