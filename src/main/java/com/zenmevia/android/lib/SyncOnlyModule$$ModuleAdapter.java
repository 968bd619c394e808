/*
 * Connects the six provider methods of SyncOnlyModule to Dagger's object graph. getBindings gives
 * the BindingsGroup one ProvidesBinding per provided type, keyed by that type's fully qualified
 * name. Each adapter resolves its input bindings through the Linker in attach and reports them in
 * getDependencies so the graph can be validated. Only after that can get call the matching module
 * method with the resolved values. Every adapter holds the one module instance passed to
 * getBindings and is registered as a singleton library binding.
 */
package com.zenmevia.android.lib;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.zenmevia.android.lib.dao.MessageOutboxDao;
import com.zenmevia.android.lib.manager.AttachmentManager;
import com.zenmevia.android.lib.manager.SendManager;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.manager.impl.DefaultAttachmentManager;
import com.zenmevia.android.lib.manager.impl.DefaultSendManager;
import com.zenmevia.android.lib.manager.impl.DefaultSyncManager;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * Registers the bindings of {@link SyncOnlyModule} and lists the types it injects.
 */
public final class SyncOnlyModule$$ModuleAdapter extends ModuleAdapter<SyncOnlyModule> {
  /**
   * Entry-point keys the graph accepts for injection through this module. Entries prefixed
   * "members/" ask for fields of an existing instance to be injected. The unprefixed SyncManager
   * entry is a plain provision key, so SyncManager itself can be requested as a root of the graph.
   */
  private static final String[] INJECTS = { "members/com.zenmevia.android.lib.account.AccountPreferences", "members/com.zenmevia.android.lib.activity.preference.PreferencesActivity$PreferencesActivityFragment", "members/com.zenmevia.android.lib.activity.preference.PreferencesMessageAdvancedMmsActivity$PreferencesMessageAdvancedActivityFragment", "members/com.zenmevia.android.lib.activity.preference.PreferencesMessageAdvancedSmsActivity$PreferencesMessageAdvancedActivityFragment", "members/com.zenmevia.android.lib.activity.preference.PreferencesRingtoneActivity$PreferencesRingtoneActivityFragment", "members/com.zenmevia.android.lib.activity.preference.PreferencesLedActivity$PreferencesLedActivityFragment", "members/com.zenmevia.android.lib.activity.preference.PreferencesMmsApnActivity$PreferencesMmsApnActivityFragment", "members/com.zenmevia.android.lib.activity.preference.PreferencesToastActivity$PreferencesToastActivityFragment", "members/com.zenmevia.android.lib.activity.preference.PreferencesAttachmentDownloadActivity$PreferencesAttachmentDownloadActivityFragment", "members/com.zenmevia.android.lib.activity.PermissionActivity", "members/com.zenmevia.android.lib.dialog.ManualSyncDialog", "members/com.zenmevia.android.lib.dialog.MassDeletionDetectedDialog", "members/com.zenmevia.android.lib.fragment.MessageListFragment", "members/com.zenmevia.android.lib.net.socket.SocketConnectionService", "members/com.zenmevia.android.lib.net.socket.JSONEventHandler", "members/com.zenmevia.android.lib.net.PendingJobService", "members/com.zenmevia.android.lib.messaging.MessageDeliveryReceiver", "members/com.zenmevia.android.lib.net.socket.receiver.WakeReceiver", "members/com.zenmevia.android.lib.calls.listener.ListenerJobService", "members/com.zenmevia.android.lib.messaging.SendConnectorReceiver", "members/com.zenmevia.android.lib.net.socket.receiver.PhoneBootReceiver", "members/com.zenmevia.android.lib.messaging.SendSmsMessageReceiver", "members/com.zenmevia.android.lib.messaging.SendMmsMessageReceiver", "members/com.zenmevia.android.lib.messaging.attachment.AttachmentUploadService", "members/com.zenmevia.android.lib.net.fcm.FcmRegistrationService", "members/com.zenmevia.android.lib.net.fcm.FcmMessagingService", "members/com.zenmevia.android.lib.messaging.HeadlessMessageSendService", "members/com.zenmevia.android.lib.messaging.listener.ListenerService", "members/com.zenmevia.android.lib.messaging.listener.ListenerJobService", "members/com.zenmevia.android.lib.messaging.listener.ListenerEventHandlerService", "members/com.zenmevia.android.lib.messaging.MessageSendService", "members/com.zenmevia.android.lib.service.NotificationActionService", "members/com.zenmevia.android.lib.messaging.SmsReceiverService", "members/com.zenmevia.android.lib.net.sync.SyncService", "members/com.zenmevia.android.lib.messaging.transaction.TransactionService", "com.zenmevia.android.lib.manager.SyncManager", "members/com.zenmevia.android.lib.messaging.transaction.RetryScheduler", "members/com.zenmevia.android.lib.messaging.MessageSendResponseService", "members/com.zenmevia.android.lib.net.ConnectivityReceiver", "members/com.zenmevia.android.lib.net.c2dm.C2DMReceiver", "members/com.zenmevia.android.lib.net.socket.receiver.CallReceiver", "members/com.zenmevia.android.lib.net.socket.receiver.OutOfSyncReceiver" };
  /**
   * Empty, so this module requests no static field injection.
   */
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  /**
   * Installs AppModule with this module, so its bindings are present when these adapters link
   * their dependencies.
   */
  private static final Class<?>[] INCLUDES = { AppModule.class };

