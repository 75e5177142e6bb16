/*
 * Builds a start-page section listing articles with audio. create gets an activity-scoped view
 * model keyed by componentId, inflates the layout and wires the list adapter and the queue-all
 * button to it. It then observes the view model's UI state to fill the list or hide the whole
 * section. The other lifecycle hooks do nothing here.
 */
package se.synenia.media.reader.widget.startpage

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import se.synenia.media.reader.ArticlesStartPageComponentItemDecoration
import se.synenia.media.reader.R

/** A start-page list of articles with audio: open, play or queue one, or listen to them all. */
class ArticlesStartPageComponent(private val componentId: Int) : StartPageProgressComponent() {
    /**
     * Set in create; reading it before create throws.
     */
    lateinit var viewModel: ArticlesStartPageComponentViewModel

    override fun shouldAddToScrollView(): Boolean = true

    override fun setupContent() {}

    override fun create(
        context: Context?,
        parent: ViewGroup?,
        startPageView: StartPageView?,
        savedInstanceState: Bundle?,
        keyPrefix: String?,
    ): View {
        // The context is used both as the view model's store owner and as the lifecycle the state
        // is observed with, so it must be both; otherwise require throws IllegalArgumentException.
        require(context is ViewModelStoreOwner && context is LifecycleOwner) {
            "Context must implement ViewModelStoreOwner and LifecycleOwner"
        }
        // The key includes componentId, so several article components on one start page each get
        // their own view model.
        viewModel = ViewModelProvider(context)["articles_component_$componentId", ArticlesStartPageComponentViewModel::class.java]
        // Runs on every create, including when the view model already existed.
        viewModel.init(componentId)

        // Not attached here; the returned root is added by the caller.
        val root = LayoutInflater.from(context).inflate(R.layout.start_page_component_articles, parent, false)
        val queueAll = root.findViewById<Button>(R.id.queue_all_button)
        queueAll.setOnClickListener { viewModel.queueAllArticles() }
        // Row actions go straight to the view model by article id.
        val adapter = ArticlesStartPageComponentAdapter(
            viewModel::playArticleClicked,
            viewModel::queueArticleClicked,
            viewModel::openArticleClicked,
        )
        root.findViewById<RecyclerView>(R.id.articles_list).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
            addItemDecoration(
                ArticlesStartPageComponentItemDecoration(
                    resources.getDimensionPixelOffset(R.dimen.start_page_component_articles_grid_spacing)
                )
            )
        }
        // Observation follows the context's lifecycle and stops when that lifecycle is destroyed.
        viewModel.uiState().observe(context) { state ->
            // A component whose articles cannot be had is not shown.
            root.visibility = if (state is ArticlesStartPageComponentUiState.Success) View.VISIBLE else View.GONE
            if (state is ArticlesStartPageComponentUiState.Success) {
                // Rows come in the iteration order of the articleItemData map.
                adapter.submitList(state.articleItemData.values.toList())
                // Queue-all stays disabled while a queue operation is running, so repeated taps
                // cannot start it twice.
                queueAll.isEnabled = !state.isQueuing
            }
        }
        return root
    }

    override fun hidePlaceholder() {}

    override fun invalidate() {}

    override fun onSaveInstanceState(outState: Bundle, keyPrefix: String) {}

    override fun onDestroyView() {}

    override fun onDestroyEntry() {}
}
