package site.cymetor

import android.view.View
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class PlayerExoTest {
    private val server = TestServer()

    /** Serves an HLS stream (two video variants, two audio renditions), two WebVTT files and a WAV file. */
    private fun serveMedia() {
        val media = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n" + "#EXTINF:10.0,\nseg.ts\n".repeat(6) + "#EXT-X-ENDLIST\n"
        val variant = { bandwidth: Int, height: Int ->
            "#EXT-X-STREAM-INF:BANDWIDTH=$bandwidth,RESOLUTION=${height * 16 / 9}x$height,FRAME-RATE=25.000," +
                "CODECS=\"avc1.42e01e,mp4a.40.2\",AUDIO=\"a\"\nv$height.m3u8\n"
        }
        val audio = { lang: String, name: String ->
            "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"$lang\",NAME=\"$name\",URI=\"audio_$lang.m3u8\"\n"
        }
        server.serve("/master.m3u8", ("#EXTM3U\n" + audio("pt", "Português") + audio("en", "English") +
            variant(800000, 360) + variant(2500000, 720)).toByteArray(), "application/x-mpegURL")
        for (path in listOf("/v360.m3u8", "/v720.m3u8", "/audio_pt.m3u8", "/audio_en.m3u8")) server.serve(path, media.toByteArray())
        // MPEG-TS null packets: a valid stream that holds no programme.
        server.serve("/seg.ts", ByteArray(188 * 5) { i -> when (i % 188) { 0 -> 0x47; 1 -> 0x1F; 3 -> 0x10; else -> 0xFF }.toByte() })
        for (lang in listOf("pt", "en")) server.serve("/$lang.vtt", "WEBVTT\n\n00:00.000 --> 01:00.000\nLegenda $lang\n".toByteArray())
        val pcm = 80000
        server.serve("/clip.wav", ByteBuffer.allocate(44 + pcm).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray())
            .putInt(36 + pcm).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm).array())
    }

    private fun data(src: String, hls: Boolean) = JSONObject()
        .put("data", JSONObject().put("title", "Filme").put("subtitle", "Episódio 1").put("id", "m1"))
        .put("headers", JSONObject().put("User-Agent", UA).put("Referer", "http://127.0.0.1/ref"))
        .put("subtitles", JSONArray(listOf("pt", "en").map {
            JSONObject().put("src", server.url("/$it.vtt")).put("type", "text/vtt").put("language", it).put("label", "Legenda $it")
        }))
        .put("src", server.url(src)).put("hls", hls).toString()

    /** Opens PlayerExo through GetSource's bridge, as the page does, and waits until the player knows [type] tracks. */
    private fun start(data: String, type: Int): Pair<PlayerExo, Player> {
        val activity = Robolectric.buildActivity(PlayerExo::class.java, startedBy { it.openExoPlayer(data) }).setup().get()
        val player = activity.findViewById<PlayerView>(R.id.pv_player).player!!
        idleUntil { player.currentTracks.groups.any { it.type == type } }
        return activity to player
    }

    private fun textLabels(player: Player, selected: Boolean = false) = player.currentTracks.groups
        .filter { it.type == C.TRACK_TYPE_TEXT && (it.isSelected || !selected) }.map { it.getTrackFormat(0).label }

    @Test
    fun playsWithHeadersAndSubtitlesFromSavedPositionAndSavesOnClose() = server.use {
        serveMedia()
        val saved = prefs("timeSave")
        saved.edit().putLong("m1", 30_000).commit()
        val (activity, player) = start(data("/master.m3u8", true), C.TRACK_TYPE_TEXT)
        val master = server.requests.first { it.path == "/master.m3u8" }.headers
        assertEquals(listOf(UA, "http://127.0.0.1/ref"), listOf(master["user-agent"], master["referer"]))
        assertEquals(listOf("Legenda pt", "Legenda en"), textLabels(player))
        assertTrue(player.currentPosition in 30_000..31_000)
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        val position = player.currentPosition
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(position - 1500, saved.getLong("m1", 0))

        // From the start: TestServer answers no open-ended Range, which a seek into the file would need.
        saved.edit().remove("m1").commit()
        val (progressive, wav) = start(data("/clip.wav", false), C.TRACK_TYPE_AUDIO)
        idleUntil { wav.isPlaying }
        assertEquals(UA, server.requests.first { it.path == "/clip.wav" }.headers["user-agent"])
        assertEquals(listOf("Legenda pt", "Legenda en"), textLabels(wav))
        val wavPosition = wav.currentPosition
        progressive.findViewById<View>(R.id.btn_exo_back).performClick()
        assertTrue(progressive.isFinishing)
        assertEquals(wavPosition - 1500, saved.getLong("m1", 0))
    }
}
