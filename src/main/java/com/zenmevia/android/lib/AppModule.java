package com.zenmevia.android.lib;

import android.app.Application;
import android.content.Context;

import dagger.Provides;

/**
 * Provides the application as the Context of the graph; the application builds it with itself.
 */
public class AppModule {

    private final Application app;

    public AppModule(Application app) {
        this.app = app;
    }

    @Provides
    Context provideContext() {
        return app;
    }
}
