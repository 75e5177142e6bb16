/*
 * A picker that shows titles for the user to choose a preferred one, either as a single-column
 * list or as a two-column grid, and works both as a dialog and as an embedded fragment.
 * onViewCreated binds the layout, styles the header and attaches a shared GridLayoutManager and
 * adapter, then collects view model state and side effects while the view is at least STARTED.
 * Tapping an item sends a SelectTitle action to the view model. A ShowSelectedTitle side effect
 * passes the id and name to onTitleSelectedListener and dismisses. The binding is cleared in
 * onDestroyView and the listener in onDestroy.
 */
package se.synenia.media.reader.screens.usertitlepicker

import android.graphics.Rect
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import se.synenia.media.reader.R
import se.synenia.media.reader.databinding.DialogUserTitlePickerBinding
import se.synenia.media.reader.screens.usertitlepicker.adapter.TitleAdapter
import se.synenia.media.reader.screens.usertitlepicker.state.UserTitlePickerScreenAction
import se.synenia.media.reader.screens.usertitlepicker.state.UserTitlePickerScreenSideEffect
import se.synenia.media.reader.screens.usertitlepicker.state.UserTitlePickerScreenState
import se.synenia.media.reader.utils.CustomContentCollectionUtil
import se.synenia.prenly.domain.model.UserPreferredTitle
import kotlin.math.ceil
import androidx.core.content.ContextCompat as ColorResolver
import androidx.core.os.ConfigurationCompat as ConfigurationLocales
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment as BaseDialogFragment

class UserTitlePickerDialog : BaseDialogFragment(R.layout.dialog_user_title_picker) {

    /**
     * The adapter and layout manager are lazy fields of the fragment and outlive the view, so they
     * are taken off the list here; prepare() attaches them again when a new view is created.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding?.apply {
            titleList.adapter = null
            titleList.layoutManager = null
            // Detach all item decorations from the list before the view goes away.
            for (i in 0 until titleList.itemDecorationCount) {
                titleList.removeItemDecorationAt(i)
            }
        }
        binding = null
    }

    /**
     * Called once for each ShowSelectedTitle side effect, just before the picker dismisses itself;
     * name may be null.
     */
    interface OnTitleSelectedListener {
        fun onTitleSelected(id: Int, name: String?)
    }

    private val viewModel: UserTitlePickerViewModel by viewModel()
    private var binding: DialogUserTitlePickerBinding? = null
    /**
     * The span count starts at 1 (list mode). render changes it, and the grid decoration reads it
     * on every layout pass.
     */
    private val layoutManager by lazy(LazyThreadSafetyMode.NONE) { GridLayoutManager(requireContext(), 1) }
    private val adapter: TitleAdapter by lazy(LazyThreadSafetyMode.NONE) {
        // Glide is passed to the adapter as a Lazy, so the request manager is created only if the
        // adapter reads it.
        val glide = lazy(LazyThreadSafetyMode.NONE) { Glide.with(this) }
        TitleAdapter(requireContext(), glide) { id ->
            viewModel.sendAction(UserTitlePickerScreenAction.SelectTitle(id))
        }
    }

