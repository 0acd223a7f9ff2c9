/*
 * Plays short fixed tones for push-to-talk events through one shared ToneGenerator on the music
 * stream at volume 80 out of 100, each call naming its tone and its length in milliseconds.
 */
package com.mitetro.vox.utils

import android.media.AudioManager
import android.media.ToneGenerator

object SoundManager {
    private val toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 80)

    fun playPttGrant() {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 150)
    }

    fun playPttRelease() {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT, 100)
    }

    fun playPttError() {
        toneGenerator.startTone(ToneGenerator.TONE_SUP_ERROR, 200)
    }

    fun playPttBusy() {
        toneGenerator.startTone(ToneGenerator.TONE_SUP_BUSY, 200)
    }
}
