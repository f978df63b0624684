package x2

/**
 * A list of an enum's entries.
 */
interface EnumEntries<E : Enum<E>> : List<E>