    /**
     * Outer edges get the full offset and shared edges get half from each neighbour, so inner gaps
     * match the outer margin. Example with offset 16 px, span count 2 and 5 items: position 3 is
     * row 1, column 1 (the last column), giving left 8 and right 16. rowCount is ceil(5 / 2) = 3,
     * so row 1 is a middle row and gets top 8 and bottom 8.
     */
    private val gridModeItemDecoration by lazy(LazyThreadSafetyMode.NONE) {
        object : RecyclerView.ItemDecoration() {

            private val offset = requireContext().resources.getDimensionPixelSize(
                R.dimen.user_title_picker_grid_item_margin
            )
            /**
             * Integer division, so an odd offset loses a pixel: 15 gives 7.
             */
            private val halfOffset get() = offset / 2

            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)

                // If this is RecyclerView.NO_POSITION (-1), rowIndex becomes 0 and columnIndex
                // becomes -1. The view then gets half offsets at the sides and is treated as the
                // first row.
                val p = parent.getChildAdapterPosition(view)
                val rowIndex = p / layoutManager.spanCount
                val columnIndex = p - layoutManager.spanCount * rowIndex
                val rowCount = ceil(adapter.itemCount.toFloat() / layoutManager.spanCount).toInt()

                if (columnIndex == 0) {
                    outRect.left = offset
                    outRect.right = halfOffset
                } else if (columnIndex == layoutManager.spanCount - 1) {
                    outRect.left = halfOffset
                    outRect.right = offset
                } else {
                    outRect.left = halfOffset
                    outRect.right = halfOffset
                }

                // With a single row, rowIndex 0 is also the last row, but this branch wins, so the
                // bottom gets only halfOffset.
                if (rowIndex == 0) {
                    outRect.top = offset
                    outRect.bottom = halfOffset
                } else if (rowIndex == rowCount - 1) {
                    outRect.top = halfOffset
                    outRect.bottom = offset
                } else {
                    outRect.top = halfOffset
                    outRect.bottom = halfOffset
                }
            }
        }
    }

    /**
     * When not shown as a dialog, the header is restyled as a centred help-page heading and larger
     * margins are used. The header text is looked up by key, with the bundled string as fallback.
     */
    private fun DialogUserTitlePickerBinding.prepare() {
        val p = titleLabel.layoutParams as ViewGroup.MarginLayoutParams
        if (!showsDialog) {
            titleLabel.gravity = Gravity.CENTER
            titleLabel.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.help_pages_header_font_size)
            )
            titleLabel.setTextColor(ColorResolver.getColor(requireContext(), R.color.help_page_text_color))

            // Mark the label as an accessibility heading.
            ViewCompat.setAccessibilityHeading(titleLabel, true)
        }
        val margin = resources.getDimensionPixelSize(
            if (!showsDialog) {
                R.dimen.user_title_picker_fragment_margin
            } else {
                R.dimen.user_title_picker_dialog_margin
            }
        )
        p.setMargins(margin, margin, margin, margin)

        titleLabel.layoutParams = p

        val headerLabel = getString(se.synenia.media.reader.base.R.string.choose_title)
        // get(0) is the primary configured locale; the !! throws if it returns null.
        titleLabel.text = CustomContentCollectionUtil.getString(
            "text_select_preferred_title_header",
            headerLabel,
            ConfigurationLocales.getLocales(resources.configuration).get(0)!!
        )

        titleList.layoutManager = layoutManager
        titleList.adapter = adapter
    }

    private fun processSideEffect(event: UserTitlePickerScreenSideEffect) {
        when (event) {
            is UserTitlePickerScreenSideEffect.ShowError -> {
                Toast.makeText(requireContext(), event.msg, Toast.LENGTH_SHORT).show()
            }

            is UserTitlePickerScreenSideEffect.ShowSelectedTitle -> {
                onTitleSelectedListener?.onTitleSelected(event.id, event.name)
                dismiss()
            }
        }
    }

    /**
     * Loading leaves the view as it is. Loaded changes the decoration and span count only when the
     * mode differs from the adapter's current mode, so the decoration is not added twice.
     */
    private fun render(binding: DialogUserTitlePickerBinding, state: UserTitlePickerScreenState) {
        when (state) {
            UserTitlePickerScreenState.Loading -> {
            }

            is UserTitlePickerScreenState.Loaded -> {
                if (adapter.mode != state.mode) {
                    when (state.mode) {
                        UserPreferredTitle.List -> {
                            binding.titleList.removeItemDecoration(gridModeItemDecoration)
                            layoutManager.spanCount = 1
                        }

                        is UserPreferredTitle.Grid -> {
                            binding.titleList.addItemDecoration(gridModeItemDecoration)
                            layoutManager.spanCount = 2
                        }
                    }
                }
                adapter.mode = state.mode
                adapter.submitList(state.titles)
            }
        }
    }

    /**
     * The listener is cleared here rather than in onDestroyView, so it survives a view being
     * recreated but is not held after the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        onTitleSelectedListener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val binding = DialogUserTitlePickerBinding.bind(view)
        this.binding = binding
        binding.prepare()

        // repeatOnLifecycle cancels both collectors when the view drops below STARTED and
        // relaunches them when it returns. The collectors use the local binding, not the field.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.state.collect { render(binding, it) }
                }
                launch {
                    viewModel.sideEffects.collect { processSideEffect(it) }
                }
            }
        }
    }

    /**
     * A plain property that is not saved: a recreated fragment has no listener until the host sets
     * it again.
     */
    var onTitleSelectedListener: OnTitleSelectedListener? = null
}
