/*
 * Replaces the drawable inflater of every Resources under Robolectric, so drawables inflated
 * through a Resources made with the public constructor resolve framework classes.
 */
package com.zenmevia.android.testing;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device half of a Resources made with the public (AssetManager, DisplayMetrics,
 * Configuration) constructor, as the theme's CustomResources is: there the framework inflates
 * drawables with the system class loader, which on a device holds the framework classes and under
 * Robolectric does not; this hands its drawable inflater the framework's class loader instead.
 */
@Implements(Resources.class)
public class DeviceClassLoaderShadow extends ShadowResources {

  @RealObject
  private Resources resources;

  @Implementation
  protected DrawableInflater getDrawableInflater() {
    // DrawableInflater's constructor is not public, so it is called by reflection. The class
    // loader that loaded Resources is the one holding the framework classes.
    return ReflectionHelpers.callConstructor(DrawableInflater.class,
        from(Resources.class, resources), from(ClassLoader.class, Resources.class.getClassLoader()));
  }
}
