package se.synenia.prenly.domain.model

/**
 * A named page template of a title; template is the template text.
 */
data class TemplateInfo(val titleId: Int, val name: String, val template: String?)
