/*
 * Folds doubles with Math.min, so minOf(3.0, 7.0, -2.5) gives -2.5 and any NaN gives NaN.
 */
package t2

abstract class Comparisons : ComparisonsBase() {
    companion object {
        /**
         * Smallest of start and the others; with no others, returns start.
         */
        @JvmStatic fun minOf(start: Double, vararg other: Double) = other.fold(start, Math::min)
    }
}
