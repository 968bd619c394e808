/*
 * Wires dependencies into AttachmentUploadService for the injection library. The linker first
 * calls attach, which looks up one binding per injected field plus one for the superclass's
 * members. getDependencies reports those bindings, so the graph can check and link them. get and
 * injectMembers then pull a value from each binding into the service's fields and hand the
 * superclass fields to the superclass binding.
 */
package com.zenmevia.android.lib.messaging.attachment;

import android.content.Context;

import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.dagger.DaggerJobIntentService;
import com.zenmevia.android.lib.manager.AttachmentManager;
import com.zenmevia.android.lib.manager.SyncManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link AttachmentUploadService}'s members.
 * 
 */
public final class AttachmentUploadService$$InjectAdapter extends Binding<AttachmentUploadService> {
    /**
     * Each binding stays null until attach runs, so get, injectMembers and getDependencies depend
     * on attach having been called first.
     */
    private Binding<AttachmentManager> attachmentManager;
    private Binding<Context> context;
    private Binding<AccountPreferences> accountPreferences;
    private Binding<SyncManager> syncManager;
    private Binding<DaggerJobIntentService> supertype;

    public AttachmentUploadService$$InjectAdapter() {
        // The first key serves requests for the type, and the "members/" key serves requests for
        // member injection only. Since get builds a new object on every call, the service is not
        // shared.
        super("com.zenmevia.android.lib.messaging.attachment.AttachmentUploadService", "members/com.zenmevia.android.lib.messaging.attachment.AttachmentUploadService", false, AttachmentUploadService.class);
    }

    /**
     * Used internally to link bindings/providers together.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each lookup uses the full type name as the key and the service class as the requester.
        // It resolves through the class loader of this adapter.
        attachmentManager = (Binding<AttachmentManager>)linker.requestBinding("com.zenmevia.android.lib.manager.AttachmentManager", AttachmentUploadService.class,
            AttachmentUploadService$$InjectAdapter.class.getClassLoader());
        context = (Binding<Context>)linker.requestBinding("android.content.Context", AttachmentUploadService.class,
            AttachmentUploadService$$InjectAdapter.class.getClassLoader());
        accountPreferences = (Binding<AccountPreferences>)linker.requestBinding("com.zenmevia.android.lib.account.AccountPreferences", AttachmentUploadService.class,
            AttachmentUploadService$$InjectAdapter.class.getClassLoader());
        syncManager = (Binding<SyncManager>)linker.requestBinding("com.zenmevia.android.lib.manager.SyncManager", AttachmentUploadService.class,
            AttachmentUploadService$$InjectAdapter.class.getClassLoader());
        // The "members/" key asks for the superclass's member injector rather than a provider of a
        // DaggerJobIntentService instance.
        supertype = (Binding<DaggerJobIntentService>)linker.requestBinding("members/com.zenmevia.android.lib.dagger.DaggerJobIntentService", AttachmentUploadService.class,
            AttachmentUploadService$$InjectAdapter.class.getClassLoader(), false, true);
    }

    /**
     * Used internally to collect dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five bindings go only to injectMembersBindings, because the service is built with
        // its no-argument constructor and needs nothing at construction.
        injectMembersBindings.add(attachmentManager);
        injectMembersBindings.add(context);
        injectMembersBindings.add(accountPreferences);
        injectMembersBindings.add(syncManager);
        injectMembersBindings.add(supertype);
    }

    /**
     * Used internally obtain instances for dependencies.
     */
    @Override
    public AttachmentUploadService get() {
        AttachmentUploadService result = new AttachmentUploadService();
        injectMembers(result);
        return result;
    }

    /**
     * Used internally to inject dependencies into members.
     */
    @Override
    public void injectMembers(AttachmentUploadService object) {
        // Each get is read at injection time. The service's own four fields are filled before the
        // superclass binding runs.
        object.attachmentManager = attachmentManager.get();
        object.context = context.get();
        object.accountPreferences = accountPreferences.get();
        object.syncManager = syncManager.get();
        supertype.injectMembers(object);
    }
}
