package unnamed

data class PrenlyConsents(val analytical: Boolean, val functional: Boolean, val marketing: Boolean)
