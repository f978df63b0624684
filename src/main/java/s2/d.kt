package s2

/**
 * A read-only list whose size is b().
 */
abstract class d<E> : AbstractList<E>() {
    abstract fun b(): Int

    override val size: Int
        get() = b()

    companion object a {
        /**
         * Throws when index is outside 0 until size.
         */
        @JvmStatic fun a(index: Int, size: Int) {
            if (index < 0 || index >= size) {
                throw IndexOutOfBoundsException("index: $index, size: $size")
            }
        }
    }
}
