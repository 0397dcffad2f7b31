/*
 * Drives a single MediaPlayer over the tracks of the current Playlist. Start commands and bound
 * callers reach play, which either resumes or calls startTrack. startTrack builds a new player and
 * prepares it asynchronously; onPrepared starts it, and onCompletion advances the playlist or
 * stops. Each state change passes through setState, which copies it into the playlist and
 * broadcasts it. The cache service is bound at creation so startTrack can play a cached file
 * instead of the network address.
 */
package com.mivorio.dev886230.app1022159;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks through MediaPlayer. Screens bind to it to follow and steer playback,
 * and start it with the play, pause, stop, previous and next actions; every change is sent as a
 * local broadcast. A track whose file is in the cache is played from that file.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared or an error; Stopped also covers a track
     * that failed.
     */
    enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev886230.app1022159.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * Offered playlists are handled on the main thread, where onStartCommand and the player
     * callbacks also run.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The running service, so the playlist managers can offer it the playlists they load. */
    private static AudioService instance;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Only setState assigns this.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set when a transient focus loss paused playback, so that regaining focus resumes it;
     * setAutoStart lets callers set it too.
     */
    private boolean autoStart;
    /**
     * Set by startTrack for each track; isStreaming reads it together with currentItem.
     */
    private boolean streaming;
    /**
     * Null until the binding connects and after it drops; startTrack then plays every track from
     * its own uri.
     */
    private AudioCacheService cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder, so the cache service must return one from
            // onBind.
            cache = (AudioCacheService) ((ServiceBinder) service).ref.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /** Where in the next started track playback begins, in milliseconds. */
    int startIndex;

    /** A play request waiting for its playlist to be loaded: the playlist's id and the track. */
    private String awaitedPlaylistId;
    private int awaitedTrackIndex = -1;

    static void onPlaylistLoaded(Playlist loaded) {
        offerPlaylist(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        offerPlaylist(expanded);
    }

    /**
     * Playlist managers call this from their worker threads; a play request waiting for this
     * playlist then plays its track.
     */
    private static void offerPlaylist(final Playlist offered) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A playlist with another id, or one lacking the awaited index, is ignored and the
                // request keeps waiting.
                if ((service != null) && (offered != null) && (service.awaitedPlaylistId != null)
                        && service.awaitedPlaylistId.equals(offered.playlistId) && offered.isValidIndex(service.awaitedTrackIndex)) {
                    int trackIndex = service.awaitedTrackIndex;
                    // The request is cleared before playing, so a second offer of the same
                    // playlist does not restart the track.
                    service.awaitedPlaylistId = null;
                    service.awaitedTrackIndex = -1;
                    service.setPlaylist(offered);
                    service.play(trackIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Set here; onDestroy clears it only while it still refers to this service.
        instance = this;
        // BIND_AUTO_CREATE starts the cache service if needed; the binding lasts until onDestroy
        // unbinds it.
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing, and the service keeps running.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Example: the service holds playlist "a". A request for "b" with a load intent waits
            // for "b" to be offered. A request for "a", or one without a load intent, plays at
            // once in the current playlist.
            if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || !playlistId.equals(playlist.playlistId))) {
                // The track belongs to a playlist this service does not hold: it is played once
                // its manager has loaded it.
                awaitedPlaylistId = playlistId;
                awaitedTrackIndex = trackIndex;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, so no later offer plays this
                    // request.
                    awaitedPlaylistId = null;
                }
            } else {
                play(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // stopSelf ends the service once no client is bound, and onDestroy then unbinds the
            // cache.
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Nothing starts when previous or advance returns false.
            if ((playlist != null) && playlist.previous()) {
                startTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        }
        // START_NOT_STICKY: a service killed by the system is not restarted to repeat a command.
        return START_NOT_STICKY;
    }

    /**
     * Resumes the paused track when it is the one asked for; otherwise starts the track, or the
     * playlist's current one for -1.
     */
    private void play(int trackIndex) {
        if (playlist == null) {
            return;
        }
        // Resumes only when paused with a player held, no other index asked for, and the held
        // track still current. Example: paused at index 2, play(2) or play(-1) resumes, while
        // play(3) starts track 3 afresh.
        if ((state == PlaybackState.Paused) && (player != null)
                && ((trackIndex == -1) || (trackIndex == playlist.getCurrentIndex())) && AudioItem.equalTracks(currentItem, playlist.getCurrent())) {
            requestFocus();
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // An invalid index, -1 included, keeps the current track, or advances to a first one when
        // none is current.
        if (playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        // startTrack returns quietly if the playlist still has no current item.
        startTrack();
    }

    private void startTrack() {
        AudioItem item = playlist.getCurrent();
        if (item == null) {
            return;
        }
        // The old player is released before anything else, so two players never play at once.
        releasePlayer();
        currentItem = item;
        // Listeners hear of the new track and its title before it is prepared; the state broadcast
        // follows.
        broadcastManager.sendBroadcast(broadcast("broadcast.TRACK_CHANGED"));
        broadcastManager.sendBroadcast(broadcast("broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getCurrentTitle()));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Example: an HTTP track not in the cache is streaming and opens its uri; the same track
        // once cached plays from getCachePath and is not streaming.
        boolean cached = (cache != null) && cache.isInCache(item.uri);
        streaming = item.isStream() && !cached;
        try {
            if (item.isAsset()) {
                // Assets are looked up under the playlist folder. Folder music and uri a.mp3 give
                // music/a.mp3, while an empty folder uses the uri alone.
                String path = "".equals(playlist.folder) ? item.uri : (playlist.folder + "/" + item.uri);
                // openFd throws for an asset stored compressed, which reaches fail below as an
                // IOException.
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // MediaPlayer allows the caller to close the descriptor as soon as
                    // setDataSource returns.
                    descriptor.close();
                }
            } else {
                player.setDataSource(cached ? cache.getCachePath(item.uri) : item.uri);
            }
            // The state is Preparing before prepareAsync, so the prepared and error callbacks
            // always find it set.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers IllegalStateException and IllegalArgumentException from
            // setDataSource; toString stands in when there is no message.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A callback from a player that a later startTrack has already replaced is ignored.
        if (mediaPlayer != player) {
            return;
        }
        // startIndex is used once and then reset, so only the first track prepared afterwards
        // seeks.
        if (startIndex > 0) {
            player.seekTo(startIndex);
            startIndex = 0;
        }
        // Focus is requested at every start, so onAudioFocusChange hears of later interruptions.
        requestFocus();
        player.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // Advancing with COMPLETED lets the playlist decide whether another track follows; when
        // none does, stop clears currentItem.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Any error releases the player and leaves it Stopped. Returning true tells MediaPlayer
        // the error is handled, so onCompletion is not also called.
        fail("Playback error " + what + " (" + extra + ")");
        return true;
    }

    /**
     * A short interruption pauses; when it ends, playback resumes if nobody has touched it since.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Example: while playing, a transient loss pauses and sets autoStart, and the later gain
        // resumes if still paused. If playback was resumed in between, the gain does nothing.
        if ((focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) && isPlaying()) {
            pause();
            autoStart = true;
        } else if ((focusChange == AudioManager.AUDIOFOCUS_GAIN) && autoStart && isPaused()) {
            autoStart = false;
            player.start();
            setState(PlaybackState.Playing);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss only pauses; it does not set autoStart.
            pause();
        }
    }

    private void requestFocus() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void fail(String message) {
        // Unlike stop, currentItem is kept and focus is not abandoned, so the failed track stays
        // current.
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastManager.sendBroadcast(broadcast("broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void pause() {
        // Only a playing track pauses; a call while preparing or stopped is ignored.
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Clearing currentItem makes isStreaming false and getCurrentTitle return an empty string.
        currentItem = null;
        setState(PlaybackState.Stopped);
        audioManager.abandonAudioFocus(this);
    }

    private void releasePlayer() {
        if (player != null) {
            // A released player is never used again, which is why the callbacks compare their
            // player with this field.
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the current playlist before listeners hear of it.
            playlist.playbackState = newState;
        }
        // PLAYER_TYPE is always PlayerType.STREAM's ordinal for this service.
        broadcastManager.sendBroadcast(broadcast("broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private static Intent broadcast(String action) {
        // The default category is added so receivers whose filters name CATEGORY_DEFAULT match.
        return new Intent(PREFIX + action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    void seekTo(int position) {
        // Seeking while preparing or stopped is ignored, and nothing is broadcast.
        if ((player != null) && (isPlaying() || isPaused())) {
            player.seekTo(position);
            broadcastManager.sendBroadcast(broadcast("broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    String getCurrentTitle() {
        return (currentItem != null) ? currentItem.title : "";
    }

    PlaybackState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    /** The position in the current track in milliseconds, or -1 when no track is loaded. */
    int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The length of the current track in milliseconds, or -1 when it is not known. */
    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True when no track is playing, paused or being prepared, so a new one may start. */
    boolean isActive() {
        return state == PlaybackState.Stopped;
    }

    /** True when a track is loaded in the player: playing or paused. */
    boolean hasTrack() {
        return (player != null) && (isPlaying() || isPaused());
    }

    /** True while the current track is read over the network: not an asset, a local or a cached file. */
    boolean isStreaming() {
        return (currentItem != null) && streaming;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored when there is no playlist, so the mode is not carried over to one set later.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
