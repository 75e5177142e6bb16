/*
 * Keeps the pager's item list in an AsyncListDiffer. The differ computes changes between lists off
 * the main thread and applies them to this adapter through AdapterListUpdateCallback. Item ids are
 * built from the issue, the item's class and its index. Because the same item keeps its id across
 * submissions, FragmentStateAdapter reuses its fragment and saved state instead of creating a new
 * one.
 */
package se.synenia.media.reader.replica.screens

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.AdapterListUpdateCallback
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * The replica pager's pages: inserted issues in a ReplicaAttachmentsFragment, every other item in
 * a ReplicaSpreadFragment. Items keep their ids when the list changes, so their fragments stay.
 */
class ReplicaPagerAdapter(
    activity: FragmentActivity,
    private val scrollPosResolver: (Int) -> ReplicaSpreadFragment.ScrollPos,
) : FragmentStateAdapter(activity) {
    private val differ = AsyncListDiffer(AdapterListUpdateCallback(this), AsyncDifferConfig.Builder(DIFF).build())

    /** Shows the items; doOnCommitted runs once they are in the adapter. */
    fun submit(data: List<ReplicaItem>, doOnCommitted: (() -> Unit)?) {
        // submitList calls its callback once the new list is committed, so doOnCommitted can rely
        // on the new positions.
        differ.submitList(data) { doOnCommitted?.invoke() }
    }

    override fun getItemCount(): Int = differ.currentList.size

    override fun getItemId(position: Int): Long = itemId(differ.currentList[position])

    /**
     * FragmentStateAdapter uses this to decide which stored fragments to drop. The check scans the
     * current list.
     */
    override fun containsItem(itemId: Long): Boolean = differ.currentList.any { itemId(it) == itemId }

    override fun createFragment(position: Int): Fragment {
        val item = differ.currentList[position]
        return if (item is ReplicaAttachmentItem) {
            ReplicaAttachmentsFragment.newInstance(item)
        } else {
            // The resolver decides, for this position, whether the spread fragment starts at its
            // left or its right edge.
            ReplicaSpreadFragment.newInstance(item, scrollPosResolver(position))
        }
    }

    private companion object {
        /**
         * The issue's hash fills the upper 32 bits, and the class name's hash times 31 plus the
         * index is added below. For example, items 3 and 4 of the same issue and class differ by
         * exactly 1.
         */
        fun itemId(item: ReplicaItem): Long = (item.issueId.hashCode().toLong() shl 32) + 31L * item.javaClass.name.hashCode() + item.index

        val DIFF = object : DiffUtil.ItemCallback<ReplicaItem>() {
            override fun areItemsTheSame(oldItem: ReplicaItem, newItem: ReplicaItem) = itemId(oldItem) == itemId(newItem)

            // All item types here are data classes, so this compares every field.
            override fun areContentsTheSame(oldItem: ReplicaItem, newItem: ReplicaItem) = oldItem == newItem
        }
    }
}
