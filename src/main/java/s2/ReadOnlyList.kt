/*
 * Gives read-only lists one static index check: with size 3, indexes 0 to 2 pass while -1 and 3
 * throw.
 */
package s2

/**
 * A read-only list with the bounds check its get uses.
 */
abstract class ReadOnlyList<E> : AbstractList<E>() {
    companion object {
        /**
         * Throws when index is outside 0 until size.
         */
        @JvmStatic fun checkElementIndex(index: Int, size: Int) {
            if (index < 0 || index >= size) {
                throw IndexOutOfBoundsException("index: $index, size: $size")
            }
        }
    }
}
