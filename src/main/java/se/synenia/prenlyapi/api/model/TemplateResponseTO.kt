/*
 * Named templates from the server; a missing list reads as empty.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonProperty

data class TemplateResponseTO(@JsonProperty("templates") val templates: List<Template> = emptyList()) {
    /**
     * template stays null when its key is absent or null.
     */
    data class Template(
        @JsonProperty("name") val name: String = "",
        @JsonProperty("template") val template: String? = null,
    )
}
