/*
 * Contract for components that take a theme to style themselves.
 */
package com.zenmevia.android.lib.theme;

public interface Themeable
{
    public abstract void applyTheme(MysmsTheme theme);
}
