package se.synenia.prenly.domain.model.net.jsonrpc

/** Parameters of a titles request; preferredTitleId stays null when no title was picked. */
class TitlesRequestParams private constructor(val preferredTitleId: Int?) {

    class Builder {
        private var preferredTitleId: Int? = null

        /**
         * Non-null Int only; to send no preferred title, skip this call, which leaves it null.
         */
        fun setPreferredTitleId(preferredTitleId: Int): Builder = apply { this.preferredTitleId = preferredTitleId }

        fun build(): TitlesRequestParams = TitlesRequestParams(preferredTitleId)
    }
}
