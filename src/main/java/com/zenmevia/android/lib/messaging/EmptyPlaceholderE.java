/*
 * Declares an empty final class with nothing to construct or call.
 */
package com.zenmevia.android.lib.messaging;

public final class EmptyPlaceholderE {}
