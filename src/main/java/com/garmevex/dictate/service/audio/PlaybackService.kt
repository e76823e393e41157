/*
 * Plays audio as an Android service that is driven by string intent actions sent to
 * onStartCommand. StartPlayback asks the presenter whether playback is allowed and, through
 * StartPlaybackCallback, builds a fresh MediaPlayer and prepares it asynchronously. The other
 * actions (resume, pause, seek, invalidate, stop and metadata queries) act on the player already
 * held in the mediaPlayer field. The MediaPlayer callbacks onPrepared, onCompletion and onError
 * finish each transition: they update the presenter's task status and send local broadcasts whose
 * action is the service class name and whose BroadcastReceiverType extra names the event. The
 * flags isPlaying, isPrepared and isTransitioning are shared by every path, and while a local
 * recording plays a Handler broadcasts the position every 100 ms.
 */
package com.garmevex.dictate.service.audio

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import androidx.annotation.MainThread
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.AppComponentHolder
import com.garmevex.dictate.di.component.PlaybackComponentBuilder
import com.garmevex.dictate.di.module.PlaybackModule
import com.garmevex.dictate.notification.NotificationChannels
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.event.PlayPauseStatus
import com.garmevex.dictate.rules.presenter.PlaybackPresenter
import javax.inject.Inject

/**
 * Background service that plays audio from a local file or a remote URL.
 *
 * Accepts [Intent] actions that move its current state between playing, paused and stopped.
 *
 * Broadcasts events triggered by MediaPlayer locally, such as [PlayPauseStatus] changes,
 * progress updates and errors.
 */
class PlaybackService : Service(), MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener
{
    // Set only by onPrepared and cleared before each new start. SeekTo and FetchPlaybackMetadata
    // read the player's duration only while it is true, because a player that has not finished
    // preparing cannot report its length.
    private var isPrepared: Boolean = false

    // Changed only through setPlayingState, so each change is also broadcast as
    // NotifyPlayingChanged. Pause, stop, invalidate and onDestroy touch the player only while it
    // is true, and resume acts only while it is false.
    private var isPlaying: Boolean = false

    // While true, a new StartPlayback intent is dropped rather than queued. Every path that
    // completes a state change resets it to false.
    private var isTransitioning: Boolean = false

    // Offset in milliseconds that onPrepared seeks to before starting; zero means play from the
    // beginning. Example: a StartPlayback with Progress 15000 begins playback 15 s in once
    // preparation ends.
    private var startPosition: Int = 0

    // Source path or URL handed to the most recent player; invalidatePlayback clears it to null.
    private var currentPath: String? = null

    // The single active player. Each allowed StartPlayback releases the old one before assigning a
    // new one, and onDestroy releases it and sets it to null. Resume reports OnPlaybackInvalidated
    // when this is null.
    private var mediaPlayer: MediaPlayer? = null

    // Created anew in startPositionUpdates and set to null in stopPositionUpdates after its
    // pending tick has been removed.
    private var handler: Handler? = null

    private var positionUpdater: Runnable? = null

    // Read by each position tick to decide whether to post itself again.
    private var isPositionTracking = false

    // True when the current source is not an http path. It is sent as the FromRecorder extra on
    // broadcasts and decides whether position ticks run at all.
    private var isFromRecorder: Boolean = false

    // Exposes the fully qualified class name, which every broadcast uses as its intent action.
    // Receivers must register a filter for this exact string to hear any event.
    companion object
    {
        val className: String
            get()
            {
                return PlaybackService::class.java.name
            }
    }

    // Task being played, taken from the StartPlayback intent and echoed in several broadcasts. The
    // value -1 means no task; completion, error and invalidation restore it.
    private var taskId: Int = -1

    // Filled by the inject call in onCreate. Any access before that call throws, because the
    // property is lateinit.
    @Inject
    lateinit var playbackPresenter: PlaybackPresenter

    // Builds the playback injection component from the app-level component that AppComponentHolder
    // holds for this service. It is built on first access, which happens once in onCreate.
    private val injectorLazy = lazy {
        PlaybackComponentBuilder.builder().appComponent(AppComponentHolder[this].appComponent())
            .module(PlaybackModule())
            .build()
    }

    // Focus changes are not acted upon here.
    private val focusListener = AudioManager.OnAudioFocusChangeListener { }

    // Binding is refused. Clients reach the service only through start intents and hear back only
    // through local broadcasts.
    override fun onBind(intent: Intent?): IBinder?
    {
        return null
    }

