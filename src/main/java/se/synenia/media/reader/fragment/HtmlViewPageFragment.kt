/*
 * Shows one reader page in a WebView, built in the app as an HTML string rather than loaded from
 * an address. The factories put either an article id or a section id into the arguments.
 * onViewCreated picks the page kind by which key is present, takes the issue from the hosting
 * TemplateReadingModeActivity, and loads the built page. An article page fills the issue's
 * matching template with the article's data through Mustache; a section page is a single heading
 * in the section's colour.
 */
package se.synenia.media.reader.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.os.bundleOf
import com.samskivert.mustache.Mustache
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import se.synenia.media.reader.activity.TemplateReadingModeActivity
import se.synenia.media.reader.web.InterceptWebViewClient
import se.synenia.prenly.domain.model.Issue

/**
 * A reader page shown as a web page: a template article (its title's template filled with the
 * article's data) or a section's opening page.
 */
class HtmlViewPageFragment : BaseFragment() {
    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(inflater.context).also {
            // Links leave the page for the app they name or the browser.
            it.webViewClient = InterceptWebViewClient()
            webView = it
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Under any other host there is no issue, so the WebView stays blank.
        val issue = (activity as? TemplateReadingModeActivity)?.issue ?: return
        val arguments = requireArguments()
        // The article key wins when present; otherwise the section id is read, which is 0 when
        // neither key was set.
        val html = if (arguments.containsKey(ARG_ARTICLE_ID)) articleHtml(issue, arguments.getInt(ARG_ARTICLE_ID))
        else sectionHtml(issue, arguments.getInt(ARG_SECTION_ID))
        webView?.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the reference so the destroyed view is not held while the fragment itself lives
        // on.
        webView = null
    }

    private fun articleHtml(issue: Issue, articleId: Int): String {
        val article = issue.getArticlePages(articleId).firstOrNull()?.page?.article ?: return ""
        // Either lookup failing (no page for the id, or no template whose name matches the
        // article's) gives an empty page.
        val template = issue.templateInfoList.firstOrNull { it.name == issue.getArticleInfo(articleId)?.template }?.template ?: return ""
        // The document of a template article is the template's data as JSON; a plain document is its text.
        val data = runCatching { plain(Json.parseToJsonElement(article.document.orEmpty())) as Map<*, *> }
            .getOrElse { mapOf("text" to article.document.orEmpty()) }
        // defaultValue("") renders missing keys as empty text, and name is added last so it
        // replaces any name key from the document. A document {"title":"A"} gives {title=A,
        // name=…}; plain text, or JSON that is not an object such as [1,2], fails the parse or the
        // cast, and the whole text goes under text.
        return Mustache.compiler().defaultValue("").compile(template).execute(data + ("name" to article.name))
    }

    private fun sectionHtml(issue: Issue, sectionId: Int): String {
        val section = issue.sections.firstOrNull { it.id == sectionId } ?: return ""
        // Both colour and name are HTML-escaped, and the style attribute is left out when the
        // section has no colour.
        val color = section.color?.let { " style=\"color:${TextUtils.htmlEncode(it)}\"" } ?: ""
        return "<html><body><h1$color>${TextUtils.htmlEncode(section.name)}</h1></body></html>"
    }

    /**
     * Turns parsed JSON into maps, lists and strings that Mustache can walk; each primitive,
     * numbers and booleans included, becomes its text.
     */
    private fun plain(element: JsonElement): Any? = when (element) {
        is JsonObject -> element.mapValues { plain(it.value) }
        is JsonArray -> element.map { plain(it) }
        is JsonPrimitive -> element.content
    }

    companion object {
        private const val ARG_ARTICLE_ID = "article_id"
        private const val ARG_SECTION_ID = "section_id"

        @JvmStatic
        fun forArticle(articleId: Int) = HtmlViewPageFragment().apply { arguments = bundleOf(ARG_ARTICLE_ID to articleId) }

        @JvmStatic
        fun forSection(sectionId: Int) = HtmlViewPageFragment().apply { arguments = bundleOf(ARG_SECTION_ID to sectionId) }
    }
}
