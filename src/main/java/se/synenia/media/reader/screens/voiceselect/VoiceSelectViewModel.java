package se.synenia.media.reader.screens.voiceselect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.screens.voiceselect.adapter.model.DownloadDisplayObject;
import se.synenia.media.reader.screens.voiceselect.adapter.model.VoiceDisplayObject;
import se.synenia.media.reader.screens.voiceselect.adapter.model.VoiceSelectDisplayObject;
import se.synenia.tts.Voice;

import unnamed.CurrentVoice;
import unnamed.TtsManager;
import unnamed.TtsState;
import unnamed.cy4;
import unnamed.i38;
import unnamed.iv4;
import unnamed.k18;
import unnamed.re;

/**
 * Merges TTS state, current voice and available voices into display rows and maps voice names back
 * to Voice objects for selection.
 */
public class VoiceSelectViewModel extends i38 {
    private TtsManager ttsManager = TtsManager.getInstance();
    private Map<String, Voice> voiceIdMap = new HashMap<>();

    private iv4<CurrentVoice> currentVoiceStream = ttsManager.currentVoiceStream;
    /**
     * Rebuilt by buildVoiceStream for each subscriber; emits a new row list whenever any of the
     * three source streams changes.
     */
    iv4<List<VoiceSelectDisplayObject>> voiceStream = new k18(
            () -> buildVoiceStream(), 2).q(re.a());

    public VoiceSelectViewModel() { }

    private List<VoiceSelectDisplayObject> convertToDisplayObject(TtsState state, Voice currentVoice, List<Voice> voices) {
        List<VoiceSelectDisplayObject> displayObjects = new ArrayList<>();

        // The download row comes first so it shows above every voice row while new voices are
        // downloading.
        if (state == TtsState.DOWNLOADING) {
            displayObjects.add(new DownloadDisplayObject());
        }

        // With no current voice, the empty name is compared against each voice; normally no row is
        // then marked selected.
        String selectedVoice = "";
        if (currentVoice != null) {
            selectedVoice = currentVoice.getName();
        }

        // Cleared on every emission so selectVoice only finds voices in the latest list; a
        // repeated name keeps the later Voice.
        voiceIdMap.clear();
        for (Voice voice : voices) {
            voiceIdMap.put(voice.getName(), voice);

            boolean isSelected = voice.getName().equals(selectedVoice);
            displayObjects.add(new VoiceDisplayObject(voice.getName(), voice.getName(), isSelected, voice));
        }

        return displayObjects;
    }

    private cy4 buildVoiceStream() {
        return iv4.g(ttsManager.stateStream, currentVoiceStream, ttsManager.voicesStream,
            ((state, voice, ld) -> convertToDisplayObject(state, voice.voice, ld)));
    }

    /**
     * Ids not in the latest list are ignored; the chosen voice is set active on the Voice itself,
     * not here.
     */
    public void selectVoice(String id) {
        Voice voice = voiceIdMap.get(id);
        if (voice != null) {
            voice.setActive(true);
        }
    }
}
