/*
 * Full-screen video player screen that parses a JSON string from the intent extra "data", plays
 * its "src" through Media3 with the given request headers and side-loaded subtitles, and resumes
 * from a position saved in the "timeSave" preferences under data.id. playVideo runs first in
 * onCreate and creates the ExoPlayer, while setupCustomControls is posted to the player view, so
 * the controller buttons and settings callbacks are wired after the player exists. Each time
 * tracks change, the update*List methods rebuild the quality, audio and subtitle lists held in
 * Settings, and the settings callbacks turn the user's choice back into track selector parameters
 * or playback speed. Closing through the back button in the controls, or with a double system back
 * press, saves the position and releases the player.
 */
package site.cymetor

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerControlView
import org.json.JSONObject
import site.cymetor.databinding.PlayerViewBinding

/**
 * The JSON read here needs "src" (string), "hls" (boolean), a "headers" object, a "subtitles"
 * array of objects with src, type, language and label, and a "data" object with title, subtitle
 * and id; any missing key makes org.json throw JSONException.
 */
class PlayerExo : AppCompatActivity() {

    /**
     * Created by playVideo (or playVideo2) and left null until then; each update*List method
     * returns early while it is null.
     */
    private var exoPlayer: ExoPlayer? = null
    private lateinit var binding: PlayerViewBinding
    /**
     * Set by the first back press and cleared 5000 ms later; a second press while it is true
     * closes the player.
     */
    private var backPress = false
    private var hasPlayerLoaded = false
    private lateinit var dataPlayer: JSONObject
    /**
     * Maps each data.id to a playback position in milliseconds, written by closePlayer and read
     * back as the start position.
     */
    private lateinit var timeSave: SharedPreferences
    /**
     * The selector the player is built with, so the settings callbacks that change its parameters
     * act on the running player.
     */
    private lateinit var trackSelector: DefaultTrackSelector
    /**
     * Starts at FIT and moves through getNextResizeMode; the video size listener reads it to apply
     * the mode again.
     */
    private var currentResizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PlayerViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Back presses are routed to onBack instead of closing the activity right away, which
        // gives the double-press rule.
        onBackPressedDispatcher.addCallback(
            this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    onBack()
                }
            }
        )

        timeSave = getSharedPreferences("timeSave", MODE_PRIVATE)


            // Writes every saved id and position to standard output.
            val all = timeSave.all
            for ((key, value) in all) {
                println("Chave: $key")
                println("Valor: $value")
            }

        hideSystemUi()
        // Starts with no upper video bitrate limit and prefers Portuguese ("pt") audio and text
        // tracks; the quality, audio and subtitle callbacks later build their changes on top of
        // these parameters.
        trackSelector = DefaultTrackSelector(this).apply {
            setParameters(
                buildUponParameters()
                    .setMaxVideoBitrate(Int.MAX_VALUE)
                    .setPreferredAudioLanguage("pt")
                    .setPreferredTextLanguage("pt")
                    .build()
            )
        }

        // Settings.SpeedItem.list lives outside this activity, so the 1x item is marked selected
        // again on every start to match the player's default speed.
        Settings.SpeedItem.list.forEach { it.selected = it.speed == 1f }

        // When the extra is absent, getStringExtra gives null and toString turns it into "null",
        // which JSONObject cannot parse as an object, so onCreate throws.
        dataPlayer = JSONObject(intent.getStringExtra("data").toString())

        // Posting defers the controller setup to the view's message queue, so playVideo on the
        // next line runs first and exoPlayer is already set when these listeners are attached.
        binding.pvPlayer.post {
            setupCustomControls()
        }
        playVideo()
    }

    private fun setupCustomControls() {
        val playerControls: PlayerControlView = binding.pvPlayer.controller
        val dataContent = dataPlayer.getJSONObject("data")

        val title: TextView? = playerControls.findViewById(R.id.tv_exo_title)
        val subtitle: TextView? = playerControls.findViewById(R.id.tv_exo_subtitle)

        title?.text = dataContent.getString("title")

        // With an empty subtitle the title alone is moved 10 dp down; for example at density 2.75
        // the shift is 27.5 px.
        if (dataContent.getString("subtitle") != "") {
            subtitle?.text = dataContent.getString("subtitle")
            subtitle?.isSingleLine = false
            subtitle?.ellipsize = null
        } else {
            title!!.translationY = 10 * title.resources.displayMetrics.density
        }


        // pip is looked up but gets no listener here.
        val pip: View? = playerControls.findViewById(R.id.btn_exo_picture_in_picture)
        val closePlayer = playerControls.findViewById<View>(R.id.btn_exo_back)
        val lockScreen = playerControls.findViewById<View>(R.id.btn_exo_lock)
        val unlockScreen = playerControls.findViewById<View>(R.id.btn_exo_unlock)
        val groupUnlock = playerControls.findViewById<View>(R.id.g_controls_lock)

        val aspectRatio = playerControls.findViewById<View>(R.id.btn_exo_aspect_ratio)

        // loading
        binding.pvPlayer.findViewById<ProgressBar>(androidx.media3.ui.R.id.exo_buffering)
                .indeterminateTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                this,
                R.color.primary
            )
        )

        closePlayer.setOnClickListener {
            closePlayer()
        }

        // Locking hides the g_controls_lock group and shows only the unlock button; unlocking
        // reverses both visibilities.
        lockScreen.setOnClickListener {
            groupUnlock.visibility = View.GONE
            unlockScreen.visibility = View.VISIBLE
        }

        unlockScreen.setOnClickListener {
            groupUnlock.visibility = View.VISIBLE
            unlockScreen.visibility = View.GONE
        }

        // Each tap moves one step along FIT, FILL, ZOOM and back to FIT, and stores the mode so a
        // later video size change keeps it.
        aspectRatio.setOnClickListener {
            currentResizeMode = getNextResizeMode(currentResizeMode)

            binding.pvPlayer.resizeMode = currentResizeMode
        }

        playerControls.findViewById<View>(R.id.exo_settings).setOnClickListener {
            binding.settings.show()
        }

        // Choosing the item that is already selected does nothing, which avoids rebuilding the
        // selector parameters.
        binding.settings.setOnQualitySelected { quality ->
            if (quality == Settings.QualityItem.selected) return@setOnQualitySelected

            for (item in Settings.QualityItem.list) {
                item.selected = false
            }

            // Marca o item selecionado
            quality.selected = true

            // Index -1 marks Auto; resetting both the minimum and the maximum undoes the narrow
            // bitrate window that a specific quality sets below.
            if (quality.index == -1) {
                // Caso Auto, remove limites de bitrate
                val parameters = exoPlayer?.trackSelectionParameters?.buildUpon()!!
                    .setMaxVideoBitrate(Int.MAX_VALUE) // Range amplo: 0 a infinito
                    .setMinVideoBitrate(0)
                    .build()
                exoPlayer?.trackSelectionParameters = parameters
            } else {

                // Choosing a quality narrows the selector to a window one unit wide on each side
                // of that track's bitrate; for example a bitrate of 2,000,000 gives a minimum of
                // 1,999,999 and a maximum of 2,000,001, so only tracks inside that range qualify.
                // When several video groups hold a track at this index, each one overwrites the
                // window set by the group before it, and the last group wins.
                val tracks = exoPlayer?.currentTracks
                tracks?.groups?.let { groups ->
                    for (group in groups) {
                        // quality.index is a track index from updateQualityList and is looked up
                        // inside every video group that has a track at that index.
                        if (group.type != C.TRACK_TYPE_VIDEO || group.length <= quality.index) continue

                        val format = group.getTrackFormat(quality.index)
                        println(
                            "quality ${format.id} - " +
                                    "Resolução: ${format.width}x${format.height}, " +
                                    "Taxa de bits: ${format.bitrate}"
                        )

                        trackSelector.setParameters(
                            trackSelector.parameters
                                .buildUpon()
                                .setMaxVideoBitrate(format.bitrate + 1)
                                .setMinVideoBitrate(format.bitrate - 1)
                                .build()
                        )
                    }
                }
            }
        }

        // Audio is chosen only through the preferred language, so among tracks sharing a language
        // the selector decides which one plays.
        binding.settings.setOnAudioSelected { audio ->
            if (audio == Settings.AudioItem.selected) return@setOnAudioSelected

            // Desmarca todos os outros itens
            with(Settings.AudioItem.list) {
                forEach { it.selected = false }
            }
            audio.selected = true

            val newParams = trackSelector.parameters
                .buildUpon()
                .setPreferredAudioLanguage(audio.trackLang)
                .build()

            trackSelector.setParameters(newParams)

        }

        // The item list is updated before the selector, and the next onTracksChanged rebuilds the
        // list from what is really selected.
        binding.settings.setOnSubtitleSelected { subtitle ->

            Settings.SubtitleItem.list.forEach { it.selected = false }
            subtitle.selected = true // Marca como selecionado

            val parametersBuilder = trackSelector.buildUponParameters()

            when (subtitle) {
                is Settings.SubtitleItem.Off -> {
                    // Limpa todas as overrides do tipo TEXT
                    parametersBuilder.clearSelectionOverrides(C.TRACK_TYPE_TEXT)
                    // Clearing overrides alone would let the preferred "pt" text track be selected
                    // again, so the text type is also disabled.
                    parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                }

                is Settings.SubtitleItem.Track -> {
                    // The text type is re-enabled first because an earlier Off choice disabled it,
                    // which would otherwise stop the override from taking effect.
                    parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    parametersBuilder.clearSelectionOverrides(C.TRACK_TYPE_TEXT)

                    // groupIndex is the position in currentTracks.groups that was recorded when
                    // the subtitle list was built. The override selects that group's track.
                    parametersBuilder.setOverrideForType(
                        TrackSelectionOverride(exoPlayer!!.currentTracks.groups[subtitle.groupIndex].mediaTrackGroup, subtitle.trackIndex)
                    )
                }
            }

            trackSelector.setParameters(parametersBuilder.build())
        }

        binding.settings.setOnSpeedSelected { speed ->
            Settings.SpeedItem.list.forEach { it.selected = false }
            speed.selected = true

            // The one-argument PlaybackParameters constructor keeps pitch at 1, so only the speed
            // changes.
            val speedPlayer = PlaybackParameters(speed.speed)
            exoPlayer?.playbackParameters = speedPlayer
        }
    }

    /**
     * Alternate setup that releases any existing player and builds a new one whose media source
     * factory sends the headers; the listener is attached before the media item is set, and the
     * MIME type is left for Media3 to infer from the URI.
     */
    private fun playVideo2() {
        val dataContent = dataPlayer.getJSONObject("data")
        val headersObject = dataPlayer.getJSONObject("headers")
        val subtitles = dataPlayer.getJSONArray("subtitles")

        // Set headers
        val headers: MutableMap<String, String> = mutableMapOf()
        // Each header value is read with getString, so a non-string JSON value is sent as its
        // string form.
        headersObject.keys().forEach { key ->
            headers[key] = headersObject.getString(key)
        }

        // Create MediaItem
        val mediaItem =
            MediaItem.Builder()
                .setUri(dataPlayer.getString("src").toUri()).apply {

                    val subtitleList: MutableList<MediaItem.SubtitleConfiguration> = mutableListOf()
                    repeat(subtitles.length()) { i ->
                        val subtitleItem = subtitles.getJSONObject(i)
                        println(subtitleItem)
                        val subtitle = MediaItem.SubtitleConfiguration.Builder(subtitleItem.getString("src").toUri())
                            .setMimeType(subtitleItem.getString("type"))
                            .setLanguage(subtitleItem.getString("language"))
                            .setLabel(subtitleItem.getString("label"))
                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                            .build()
                        subtitleList.add(subtitle)
                    }

                    setSubtitleConfigurations(subtitleList)

                }
                .build()

        // Create DataSourceFactory with Headers

        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(headers)


        val mediaSourceFactory = DefaultMediaSourceFactory(this).setDataSourceFactory(httpDataSourceFactory)

        // Releasing first means only one player holds decoders when this path runs again.
        exoPlayer?.release()
        exoPlayer = ExoPlayer.Builder(this)
            .setTrackSelector(trackSelector)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .apply {
                addListener(object : Player.Listener {
                    override fun onTracksChanged(tracks: Tracks) {
                        super.onTracksChanged(tracks)
                        updateQualityList()
                        updateAudioList()
                        updateSubtitleList()
                    }

                    override fun onVideoSizeChanged(videoSize: VideoSize) {
                        super.onVideoSizeChanged(videoSize)
                        // Assigning ZOOM and then the stored mode applies the user's mode again
                        // once the new video size is known.
                        binding.pvPlayer.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        binding.pvPlayer.resizeMode = currentResizeMode
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        println("error ${error.errorCode} - ${error.message} ${error.errorCodeName}")

                        // Only missing-file, connection-failed and connection-timeout errors are
                        // retried, each time 1000 ms past the current position; for example a
                        // failure at 30,000 ms restarts at 31,000 ms, and any other error leaves
                        // playback stopped.
                        if (error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
                            val currentPosition: Long = exoPlayer?.currentPosition ?: 0

                            exoPlayer?.apply {
                                seekTo(currentPosition + 1000)
                                prepare()
                                playWhenReady = true
                            }
                        }

                    }


                })
            }
        binding.pvPlayer.player = exoPlayer

        exoPlayer?.setMediaItem(mediaItem)
        exoPlayer?.prepare()
        exoPlayer?.playWhenReady = true

        // Seek inicial
        val initial = timeSave.getLong(dataContent.getString("id"), 0)
        println("Iniciando videoo ${initial}")
        exoPlayer?.seekTo(initial)
    }

    /**
     * Main setup used by onCreate: it builds the MediaItem with its subtitles, wraps it in a media
     * source that sends the headers, creates the player only when none exists, then starts
     * playback and seeks to the saved position.
     */
    private fun playVideo(){
        val dataContent = dataPlayer.getJSONObject("data")
        val headersObject = dataPlayer.getJSONObject("headers")
        val subtitles = dataPlayer.getJSONArray("subtitles")

        // Set headers
        val headers: MutableMap<String, String> = mutableMapOf()
        headersObject.keys().forEach { key ->
            headers[key] = headersObject.getString(key)
        }

        // Legendas
        val subtitleList: MutableList<MediaItem.SubtitleConfiguration> = mutableListOf()
        // Every subtitle gets SELECTION_FLAG_DEFAULT, so the selector's preferred language ("pt")
        // decides among them.
        repeat(subtitles.length()) { i ->
            val subtitleItem = subtitles.getJSONObject(i)
            val subtitle = MediaItem.SubtitleConfiguration.Builder(subtitleItem.getString("src").toUri())
                .setMimeType(subtitleItem.getString("type"))
                .setLanguage(subtitleItem.getString("language"))
                .setLabel(subtitleItem.getString("label"))
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .build()
            subtitleList.add(subtitle)
        }

        // Create MediaItem
        val mediaItem =
            MediaItem.Builder()
                .setUri(dataPlayer.getString("src").toUri())
                .setMimeType(if (dataPlayer.getBoolean("hls")) MimeTypes.APPLICATION_M3U8 else MimeTypes.VIDEO_UNKNOWN)
                .setSubtitleConfigurations(subtitleList)
                .build()

        // Create DataSourceFactory with Headers
        val datasource = DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers)

        // The "hls" flag picks the source type through the MIME type. DefaultMediaSourceFactory
        // merges the side-loaded subtitles, and its sources share the data source that sends the
        // headers on every request.
        val mediaSource = DefaultMediaSourceFactory(datasource).createMediaSource(mediaItem)

        // The player is created only once; a later call reuses it and replaces its media source.
        if (exoPlayer == null) {

            exoPlayer = ExoPlayer.Builder(this)
                .setTrackSelector(trackSelector)
                .build()

            binding.pvPlayer.player = exoPlayer
        }

        exoPlayer?.apply {
            setMediaSource(mediaSource)
            prepare()
            playWhenReady = true
        }


        // A new listener is attached on every call, so each call adds one more set of these
        // callbacks to the same player.
        exoPlayer?.addListener(object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) {
                super.onTracksChanged(tracks)
                updateQualityList()
                updateAudioList()
                updateSubtitleList()
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                super.onVideoSizeChanged(videoSize)
                binding.pvPlayer.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                binding.pvPlayer.resizeMode = currentResizeMode
            }

            override fun onPlayerError(error: PlaybackException) {
                println("error ${error.errorCode} - ${error.message} ${error.errorCodeName}")

                // Only missing-file, connection-failed and connection-timeout errors are retried,
                // 1000 ms past the current position, which skips forward past the failing spot;
                // other errors leave playback stopped.
                if (error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
                    val currentPosition: Long = exoPlayer?.currentPosition ?: 0

                    exoPlayer?.seekTo(currentPosition + 1000)
                    exoPlayer?.prepare()
                    exoPlayer?.playWhenReady = true
                }

            }

        })

        // saveTime
        val initial =  timeSave.getLong(dataContent.getString("id"), 0)
        println("Iniciando videoo ${initial}")
        exoPlayer?.seekTo(initial)
    }


    /**
     * Rebuilds the quality menu from the current video tracks and keeps the user's choice when an
     * item with the same label still exists.
     */
    private fun updateQualityList() {
        // Garante que o player esteja pronto
        if (exoPlayer == null) {
            return
        }

        val items = mutableListOf<Settings.QualityItem>().apply {
            add(Settings.QualityItem.Auto)
            exoPlayer!!.currentTracks.groups.forEach { group ->
                if (group.type == C.TRACK_TYPE_VIDEO) {
                    for (i in 0 until group.length) {
                        val format = group.getTrackFormat(i)
                        // Tracks are deduplicated by index across all video groups, so only the
                        // first group's track at each index is listed; tracks without a known
                        // frame rate (frameRate holds Format.NO_VALUE, which is negative) are left
                        // out.
                        if (!any { it is Settings.QualityItem.Track && it.trackIndex == i } && format.frameRate > 0) {
                            add(
                                Settings.QualityItem.Track(
                                    i,
                                    format.height
                                ))
                        }
                    }
                }
            }
        }

        val current = Settings.QualityItem.selected
        // Auto stays first; tracks follow from the highest height to the lowest.
        Settings.QualityItem.list = items.sortedByDescending { if (it == Settings.QualityItem.Auto) Int.MAX_VALUE else it.height }

        // The previous choice is matched by label; if nothing matches, for example after a stream
        // change removes that height, selection falls back to Auto.
        val newCurrent = Settings.QualityItem.list.find { it.label == current?.label }
        if (newCurrent != null) {

            for (item in Settings.QualityItem.list) {
                item.selected = false
            }
            newCurrent.selected = true

        }else {
            for (item in Settings.QualityItem.list) {
                item.selected = false
            }
            Settings.QualityItem.Auto.selected = true
        }

    }

    /**
     * Builds one audio item per track in every audio group, marked from the player's real
     * selection.
     */
    private fun updateAudioList() {
        // Garante que o player esteja pronto
        if (exoPlayer == null) {
            return
        }

        val items =  mutableListOf<Settings.AudioItem>()
        println("atualiuzopu audiooo")
        var trackSelected = false
        for(group in exoPlayer!!.currentTracks.groups) {
            if(group.type == C.TRACK_TYPE_AUDIO) {
                for (i in 0..<group.length) {
                    val track: Format = group.getTrackFormat(i)
                    val isSelected = group.isTrackSelected(i)
                    if (isSelected) trackSelected = isSelected

                    println(track.toString())

                    items.add(
                        Settings.AudioItem(track.label ?: track.language ?:
                        "Áudio ${i + 1}", track.language ?: "").apply {
                            selected = isSelected
                        }
                    )
                }
            }
        }
        // When the player reports no selected audio track, the first item is marked so the menu
        // always shows one choice.
        if(!trackSelected && items.isNotEmpty()) items.first().selected = true
        Settings.AudioItem.list = items

    }

    /**
     * Rebuilds the subtitle menu with Off first, followed by one item per track in every text
     * group.
     */
    private fun updateSubtitleList() {
        // Certifica que o player está pronto
        if (exoPlayer == null) {
            return
        }

        // Obtém todas as trilhas de texto (legendas)
        val subtitleTracks = mutableListOf<Settings.SubtitleItem>()
        subtitleTracks.add(Settings.SubtitleItem.Off)

        // players
        val currentTracks = exoPlayer!!.currentTracks.groups

        // groupIndex is the position in currentTracks.groups across all types; for example, groups
        // [video, audio, text] give the text tracks groupIndex 2, and the subtitle callback
        // indexes the same list with it.
        currentTracks.forEachIndexed { groupIndex, group ->
            if (group.type == C.TRACK_TYPE_TEXT) {
                for (trackIndex in 0 until group.length) {
                    val format = group.getTrackFormat(trackIndex)
                    subtitleTracks.add(
                        Settings.SubtitleItem.Track(
                            format.label ?: format.language ?: "Legenda ${trackIndex + 1}",
                            trackIndex,
                            groupIndex
                        )
                    )
                }
            }
        }

        // Define a legenda atualmente selecionada
        val selectedGroup = exoPlayer!!.currentTracks.groups
            .find { it.type == C.TRACK_TYPE_TEXT && it.isSelected }

        // Atualiza a seleção no controlador de configurações
        Settings.SubtitleItem.list = subtitleTracks
        Settings.SubtitleItem.list.forEach { it.selected = false }
        // No selected text group means subtitles are off or absent, so Off is marked.
        if (selectedGroup == null) {
            Settings.SubtitleItem.Off.selected = true
            return
        }

        // Only the label of the selected group's first track is compared, and the first item with
        // an equal trackLabel is marked; when no item matches, nothing in the list is selected.
        val format = selectedGroup.getTrackFormat(0)
        Settings.SubtitleItem.list.find { item ->
            item is Settings.SubtitleItem.Track && item.trackLabel == format.label
        }?.selected = true

    }

    @SuppressLint("WrongConstant")
    private fun hideSystemUi(){
        // Draws the layout under the system bars, hides them, and lets a swipe show them for a
        // short time without leaving full screen.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, binding.root).let { controller ->
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /**
     * The first press shows a toast and arms backPress; a second press within 5000 ms closes the
     * player, and after that the next press only arms the flag again.
     */
    private fun onBack(){
        if(backPress) {
            closePlayer()
        }else {
            backPress = true
            Toast.makeText(this, "Aperte novamente para voltar", Toast.LENGTH_SHORT).show()
            // The main thread clears the flag after 5000 ms.
            Handler(Looper.getMainLooper()).postDelayed({ backPress = false }, 5000)
        }
    }

    /**
     * Saves the position 1500 ms before the current one, so playback resumes slightly earlier next
     * time, then releases the player and finishes. For example, leaving at 65,000 ms stores 63,500
     * under data.id, and a position below 1500 ms stores a negative value.
     */
    private fun closePlayer(){
        val dataContent = dataPlayer.getJSONObject("data")
        val timeNow: Long = (exoPlayer?.currentPosition ?: 0)
        val editor = timeSave.edit()

        editor.putLong(dataContent.getString("id"), timeNow-1500)
        editor.apply()
        exoPlayer?.release()
        finish()
    }

    /**
     * Releases the player when the activity is destroyed without passing through closePlayer.
     */
    override fun onDestroy() {
        super.onDestroy()
        exoPlayer?.release()
    }

    /**
     * FIT goes to FILL and FILL goes to ZOOM; ZOOM and any other value go back to FIT.
     */
    private fun getNextResizeMode(current: Int): Int {
        return when (current) {
            AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }
}
