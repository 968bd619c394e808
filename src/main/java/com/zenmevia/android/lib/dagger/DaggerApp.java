package com.zenmevia.android.lib.dagger;

import android.content.Context;

import com.zenmevia.android.theme.LibApp;

import dagger.ObjectGraph;

import java.util.List;

/**
 * Builds the application object graph once in onCreate; the injecting base classes below read it
 * through getApplicationGraph.
 */
public abstract class DaggerApp extends LibApp {

    private static ObjectGraph applicationGraph;
    
    public static ObjectGraph getApplicationGraph() {
        return applicationGraph;
    }
    
    public abstract List<Object> getModules();
    
    /**
     * Built as soon as the application has its context: the host may create manifest receivers,
     * which inject in their constructor, before onCreate runs.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        applicationGraph = ObjectGraph.create(getModules().toArray());
    }
}
