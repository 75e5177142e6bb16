/*
 * Turns three TtsManager streams into rows for the voice picker: the engine state, the current
 * voice and the voice list. It also keeps a name-to-Voice map, so a clicked row id can be turned
 * back into a Voice. The map is rebuilt on every combined emission, so selectVoice only sees
 * voices from the latest list.
 */
package se.synenia.media.reader.screens.voiceselect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.screens.voiceselect.adapter.model.DownloadDisplayObject;
import se.synenia.media.reader.screens.voiceselect.adapter.model.VoiceDisplayObject;
import se.synenia.media.reader.screens.voiceselect.adapter.model.VoiceSelectDisplayObject;
import se.synenia.tts.Voice;

import androidx.lifecycle.ViewModel;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import unnamed.TtsManager;
import unnamed.TtsState;
import unnamed.VoiceState;

public class VoiceSelectViewModel extends ViewModel {
    private TtsManager ttsManager = TtsManager.getInstance();
    private Map<String, Voice> voiceIdMap = new HashMap<>();

    private Observable<VoiceState> currentVoiceStream = ttsManager.voiceUpdates;
    /**
     * defer makes each subscriber build its own combineLatest chain at the moment it subscribes.
     */
    Observable<List<VoiceSelectDisplayObject>> voiceStream = Observable.defer(
            () -> buildVoiceStream()).observeOn(AndroidSchedulers.mainThread());

    public VoiceSelectViewModel() { }

    private List<VoiceSelectDisplayObject> convertToDisplayObject(TtsState state, Voice currentVoice, List<Voice> voices) {
        List<VoiceSelectDisplayObject> displayObjects = new ArrayList<>();

        if (state == TtsState.DOWNLOADING) {
            displayObjects.add(new DownloadDisplayObject());
        }

        // A null current voice is replaced by an empty name before the comparison below, so
        // getName is never called on null.
        String selectedVoice = "";
        if (currentVoice != null) {
            selectedVoice = currentVoice.getName();
        }

        voiceIdMap.clear();
        for (Voice voice : voices) {
            // Keys are voice names, so when two voices share a name the later one wins in the map,
            // while both still get rows.
            voiceIdMap.put(voice.getName(), voice);

            boolean isSelected = voice.getName().equals(selectedVoice);
            displayObjects.add(new VoiceDisplayObject(voice.getName(), voice.getName(), isSelected, voice));
        }

        return displayObjects;
    }

    private ObservableSource<List<VoiceSelectDisplayObject>> buildVoiceStream() {
        // combineLatest emits nothing until all three sources have emitted once, then re-emits
        // with the latest value of each whenever any of them changes.
        return Observable.combineLatest(ttsManager.stateStream, currentVoiceStream, ttsManager.voicesStream,
            ((state, voice, ld) -> convertToDisplayObject(state, voice.voice, ld)));
    }

    public void selectVoice(String id) {
        Voice voice = voiceIdMap.get(id);
        // An id that is not in the latest list is ignored.
        if (voice != null) {
            voice.setActive(true);
        }
    }
}