    // Returns the service to idle after a player error, then broadcasts OnError with the
    // framework's what and extra codes. Returning true tells MediaPlayer that the error was
    // handled, so onCompletion is not called for the same failure.
    @MainThread
    override fun onError(player: MediaPlayer?, what: Int, extra: Int): Boolean
    {
        this.taskId = -1

        isTransitioning = false

        setPlayingState(false)

        abandonAudioFocus()

        // The presenter's task goes back to INIT, the same status that completion sets, so an
        // error and a finished clip leave the task in the same state.
        playbackPresenter.updateTask(PlayPauseStatus.INIT)

        stopPositionUpdates()

        val errorIntent = Intent(PlaybackService.className).apply {

            putExtra("BroadcastReceiverType", "OnError")
            putExtra("What", what)
            putExtra("Extra", extra)
            putExtra("FromRecorder", isFromRecorder)

        }

        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(errorIntent)

        // Stopping the service leads to onDestroy, which releases the player and invalidates the
        // presenter.
        stopSelf()

        return true
    }

    // Runs the same reset sequence as onError but broadcasts OnFinished without error codes, then
    // stops the service.
    @MainThread
    override fun onCompletion(player: MediaPlayer?)
    {
        this.taskId = -1

        isTransitioning = false

        setPlayingState(false)

        abandonAudioFocus()

        playbackPresenter.updateTask(PlayPauseStatus.INIT)

        stopPositionUpdates()

        val broadcastIntent = Intent(PlaybackService.className).apply {

            putExtra("BroadcastReceiverType", "OnFinished")
            putExtra("FromRecorder", isFromRecorder)
        }

        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(broadcastIntent)

        stopSelf()
    }

    // The foreground notification is set up before injection, and playbackPresenter becomes usable
    // only after the inject call. Every later callback relies on it being set.
    override fun onCreate()
    {
        startForegroundNotification()

        injectorLazy.value.inject(this)
        super.onCreate()
    }

    override fun onDestroy()
    {
        // stop() is called only while playing. release() below always runs and the field is
        // nulled, so a stale player is never reused; the task played goes back to INIT.
        if (isPlaying)
        {
            isTransitioning = false

            setPlayingState(false)

            mediaPlayer?.stop()

            abandonAudioFocus()
        }

        stopPositionUpdates()

        mediaPlayer?.release()

        mediaPlayer = null

        // The presenter is invalidated with an empty callback. stopPlaybackService passes stopSelf
        // here instead, which is not needed once onDestroy is already running.
        playbackPresenter.invalidate { }

        super.onDestroy()
    }

    // Runs when prepareAsync finishes. It seeks to startPosition if that is positive, starts
    // playback, begins position ticks, broadcasts OnPrepared with the duration in milliseconds and
    // the task id, and marks the presenter's task PLAYING. Any exception from these steps is only
    // logged.
    @MainThread
    override fun onPrepared(player: MediaPlayer?)
    {
        // Set before the try block, so duration queries work even if starting the player throws.
        isPrepared = true
        try
        {
            // Uses the mediaPlayer field rather than the callback argument. When the field is
            // null, nothing starts and nothing is broadcast.
            mediaPlayer?.let {
                if (startPosition > 0) it.seekTo(startPosition)
                it.start()

                isTransitioning = false

                setPlayingState(true)

                startPositionUpdates()

                val broadcastIntent = Intent(PlaybackService.className).apply {

                    putExtra("BroadcastReceiverType", "OnPrepared")
                    putExtra("Duration", it.duration)
                    putExtra("taskId", taskId)
                    putExtra("FromRecorder", isFromRecorder)
                }

                // OnPrepared is sent before the presenter is told PLAYING, so receivers learn the
                // duration first.
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(broadcastIntent)

                playbackPresenter.updateTask(PlayPauseStatus.PLAYING)

            }
        } catch (e: Exception)
        {
            LoggerDelegate.emitter?.invoke(e)
        }
    }

