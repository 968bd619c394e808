/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.zenmevia.android.lib.messaging;

public final class EmptyPlaceholderT {}
