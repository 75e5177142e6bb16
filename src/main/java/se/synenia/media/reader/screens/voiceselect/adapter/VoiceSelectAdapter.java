/*
 * Renders the voice picker rows in a RecyclerView and reports voice clicks. setItems swaps in a
 * copy of the new list and lets DiffUtil work out the inserts, removals, moves and changes from
 * the old one. VoiceDiffCallback decides row identity for each row type. getItemViewType picks one
 * of three layouts from the row's class, and the same number drives onCreateViewHolder and
 * onBindViewHolder, so the three methods must agree on that mapping. Clicks flow out through
 * voiceClickedStream as voice ids.
 */
package se.synenia.media.reader.screens.voiceselect.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.AdapterListUpdateCallback;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.base.R;
import se.synenia.media.reader.screens.voiceselect.adapter.model.DownloadDisplayObject;
import se.synenia.media.reader.screens.voiceselect.adapter.model.HeaderDisplayObject;
import se.synenia.media.reader.screens.voiceselect.adapter.model.VoiceDisplayObject;
import se.synenia.media.reader.screens.voiceselect.adapter.model.VoiceSelectDisplayObject;

public class VoiceSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_VOICE = 1;
    private static final int VIEW_TYPE_DOWNLOADING = 2;
    private static final int VIEW_TYPE_HEADER = 3;

    private List<VoiceSelectDisplayObject> items = new ArrayList<>();

    private PublishSubject<String> voiceClickedSubject = PublishSubject.create();
    /**
     * hide() exposes only the Observable side, so callers cannot push ids into the subject.
     */
    public Observable<String> voiceClickedStream = voiceClickedSubject.hide();

    public void setItems(List<VoiceSelectDisplayObject> items) {
        List<VoiceSelectDisplayObject> oldItems = this.items;

        // The list is copied, so later changes to the caller's list cannot alter rows without a
        // diff; null becomes an empty list.
        List<VoiceSelectDisplayObject> newItems = new ArrayList<>();
        if (items != null) {
            newItems.addAll(items);
        }
        // items is replaced before dispatching, so the notify calls issued through
        // AdapterListUpdateCallback see the new list when RecyclerView asks for counts and binds.
        this.items = newItems;

        // calculateDiff runs on the calling thread. For example, old [header, A, B] and new
        // [header, download, A, B] match header, A and B, leaving one insert at position 1.
        DiffUtil.calculateDiff(new VoiceDiffCallback(oldItems, newItems))
                .dispatchUpdatesTo(new AdapterListUpdateCallback(this));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        VoiceSelectDisplayObject item = items.get(position);

        if (item instanceof VoiceDisplayObject) {
            return VIEW_TYPE_VOICE;
        }

        if (item instanceof HeaderDisplayObject) {
            return VIEW_TYPE_HEADER;
        }

        // Every row that is neither a voice nor a header, not only a DownloadDisplayObject, gets
        // the downloading type.
        return VIEW_TYPE_DOWNLOADING;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        if (viewType == VIEW_TYPE_VOICE) {
            ((VoiceViewHolder)holder).bind((VoiceDisplayObject)items.get(position));
        } else if (viewType == VIEW_TYPE_HEADER) {
            ((HeaderViewHolder)holder).bind((HeaderDisplayObject)items.get(position));
        } else if (viewType == VIEW_TYPE_DOWNLOADING) {
            // The loading row ignores its item and always shows the same string resource.
            Context context = holder.itemView.getContext();
            ((LoadingViewHolder)holder).bind(context.getString(R.string.downloading_new_voices));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        if (viewType == VIEW_TYPE_VOICE) {
            View itemView = LayoutInflater.from(context).inflate(se.synenia.media.reader.R.layout.listitem_radiobutton, parent, false);
            return new VoiceViewHolder(itemView);
        } else if (viewType == VIEW_TYPE_HEADER) {
            View itemView = LayoutInflater.from(context).inflate(se.synenia.media.reader.R.layout.listitem_header, parent, false);
            return new HeaderViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(context).inflate(se.synenia.media.reader.R.layout.listitem_loading_radiobutton, parent, false);
            return new LoadingViewHolder(itemView);
        }
    }

    public static class VoiceDiffCallback extends DiffUtil.Callback {

        private List<VoiceSelectDisplayObject> oldList;
        private List<VoiceSelectDisplayObject> newList;

        public VoiceDiffCallback(List<VoiceSelectDisplayObject> oldList, List<VoiceSelectDisplayObject> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            VoiceSelectDisplayObject old = oldList.get(oldItemPosition);
            VoiceSelectDisplayObject nw = newList.get(newItemPosition);

            // convertToDisplayObject adds at most one download row, so any two download rows are
            // treated as the same item.
            if (old instanceof DownloadDisplayObject && nw instanceof DownloadDisplayObject) {
                return true;
            } else if (old instanceof HeaderDisplayObject && nw instanceof HeaderDisplayObject) {
                // Headers match on text and voices on id. Rows of different classes never match,
                // so a row whose type changes shows as a removal plus an insert.
                return ((HeaderDisplayObject)oldList.get(oldItemPosition)).getText().equals(((HeaderDisplayObject)newList.get(newItemPosition)).getText());
            }  else if (old instanceof VoiceDisplayObject && nw instanceof VoiceDisplayObject) {
                return ((VoiceDisplayObject)oldList.get(oldItemPosition)).id.equals(((VoiceDisplayObject)newList.get(newItemPosition)).id);
            }

            return false;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Relies on the display objects' equals. Without an override this is identity, so
            // every rebuilt row counts as changed and gets rebound.
            return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
        }
    }

    /**
     * Not static, so bind can reach the adapter's voiceClickedSubject.
     */
    public class VoiceViewHolder extends RecyclerView.ViewHolder {

        private RadioButton voiceButton;
        private View voiceButtonHolder;

        public VoiceViewHolder(View itemView) {
            super(itemView);
            voiceButton = itemView.findViewById(se.synenia.media.reader.R.id.item_radio_button);
            voiceButtonHolder = itemView.findViewById(se.synenia.media.reader.R.id.item_radio_button_holder);
        }

        private void bind(VoiceDisplayObject item) {
            voiceButton.setText(item.name);
            // The checked state comes only from isSelected, so a row's check is reset whenever it
            // is rebound.
            voiceButton.setChecked(item.isSelected);

            // The listener is replaced on each bind, so a recycled holder emits the id of the row
            // it now shows.
            voiceButton.setOnClickListener(v -> voiceClickedSubject.onNext(item.id));
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = itemView.findViewById(se.synenia.media.reader.R.id.item_text);
        }

        private void bind(HeaderDisplayObject item) {
            headerText.setText(item.getText());
        }
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {

        /**
         * Despite the field name, this is a RadioButton from the loading layout; bind only sets
         * its text.
         */
        private RadioButton loadingText;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            loadingText = itemView.findViewById(se.synenia.media.reader.R.id.item_loading_text);
        }

        private void bind(String text) {
            loadingText.setText(text);
        }
    }
}
