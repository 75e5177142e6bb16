/*
 * Shows a list of speech synthesis voices under a header and lets the user pick one. The view
 * model's voice stream feeds updateVoices, which prepends the header and hands the list to the
 * adapter. The adapter's click stream feeds selectVoice, which passes the id back to the view
 * model. The adapter is created in onViewCreated and the streams are subscribed in onResume, and
 * the fragment lifecycle runs onViewCreated first, so voiceSelectAdapter is set by the time it is
 * used.
 */
package se.synenia.media.reader.screens.voiceselect;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import autodispose2.AutoDispose;
import autodispose2.ObservableSubscribeProxy;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

import java.util.List;

import se.synenia.media.reader.base.R;
import se.synenia.media.reader.fragment.BaseFragment;
import se.synenia.media.reader.screens.voiceselect.adapter.VoiceSelectAdapter;
import se.synenia.media.reader.screens.voiceselect.adapter.model.HeaderDisplayObject;
import se.synenia.media.reader.screens.voiceselect.adapter.model.VoiceSelectDisplayObject;
import se.synenia.media.reader.utils.Preferences;

public class VoiceSelectFragment extends BaseFragment {

    private View topBar;
    private ImageButton backButton;
    private TextView topBarTitle;

    private VoiceSelectViewModel viewModel;

    private VoiceSelectAdapter voiceSelectAdapter;

    @Override
    public void onResume() {
        super.onResume();

        // Both streams are observed on the main thread because updateVoices changes the
        // RecyclerView adapter, which must happen on that thread. AutoDispose ties each
        // subscription to lifecycleScopeProvider.
        Observable voice = viewModel.voiceStream.observeOn(AndroidSchedulers.mainThread());
        ((ObservableSubscribeProxy) AutoDispose.autoDisposable(lifecycleScopeProvider).apply(voice)).subscribe(
                list -> updateVoices((List<VoiceSelectDisplayObject>) list));

        Observable click = voiceSelectAdapter.voiceClickedStream.observeOn(AndroidSchedulers.mainThread());
        ((ObservableSubscribeProxy) AutoDispose.autoDisposable(lifecycleScopeProvider).apply(click)).subscribe(
                voiceId -> selectVoice((String) voiceId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to this fragment, so the same view model and its voiceIdMap survive a
        // configuration change.
        viewModel = new ViewModelProvider(VoiceSelectFragment.this).get(VoiceSelectViewModel.class);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(se.synenia.media.reader.R.layout.fragment_select_voice, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        topBar = view.findViewById(  se.synenia.media.reader.R.id.top_bar);
        topBarTitle = view.findViewById( se.synenia.media.reader.R.id.title_label);
        backButton = view.findViewById( se.synenia.media.reader.R.id.back_button);
        setupTopBar();

        view.findViewById(se.synenia.media.reader.R.id.back_button).setOnClickListener(
                v -> closeScreen(v));

        RecyclerView recyclerView = ((RecyclerView)view.findViewById(se.synenia.media.reader.R.id.voice_list));
        this.voiceSelectAdapter = new VoiceSelectAdapter();
        recyclerView.setAdapter(voiceSelectAdapter);
    }

    /**
     * Leaving finishes the whole hosting activity rather than popping only this fragment.
     */
    private void closeScreen(View view) {
        requireActivity().finish();
    }

    private void setupTopBar() {
        // Colors come from Preferences; the back arrow gets the same tint as the title text.
        Context context = getContext();

        topBar.setBackgroundColor(Preferences.getTopbarColor(context));
        int topbarTextColor = Preferences.getTopbarTextColor(context);
        backButton.setImageTintList(ColorStateList.valueOf(topbarTextColor));
        topBarTitle.setTextColor(topbarTextColor);
    }

    private void updateVoices(List<VoiceSelectDisplayObject> voices) {
        // The header is inserted at index 0 of the emitted list itself, so the stream must deliver
        // a mutable list. The adapter then copies it in setItems.
        voices.add(0, new HeaderDisplayObject(getString(R.string.choose_which_voice_to_use_for_speech_synthesis)));
        voiceSelectAdapter.setItems(voices);
    }

    private void selectVoice(String voiceId) {
        viewModel.selectVoice(voiceId);
    }
}
