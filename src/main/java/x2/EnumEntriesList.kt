/*
 * Presents an enum's entries array as a read-only random-access list whose lookups go straight to
 * each element's ordinal slot rather than scanning, while get relies on the shared bounds check.
 */
package x2

import java.io.Serializable
import java.util.RandomAccess
import s2.ReadOnlyList

internal class EnumEntriesList<E : Enum<E>>(val entries: Array<E>) : ReadOnlyList<E>(), EnumEntries<E>, RandomAccess, Serializable {
    override val size: Int
        get() = entries.size

    override fun contains(element: E): Boolean = containsEntry(element)

    /**
     * Constant-time check: the slot at the element's ordinal must hold that same element.
     */
    fun containsEntry(element: E): Boolean = entries.getOrNull(element.ordinal) == element

    override fun get(index: Int): E {
        ReadOnlyList.checkElementIndex(index, entries.size)
        return entries[index]
    }
    override fun indexOf(element: E): Int = indexOfEntry(element)
    fun indexOfEntry(element: E): Int {
        val ordinal = element.ordinal
        // In an array of RED and GREEN, BLUE has ordinal 2, getOrNull gives null, and the result
        // is -1.
        return if (entries.getOrNull(ordinal) != element) -1 else ordinal
    }
    override fun lastIndexOf(element: E): Int = lastIndexOfEntry(element)
    /**
     * Each element has at most one position, so the last index equals the first.
     */
    fun lastIndexOfEntry(element: E): Int = indexOfEntry(element)
}
