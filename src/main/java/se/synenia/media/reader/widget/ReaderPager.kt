package se.synenia.media.reader.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/** The reader's page pager; paging can be switched off while another view covers it. */
class ReaderPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    var isPagingEnabled = true

    /**
     * When off, touches are neither taken from children nor consumed, so they pass on to whichever
     * view handles them next.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = isPagingEnabled && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = isPagingEnabled && super.onTouchEvent(ev)
}
