/*
 * Wraps another document fragment in a coloured box container and passes text handling through to
 * it. The box copies the child's heading, vignette, byline and readable flags and its paragraph
 * index. The flags say whether the box starts or ends a column, and they decide where paragraph
 * spacing goes: on the child, or as padding and margins on the container. The view is inflated
 * once and then cached.
 */
package se.synenia.media.reader.model.articlereader

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding

import se.synenia.media.reader.R
import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.media.reader.databinding.DocumentFragmentBoxBinding
import se.synenia.media.reader.model.DisplayMode
import se.synenia.media.reader.model.ReaderSettingsValues

/**
 * The default holds both flags, so a box built without flags gets spacing and padding on both
 * edges.
 */
class FragmentBox(private val childFragment: DocumentFragment, private val flags: Set<Flag> = hashSetOf(Flag.FirstInColumn,
                                                                                                        Flag.LastInColumn)) : DocumentFragment(childFragment.getParagraphIndex()) {
    enum class Flag { FirstInColumn, LastInColumn }

    private var viewBinding: DocumentFragmentBoxBinding? = null

    init {
        heading = childFragment.heading
        vignette = childFragment.isVignette
        byline = childFragment.byline
        readable = childFragment.isReadable
    }

    override fun toString() = getConcatenatedText(SyneniaReaderApplication.context).toString()

    /**
     * Each margin goes either to the child or to the container, never both. With topMargin 16,
     * bottomMargin 8 and only FirstInColumn set, the child gets top 0 and bottom 8, and the
     * container gets top 16 and bottom 0.
     */
    override fun setParagraphSpacing(context: Context, topMargin: Int, bottomMargin: Int) {
        childFragment.setParagraphSpacing(context,
                                          when (flags.contains(Flag.FirstInColumn)) {
                                              true -> 0
                                              false -> topMargin
                                          },
                                          when (flags.contains(Flag.LastInColumn)) {
                                              true -> 0
                                              false -> bottomMargin
                                          })
        // Does nothing to the container before getView has inflated it; only the child's spacing
        // is set then.
        viewBinding?.container?.apply {
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    setMargins(leftMargin,
                               when (flags.contains(Flag.FirstInColumn)) {
                                   true -> topMargin
                                   false -> 0
                               },
                               rightMargin,
                               when (flags.contains(Flag.LastInColumn)) {
                                   true -> bottomMargin
                                   false -> 0
                               })
                }
            }
        }
    }

    override fun getView(context: Context): View {
        // Inflated once whatever the context, so later calls return the view built with the first
        // context.
        if (viewBinding == null) {
            val verticalPadding = context.resources.getDimensionPixelSize(R.dimen.article_document_fragment_box_vertical_padding)
            val horizontalPadding =
                context.resources.getDimensionPixelSize(R.dimen.article_document_fragment_box_horizontal_padding)
            viewBinding = DocumentFragmentBoxBinding.inflate(LayoutInflater.from(context)).apply {
                // The child's view is built here, once, and placed inside the container.
                container.addView(childFragment.getView(context))
                // Vertical padding goes only on an edge that starts or ends a column; other edges
                // get 0.
                container.updatePadding(top = when (flags.contains(Flag.FirstInColumn)) {
                    true -> verticalPadding
                    false -> 0
                },
                                        bottom = when (flags.contains(Flag.LastInColumn)) {
                                            true -> verticalPadding
                                            false -> 0
                                        })
                // Each child text view takes the box's paragraph index, and the horizontal padding
                // as its left and right margins, keeping its own top and bottom margins.
                childFragment.forEachTextView(context) { _, _, _, textView ->
                    textView.setParagraphIndex(paragraphIndex)
                    textView.apply {
                        if (layoutParams is ViewGroup.MarginLayoutParams) {
                            updateLayoutParams<ViewGroup.MarginLayoutParams> {
                                setMargins(horizontalPadding, topMargin, horizontalPadding, bottomMargin)
                            }
                        }
                    }
                }
            }
        }

        return viewBinding!!.root
    }

    override fun applyValues(context: Context, values: ReaderSettingsValues) {
        super.applyValues(context, values)
        // Set after super so the box colour is applied last; before inflation this does nothing.
        viewBinding?.container?.setBackgroundColor(values.displayMode.getColor(DisplayMode.ColorType.factBoxColor, context))
    }

    override fun forEachMarginView(context: Context, callback: OnMarginViewCallback) {
        // Forces inflation so the callback always gets a root view.
        if (viewBinding == null) getView(context)
        callback.onView(0, viewBinding!!.root)
    }

    /**
     * The box adds no text views of its own.
     */
    override fun forEachTextView(context: Context, callback: OnTextViewCallback) =
        childFragment.forEachTextView(context, callback)
}
