package com.zenmevia.android.lib.dagger;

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
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Components injected before this runs would see a null graph.
        applicationGraph = ObjectGraph.create(getModules().toArray());
    }
}
