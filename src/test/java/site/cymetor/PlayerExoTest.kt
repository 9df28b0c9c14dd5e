/*
 * Tests PlayerExo with a real Media3 player fed by TestServer. The player is opened through
 * GetSource's bridge with JSON naming the source, headers, subtitles and an id. The first test
 * checks that headers reach the server, that both subtitle tracks appear, that playback resumes
 * from the position saved under the id in timeSave, and that closing saves it back. The second
 * works the overlay controls and the settings panel by tapping rows by label and reading the
 * player's track selection and speed. serveMedia must run before start, because the player
 * requests files as soon as the activity is set up.
 */
package site.cymetor

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerExoTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own server and closes it
     * with use.
     */
    private val server = TestServer()

    /** Serves an HLS stream (two video variants, two audio renditions), two WebVTT files and a WAV file. */
    private fun serveMedia() {
        // Media playlist of six 10 s segments that all point at the same seg.ts, so the stream is
        // 60 s long; every variant and audio rendition reuses it.
        val media = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n" + "#EXTINF:10.0,\nseg.ts\n".repeat(6) + "#EXT-X-ENDLIST\n"
        // Width is height times 16/9 in integer maths, e.g. 360 gives 640x360 and 720 gives
        // 1280x720; both variants use audio group a.
        val variant = { bandwidth: Int, height: Int ->
            "#EXT-X-STREAM-INF:BANDWIDTH=$bandwidth,RESOLUTION=${height * 16 / 9}x$height,FRAME-RATE=25.000," +
                "CODECS=\"avc1.42e01e,mp4a.40.2\",AUDIO=\"a\"\nv$height.m3u8\n"
        }
        // An audio rendition in group a; its NAME is the label the Áudio menu shows.
        val audio = { lang: String, name: String ->
            "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"$lang\",NAME=\"$name\",URI=\"audio_$lang.m3u8\"\n"
        }
        server.serve("/master.m3u8", ("#EXTM3U\n" + audio("pt", "Português") + audio("en", "English") +
            variant(800000, 360) + variant(2500000, 720)).toByteArray(), "application/x-mpegURL")
        // Every sub-playlist is served the same media playlist.
        for (path in listOf("/v360.m3u8", "/v720.m3u8", "/audio_pt.m3u8", "/audio_en.m3u8")) server.serve(path, media.toByteArray())
        // MPEG-TS null packets: a valid stream that holds no programme.
        server.serve("/seg.ts", ByteArray(188 * 5) { i -> when (i % 188) { 0 -> 0x47; 1 -> 0x1F; 3 -> 0x10; else -> 0xFF }.toByte() })
        // Each WebVTT file holds a single cue covering the first minute.
        for (lang in listOf("pt", "en")) server.serve("/$lang.vtt", "WEBVTT\n\n00:00.000 --> 01:00.000\nLegenda $lang\n".toByteArray())
        // pcm is the size of the data chunk that follows the 44-byte header; ByteBuffer.allocate
        // leaves those bytes zero.
        val pcm = 80000
        server.serve("/clip.wav", ByteBuffer.allocate(44 + pcm).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray())
            .putInt(36 + pcm).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm).array())
    }

    /**
     * Builds the JSON PlayerExo reads: title, subtitle and the id that keys the saved position,
     * the request headers, two subtitle entries, the source URL and whether it is HLS.
     */
    private fun data(src: String, hls: Boolean) = JSONObject()
        .put("data", JSONObject().put("title", "Filme").put("subtitle", "Episódio 1").put("id", "m1"))
        .put("headers", JSONObject().put("User-Agent", UA).put("Referer", "http://127.0.0.1/ref"))
        .put("subtitles", JSONArray(listOf("pt", "en").map {
            // label is what the Legendas menu and the text tracks show, e.g. Legenda pt.
            JSONObject().put("src", server.url("/$it.vtt")).put("type", "text/vtt").put("language", it).put("label", "Legenda $it")
        }))
        .put("src", server.url(src)).put("hls", hls).toString()

    /** Opens PlayerExo through GetSource's bridge, as the page does, and waits until the player knows [type] tracks. */
    private fun start(data: String, type: Int): Pair<PlayerExo, Player> {
        // The intent comes from GetSource's openExoPlayer, so it carries exactly what the page
        // bridge passes.
        val activity = Robolectric.buildActivity(PlayerExo::class.java, startedBy { it.openExoPlayer(data) }).setup().get()
        val player = activity.findViewById<PlayerView>(R.id.pv_player).player!!
        // Tracks appear only after the player has fetched and parsed the media on its own threads,
        // hence idleUntil.
        idleUntil { player.currentTracks.groups.any { it.type == type } }
        return activity to player
    }

    /**
     * Labels of text track groups in order; with selected true, only the groups currently
     * selected.
     */
    private fun textLabels(player: Player, selected: Boolean = false) = player.currentTracks.groups
        .filter { it.type == C.TRACK_TYPE_TEXT && (it.isSelected || !selected) }.map { it.getTrackFormat(0).label }

    @Test
    fun playsWithHeadersAndSubtitlesFromSavedPositionAndSavesOnClose() = server.use {
        serveMedia()
        val saved = prefs("timeSave")
        // The player should resume from 30 s, the value saved under m1.
        saved.edit().putLong("m1", 30_000).commit()
        val (activity, player) = start(data("/master.m3u8", true), C.TRACK_TYPE_TEXT)
        val master = server.requests.first { it.path == "/master.m3u8" }.headers
        // TestServer stores header names in lower case.
        assertEquals(listOf(UA, "http://127.0.0.1/ref"), listOf(master["user-agent"], master["referer"]))
        assertEquals(listOf("Legenda pt", "Legenda en"), textLabels(player))
        // Some playback may run while the test waits for tracks, hence the 1 s window.
        assertTrue(player.currentPosition in 30_000..31_000)
        activity.onBackPressedDispatcher.onBackPressed()
        // The first back press leaves the player open; only the second closes it.
        assertFalse(activity.isFinishing)
        val position = player.currentPosition
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        // The saved value is 1500 ms before the position at closing, e.g. 32000 would be saved as
        // 30500.
        assertEquals(position - 1500, saved.getLong("m1", 0))

        // From the start: TestServer answers no open-ended Range, which a seek into the file would need.
        saved.edit().remove("m1").commit()
        // A progressive WAV rather than HLS; it starts at 0 because m1 was just removed.
        val (progressive, wav) = start(data("/clip.wav", false), C.TRACK_TYPE_AUDIO)
        // Waits until the player is playing before reading its position.
        idleUntil { wav.isPlaying }
        assertEquals(UA, server.requests.first { it.path == "/clip.wav" }.headers["user-agent"])
        // Subtitles are attached to a progressive source as well.
        assertEquals(listOf("Legenda pt", "Legenda en"), textLabels(wav))
        val wavPosition = wav.currentPosition
        // The on-screen back button closes after one press, unlike the system back above, and
        // saves the position the same way.
        progressive.findViewById<View>(R.id.btn_exo_back).performClick()
        assertTrue(progressive.isFinishing)
        assertEquals(wavPosition - 1500, saved.getLong("m1", 0))
    }

    @Test
    fun controlsAndSettingsPanelChangeThePlayer() = server.use {
        serveMedia()
        val (activity, player) = start(data("/master.m3u8", true), C.TRACK_TYPE_TEXT)
        fun view(id: Int) = activity.findViewById<View>(id)
        fun text(id: Int) = (view(id) as TextView).text.toString()
        assertEquals(listOf("Filme", "Episódio 1"), listOf(text(R.id.tv_exo_title), text(R.id.tv_exo_subtitle)))

        // The three visibilities that the lock and unlock buttons toggle.
        val lockState = { listOf(view(R.id.g_controls_lock).visibility, view(R.id.exo_settings).visibility, view(R.id.btn_exo_unlock).visibility) }
        view(R.id.btn_exo_lock).performClick()
        // Locking hides the control group and the settings button and shows only the unlock
        // button.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), lockState())
        view(R.id.btn_exo_unlock).performClick()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), lockState())

        val playerView = view(R.id.pv_player) as PlayerView
        // Three clicks cycle the resize mode through fill and zoom and then back to fit.
        val modes = (1..3).map { view(R.id.btn_exo_aspect_ratio).performClick(); playerView.resizeMode }
        assertEquals(listOf(AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
            AspectRatioFrameLayout.RESIZE_MODE_FIT), modes)

        // The panel as the user sees it: each row's label, and whether it is checked.
        val list = view(R.id.rv_settings) as RecyclerView
        // Returns the visible rows as label and checkmark pairs.
        fun rows(): List<Pair<String, Boolean>> {
            // RecyclerView binds rows on the main looper, so the looper is run briefly first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            return list.children.map {
                it.findViewById<TextView>(R.id.tv_setting_main_text).text.toString() to
                    (it.findViewById<View>(R.id.iv_setting_is_selected).visibility == View.VISIBLE)
            }.toList()
        }
        // Clicks the shown row whose label matches.
        fun tap(label: String) = rows().indexOfFirst { it.first == label }.let { list.getChildAt(it).performClick() }
        val params = { player.trackSelectionParameters }

        // Picking an option returns the list to the top menu, which is why each check taps the
        // menu label again.
        view(R.id.exo_settings).performClick()
        assertEquals(listOf("Qualidade", "Áudio", "Legendas", "Velocidade"), rows().map { it.first })
        tap("Qualidade")
        // Automático comes first and is checked; variants follow from the highest height down.
        assertEquals(listOf("Automático" to true, "720p" to false, "360p" to false), rows())
        tap("360p")
        // Choosing 360p narrows the bitrate range to one either side of its BANDWIDTH of 800000,
        // so only that variant fits.
        assertEquals(listOf(799_999, 800_001), listOf(params().minVideoBitrate, params().maxVideoBitrate))
        tap("Qualidade")
        tap("Automático")
        // Automático restores the full range from 0 to Int.MAX_VALUE.
        assertEquals(listOf(0, Int.MAX_VALUE), listOf(params().minVideoBitrate, params().maxVideoBitrate))

        tap("Áudio")
        assertEquals(listOf("Português", "English"), rows().map { it.first })
        tap("English")
        // The audio choice is applied as a preferred language, taken from the rendition's
        // LANGUAGE.
        assertEquals(listOf("en"), params().preferredAudioLanguages)

        tap("Legendas")
        assertEquals(listOf("Desativado", "Legenda pt", "Legenda en"), rows().map { it.first })
        tap("Desativado")
        // Disabling text takes effect asynchronously, so the test waits until no text track is
        // selected.
        idleUntil { textLabels(player, selected = true).isEmpty() }
        assertTrue(C.TRACK_TYPE_TEXT in params().disabledTrackTypes)
        tap("Legendas")
        tap("Legenda en")
        idleUntil { textLabels(player, selected = true) == listOf("Legenda en") }

        tap("Velocidade")
        // Six speeds, with Normal checked at the default 1x.
        assertEquals(listOf("0.5x", "0.75x", "Normal", "1.25x", "1.5x", "2.0x").map { it to (it == "Normal") }, rows())
        tap("2.0x")
        assertEquals(2f, player.playbackParameters.speed)

        // A new player starts at Normal, and the menu says so.
        val (again, _) = start(data("/master.m3u8", true), C.TRACK_TYPE_TEXT)
        again.findViewById<View>(R.id.exo_settings).performClick()
        val speeds = again.findViewById<RecyclerView>(R.id.rv_settings)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Child 3 of the top menu is Velocidade, following the order checked above.
        speeds.getChildAt(3).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Only the third row, Normal, is checked, even though the previous player was set to 2.0x.
        assertEquals(listOf(false, false, true, false, false, false), speeds.children.map {
            it.findViewById<View>(R.id.iv_setting_is_selected).visibility == View.VISIBLE }.toList())
    }
}