    // Dispatches on the intent action; a null intent or an unknown action does nothing.
    // START_NOT_STICKY means the system does not recreate the service after killing it.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        intent?.let {
            when (it.action)
            {
                "StartPlayback"          ->
                {
                    if (isTransitioning) return@let


                    // A missing or null uuid becomes an empty string.
                    val uuid: String = if (!it.hasExtra("uuid")) "" else it.getStringExtra("uuid") ?: ""

                    val absoluteAudioPath: String = it.getStringExtra("AbsoluteAudioPath") ?: ""
                    // The match ignores case, so a path that begins with http or HTTPS counts as
                    // remote. Anything else, including an empty path, is treated as a recorder
                    // file and turns position ticks on.
                    val isWebAudioFile: Boolean = absoluteAudioPath.startsWith("http", ignoreCase = true)
                    isFromRecorder = !isWebAudioFile

                    val forcePlayback: Boolean = it.getBooleanExtra("ForcePlayback", false)

                    // Missing extras default to taskId -1 and Progress 0, so playback starts from
                    // the beginning with no task attached.
                    startPlayback(
                        taskId = it.getIntExtra("taskId", -1),
                        absoluteAudioPath = absoluteAudioPath,
                        uuid = uuid,
                        progress = it.getIntExtra("Progress", 0),
                        forcePlayback = forcePlayback
                    )
                }

                "ResumePlayback"         ->
                {
                    // Resume proceeds only when the presenter allows it or ForcePlayback is set,
                    // and only while nothing is playing. A resume that arrives during playback has
                    // no effect.
                    val forcePlaybackResume: Boolean = it.getBooleanExtra("ForcePlayback", false)
                    // The rest of this branch runs inside the presenter's callback, which reads
                    // extras from the intent captured here.
                    playbackPresenter.checkUserCanPlayback { canPlayback ->
                        when
                        {
                            canPlayback || forcePlaybackResume -> when
                            {
                                !isPlaying ->
                                {
                                    // -1 is never AUDIOFOCUS_REQUEST_GRANTED, so the granted
                                    // branch below runs only after a real request has succeeded.
                                    var audioFocusResult: Int = -1

                                    try
                                    {
                                        val audioManager =
                                            applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                                        audioManager?.let { am ->
                                            audioFocusResult = when
                                            {
                                                // Before Android O the stream-based request is used.
                                                // From O on, an AudioFocusRequest is built with
                                                // media usage and speech content, and it accepts
                                                // delayed gain.
                                                Build.VERSION.SDK_INT < Build.VERSION_CODES.O -> am.requestAudioFocus(
                                                    focusListener,
                                                    AudioManager.STREAM_MUSIC,
                                                    AudioManager.AUDIOFOCUS_GAIN
                                                )

                                                else                                          ->
                                                {
                                                    val playbackAttributes =
                                                        AudioAttributes.Builder()
                                                            .setUsage(AudioAttributes.USAGE_MEDIA)
                                                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                                            .build()
                                                    val focusRequest =
                                                        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                                            .setAudioAttributes(playbackAttributes)
                                                            .setAcceptsDelayedFocusGain(true)
                                                            .setWillPauseWhenDucked(true)
                                                            .setOnAudioFocusChangeListener(focusListener)
                                                            .build()
                                                    am.requestAudioFocus(focusRequest)
                                                }
                                            }
                                        } ?: run {
                                            // Reached only when no AudioManager is available. The
                                            // let block above ends in an assignment, so it yields
                                            // Unit and not null. Playback then resumes without
                                            // requesting focus, seeking first when Progress is
                                            // present and not -1.
                                            var progress = it.getIntExtra("Progress", -1)
                                            mediaPlayer?.let { p ->
                                                if (progress > -1) p.seekTo(progress)
                                                p.start()

                                                playbackPresenter.updateTask(PlayPauseStatus.PLAYING)
                                                isTransitioning = false
                                                setPlayingState(true)
                                                startPositionUpdates()

                                                val broadcastIntent =
                                                    Intent(PlaybackService.className).apply {

                                                        putExtra(
                                                            "BroadcastReceiverType",
                                                            "OnResume"
                                                        )
                                                        putExtra("taskId", taskId)
                                                        putExtra("FromRecorder", isFromRecorder)
                                                    }

                                                LocalBroadcastManager.getInstance(applicationContext)
                                                    .sendBroadcast(broadcastIntent)
                                            } ?: run {
                                                // With no player left to resume, position ticks stop
                                                // and OnPlaybackInvalidated is broadcast.
                                                stopPositionUpdates()

                                                val invalidateIntent =
                                                    Intent(PlaybackService.className).apply {

                                                        putExtra(
                                                            "BroadcastReceiverType",
                                                            "OnPlaybackInvalidated"
                                                        )
                                                        putExtra("FromRecorder", isFromRecorder)
                                                    }

                                                LocalBroadcastManager.getInstance(applicationContext)
                                                    .sendBroadcast(invalidateIntent)
                                            }
                                            // Leaves the presenter callback so that the focus
                                            // check below is not evaluated.
                                            return@checkUserCanPlayback
                                        }

                                        // Only a granted focus request resumes playback here. The
                                        // steps match the no-AudioManager branch: optional seek,
                                        // start, PLAYING status, position ticks and an OnResume
                                        // broadcast.
                                        if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                                        {
                                            var progress: Int = it.getIntExtra("Progress", -1)

                                            mediaPlayer?.let { p ->
                                                if (progress > -1) mediaPlayer?.seekTo(progress)
                                                p.start()

                                                playbackPresenter.updateTask(PlayPauseStatus.PLAYING)
                                                isTransitioning = false
                                                setPlayingState(true)
                                                startPositionUpdates()

                                                val broadcastIntent =
                                                    Intent(PlaybackService.className).apply {

                                                        putExtra(
                                                            "BroadcastReceiverType",
                                                            "OnResume"
                                                        )
                                                        putExtra("taskId", taskId)
                                                        putExtra("FromRecorder", isFromRecorder)
                                                    }

                                                LocalBroadcastManager.getInstance(applicationContext)
                                                    .sendBroadcast(broadcastIntent)
                                            } ?: run {

                                                stopPositionUpdates()

                                                val invalidateIntent =
                                                    Intent(PlaybackService.className).apply {

                                                        putExtra(
                                                            "BroadcastReceiverType",
                                                            "OnPlaybackInvalidated"
                                                        )
                                                        putExtra("FromRecorder", isFromRecorder)
                                                    }

                                                LocalBroadcastManager.getInstance(applicationContext)
                                                    .sendBroadcast(invalidateIntent)
                                            }
                                        }
                                    } catch (e: java.lang.Exception)
                                    {
                                        // Exceptions thrown while requesting focus, or while
                                        // running the resume steps above, are logged first.
                                        LoggerDelegate.emitter?.invoke(e)

                                        // Resume anyway when audio focus could not be requested.
                                        val progress: Int = it.getIntExtra("Progress", -1)

                                        mediaPlayer?.let { p ->
                                            if (progress > -1) p.seekTo(progress)
                                            p.start()

                                            playbackPresenter.updateTask(PlayPauseStatus.PLAYING)
                                            isTransitioning = false
                                            setPlayingState(true)
                                            startPositionUpdates()

                                            val broadcastIntent =
                                                Intent(PlaybackService.className).apply {

                                                    putExtra(
                                                        "BroadcastReceiverType",
                                                        "OnResume"
                                                    )
                                                    putExtra("taskId", taskId)
                                                    putExtra("FromRecorder", isFromRecorder)
                                                }

                                            LocalBroadcastManager.getInstance(applicationContext)
                                                .sendBroadcast(broadcastIntent)
                                        } ?: run {

                                            stopPositionUpdates()

                                            val invalidateIntent =
                                                Intent(PlaybackService.className).apply {

                                                    putExtra(
                                                        "BroadcastReceiverType",
                                                        "OnPlaybackInvalidated"
                                                    )
                                                    putExtra("FromRecorder", isFromRecorder)
                                                }

                                            LocalBroadcastManager.getInstance(applicationContext)
                                                .sendBroadcast(invalidateIntent)
                                        }
                                    }
                                }
                            }

                            else                            ->
                            {

                                // When playback is neither allowed nor forced, ticks stop and
                                // OnPlaybackNotAllowed is broadcast. The player is left untouched.
                                stopPositionUpdates()

                                val notAllowedIntent = Intent(PlaybackService.className).apply {

                                    putExtra("BroadcastReceiverType", "OnPlaybackNotAllowed")
                                    putExtra("FromRecorder", isFromRecorder)
                                }

                                LocalBroadcastManager.getInstance(applicationContext)
                                    .sendBroadcast(notAllowedIntent)
                            }
                        }
                    }
                }

                "PausePlayback"          ->
                {
                    when
                    {
                        isPlaying ->
                        {
                            // If Progress is given, the player seeks there before pausing, and the
                            // position read after the pause is broadcast. Example: Progress 42000
                            // seeks to 42 s, pauses, and OnPaused carries about 42000.
                            val progress: Int = it.getIntExtra("Progress", -1)
                            val broadcastProgress: Int = mediaPlayer?.let { p ->

                                if (progress > -1) p.seekTo(progress)

                                p.pause()

                                val position = p.currentPosition

                                playbackPresenter.updateTask(PlayPauseStatus.PAUSED)
                                isTransitioning = false
                                setPlayingState(false)
                                abandonAudioFocus()
                                position
                            } ?: -1

                            // When the field is null, OnPaused still goes out, with Progress -1.
                            stopPositionUpdates()

                            val broadcastIntent = Intent(PlaybackService.className).apply {

                                putExtra("BroadcastReceiverType", "OnPaused")
                                putExtra("taskId", taskId)
                                putExtra("Progress", broadcastProgress)
                                putExtra("FromRecorder", isFromRecorder)
                            }

                            LocalBroadcastManager.getInstance(applicationContext)
                                .sendBroadcast(broadcastIntent)

                        }
                    }
                    // After any pause request, whether or not something was playing, the service
                    // is stopped unless CanStopService is explicitly false. onDestroy then
                    // releases the player, so a later resume finds no player.
                    if (it.getBooleanExtra("CanStopService", true)) stopSelf()
                }

                "SeekTo"                 ->
                {
                    // Here Progress is a fraction of the whole duration, not milliseconds. The
                    // seek happens only on a prepared player and only for a fraction within 0 to
                    // 1. Example: duration 120000 and fraction 0.25 seek to 30000. A fraction of
                    // 1.2, or an unprepared player, does nothing and sends no broadcast.
                    val isPreparedAndMediaInstance = isPrepared && mediaPlayer != null
                    val totalDuration: Int =
                        if (isPreparedAndMediaInstance) mediaPlayer?.duration ?: -1 else -1
                    val fraction: Float = it.getFloatExtra("Progress", 0f)
                    if (totalDuration != -1 && fraction in 0.0..1.0)
                    {
                        val calculateTime: Int = (totalDuration?.times(fraction))?.toInt() ?: -1

                        mediaPlayer?.seekTo(calculateTime)
                        val broadcastIntent = Intent(PlaybackService.className).apply {
                            putExtra("BroadcastReceiverType", "OnSeekCompleted")
                            putExtra("taskId", taskId)
                            // The Duration extra of OnSeekCompleted carries the target position in
                            // milliseconds, not the clip length.
                            putExtra("Duration", calculateTime)
                            putExtra("FromRecorder", isFromRecorder)
                        }
                        LocalBroadcastManager.getInstance(applicationContext)
                            .sendBroadcast(broadcastIntent)
                    }
                }

                "StopPlaybackService"    ->
                {
                    stopPlaybackService()
                }
                "Invalidate"             ->
                {
                    // invalidatePlayback has already cleared isPlaying, so stopPlaybackService
                    // sends no OnStopped and goes straight to presenter invalidation and stopSelf.
                    invalidatePlayback()
                    stopPlaybackService()
                }
                "FetchPlaybackMetadata"  ->
                {
                    // Answers a status query without changing state. Duration is -1 until the
                    // player is prepared, Progress is -1 when there is no player, and Playing
                    // mirrors isPlaying.
                    val broadcastIntent = Intent(PlaybackService.className).apply {

                        putExtra("BroadcastReceiverType", "OnRealPlaybackMetadataFetch")

                        val duration = if (isPrepared && mediaPlayer != null)
                            mediaPlayer?.duration ?: -1
                        else
                            -1
                        val progress = mediaPlayer?.currentPosition ?: -1

                        putExtra("Duration", duration)
                        putExtra("Progress", progress)
                        putExtra("Playing", isPlaying)
                        putExtra("FromRecorder", isFromRecorder)
                    }
                    LocalBroadcastManager.getInstance(applicationContext)
                        .sendBroadcast(broadcastIntent)
                }
                else                     -> {}
            }
        }

        return START_NOT_STICKY
    }

    // Stops a playing player and broadcasts OnStopped. It then always asks the presenter to
    // invalidate and stops the service from inside that callback. When nothing is playing, only
    // the invalidation and stop happen.
    private fun stopPlaybackService()
    {
        if (isPlaying)
        {
            mediaPlayer?.let { player ->
                player.stop()

                isTransitioning = false

                setPlayingState(false)
                abandonAudioFocus()
            }

            stopPositionUpdates()

            val broadcastIntent = Intent(PlaybackService.className).apply {
                putExtra("BroadcastReceiverType", "OnStopped")
                putExtra("FromRecorder", isFromRecorder)
            }
            LocalBroadcastManager.getInstance(applicationContext)
                .sendBroadcast(broadcastIntent)
        }
        playbackPresenter.invalidate {
            stopSelf()
        }
    }

    // Unlike stopPlaybackService, this also resets the presenter's task to INIT with id -1 and
    // clears currentPath and taskId, and it sends no OnStopped. Nothing changes unless the service
    // is playing and a player exists.
    private fun invalidatePlayback()
    {
        if (isPlaying)
        {
            mediaPlayer?.let { player ->
                player.stop()

                playbackPresenter.updateTask(PlayPauseStatus.INIT)
                playbackPresenter.setTaskId(-1)

                isTransitioning = false

                setPlayingState(false)

                currentPath = null
                taskId = -1

                abandonAudioFocus()
            }
        }
    }

    // Clears isPrepared and position ticks before the permission check, so duration queries return
    // -1 during the check and during preparation. The player work happens in StartPlaybackCallback
    // once the presenter answers.
    @SuppressLint("NewApi")
    private fun startPlayback(
        taskId: Int,
        absoluteAudioPath: String,
        uuid: String,
        progress: Int,
        forcePlayback: Boolean
    )
    {
        isPrepared = false
        stopPositionUpdates()
        playbackPresenter.checkUserCanPlayback(
            callback = StartPlaybackCallback(
                context = this,
                forcePlayback = forcePlayback,
                uuid = uuid,
                absoluteAudioPath = absoluteAudioPath,
                taskId = taskId,
                progress = progress
            )
        )
    }

    // Runs position ticks only for recorder files; for a remote source it just cancels any ticks
    // in progress. Any earlier runnable is removed from the old handler before a new Handler and
    // Runnable replace both, so two tick loops never run side by side.
    private fun startPositionUpdates()
    {
        if (!isFromRecorder)
        {
            stopPositionUpdates()
            return
        }
        positionUpdater?.let { handler?.removeCallbacks(it) }
        // The no-argument Handler binds to the Looper of the calling thread.
        handler = Handler()
        isPositionTracking = true
        // Each tick sends OnCurrentPositionUpdated with the player's current position and then
        // re-posts itself after 100 ms while tracking is on. Example: 3 s of playback produce
        // about 30 broadcasts.
        positionUpdater = Runnable {
            mediaPlayer?.let { player ->
                val currentPos = player.currentPosition
                val intent = Intent(PlaybackService.className).apply {
                    putExtra("BroadcastReceiverType", "OnCurrentPositionUpdated")
                    putExtra("FromRecorder", true)
                    putExtra("Progress", currentPos)
                }
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
            }
            positionUpdater?.let { runnable ->
                if (isPositionTracking) handler?.postDelayed(runnable, 100)
                else stopPositionUpdates()
            }
        }
        // The first tick is posted at once rather than after a delay.
        handler?.post(positionUpdater!!)
    }

    // Removes the pending tick and drops the handler but keeps the runnable; startPositionUpdates
    // builds a new handler for it. If no runnable was ever created, this does nothing.
    private fun stopPositionUpdates()
    {
        positionUpdater?.let {
            handler?.removeCallbacks(it)
            handler = null
        }
    }

    // The broadcast is sent on every call, even when the value has not changed.
    private fun setPlayingState(playing: Boolean)
    {
        isPlaying = playing
        val intent = Intent(PlaybackService.className).apply {
            putExtra("BroadcastReceiverType", "NotifyPlayingChanged")
            putExtra("Playing", playing)
            putExtra("FromRecorder", isFromRecorder)
        }
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    // Releases audio focus the way it was requested: through the listener before Android O, and
    // through an AudioFocusRequest built with the same settings from O on. Failures are only
    // logged, so the reset paths that call this always carry on.
    @SuppressLint("NewApi")
    private fun abandonAudioFocus()
    {
        try
        {
            when
            {
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ->
                {
                    applicationContext.getSystemService(Context.AUDIO_SERVICE)
                        ?.let { service -> (service as? AudioManager)?.abandonAudioFocus(focusListener) }
                }

                else                                          ->
                {
                    val playbackAttributes =
                        android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    val focusRequest =
                        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(playbackAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(focusListener)
                            .build()
                    applicationContext.getSystemService(Context.AUDIO_SERVICE)
                        ?.let { service ->
                            (service as? AudioManager)?.abandonAudioFocusRequest(
                                focusRequest
                            )
                        }
                }
            }
        } catch (e: Exception)
        {
            LoggerDelegate.emitter?.invoke(e)
        }
    }

    // Only on Android O and later does the service enter the foreground. Its notification's tap
    // sends StopPlaybackService back to this service. Below O, the service runs without a
    // notification.
    @SuppressLint("NewApi")
    private fun startForegroundNotification()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            val ctx: Context = applicationContext ?: return
            // The channel is ensured under the same id that the builder below uses, so the
            // notification has an existing channel to post to.
            NotificationChannels.ensureChannel(ctx, "com.garmevex.notifications.upload")
            val title = ctx.getString(R.string.audio_playback_service)
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a
            // tap always delivers a fresh StopPlaybackService intent.
            val stopIntent = PendingIntent.getService(
                ctx, 0,
                Intent(ctx, PlaybackService::class.java)
                    .apply { action = "StopPlaybackService" }, PendingIntent.FLAG_CANCEL_CURRENT
            )

            val builder =
                Notification.Builder(ctx, "com.garmevex.notifications.upload")
                    .setSmallIcon(R.mipmap.status_bar_logo)
                    .setContentTitle(title)
                    .setContentText(ctx.getString(R.string.click_stop_service))
                    .setContentIntent(stopIntent)
                    .setAutoCancel(true)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setColor(
                ContextCompat.getColor(ctx, R.color.colorAccentPrimary)
            )

            val serviceStartedNotification = builder.build()
            serviceStartedNotification.flags = Notification.FLAG_AUTO_CANCEL

            startForeground(4, serviceStartedNotification)
        }
    }

    // Holds one StartPlayback request's values until the presenter answers. It casts its context
    // back to PlaybackService to reach the service's private state, so it must be built with the
    // service itself as the context.
    private class StartPlaybackCallback(
        private val context: Context, private val forcePlayback: Boolean, private val uuid: String,
        private val absoluteAudioPath: String, private val taskId: Int, private val progress: Int
    ) : (Boolean) -> Unit
    {
        override fun invoke(canPlaybackOrFetchFromRemote: Boolean)
        {
            val serviceContext = context as PlaybackService
            when
            {
                // Allowed or forced: the task id, start offset and path are stored before the
                // player is built, so onPrepared and later broadcasts use this request's values.
                canPlaybackOrFetchFromRemote || forcePlayback ->
                {
                    try
                    {
                        serviceContext.isPrepared = false
                        serviceContext.taskId = taskId
                        serviceContext.playbackPresenter.setTaskId(taskId)
                        serviceContext.startPosition = progress
                        serviceContext.currentPath = absoluteAudioPath

                        // The old player is released before the replacement is assigned, so at
                        // most one player holds resources at a time.
                        serviceContext.mediaPlayer?.release()
                        // Listeners are attached before prepareAsync so that onPrepared and
                        // onError cannot be missed. The new player is in the field first: if
                        // setDataSource throws, the exception is logged, nothing plays and the
                        // new player stays unprepared until it is released.
                        serviceContext.mediaPlayer = MediaPlayer()
                        serviceContext.mediaPlayer?.apply {
                            setOnPreparedListener(serviceContext)
                            setOnErrorListener(serviceContext)
                            setOnCompletionListener(serviceContext)
                            setDataSource(absoluteAudioPath)
                            prepareAsync()
                        }
                    } catch (e: Exception)
                    {
                        // A failure while building or preparing the player marks the service not
                        // playing and broadcasts NotifyPlayingChanged; no OnError is sent for this
                        // case.
                        serviceContext.setPlayingState(false)
                        LoggerDelegate.emitter?.invoke(e)
                    }
                }
                else                                      ->
                {
                    // When playback is refused, ticks stop and OnPlaybackNotAllowed is broadcast.
                    // Any existing player is left as it is.
                    serviceContext.stopPositionUpdates()

                    val notAllowedIntent = Intent(PlaybackService.className).apply {

                        putExtra("BroadcastReceiverType", "OnPlaybackNotAllowed")
                        putExtra("FromRecorder", serviceContext.isFromRecorder)
                    }

                    LocalBroadcastManager.getInstance(serviceContext.applicationContext)
                        .sendBroadcast(notAllowedIntent)
                }
            }
        }
    }
}
