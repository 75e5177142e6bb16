/*
 * Lists downloaded issues in a staggered grid fed by DownloadedViewModel's item stream and sends
 * the adapter's actions back to the view model. A delete tap first opens a confirmation dialog,
 * and only that dialog's OK reaches the view model; every other action goes straight to
 * handleAction. Both subscriptions start in onStart and are tied to lifecycleScopeProvider through
 * AutoDispose.
 */
package se.synenia.media.reader.screens.mycontent.downloaded

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import autodispose2.AutoDispose
import se.synenia.media.reader.base.R
import se.synenia.media.reader.fragment.BaseFragment
import se.synenia.media.reader.screens.adapter.GridItemWithPadding
import se.synenia.media.reader.screens.adapter.PreviewItemAnimator
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter
import se.synenia.media.reader.screens.adapter.PublicationPreviewGridLayoutUtil
import se.synenia.media.reader.screens.startpage.adapter.StartPageAdapter
import se.synenia.media.reader.utils.PrenlyDialogBuilder

/** My content's downloaded issues: open, download again, or delete after asking. */
class DownloadedFragment : BaseFragment() {
    /**
     * Set by the host, which is told the vertical scroll offset while this fragment is resumed.
     */
    var onContentScrolledListener: StartPageAdapter.OnStarPageFragmentContentScrolled? = null
    private lateinit var viewModel: DownloadedViewModel
    /**
     * Stable ids must be set before the adapter is attached, which is why this happens at
     * construction. The adapter lives as long as the fragment, not just as long as its view.
     */
    private val adapter = PublicationPreviewAdapter().apply { setHasStableIds(true) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[DownloadedViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = StaggeredGridLayoutManager(PublicationPreviewGridLayoutUtil.getSpanCount(context), RecyclerView.VERTICAL)
            addItemDecoration(GridItemWithPadding())
            itemAnimator = PreviewItemAnimator()
            adapter = this@DownloadedFragment.adapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // The isResumed guard keeps scroll callbacks that arrive outside the resumed
                    // state from reaching the host.
                    if (isResumed) onContentScrolledListener?.onScrolled(recyclerView.computeVerticalScrollOffset())
                }
            })
        }

    override fun onStart() {
        super.onStart()
        // Each emission replaces the adapter's whole list.
        viewModel.itemsStream.to(AutoDispose.autoDisposable(lifecycleScopeProvider)).subscribe { adapter.setItems(it.items) }
        adapter.actionStream.to(AutoDispose.autoDisposable(lifecycleScopeProvider)).subscribe { action ->
            if (action is PublicationPreviewAdapter.PublicationPreviewActions.DeleteClickAction) {
                // The first lambda deletes the tapped item, and the second closes the dialog
                // without deleting.
                PrenlyDialogBuilder(
                    requireActivity(), getString(R.string.archive_delete_issue), getString(R.string.archive_delete_issue_sub),
                    { viewModel.deleteItemClicked(action.item) }, { it.dismiss() },
                ).setOkButtonContentDescription(getString(R.string.ok_delete_download)).show()
            } else {
                // Every action other than a delete tap goes straight to the view model.
                viewModel.handleAction(action)
            }
        }
    }
}
