/*
 * Dagger adapter describing DefaultModule: it lists the three member-injection keys the module
 * serves and includes SyncOnlyModule. It has no static injections, does not override bindings, and
 * is complete and a library module. It builds the module with its no-argument constructor.
 */
package com.zenmevia.android.lib;

import dagger.internal.ModuleAdapter;

/**
 * A manager of modules and provider of their binding and injecting methods.
 */
public final class DefaultModule$$ModuleAdapter extends ModuleAdapter<DefaultModule> {
  private static final String[] INJECTS = { "members/com.zenmevia.android.lib.activity.ComposeMessageActivity", "members/com.zenmevia.android.lib.activity.registration.WelcomeActivity", "members/com.zenmevia.android.lib.activity.WidgetComposeMessageActivity", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { SyncOnlyModule.class };

  public DefaultModule$$ModuleAdapter() {
    super(DefaultModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, true /*complete*/, true /*library*/);
  }

  @Override
  public DefaultModule newModule() {
    return new DefaultModule();
  }
}