  public SyncOnlyModule$$ModuleAdapter() {
    // After the arrays come three flags. False means these bindings do not override others with
    // the same key. The first true marks the module complete, so every dependency must resolve
    // within the graph. The second true marks it a library, so unused bindings are not reported.
    super(SyncOnlyModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override
  public void getBindings(BindingsGroup bindings, SyncOnlyModule module) {
    // Each key must be the exact string other adapters pass to requestBinding. If the two differ,
    // the request does not reach this binding.
    bindings.contributeProvidesBinding("android.app.NotificationManager", new ProvideNotificationManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.content.pm.PackageManager", new ProvidePackageManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.zenmevia.android.lib.manager.SyncManager", new ProvideSyncManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.zenmevia.android.lib.manager.SendManager", new ProvideSendManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.zenmevia.android.lib.dao.MessageOutboxDao", new ProvideMessageOutboxDaoProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.zenmevia.android.lib.manager.AttachmentManager", new ProvideAttachmentManagerProvidesAdapter(module));
  }

  @Override
  public SyncOnlyModule newModule() {
    // Gives the graph a module instance when none is supplied; SyncOnlyModule has only its
    // implicit no-argument constructor.
    return new SyncOnlyModule();
  }

  /**
   * Wraps provideNotificationManager; the adapters below follow the same attach, getDependencies,
   * get pattern with their own keys.
   */
  public static final class ProvideNotificationManagerProvidesAdapter extends ProvidesBinding<NotificationManager> {
    private final SyncOnlyModule module;
    private Binding<Context> context;

    public ProvideNotificationManagerProvidesAdapter(SyncOnlyModule module) {
      // The arguments are the binding key, then true for singleton so the graph reuses the first
      // result, then the module and method names that identify this provider.
      super("android.app.NotificationManager", true, "com.zenmevia.android.lib.SyncOnlyModule", "provideNotificationManager");
      this.module = module;
      // Marks this binding as a library binding, so the graph does not report it as unused when
      // nothing asks for NotificationManager.
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // context stays null until linking runs this, so get must not be called before attach. The
      // requesting class and its class loader are passed along with the key.
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncOnlyModule.class, ProvideNotificationManagerProvidesAdapter.class.getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Listing context lets the graph check that it resolves and detect cycles.
      // injectMembersBindings stays empty because nothing here is member-injected.
      getBindings.add(context);
    }

    @Override
    public NotificationManager get() {
      // With the singleton flag this runs once per graph, and later requests reuse the same
      // NotificationManager.
      return module.provideNotificationManager(context.get());
    }
  }

  public static final class ProvidePackageManagerProvidesAdapter extends ProvidesBinding<PackageManager> {
    private final SyncOnlyModule module;
    private Binding<Context> context;

    public ProvidePackageManagerProvidesAdapter(SyncOnlyModule module) {
      super("android.content.pm.PackageManager", true, "com.zenmevia.android.lib.SyncOnlyModule", "providePackageManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Requests the same Context key as the NotificationManager adapter but keeps its own
      // reference to the resolved binding.
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncOnlyModule.class, ProvidePackageManagerProvidesAdapter.class.getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public PackageManager get() {
      return module.providePackageManager(context.get());
    }
  }

  public static final class ProvideSyncManagerProvidesAdapter extends ProvidesBinding<SyncManager> {
    private final SyncOnlyModule module;
    /**
     * Depends on the concrete DefaultSyncManager key rather than the interface; that key must be
     * bound somewhere else in the graph.
     */
    private Binding<DefaultSyncManager> syncManager;

    public ProvideSyncManagerProvidesAdapter(SyncOnlyModule module) {
      super("com.zenmevia.android.lib.manager.SyncManager", true, "com.zenmevia.android.lib.SyncOnlyModule", "provideSyncManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      syncManager = (Binding<DefaultSyncManager>) linker.requestBinding("com.zenmevia.android.lib.manager.impl.DefaultSyncManager", SyncOnlyModule.class, ProvideSyncManagerProvidesAdapter.class.getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(syncManager);
    }

    @Override
    public SyncManager get() {
      // Builds no new object: the module returns the DefaultSyncManager it is given, now under the
      // SyncManager key.
      return module.provideSyncManager(syncManager.get());
    }
  }

  public static final class ProvideSendManagerProvidesAdapter extends ProvidesBinding<SendManager> {
    private final SyncOnlyModule module;
    private Binding<DefaultSendManager> sendManager;

    public ProvideSendManagerProvidesAdapter(SyncOnlyModule module) {
      super("com.zenmevia.android.lib.manager.SendManager", true, "com.zenmevia.android.lib.SyncOnlyModule", "provideSendManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Like the sync adapter, this resolves the concrete DefaultSendManager key, which must have
      // its own binding in the graph.
      sendManager = (Binding<DefaultSendManager>) linker.requestBinding("com.zenmevia.android.lib.manager.impl.DefaultSendManager", SyncOnlyModule.class, ProvideSendManagerProvidesAdapter.class.getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(sendManager);
    }

    @Override
    public SendManager get() {
      return module.provideSendManager(sendManager.get());
    }
  }

  /**
   * Has no attach or getDependencies override because provideMessageOutboxDao takes no arguments,
   * so there is nothing to link.
   */
  public static final class ProvideMessageOutboxDaoProvidesAdapter extends ProvidesBinding<MessageOutboxDao> {
    private final SyncOnlyModule module;

    public ProvideMessageOutboxDaoProvidesAdapter(SyncOnlyModule module) {
      super("com.zenmevia.android.lib.dao.MessageOutboxDao", true, "com.zenmevia.android.lib.SyncOnlyModule", "provideMessageOutboxDao");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public MessageOutboxDao get() {
      // Unlike the other adapters, this one's module method constructs the object. The singleton
      // flag makes that happen once per graph.
      return module.provideMessageOutboxDao();
    }
  }

  public static final class ProvideAttachmentManagerProvidesAdapter extends ProvidesBinding<AttachmentManager> {
    private final SyncOnlyModule module;
    private Binding<DefaultAttachmentManager> attachmentManager;

    public ProvideAttachmentManagerProvidesAdapter(SyncOnlyModule module) {
      super("com.zenmevia.android.lib.manager.AttachmentManager", true, "com.zenmevia.android.lib.SyncOnlyModule", "provideAttachmentManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Resolves the concrete DefaultAttachmentManager key; get then exposes that instance as
      // AttachmentManager.
      attachmentManager = (Binding<DefaultAttachmentManager>) linker.requestBinding("com.zenmevia.android.lib.manager.impl.DefaultAttachmentManager", SyncOnlyModule.class, ProvideAttachmentManagerProvidesAdapter.class.getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(attachmentManager);
    }

    @Override
    public AttachmentManager get() {
      return module.provideAttachmentManager(attachmentManager.get());
    }
  }
}
