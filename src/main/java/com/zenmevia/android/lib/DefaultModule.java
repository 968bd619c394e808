/*
 * Empty module class with no bindings, supplied to the application graph by App.getModules.
 */
package com.zenmevia.android.lib;

public class DefaultModule {

}
