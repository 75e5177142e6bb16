package unnamed;

import se.synenia.media.audio.service.AudioService;
import se.synenia.tts.TtsAudioEndListener;

public final class AutoAdvanceListener implements TtsAudioEndListener {
    public final AudioService audioService;

    public AutoAdvanceListener(AudioService audioService) {
        this.audioService = audioService;
    }

    @Override // se.synenia.tts.TtsAudioEndListener
    public final void onAudioEnd(String str, String str2, float f, float f2, boolean z) {
        Logger.debug();
        // A true last argument skips auto-advance; otherwise the audio service starts the next
        // item once this audio ends.
        if (z) {
            return;
        }
        this.audioService.autoStartNextItem();
    }
}
