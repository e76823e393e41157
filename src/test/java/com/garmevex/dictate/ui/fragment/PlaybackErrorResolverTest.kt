/*
 * Checks which message string a playback error resolves to, for the fragment's
 * PlaybackErrorResolver and the activity's PlaybackErrorResource. An extra code the resolver knows
 * picks the message: -110, the MediaPlayer timeout, and Int.MIN_VALUE. Any other extra code leaves
 * the choice to the fallback handed in.
 */
package com.garmevex.dictate.ui.fragment

import android.media.MediaPlayer
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ui.activity.PlaybackErrorResource
import com.garmevex.dictate.ui.activity.UnknownPlaybackErrorResource
import org.junit.Assert.assertEquals
import org.junit.Test

class PlaybackErrorResolverTest {

    @Test
    fun theExtraCodeRefinesTheMessageElseTheWhatCodesFallbackSpeaks() {
        assertEquals(R.string.time_out_playback_error, PlaybackErrorResolver(-110).resolveErrorString(ServerDiedErrorProvider))
        assertEquals(R.string.no_internet_playback_error, PlaybackErrorResolver(Int.MIN_VALUE).resolveErrorString(UnknownPlaybackErrorProvider))
        // -1004 is MediaPlayer's I/O error, which is not refined, so the two providers give
        // different strings.
        assertEquals(R.string.server_died_playback_error, PlaybackErrorResolver(-1004).resolveErrorString(ServerDiedErrorProvider))
        assertEquals(R.string.unknown_playback_error, PlaybackErrorResolver(-1004).resolveErrorString(UnknownPlaybackErrorProvider))
    }

    @Test
    fun theActivitysResourceMapsTheSameCodes() {
        assertEquals(R.string.time_out_playback_error,
            PlaybackErrorResource(MediaPlayer.MEDIA_ERROR_TIMED_OUT).resolveErrorResource { UnknownPlaybackErrorResource() })
        assertEquals(R.string.unknown_playback_error,
            PlaybackErrorResource(MediaPlayer.MEDIA_ERROR_IO).resolveErrorResource { UnknownPlaybackErrorResource() })
    }
}
