/*
 * Defines an internal contract for anything that can return a nanosecond reading as a Long.
 */
package time

internal interface NanoReader {
    fun readNanos(): Long
}
