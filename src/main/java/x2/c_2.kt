package x2

import java.io.Serializable
import java.util.RandomAccess
import s2.d

internal class c_2<E : Enum<E>>(val entries: Array<E>) : d<E>(), a_2<E>, RandomAccess, Serializable {
    override fun b(): Int = entries.size

    override fun contains(element: E): Boolean = d(element)

    /**
     * Constant-time check: the slot at the element's ordinal must hold that same element.
     */
    fun d(element: E): Boolean = entries.getOrNull(element.ordinal) == element

    override fun get(index: Int): E {
        d.a.a(index, entries.size)
        return entries[index]
    }
    override fun indexOf(element: E): Int = f(element)
    fun f(element: E): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) != element) -1 else ordinal
    }
    override fun lastIndexOf(element: E): Int = g(element)
    /**
     * Each element has at most one position, so the last index equals the first.
     */
    fun g(element: E): Int = f(element)
}
