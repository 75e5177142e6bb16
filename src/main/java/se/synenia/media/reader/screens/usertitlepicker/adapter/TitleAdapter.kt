/*
 * Shows the user's titles in a RecyclerView either as a checkable text list or as a grid of logo
 * tiles, chosen by the mode property. Mode decides both the view type and the holder
 * onCreateViewHolder builds, so a mode change rebinds every row with holders of the new layout.
 * Grid holders first show the name as a centred placeholder, wait until the logo view has a width,
 * then load a width-sized thumbnail with Glide and reveal the logo when it arrives. Clicks are
 * reported by adapter position through TitleClickListener.
 */
package se.synenia.media.reader.screens.usertitlepicker.adapter

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kotlin.properties.Delegates
import se.synenia.media.reader.base.R
import se.synenia.media.reader.databinding.ListitemTitlePickerGridBinding
import se.synenia.media.reader.databinding.ListitemTitlePickerListBinding
import se.synenia.media.reader.net.GlideUtils
import se.synenia.media.reader.screens.usertitlepicker.state.entity.DisplayTitle
import se.synenia.prenly.domain.model.Media
import se.synenia.prenly.domain.model.UserPreferredTitle
import timber.log.Timber

class TitleAdapter(
    context: Context,
    private val glideRequestManager: Lazy<RequestManager>,
    private val listener: TitleClickListener
) : ListAdapter<DisplayTitle, TitleAdapter.TitleViewHolder>(DiffCallback) {
    private val layoutInflater = LayoutInflater.from(context)

    /**
     * Setting the same mode again does nothing; a different mode rebinds all rows, and because
     * getItemViewType changes with it, the RecyclerView makes holders for the new layout rather
     * than reusing old ones.
     */
    var mode: UserPreferredTitle by Delegates.observable<UserPreferredTitle>(UserPreferredTitle.List) { _, oldMode, newMode ->
        if (oldMode != newMode) {
            notifyItemRangeChanged(0, itemCount)
        }
    }

    override fun onBindViewHolder(holder: TitleViewHolder, position: Int) {
        val item = currentList[position]
        holder.bind(item)
    }

    /**
     * Builds from the current mode rather than viewType; the Glide manager is only resolved when
     * the first grid holder is made.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TitleViewHolder = when (val mode = mode) {
        UserPreferredTitle.List -> {
            val binding = ListitemTitlePickerListBinding.inflate(layoutInflater, parent, false)
            ListTitleViewHolder(binding, listener)
        }
        is UserPreferredTitle.Grid -> {
            val binding = ListitemTitlePickerGridBinding.inflate(layoutInflater, parent, false)
            GridTitleViewHolder(binding, glideRequestManager.value, mode.showTitleName, listener)
        }
    }

    /**
     * Grid with and without names get separate types because GridTitleViewHolder fixes
     * showTitleName at construction, so a holder is not reused under the other setting; for
     * example Grid with showTitleName true gives 2.
     */
    override fun getItemViewType(position: Int): Int = when (val mode = mode) {
        UserPreferredTitle.List -> VIEW_TYPE_LIST
        is UserPreferredTitle.Grid -> if (mode.showTitleName) VIEW_TYPE_GRID_WITH_NAME else VIEW_TYPE_GRID
    }

    abstract class TitleViewHolder(view: View, listener: TitleClickListener) : RecyclerView.ViewHolder(view) {
        init {
            itemView.setOnClickListener {
                // The position is NO_POSITION when the item is no longer bound, for example after
                // removal, and such clicks are dropped.
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    listener.onTitleClick(position)
                }
            }
        }

        /**
         * Subclasses must call super so every row gets the title name as its accessibility
         * description.
         */
        @CallSuper
        open fun bind(title: DisplayTitle) {
            itemView.contentDescription = title.name
        }
    }

    class ListTitleViewHolder(private val itemBinding: ListitemTitlePickerListBinding, listener: TitleClickListener) :
        TitleViewHolder(itemBinding.root, listener) {
        override fun bind(title: DisplayTitle) {
            super.bind(title)
            itemBinding.item.text = title.name
            itemBinding.item.isChecked = title.isSelected
        }
    }

    class GridTitleViewHolder(
        private val itemBinding: ListitemTitlePickerGridBinding,
        private val glideRequestManager: RequestManager,
        private val showTitleName: Boolean,
        listener: TitleClickListener
    ) : TitleViewHolder(itemBinding.root, listener) {
        /**
         * Set during each bind; the request listener and bindLogo read it, so they must only run
         * after a bind.
         */
        private lateinit var title: DisplayTitle
        /**
         * Captured from the inflated layout so bindName can restore it after the bold placeholder
         * style.
         */
        private val defaultTypeface: Typeface? = itemBinding.titleText.typeface
        private val logolessTypeface: Typeface =
            ResourcesCompat.getFont(itemView.context, R.font.font_lato_bold)!!

        private val bindLogoAction = Runnable { bindLogo() }

        private val onLayoutChangeListener = object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                // Removes itself so the logo is bound once per bind, and posts so loading starts
                // after the current layout pass.
                v.removeOnLayoutChangeListener(this)
                // Bind the logo once layout has finished and the width is known
                v.post(bindLogoAction)
            }
        }

        private val requestListener = object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                Timber.e(e, "Could not generate full resolution logo for title %d", title.id)
                // Returning true tells Glide the failure is handled, so the logo stays hidden and
                // the placeholder name from bind remains.
                return true
            }

            override fun onResourceReady(
                resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean
            ): Boolean {
                itemBinding.titleLogo.visibility = VISIBLE
                bindName(true)
                // Returning false lets Glide still put the drawable into the logo view.
                return false
            }
        }

        override fun bind(title: DisplayTitle) {
            super.bind(title)
            val titleLogoView = itemBinding.titleLogo
            glideRequestManager.clear(titleLogoView) // Cancel any pending requests from recycled view usage

            // Remove listener possibly set for a previous title
            titleLogoView.removeOnLayoutChangeListener(onLayoutChangeListener)
            // Otherwise a callback left from an earlier bind could start a second logo load for
            // this view.
            titleLogoView.removeCallbacks(bindLogoAction)

            this.title = title

            itemBinding.checkmark.visibility = if (title.isSelected) VISIBLE else GONE

            // The name is shown bold and centred first, so the tile has a label while the logo is
            // missing or still loading.
            bindName(false)

            if (itemBinding.titleLogo.width == 0) {
                // View not yet laid out, bindLogo will be called from the onLayoutChangeListener
                itemBinding.titleLogo.addOnLayoutChangeListener(onLayoutChangeListener)
            } else {
                bindLogo()
            }
        }

        /**
         * The thumbnail URL depends on the view width, which is why bind waits for layout. With no
         * logo the image is cleared and the tile keeps its placeholder name; otherwise the logo
         * stays hidden until onResourceReady shows it.
         */
        private fun bindLogo(media: Media? = title.logo) {
            val glideUrl = media?.let {
                GlideUtils.getMediaThumbnailGlideUrl(title.id, media, itemBinding.titleLogo.width)
            }

            itemBinding.titleLogo.visibility = GONE

            if (glideUrl == null) {
                itemBinding.titleLogo.setImageDrawable(null)
            } else {
                // The last requested logo is the current one, so when the request is finished we show it
                glideRequestManager
                    .load(glideUrl)
                    .fitCenter()
                    .listener(requestListener)
                    .into(itemBinding.titleLogo)
            }
        }

        private fun bindName(showOnlyIfNoLogoPresent: Boolean) {
            val titleName = title.name
            // With showOnlyIfNoLogoPresent false the name always shows; after a logo loads it
            // shows only if showTitleName is set. For example, showTitleName false and a loaded
            // logo gives null, so the text is hidden. Blank names are hidden in both cases.
            val visibleTitleName = if (!showOnlyIfNoLogoPresent || showTitleName) titleName else null

            val titleText = itemBinding.titleText

            if (visibleTitleName.isNullOrBlank()) {
                titleText.visibility = GONE
            } else {
                titleText.visibility = VISIBLE
                titleText.text = visibleTitleName

                if (!showOnlyIfNoLogoPresent) {
                    titleText.typeface = logolessTypeface
                    titleText.gravity = Gravity.CENTER
                    titleText.maxLines = 2
                } else {
                    // Undo adjustments to continuously reuse view
                    titleText.typeface = defaultTypeface
                    titleText.gravity = Gravity.CENTER_VERTICAL
                    titleText.maxLines = 1
                }
            }
        }
    }

    /**
     * Items match by id, and a matched item is rebound when equality of the whole DisplayTitle
     * reports a difference.
     */
    object DiffCallback : DiffUtil.ItemCallback<DisplayTitle>() {
        override fun areItemsTheSame(
            oldItem: DisplayTitle,
            newItem: DisplayTitle
        ): Boolean = oldItem.id == newItem.id

        override fun areContentsTheSame(
            oldItem: DisplayTitle,
            newItem: DisplayTitle
        ): Boolean = oldItem == newItem
    }

    fun interface TitleClickListener {
        fun onTitleClick(position: Int)
    }

    private companion object {
        /**
         * View type ids returned by getItemViewType, one per layout and grid name setting.
         */
        private const val VIEW_TYPE_LIST = 0
        private const val VIEW_TYPE_GRID = 1
        private const val VIEW_TYPE_GRID_WITH_NAME = 2
    }
}
