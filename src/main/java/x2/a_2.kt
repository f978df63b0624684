package x2

/**
 * A list of an enum's entries.
 */
interface a_2<E : Enum<E>> : List<E>
