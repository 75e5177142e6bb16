package se.synenia.media.reader.utils

import android.content.Context
import androidx.annotation.StringRes
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Texts and links the backend's custom content gives by key, either one value or one per
 * language; a key it lacks falls back to the app's own text.
 */
object CustomContentCollectionUtil {

    /**
     * Null when nothing is stored, the key is absent, or the value is empty or not a string.
     * Malformed JSON or a non-object root throws.
     */
    private fun find(key: String, locale: Locale): String? {
        val json = RepositoryFactory.obtainRepo().requestCustomStrings().data ?: return null
        val value = Json.parseToJsonElement(json).jsonObject[key] ?: return null
        // A per-language object is looked up by language code; a plain value serves every
        // language. A missing language leaves the object itself, which is no primitive, so null.
        val text = (value as? JsonObject)?.get(locale.language) ?: value
        return (text as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }
    }

    fun getString(key: String, default: String, locale: Locale): String = find(key, locale) ?: default

    fun getString(key: String, locale: Locale): String? = find(key, locale)

    fun getUrl(key: String, locale: Locale): String? = find(key, locale)

    fun getString(context: Context, key: String, @StringRes default: Int): String =
        find(key, context.resources.configuration.locales[0]) ?: context.getString(default)
}
