package se.synenia.prenly.domain.model.startpage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoded for a part whose component name is unknown (see serialization/Json.kt); it shows nothing.
 */
@Serializable
@SerialName(StartPagePartEmpty.COMPONENT_NAME)
data object StartPagePartEmpty : StartPagePart {
    /**
     * A part sent with the name "empty" decodes to this object too.
     */
    const val COMPONENT_NAME = "empty"
}
