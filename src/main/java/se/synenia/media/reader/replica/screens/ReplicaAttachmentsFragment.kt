/*
 * Shows inserted issues as a vertical list built in code, with no layout file. The arguments hold
 * only an issue id and an index. When the view model's state first becomes Loaded, the fragment
 * finds the matching ReplicaAttachmentItem among the current screen mode's items. It then adds one
 * row per insert: a cover loaded with Glide and the insert's name. Tapping a row starts a new
 * ReplicaActivity.
 */
package se.synenia.media.reader.replica.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import se.synenia.media.reader.replica.screens.state.ReplicaScreenState
import se.synenia.media.reader.replica.screens.state.getReplicaScreenMode
import se.synenia.prenly.domain.model.InsertIssue
import se.synenia.prenly.domain.model.IssueIdentifier

/**
 * A pager item listing inserted issues (a collective work's parts) with their covers; a tap opens
 * one in a new replica screen, in the same context issue.
 */
class ReplicaAttachmentsFragment : Fragment() {
    /**
     * Scoped to the activity, so this fragment reads the same state as the pager and the other
     * pages.
     */
    private val viewModel: ReplicaViewModel by activityViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        // Runs in the view's lifecycle scope, so the coroutine is cancelled with the view and
        // never adds rows to a destroyed layout.
        viewLifecycleOwner.lifecycleScope.launch {
            // Only the first Loaded state is used, so the list is built once per view and does not
            // follow later state changes.
            val state = viewModel.state.filterIsInstance<ReplicaScreenState.Loaded>().first()
            // If no item matches, for example because the screen mode changed, the coroutine
            // returns and the list stays empty.
            val item = state.replicaItems(requireContext().getReplicaScreenMode()).filterIsInstance<ReplicaAttachmentItem>().firstOrNull {
                it.issueId == args.getParcelable<IssueIdentifier>(ARG_ISSUE) && it.index == args.getInt(ARG_INDEX)
            } ?: return@launch
            (item.attachments1 + item.attachments2).forEach { addInsert(view as LinearLayout, it, state.data.contextIssueId) }
        }
    }

    private fun addInsert(list: LinearLayout, insert: InsertIssue, contextIssueId: IssueIdentifier) {
        val row = LinearLayout(list.context)
        val cover = ImageView(list.context)
        // Layout params are in pixels: a width of 240 gives a cover 320 pixels tall, a 3:4 shape.
        row.addView(cover, LinearLayout.LayoutParams(COVER_WIDTH, COVER_WIDTH * 4 / 3))
        row.addView(TextView(list.context).apply { text = insert.name })
        // The thumbnail URL is preferred over the full URL. An insert without a thumbnail keeps an
        // empty cover. The load is tied to this fragment's lifecycle.
        insert.thumbnail?.let { Glide.with(this).load(it.thumbnailUrl ?: it.url).into(cover) }
        row.setOnClickListener {
            // The context issue is passed along, so the new screen reads the insert inside the
            // same collective work.
            startActivity(ReplicaActivity.startActivityIntent(requireContext(), contextIssueId, insert.issueIdentifier))
        }
        list.addView(row)
    }

    companion object {
        private const val ARG_ISSUE = "issue"
        private const val ARG_INDEX = "index"
        private const val COVER_WIDTH = 240

        fun newInstance(item: ReplicaAttachmentItem) = ReplicaAttachmentsFragment().apply {
            // Only identifiers go into the arguments; the item itself is found again in the view
            // model's state whenever the view is created.
            arguments = bundleOf(ARG_ISSUE to item.issueId, ARG_INDEX to item.index)
        }
    }
}
