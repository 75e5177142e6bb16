package se.synenia.media.reader.utils

import android.content.Context
import android.graphics.RectF
import android.view.View
import androidx.core.content.ContextCompat
import se.synenia.media.reader.R
import se.synenia.media.reader.widget.MagicLayout
import se.synenia.media.reader.widget.MagicLayoutParams
import se.synenia.prenly.domain.model.ReplicaPageBoxTO
import se.synenia.prenly.domain.model.archive.ReplicaPageBox
import se.synenia.prenly.domain.model.archive.ReplicaPageBoxType

/** The box as delivered with the issue, typed by what it links to. */
fun ReplicaPageBoxTO.convertToReplicaPageBox(): ReplicaPageBox {
    // A url type without a url, an article type without an article id, and any other type all
    // become Unknown.
    val boxType = when {
        type == "url" && url != null -> ReplicaPageBoxType.Url(url, id)
        type == "article" && articleId != null -> ReplicaPageBoxType.Article(articleId)
        else -> ReplicaPageBoxType.Unknown
    }
    return ReplicaPageBox(boxType, left, top, width, height)
}

/** The box scaled by sx and sy; at 1.0 and 1.0, in fractions of its page. */
fun ReplicaPageBox.getRectF(sx: Double, sy: Double): RectF =
    RectF((left * sx).toFloat(), (top * sy).toFloat(), ((left + width) * sx).toFloat(), ((top + height) * sy).toFloat())

/** A highlight view for a search hit box, to be added to the layout; null for a box without area. */
fun Context.createSearchBoxView(box: ReplicaPageBox, layout: MagicLayout): View? {
    // Zero or negative width or height draws nothing, so no view is made.
    if (box.width <= 0 || box.height <= 0) return null
    return View(layout.context).apply {
        // The colour comes from the receiver context; the view itself is built on the layout's
        // context.
        setBackgroundColor(ContextCompat.getColor(this@createSearchBoxView, R.color.search_box_highlight))
        layoutParams = MagicLayoutParams(0, 0)
    }
}
