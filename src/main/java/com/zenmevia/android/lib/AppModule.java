package com.zenmevia.android.lib;

import android.content.Context;

import dagger.Provides;

/**
 * Provides the application as the Context of the graph; the application builds it with itself.
 */
public class AppModule {

    private final App app;

    public AppModule(App app) {
        this.app = app;
    }

    @Provides
    Context provideContext() {
        return app;
    }
}
