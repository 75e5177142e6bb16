package se.synenia.media.reader.event

import se.synenia.media.reader.model.ReaderSettingsValues

/** The reader settings changed; values are the new ones. */
class ReaderTextSettingsChangedEvent(@JvmField val values: ReaderSettingsValues)
