package unnamed

/** The consent categories the collector records, under their ids. */
enum class ConsentCategory(val id: String) {
    /**
     * The ids are the collector's values; changing one changes what gets recorded.
     */
    Functional("functional"),
    Analytical("analytical"),
    Marketing("marketing"),
}
