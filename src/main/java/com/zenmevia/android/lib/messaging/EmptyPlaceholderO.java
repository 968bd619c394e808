/*
 * Declares an empty final class that has no members or behaviour.
 */
package com.zenmevia.android.lib.messaging;

public final class EmptyPlaceholderO {}
