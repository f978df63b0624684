package t2

abstract class b_2 : a_2() {
    companion object {
        /**
         * Smallest of start and the others; with no others, returns start.
         */
        @JvmStatic fun b(start: Double, vararg other: Double) = other.fold(start, Math::min)
    }
}
