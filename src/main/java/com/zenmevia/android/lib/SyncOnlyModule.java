/*
 * Supplies objects for dependency injection. NotificationManager and PackageManager come from an
 * injected Context. The default sync, send and attachment managers are handed back under their
 * interface types. A new DefaultMessageOutboxDao is built for the outbox.
 */
package com.zenmevia.android.lib;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.zenmevia.android.lib.dao.MessageOutboxDao;
import com.zenmevia.android.lib.dao.impl.DefaultMessageOutboxDao;
import com.zenmevia.android.lib.manager.AttachmentManager;
import com.zenmevia.android.lib.manager.SendManager;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.manager.impl.DefaultAttachmentManager;
import com.zenmevia.android.lib.manager.impl.DefaultSendManager;
import com.zenmevia.android.lib.manager.impl.DefaultSyncManager;

import dagger.Provides;

/**
 * Provides the system services, managers and outbox dao used by sync and send components.
 */
public class SyncOnlyModule {

    @Provides
    NotificationManager provideNotificationManager(Context context) {
        // getSystemService returns Object, so the result must be cast to NotificationManager.
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Provides
    PackageManager providePackageManager(Context context) {
        return context.getPackageManager();
    }

    @Provides
    SyncManager provideSyncManager(DefaultSyncManager defaultSyncManager) {
        // Returns the injected implementation unchanged, so consumers depend only on the
        // SyncManager interface.
        return defaultSyncManager;
    }

    @Provides
    SendManager provideSendManager(DefaultSendManager defaultSendManager) {
        return defaultSendManager;
    }

    @Provides
    MessageOutboxDao provideMessageOutboxDao() {
        // The one provider here that creates its object directly instead of receiving it as a
        // parameter.
        return new DefaultMessageOutboxDao();
    }

    @Provides
    AttachmentManager provideAttachmentManager(DefaultAttachmentManager defaultAttachmentManager) {
        return defaultAttachmentManager;
    }
}
