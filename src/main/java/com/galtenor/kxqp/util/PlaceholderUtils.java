/*
 * Declares an empty final class with no members or behavior.
 */
package com.galtenor.kxqp.util;

public final class PlaceholderUtils {
}
