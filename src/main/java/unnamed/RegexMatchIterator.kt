/*
 * Lazily splits input.text into the index ranges between delimiter matches found by
 * input.nextMatch, starting at startIndex clamped into the text. state is -1 when the next range
 * has not been computed, 1 when range holds it and 0 when iteration is over. next resets state to
 * -1.
 */
package unnamed

class RegexMatchIterator(val input: DelimitedRanges) : Iterator<IndexRange> {
    var range: IndexRange? = null
    var matchCount = 0
    var state = -1
    var nextStart: Int
    var nextSearch: Int

    init {
        nextSearch = SharedHelpers.coerceIn(input.startIndex, 0, input.text.length)
        nextStart = nextSearch
    }

    fun computeNext() {
        if (this.nextSearch < 0) {
            this.state = 0
            this.range = null
        } else {
            val limit = this.input.limit
            // When limit is positive and this would be the limit-th range, or the search is past
            // the end, the rest of the text becomes the last range. With limit 2, the second call
            // raises matchCount to 2.
            if (limit > 0 && ++this.matchCount >= limit || this.nextSearch > this.input.text.length) {
                this.range = IndexRange(this.nextStart, TextHelpers.lastIndex(this.input.text), 1)
                this.nextSearch = -1
            } else {
                val match = this.input.nextMatch.invoke(this.input.text, this.nextSearch) as PairValue?
                if (match != null) {
                    val index = (match.first as Number).toInt()
                    val length = (match.second as Number).toInt()
                    this.range = SharedHelpers.until(this.nextStart, index)
                    this.nextStart = index + length
                    // A zero-length match moves the search on by one, so the same position is not
                    // matched forever. For "a,b" with a match at 1 of length 1, the ranges are 0
                    // until 1, then 2..2.
                    this.nextSearch = this.nextStart + (if (length == 0) 1 else 0)
                } else {
                    this.range = IndexRange(this.nextStart, TextHelpers.lastIndex(this.input.text), 1)
                    this.nextSearch = -1
                }
            }
            this.state = 1
        }
    }

    override fun hasNext(): Boolean {
        if (this.state == -1) {
            computeNext()
        }
        return this.state == 1
    }

    override fun next(): IndexRange {
        if (this.state == -1) {
            computeNext()
        }
        if (this.state == 0) {
            throw NoSuchElementException()
        }
        val result = this.range as IndexRange
        this.range = null
        this.state = -1
        return result
    }
}
