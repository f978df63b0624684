/*
 * Checks minOf with several values and with start alone, and checks EnumEntriesList against a full
 * and a partial array of a three-entry enum.
 */
package x2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import t2.Comparisons

class EntriesAndSmallestTest {
    private enum class Color { RED, GREEN, BLUE }

    @Test
    fun smallestOfNumbers() {
        assertEquals(-2.5, Comparisons.minOf(3.0, 7.0, -2.5, 1.0), 0.0)
        assertEquals(4.0, Comparisons.minOf(4.0), 0.0)
    }

    @Test
    fun entriesListLooksUpAndBoundsChecks() {
        val list = EnumEntriesList(Color.values())
        assertEquals(3, list.size)
        assertEquals(Color.GREEN, list[1])
        assertEquals(listOf(Color.RED, Color.GREEN, Color.BLUE), list.toList())
        assertEquals(2, list.indexOf(Color.BLUE))
        assertEquals(2, list.lastIndexOf(Color.BLUE))
        assertTrue(Color.RED in list)
        // The partial array has no slot for BLUE's ordinal 2, so contains is false and indexOf is
        // -1.
        val partial = EnumEntriesList(arrayOf(Color.RED, Color.GREEN))
        assertFalse(Color.BLUE in partial)
        assertEquals(-1, partial.indexOf(Color.BLUE))
        // Index 3 equals the size and -1 is negative, so both fail the bounds check.
        assertThrows(IndexOutOfBoundsException::class.java) { list[3] }
        assertThrows(IndexOutOfBoundsException::class.java) { list[-1] }
    }
}
