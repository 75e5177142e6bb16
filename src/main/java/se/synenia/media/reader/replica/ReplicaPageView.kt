package se.synenia.media.reader.replica

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import java.io.File
import kotlin.math.ceil
import kotlin.math.min
import org.koin.java.KoinJavaComponent
import se.synenia.media.reader.activity.BaseFragmentActivity
import se.synenia.media.reader.replica.renderer.TileGrid
import se.synenia.media.reader.replica.renderer.TileJob
import se.synenia.media.reader.replica.renderer.cache.RenderCache
import se.synenia.media.reader.replica.renderer.pdf.PdfTileJobFactory
import se.synenia.media.reader.touch_dispatcher.TouchEventDispatcher
import se.synenia.media.reader.widget.MagicLayout
import se.synenia.prenly.domain.model.ReplicaPage

/**
 * One replica page, drawn from its one-page PDF file in tiles that are rendered on the activity's
 * worker thread and kept in the render cache. A pinch zooms the zoom target (the page's spread,
 * up to MAX_ZOOM) about the fingers, a drag pans it while zoomed, and the tiles are rendered again
 * for the new zoom when the pinch ends. A tap on an article box reports the article.
 */
class ReplicaPageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /** The layout that search hit boxes over this page are added to. */
    var rootLayout: MagicLayout? = null
    var touchEventDispatcher: TouchEventDispatcher? = null
    var zoomTarget: View = this
    var onArticleClick: ((Int) -> Unit)? = null
    var onZoomChanged: ((Float) -> Unit)? = null

    var page: ReplicaPage? = null
        private set
    var file: File? = null
        private set
    private var pageWidth = 0
    private var pageHeight = 0
    private var pending = emptyList<TileJob>()
    private val tiles = mutableListOf<Pair<TileJob, Bitmap>>()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * Null when no render cache is registered. Tiles are then rendered every time and never
     * cached.
     */
    private val renderCache: RenderCache? = KoinJavaComponent.getOrNull(RenderCache::class.java)
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The focus is in this view's coordinates; the offset moves it into the target's
            // coordinates.
            zoomBy(detector.scaleFactor, detector.focusX + offsetInTarget().first, detector.focusY + offsetInTarget().second)
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            // Tiles are rendered again only when the pinch ends. Until then the old tiles show,
            // scaled.
            render(true)
        }
    })

    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // Taps outside the article boxes are not consumed.
            val articleId = articleAt(e.x, e.y) ?: return false
            onArticleClick?.invoke(articleId)
            return true
        }
    })

    val zoom: Float get() = zoomTarget.scaleX

    /** Shows the page from its file; a file not downloaded yet is drawn once setFile is called again. */
    fun setPage(page: ReplicaPage, file: File?) {
        this.page = page
        setFile(file)
    }

    fun setFile(file: File?) {
        this.file = file
        render(false)
    }

    /**
     * Renders the tiles for the current size and zoom: at half resolution for a page not yet in
     * view, else sharp. Tiles in the render cache are drawn at once.
     */
    fun render(visible: Boolean) {
        // Nothing renders until the file exists and the view has a size; setFile and onSizeChanged
        // call this again.
        val input = file?.takeIf { it.exists() } ?: return
        val activity = context as? BaseFragmentActivity ?: return
        if (width == 0 || height == 0) return
        // Older jobs are cancelled, but their tiles keep showing until the new rendering is
        // complete.
        pending.forEach { it.cancel() }
        // The size is read here on the main thread, before the work moves to the worker thread.
        val width = width
        val height = height
        // Zoom is rounded up to a whole step so tiles stay sharp. For example, 1.3 renders at 2,
        // and 4 stays 4.
        val zoomStep = ceil(zoom.toDouble())
        activity.postToActivityThread {
            val factory = PdfTileJobFactory(page?.pageNumber ?: 0, TileGrid(), visible, zoomStep, MAX_ZOOM.toDouble(), input)
            val jobs = factory.createTileJobs(width, height, !visible)
            val size = factory.getPageWidth() to factory.getPageHeight()
            // Posted before any job is queued, so pending already holds the jobs when their tiles
            // arrive. A tile that arrived first would be dropped.
            post { onJobsCreated(size.first, size.second, jobs) }
            jobs.forEach { job ->
                job.listener = TileJob.Listener { done, bitmap -> post { onTileRendered(done, bitmap) } }
                // Cached tiles are not rendered again; onJobsCreated draws them from the cache.
                if (renderCache?.get(job.cacheKey) == null) activity.postToActivityThread(job)
            }
            // Runs after the page's jobs, which then find the page closed if they were cancelled.
            activity.postToActivityThread { factory.close() }
        }
    }

    private fun onJobsCreated(width: Int, height: Int, jobs: List<TileJob>) {
        // Layout is requested only when the page's shape changes.
        if (width != pageWidth || height != pageHeight) requestLayout()
        pageWidth = width
        pageHeight = height
        pending = jobs
        jobs.forEach { job -> renderCache?.get(job.cacheKey)?.let { onTileRendered(job, it) } }
        invalidate()
    }

    private fun onTileRendered(job: TileJob, bitmap: Bitmap) {
        // Every rendered tile is cached, even one from a rendering that was replaced.
        renderCache?.put(job.cacheKey, bitmap)
        // Tiles from cancelled or replaced renderings are not drawn.
        if (job !in pending) return
        tiles.add(job to bitmap)
        // Once every tile of the newest rendering is in, the older renderings are dropped.
        if (pending.all { pendingJob -> tiles.any { it.first === pendingJob } }) tiles.removeAll { it.first !in pending }
        invalidate()
    }

    // Page points to view pixels; 1 until the page's file is read and the page fills the view.
    private fun fit(): Float = if (pageWidth > 0) width.toFloat() / pageWidth else 1f

    /** Takes the page's shape, as large as fits, once the page's file is read. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Until the page size is known, the view keeps the size its parent gives it.
        if (pageWidth <= 0 || pageHeight <= 0) return
        // Example: 1000x800 of space for a 500x700 page gives fit = min(2, 1.14) = 1.14, so the
        // view measures 571x800.
        val fit = min(MeasureSpec.getSize(widthMeasureSpec).toFloat() / pageWidth, MeasureSpec.getSize(heightMeasureSpec).toFloat() / pageHeight)
        setMeasuredDimension((pageWidth * fit).toInt(), (pageHeight * fit).toInt())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        render(false)
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = Color.WHITE
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        // Lower scales are drawn first, so sharper tiles cover blurred ones.
        for ((job, bitmap) in tiles.sortedBy { it.first.tile.scale }) {
            val rect = job.tile.getRect(0)
            // A tile's rect is in page points times its scale, and ratio turns it into view
            // pixels. Example: at scale 2 on a view twice the page's width, ratio = 2 / 2 = 1.
            val ratio = fit() / job.tile.scale
            canvas.drawBitmap(bitmap, null, RectF(rect.left * ratio, rect.top * ratio, rect.right * ratio, rect.bottom * ratio), paint)
        }
    }

    // Boxes are placed in fractions of the page, which the view covers.
    private fun articleAt(x: Float, y: Float): Int? {
        // Fractions of the view, because boxes are given as fractions of the page.
        val px = x / width
        val py = y / height
        // Where boxes overlap, the first one listed wins; boxes without an article are skipped.
        return page?.boxes?.firstOrNull { box ->
            box.articleId != null && px >= box.left && px <= box.left + box.width && py >= box.top && py <= box.top + box.height
        }?.articleId
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Both detectors see every event, so taps and pinches are each recognised.
        scaleDetector.onTouchEvent(event)
        tapDetector.onTouchEvent(event)
        // Only one finger pans. With two fingers it is a pinch, and zoomBy moves the target
        // instead.
        if (event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == 1 && zoom > 1f && !scaleDetector.isInProgress) {
            panBy(event.rawX - lastX, event.rawY - lastY)
        }
        // While zoomed, the drag is kept from the parents so they do not scroll as the page pans.
        if (zoom > 1f) touchEventDispatcher?.stealFromParents(this)
        // Raw screen coordinates are used because the view itself moves as it pans.
        lastX = event.rawX
        lastY = event.rawY
        // Every event is consumed, so the detectors see the whole gesture.
        return true
    }

    // This view's top left corner in the zoom target's own coordinates.
    private fun offsetInTarget(): Pair<Float, Float> {
        var x = 0f
        var y = 0f
        var current: View = this
        while (current !== zoomTarget) {
            x += current.left
            y += current.top
            // Stops at the root if zoomTarget is not an ancestor, and the sum so far is used.
            current = current.parent as? View ?: break
        }
        return x to y
    }

    // Keeps the target's point under the focus in place; the focus is in the target's coordinates.
    private fun zoomBy(factor: Float, focusX: Float, focusY: Float) {
        val old = zoom
        val new = (old * factor).coerceIn(1f, MAX_ZOOM)
        // With the pivot at 0,0, the translation alone positions the scaled target.
        zoomTarget.pivotX = 0f
        zoomTarget.pivotY = 0f
        zoomTarget.scaleX = new
        zoomTarget.scaleY = new
        // Example: zooming from 1 to 2 at focus x 100 moves the target left by 100, which keeps
        // that point under the fingers.
        zoomTarget.translationX -= focusX * (new - old)
        zoomTarget.translationY -= focusY * (new - old)
        // Brings the new translation back within bounds.
        panBy(0f, 0f)
        onZoomChanged?.invoke(new)
    }

    /** Moves the zoomed target, keeping it over its place; at zoom 1 it stays in place. */
    fun panBy(dx: Float, dy: Float) {
        // The range from width * (1 - zoom) to 0 keeps the scaled target covering its place. A
        // width of 1000 at zoom 2 allows -1000 to 0; at zoom 1 only 0.
        zoomTarget.translationX = (zoomTarget.translationX + dx).coerceIn(zoomTarget.width * (1 - zoom), 0f)
        zoomTarget.translationY = (zoomTarget.translationY + dy).coerceIn(zoomTarget.height * (1 - zoom), 0f)
    }

    override fun onDetachedFromWindow() {
        // Tiles still rendering are cancelled once the view leaves the window.
        pending.forEach { it.cancel() }
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * Also the cap passed to the tile factory for render zoom steps.
         */
        const val MAX_ZOOM = 4f
    }
}
