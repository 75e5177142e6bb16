/*
 * Inflates one row of the audio queue and exposes its thumbnail, title and subtitle.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import se.synenia.media.reader.R;

/** View binding for res/layout/item_audio_queue.xml. */
public final class ItemAudioQueueBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageView thumbnail;
    public final TextView title;
    public final TextView subtitle;

    private ItemAudioQueueBinding(LinearLayout root) {
        rootView = root;
        thumbnail = root.findViewById(R.id.thumbnail);
        title = root.findViewById(R.id.title);
        subtitle = root.findViewById(R.id.subtitle);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Parent provides the row's LayoutParams during inflation. addView is called right away only
     * when attachToParent is true, and passing true with a null parent throws
     * NullPointerException.
     */
    public static ItemAudioQueueBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_audio_queue, parent, false);
        if (attachToParent) parent.addView(root);
        return new ItemAudioQueueBinding((LinearLayout) root);
    }
}
