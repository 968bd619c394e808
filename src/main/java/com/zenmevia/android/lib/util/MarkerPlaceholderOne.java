/*
 * Declares an empty final class with no members or behavior.
 */
package com.zenmevia.android.lib.util;

public final class MarkerPlaceholderOne {
}
