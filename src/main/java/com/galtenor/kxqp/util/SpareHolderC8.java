/*
 * Declares an empty final class with no members or behaviour.
 */
package com.galtenor.kxqp.util;

public final class SpareHolderC8 {
}
