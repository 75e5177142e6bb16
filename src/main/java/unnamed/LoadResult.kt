package unnamed

/** One loaded page: its items and the total number of matches (null when unknown). */
class LoadResult(@JvmField val items: List<Any>?, @JvmField val total: Int?)
