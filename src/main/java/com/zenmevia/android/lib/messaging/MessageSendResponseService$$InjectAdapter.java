/*
 * Supplies MessageSendResponseService instances to the dependency graph. attach looks up the
 * SendManager binding and the members binding of DaggerIntentService. get then builds a service
 * with its no-argument constructor, and injectMembers sets sendManager before passing the object
 * on so the superclass fields are filled too. attach must run before get or injectMembers, since
 * both read the bindings it stores.
 */
package com.zenmevia.android.lib.messaging;

import dagger.internal.Binding;
import dagger.internal.Linker;

import com.zenmevia.android.lib.dagger.DaggerIntentService;
import com.zenmevia.android.lib.manager.SendManager;

import java.util.Set;

public final class MessageSendResponseService$$InjectAdapter
        extends Binding<MessageSendResponseService>
        {
        private Binding<SendManager> sendManager;
        private Binding<DaggerIntentService> supertype;
        
        public MessageSendResponseService$$InjectAdapter() {
                // The first key provides the type and the "members/" key injects fields of an
                // existing instance; false means each get builds a new instance.
                super("com.zenmevia.android.lib.messaging.MessageSendResponseService", "members/com.zenmevia.android.lib.messaging.MessageSendResponseService", false, MessageSendResponseService.class);
        }
                
        /** Used internally. */
        @Override
        public void attach(Linker linker) {
                sendManager = (Binding<SendManager>)linker.requestBinding("com.zenmevia.android.lib.manager.SendManager", MessageSendResponseService.class, getClass().getClassLoader());
                // The "members/" key asks for field injection of the superclass rather than for a
                // new DaggerIntentService instance.
                supertype = (Binding<DaggerIntentService>)linker.requestBinding("members/com.zenmevia.android.lib.dagger.DaggerIntentService", MessageSendResponseService.class, getClass().getClassLoader(), false, true);
        }
        
        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
                // Both go into the members set and none into getBindings, because construction
                // takes no arguments and only field injection needs them.
                injectMembersBindings.add(sendManager);
                injectMembersBindings.add(supertype);
        }
        
        @Override
        public MessageSendResponseService get() {
                MessageSendResponseService result = new MessageSendResponseService();
                injectMembers(result);
                return result;
        }
        
        @Override
        public void injectMembers(MessageSendResponseService object) {
                object.sendManager = sendManager.get();
                supertype.injectMembers(object);
        }
}
