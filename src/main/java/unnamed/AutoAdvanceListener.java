/*
 * When a text-to-speech clip finishes, asks the audio service to start the next item, unless
 * keepPlayback is set.
 */
package unnamed;

import se.synenia.media.audio.service.AudioService;
import se.synenia.tts.TtsAudioEndListener;

public final class AutoAdvanceListener implements TtsAudioEndListener {
    public final AudioService audioService;

    public AutoAdvanceListener(AudioService audioService) {
        this.audioService = audioService;
    }

    @Override // se.synenia.tts.TtsAudioEndListener
    public final void onAudioEnd(String audioClip, String audioFile, float audioStart, float audioEnd, boolean keepPlayback) {
        // The clip, file and time arguments are not used; only keepPlayback decides what happens.
        Logger.debug();
        if (keepPlayback) {
            return;
        }
        this.audioService.autoStartNextItem();
    }
}
