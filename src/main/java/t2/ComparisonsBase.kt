/*
 * Declares the empty abstract base that Comparisons extends, adding no members.
 */
package t2

abstract class ComparisonsBase
