/*
 * Holds the three consent flags; @JvmField lets Java read them as plain fields, and equality
 * compares all three.
 */
package unnamed

data class PrenlyConsents(@JvmField val analytical: Boolean, @JvmField val functional: Boolean, @JvmField val marketing: Boolean)
