/*
 * Describes MysmsModule to Dagger: the classes whose members it injects, the DefaultModule it
 * includes, and how to create the module instance.
 */
package com.zenmevia.android.sms;

import com.zenmevia.android.lib.DefaultModule;

import dagger.internal.ModuleAdapter;

public final class MysmsModule$$ModuleAdapter extends ModuleAdapter<MysmsModule> {
  /**
   * Each key is "members/" followed by a fully qualified class name.
   */
  private static final String[] INJECTS = { "members/com.zenmevia.android.lib.activity.registration.WelcomeActivity", "members/com.zenmevia.android.sms.activity.FirstStartActivity" };
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  private static final Class<?>[] INCLUDES = { DefaultModule.class };

  public MysmsModule$$ModuleAdapter() {
    super(MysmsModule.class, INJECTS, STATIC_INJECTIONS, true, INCLUDES, true, false);
  }

  @Override public MysmsModule newModule() {
    return new MysmsModule();
  }
}
