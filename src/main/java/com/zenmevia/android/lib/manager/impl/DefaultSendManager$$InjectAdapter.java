/*
 * Creates DefaultSendManager instances and fills their injected fields from the Dagger object
 * graph. attach() looks up one binding per injected field by its key string. get() and
 * injectMembers() only work after that, since they read those bindings. get() calls the
 * no-argument constructor and then assigns each field from its binding's get().
 */
package com.zenmevia.android.lib.manager.impl;

import android.content.Context;

import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.dao.MessageOutboxDao;
import com.zenmevia.android.lib.manager.AttachmentManager;
import com.zenmevia.android.lib.manager.SyncManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DefaultSendManager$$InjectAdapter extends Binding<DefaultSendManager> {
  private Binding<Context> context;
  private Binding<AccountPreferences> accountPreferences;
  private Binding<MessageOutboxDao> outboxDb;
  private Binding<AttachmentManager> attachmentManager;
  private Binding<SyncManager> syncManager;

  public DefaultSendManager$$InjectAdapter() {
    // The provide key and the members key both come from the class name. The third argument is
    // false, so this binding is not marked as a singleton.
    super("com.zenmevia.android.lib.manager.impl.DefaultSendManager", "members/com.zenmevia.android.lib.manager.impl.DefaultSendManager", false, DefaultSendManager.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each lookup names DefaultSendManager as the requiring class, which the linker can use in its
    // error messages. All five lookups use this adapter's class loader.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", DefaultSendManager.class, DefaultSendManager$$InjectAdapter.class.getClassLoader());
    accountPreferences = (Binding<AccountPreferences>) linker.requestBinding("com.zenmevia.android.lib.account.AccountPreferences", DefaultSendManager.class, DefaultSendManager$$InjectAdapter.class.getClassLoader());
    outboxDb = (Binding<MessageOutboxDao>) linker.requestBinding("com.zenmevia.android.lib.dao.MessageOutboxDao", DefaultSendManager.class, DefaultSendManager$$InjectAdapter.class.getClassLoader());
    attachmentManager = (Binding<AttachmentManager>) linker.requestBinding("com.zenmevia.android.lib.manager.AttachmentManager", DefaultSendManager.class, DefaultSendManager$$InjectAdapter.class.getClassLoader());
    syncManager = (Binding<SyncManager>) linker.requestBinding("com.zenmevia.android.lib.manager.SyncManager", DefaultSendManager.class, DefaultSendManager$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(context);
    injectMembersBindings.add(accountPreferences);
    injectMembersBindings.add(outboxDb);
    injectMembersBindings.add(attachmentManager);
    injectMembersBindings.add(syncManager);
  }

  @Override
  public DefaultSendManager get() {
    DefaultSendManager result = new DefaultSendManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DefaultSendManager object) {
    // Fields are assigned straight into package-private fields of DefaultSendManager. This is why
    // both classes share a package.
    object.context = context.get();
    object.accountPreferences = accountPreferences.get();
    object.outboxDb = outboxDb.get();
    object.attachmentManager = attachmentManager.get();
    object.syncManager = syncManager.get();
  }

}
