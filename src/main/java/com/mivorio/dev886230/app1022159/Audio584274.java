/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and hands playback to a bound AudioService and download state to a bound
 * AudioCacheService. The list is built straight from resource arrays, or, when those need
 * expanding, by Audio584274_PlaylistManager. That manager is driven by LOAD, EXPAND and SAVE
 * intents and answers with local broadcasts, which PlaylistManagerReceiver handles.
 * AudioServiceReceiver copies playback broadcasts onto the controls. Bindings and receivers are
 * set up in onStart and released in onStop, and the playlist, audioService and statusText fields
 * are shared by all these paths.
 */
package com.mivorio.dev886230.app1022159;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio584274 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Static, so every instance shares one helper; isParentReachable uses it to check with the
     * "material" argument.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    private static boolean enabledFlag = true;
    /**
     * The value -1 means not yet resolved. onCreate replaces it from
     * ResourceUtils.getDefaultColor, and both share paths pass it to ResourceUtils.getDefaultName
     * to build the fallback text.
     */
    int defaultColor = -1;
    /**
     * These four flags decide which sound and share entries onTrackContextMenu adds, and
     * onContextItemSelected checks the same flag again before acting on an entry.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu instead of
     * pinning it.
     */
    private boolean shareMenuEnabled = true;

    // Toggles the current time view on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTime, so it can still be null on an
            // early tick. blinkVisible starts false, so the first tick of a run hides the time and
            // the next one shows it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Registered in onStart for the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
     * TRACK_CHANGED and ERROR actions, and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a playlist other than this activity's one are ignored here, so a
            // track started from another screen does not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            AudioService.PlaybackState state;
            if ("com.mivorio.dev886230.app1022159.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.STATE");
                intent.getIntExtra("com.mivorio.dev886230.app1022159.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the extra is missing or holds a name the enum does not
                // have, so the sender must put PlaybackState names into this extra.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and rewinds the bar and
                    // time to zero before the first position update arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The title is cleared only when it holds something other than the no_track
                    // placeholder, so the placeholder stays on screen after a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi reads duration and position again and restarts the
                    // once-per-second progressUpdater, which stops itself while nothing plays.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused leaves the position as it is and starts the blinking time display;
                    // the other three states stop it with resetBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change rebinds all rows, so each row can redraw against the
                // service's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev886230.app1022159.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the bar maximum, which
                    // refreshPlaybackUi sets from audioService.getDuration().
                    int position = intent.getIntExtra("com.mivorio.dev886230.app1022159.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev886230.app1022159.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.NOW_PLAYING_TEXT");
                // An empty or null text becomes the no_track placeholder. A real text is replaced
                // by an empty one only when the service is stopped and a title other than the
                // placeholder is shown.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            // Stopped while a track title is shown: clear the title.
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev886230.app1022159.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev886230.app1022159.broadcast.ERROR".equals(action)) {
                // The error text takes the place of the track title; a null message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the results of the requests sent by loadPlaylist, startPlaylistExpand and
     * savePlaylist, and puts the playlist the manager now holds into this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev886230.app1022159.Audio584274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because sameAs must compare against the
                // list shown until now. A service without any playlist also counts as playing it,
                // so it is given the new list.
                boolean playlistPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().sameAs(playlist)));
                // The modes are read from preferences before the swap, so the user's current
                // repeat and shuffle choices overwrite those on the list the manager returns.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio584274_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Before the adapter shows the new list, syncServicePlaylist copies the
                    // service's current track index and playback state into it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // The list just loaded is written back through the manager under the same file
                    // name.
                    savePlaylist();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        // Each time the service is handed a playlist in this class, startIndex is
                        // also set back to 0.
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev886230.app1022159.Audio584274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no playlist was loaded, the list is rebuilt from
                // the resource arrays; the result arrives later as PLAYLIST_EXPANDED.
                startPlaylistExpand();
            } else if ("com.mivorio.dev886230.app1022159.Audio584274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as for a loaded list, but without saving, since
                // startPlaylistExpand already asks the manager to save after expanding, and
                // without refreshing the playback controls.
                boolean playlistPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().sameAs(playlist)));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio584274_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner is collapsed whether or not the manager produced a playlist.
                hideRefreshItem();
            } else if (!"com.mivorio.dev886230.app1022159.Audio584274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev886230.app1022159.Audio584274.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name. Of the error statuses, only
                // ERROR_EXPANDING changes the screen, by collapsing the refresh spinner that
                // startPlaylistExpand showed.
                String statusName = intent.getStringExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev886230.app1022159.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev886230.app1022159.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Other methods
     * compare it with the no_track placeholder to decide whether to overwrite it, and it is saved
     * under "StatusText".
     */
    private String statusText;

    /**
     * Builds the share text for a track. A title with details becomes, for example, "Song (Artist,
     * Album, 1999)"; with only album and year it becomes "Song (Album, 1999)". Streams get a space
     * and their uri appended. Without a title the uri alone is used. The result is always passed
     * through the listening_to format string.
     */
    private String buildListeningText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = (title + " (");
                    if (hasArtist) {
                        details = (details + artist);
                        if (hasAlbum) {
                            details = (details + ", " + album);
                        }
                        if (hasYear) {
                            details = (details + ", " + year);
                        }
                    } else {
                        if (hasAlbum) {
                            details = (details + album);
                            if (hasYear) {
                                details = (details + ", " + year);
                            }
                        } else {
                            if (hasYear) {
                                details = (details + year);
                            }
                        }
                    }
                    // The closing parenthesis ends whichever combination of details was added
                    // above.
                    title = (details + ")");
                }
                trackText = item.isStream() ? (((title.length() > 0) ? (title + " ") : (title)) + item.uri) : (title);
            } else {
                // A track without a title falls back to its uri; with neither, trackText stays
                // empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Set while the track info dialog is on screen and cleared by its OK and cancel handlers;
     * saved in instance state so a recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's scroll view. It is captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. onPrepareDialog hides the heading, divider and text of
     * any field that is null or empty, and all six are kept across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;

    /**
     * Track whose info is being fetched. showDialog(DIALOG_GETTING_TRACK_INFO) reads it in
     * onPrepareDialog to start the fetch. It is saved as "GettingTrackInfo", so a pending fetch
     * survives recreation.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch task; the progress dialog's cancel handler and onDestroy cancel it with
     * interruption.
     */
    ProgressTaskHolder metadataTask;
    /**
     * Uri of the last stream whose page was fetched. isNewHtml compares against it, and a stream
     * equal to it is shown with empty metadata instead of being fetched again.
     */
    volatile String lastHtml;

    /**
     * A null uri never counts as new, so no fetch starts for a live item without a uri.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null) && (!uri.equals(lastHtml));
    }

    /**
     * The metadata is compared by reference with ShoutcastMetadata.empty(), so only that exact
     * instance, or null, takes the plain branch. Artist, album and year are cleared, so the dialog
     * for a live item shows only title, metadata block and description.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcastText;
        if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is placed after a blank line, for example "Station", blank
            // line, "Artist - Song"; otherwise the item title is used alone.
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (item.title + lineSeparator + lineSeparator + metadata.getSongTitle()) : (item.title);
            // A status other than 0 reads as online. The five strings are joined with the platform
            // line separator, one value per line.
            shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a fetch callback, so the dialog work is posted to handler, which was
     * created with the activity on the main thread. The task and pending track are cleared first,
     * so a recreated activity does not start the fetch again.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setShoutcastTrackInfo(item, metadata);
                    // New info always opens scrolled to the top, unlike a restored dialog, which
                    // keeps trackInfoScrollY.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the resource arrays must be expanded through the manager. onStop and onRestart
     * only save or reload through the manager while it is set.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu; onCreateOptionsMenu removes the action when
     * this is false.
     */
    private boolean needRefresh;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again on each
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem track = playlist.get(trackIndex);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            // Track info is offered only when the index yields a track; otherwise a generic header
            // is shown.
            menu.add(MENU_GROUP_TRACK_INFO, trackIndex, MENU_ORDER_FIRST, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            // A ringtone entry is offered only on devices that report a phone type.
            if (hasPhone()) {
                menu.add(MENU_GROUP_RINGTONE, trackIndex, MENU_ORDER_FIRST, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, trackIndex, MENU_ORDER_FIRST, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, trackIndex, MENU_ORDER_FIRST, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, trackIndex, MENU_ORDER_FIRST, R.string.audio_context_menu_share);
        }
        menu.add(MENU_GROUP_PLAY_TRACK, trackIndex, MENU_ORDER_FIRST, R.string.audio_context_menu_play_track);
        menu.add(MENU_GROUP_GOTO_CURRENT_TRACK, trackIndex, MENU_ORDER_FIRST, R.string.audio_context_menu_goto_current_track);
        menu.add(MENU_GROUP_PAUSE_TRACK, trackIndex, MENU_ORDER_FIRST, R.string.audio_context_menu_pause_track);
        menu.add(MENU_GROUP_STOP_TRACK, trackIndex, MENU_ORDER_FIRST, R.string.audio_context_menu_stop_track);
        menu.add(MENU_GROUP_RESTART_TRACK, trackIndex, MENU_ORDER_FIRST, R.string.audio_context_menu_restart_track);
        menu.add(MENU_GROUP_ADD_TO_CACHE, trackIndex, MENU_ORDER_FIRST, R.string.audio_context_menu_add_to_cache);
        menu.add(MENU_GROUP_DOWNLOAD_FILE, trackIndex, MENU_ORDER_FIRST, R.string.audio_context_menu_download);
        menu.add(MENU_GROUP_REMOVE_FROM_CACHE, trackIndex, MENU_ORDER_FIRST, R.string.audio_context_menu_remove_from_cache);
        menu.add(MENU_GROUP_DELETE_FILE, trackIndex, MENU_ORDER_FIRST, R.string.audio_context_menu_delete_file);
    }

    /**
     * Hold the sound request while permission prompts are open. -1 means nothing pending.
     * pendingType is also used as the runtime permission request code, so it must be one of the
     * REQUEST_CODE_ constants.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Each sound request code equals its menu group, so the group id from the context menu can be
     * passed straight to setSoundWithPermission and come back through onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int MENU_GROUP_RINGTONE = REQUEST_CODE_RINGTONE;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = REQUEST_CODE_NOTIFICATION_SOUND;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    private static final int MENU_GROUP_ALARM_SOUND = REQUEST_CODE_ALARM_SOUND;
    private static final int MENU_GROUP_SHARE = 4;

    /**
     * Request code for the system write-settings screen; it is kept apart from the values 1 to 3
     * so onActivityResult and onRequestPermissionsResult cannot mistake one for the other.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The group ids only need to differ from each other and from the sound groups, because
     * onContextItemSelected switches on them.
     */
    private static final int MENU_GROUP_ADD_TO_CACHE = 11;
    private static final int MENU_GROUP_DOWNLOAD_FILE = 12;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 13;
    private static final int MENU_GROUP_GOTO_CURRENT_TRACK = 14;
    private static final int MENU_GROUP_PLAY_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESTART_TRACK = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_ORDER_FIRST = 0;

    /**
     * Checks run in this order: external storage mounted, playlist present, track found, not a
     * live stream, and for ringtones a phone present. Each failure shows its own toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
     * reports back through the broadcasts SetRingtoneReceiver is registered for.
     */
    private void setAsRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.get(trackIndex);
                }
                if (track != null) {
                    if (track.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev886230.app1022159.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev886230.app1022159.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev886230.app1022159.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * Without a TelephonyManager the device is treated as having a phone, so the ringtone entry is
     * still offered.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    /**
     * The current index is set on the local list first, so even if playback cannot start, the list
     * cursor moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // A track is played only when the adapter has an item at the index and the service is
        // connected; otherwise the method ends after moving the cursor.
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // The index travels in the PLAY intent's TRACK_INDEX extra; setAutoStart(false) and
            // startIndex 0 are set before the intent is sent.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev886230.app1022159.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // Clearing titleView makes refreshPlaybackUi rewrite the title from the service,
            // because that branch runs when titleView is null.
            titleView = null;

            // bindRequested is raised before binding, so onStart does not bind a second time. When
            // already bound, the controls are refreshed at once; otherwise onServiceConnected
            // refreshes them.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView titleView;

    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * bindRequested is true from the bindService call until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Shared by onStart and playTrack, which are the only places here that call bindService with
     * it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The service comes from the binder's ref field; the result may be null, and later
            // steps check for that.
            audioService = (AudioService)binder.ref.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }
            // When the service already holds a non-empty list that is the same as this one, the
            // activity takes over the service's instance, so both share one current index. An
            // empty or missing service list is replaced by this activity's list instead.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.sameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A track index from the launching intent is played once and then cleared;
                // autoPlayPending starts playback from track 0 when no index was given.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The mode icons are redrawn on every connect, even when no playlist exists yet.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService stays set until onDestroy, and a reconnect
            // replaces it.
            serviceBound = false;
        }
    };

    /**
     * A single Toast is reused, so quick taps on the mode buttons replace its text instead of
     * queuing new toasts.
     */
    private Toast toast = null;

    /**
     * Starting colours for the control tints; applyTheme in onCreate and onToolbarSwatchReady
     * replace them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Next visibility the blink tick applies; resetBlink shows the view but leaves this flag as it
     * is.
     */
    private boolean blinkVisible = false;

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Playlist shown by this activity. It is built in onCreate or replaced by manager results, and
     * it can become the same instance the service holds after onServiceConnected.
     */
    private Playlist playlist;

    /**
     * The cache interface handed to the adapter; it is null until the cache service connects and
     * again after it disconnects.
     */
    private AudioCacheApi audioCacheApi;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Bound in onStart and unbound in onStop; each connect starts a new CacheSyncTask against the
     * current list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.ref.get();
            cacheBound = true;
            // setCurrentFile and loadForMerge run before the adapter or the sync task read the
            // cache, so both see the merged records.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadForMerge("Audio584274_cache.dat");
            audioCacheApi = audioCacheService;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheApi);
            }
            // The task keeps a reference to this activity through its field; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio584274.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService is kept after a disconnect, so cacheFileExists and the context
            // menu actions can still use it until the next connect.
            cacheBound = false;
            audioCacheApi = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created when the activity object is built on the main thread, so runnables posted from fetch
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Runs once a second while the service plays: it moves the bar and time text, then posts
     * itself again through the seek bar. It stops after the first run in which isPlaying() is
     * false, or when audioService or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable(){
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service knows no position yet; the time then reads
                // "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                boolean playing = audioService.isPlaying();
                if (playing) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }};

    /**
     * True only when the service is connected, a local list exists and the service holds the same
     * list by sameAs.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.sameAs(audioService.getPlaylist()));
    }

    /**
     * The stored name must be a RepeatMode constant, because valueOf throws on anything else. With
     * nothing stored the result is OFF. The playlist, service and OFF fallbacks apply only when no
     * preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            String settingName = "REPEAT_MODE";
            String defaultValue = Playlist.RepeatMode.OFF.name();
            mode = Playlist.RepeatMode.valueOf(preferences.getString(settingName, defaultValue));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, under the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            String settingName = "PLAYLIST_MODE";
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(settingName, defaultValue));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Request to start from track 0 once the list and service are both ready; onCreate clears it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" extra; -1 means none. It is consumed by
     * refreshPlaylistAdapter or onServiceConnected, whichever finds both list and service first.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio584274_activity_title);

        ViewStub musicControlsView = findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            // NO_ID lets the inflated controls keep the id from their layout rather than receive a
            // new one.
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            View inflatedControls = musicControlsView.inflate();
            if (inflatedControls == null) {
                // If inflation returns nothing, the stub is hidden so it takes no space.
                musicControlsView.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }

        final ImageButton repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        // The recycler view must exist in the layout; later methods call recyclerView.getAdapter()
        // without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ResourceUtils.getDefaultColor(this);
        }

        boolean gettingTrackInfo;
        // Restored before the playlist decision below, because a dialog on screen or a pending
        // fetch changes the max age passed to loadPlaylist.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Starts as showingTrackInfo and becomes true if a pending track was saved, so either
            // condition makes loadPlaylist get 0 instead of a day.
            gettingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title text is written back to the view at once, before any broadcast or service
            // connect updates it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // update menu item icon to reflect saved progress state
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Restoring these two skips the resource check below when the manager is still busy.
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Only the auto-play index is used; autoPlayPending is cleared here for every launch.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is requested from it, and any other list is
        // built synchronously from the four resource arrays. When it is busy, its broadcast will
        // deliver the list later.
        if (!Audio584274_PlaylistManager.isLoadingOrExpanding(this)) {
            // Here, we can safely handle playlist loading without any spawned background tasks
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio584274_track_types, R.array.Audio584274_track_files);
            if (playlistExpandable) {
                // need to expand first
                needRefresh = true;
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                // The key and playlistId match those in startPlaylistExpand, so lists from both
                // paths are built with the same key and the class name as id.
                builder.key = "Audio584274/playlist_1022159_886230_584274";
                builder = builder.withResources(this, R.array.Audio584274_track_files, R.array.Audio584274_track_titles, R.array.Audio584274_track_descriptions, R.array.Audio584274_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandability flags are computed here; after recreation they
            // were restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio584274_track_types, R.array.Audio584274_track_files);
                needRefresh = playlistExpandable;
            }
            // While the manager is expanding, the refresh spinner is requested; it appears once
            // the menu exists.
            if (Audio584274_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdsHelper.loadInto(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 derives the tint colours from the toolbar theme attribute instead of a
        // palette swatch.
        applyTheme(-1);
    }

    /**
     * The intent carries only the file name, so the list is first placed in the manager's static
     * current-playlist slot, which the save reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev886230.app1022159.Audio584274.PlaylistManager.action.SAVE", null, this, Audio584274_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.FILENAME", "Audio584274_playlist.json");
        Audio584274_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The max age is passed through unchanged; onCreate uses a day, or 0 while track info is shown
     * or pending, and onRestart uses a day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev886230.app1022159.Audio584274.PlaylistManager.action.LOAD", null, this, Audio584274_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.FILENAME", "Audio584274_playlist.json");
        intent.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter the first time, passing this activity as context, click listener and
     * context-menu listener, and later swaps the list into the existing adapter. It then scrolls
     * to the position saved under "listIndex" and handles any pending auto-play.
     */
    void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio584274));
            ((PlaylistAdapter)recyclerView.getAdapter()).setCache(audioCacheApi);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // This is the per-activity preferences file, separate from the shared file returned by
        // getPreferences() with no arguments, which holds the modes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int defaultListIndex = 0;
            int firstVisibleIndex = preferences.getInt("listIndex", defaultListIndex);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            // Auto-play runs only if the service is active, or paused on a different list. For
            // example, when the service is paused on this same list, the index is consumed without
            // restarting, and the paused track stays.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.sameAs(audioService.getPlaylist());
                boolean shouldStartPlayback = audioService.isActive() || (audioService.isPaused() && (!isSamePlaylist));
                if (shouldStartPlayback) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns here, and autoPlayPending stays
                // false.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.sameAs(audioService.getPlaylist());
                boolean shouldStartPlayback = audioService.isActive() || (audioService.isPaused() && (!isSamePlaylist));
                if (shouldStartPlayback) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared preferences file that holds REPEAT_MODE and PLAYLIST_MODE; it is not the per-activity
     * file used for the list position.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.mivorio.dev886230.app1022159.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Called from onPause and before a manual refresh. It stores the first fully visible row, the
     * playback state name and the current track index, using a synchronous commit.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example when the list is empty or no row fits fully on screen, is
            // stored as row 0.
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon; when sharing is disabled the
        // item is removed entirely.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only while a refresh action is needed. A spinner requested before
        // the menu existed, recorded in progressRunning, is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" argument.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio584274_activity_title);
    }

    /**
     * Override to provide specific content view layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdsHelper.loadInto(this, adLayout);
    }

    /**
     * The fetch task is cancelled and the service reference dropped before the superclass
     * teardown; the blink timer is stopped so it no longer changes the time view.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position and playback state are saved on every pause, not only when the activity is
     * finishing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        // The list position is saved before the expand, so the adapter can scroll back to it when
        // the new list arrives.
        if (id == R.id.refresh) {
            savePlaylistState();
            startPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.repeat_mode_off) {
            // Repeat changes from the menu need a local list; without one the item goes to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.stop) {
            // Stop goes to the service as an intent with its stop action, like the stop button.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.share) {
            // While the service has a track, its title is preferred, and a stream uri is appended.
            // Otherwise the local list's current item is used, and the default name from
            // ResourceUtils is the last fallback.
            String trackText = "";
            if ((audioService != null) && (audioService.hasTrack())) {
                String title = audioService.getCurrentTitle();
                // The no_track placeholder is not shared as a title.
                if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                    trackText = getString(R.string.listening_to, title);
                }
                AudioItem currentTrack = audioService.getCurrentItem();
                if ((currentTrack != null) && currentTrack.isStream()) {
                    if (trackText.length() > 0) {
                        trackText = (trackText + " ");
                    }
                    trackText = (trackText + currentTrack.uri);
                }
            } else {
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentTrack = playlist.getCurrent();
                    trackText = buildListeningText(currentTrack);
                }
            }
            String shareText = (trackText.length() == 0) ? (getString(R.string.listening_to, ResourceUtils.getDefaultName(this, defaultColor))) : (trackText);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
        } else if (id == R.id.goto_current_track) {
            // This menu item only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
            handled = false;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Order: service, local list, icon, then the stored preference. The enum name is stored, so
     * getRepeatMode can read it back with valueOf. The toast appears only for a non-empty message,
     * which only the on-screen button passes.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The local list is shuffled when shuffling is switched on. The service list is shuffled on
     * its own only when its content differs from the local list, so a list the service shares with
     * this activity is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // For example, after onServiceConnected the two may be one object; hasSameContent then
            // holds and no second shuffle happens.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameContent(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when started is true and the service
     * plays this activity's list, play in every other case.
     */
    private void updatePlayPauseButtons(boolean started) {
        boolean showingPause = started && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from PodcastPreferences at each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags keep a second bind from starting while a first one is still pending or
        // connected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev886230.app1022159.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev886230.app1022159.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not yet connected; cacheBound is set only in
        // onServiceConnected.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev886230.app1022159.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1022159.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev886230.app1022159.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev886230.app1022159.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev886230.app1022159.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev886230.app1022159.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1022159.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev886230.app1022159.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1022159.Audio584274.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev886230.app1022159.Audio584274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev886230.app1022159.Audio584274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev886230.app1022159.Audio584274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev886230.app1022159.Audio584274.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed even before the service connects, which shows the no-track
        // state until onServiceConnected refreshes them again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio584274_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, so it stops before its
        // reference becomes stale.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding, also of a bind still waiting for its connection, resets both flags so that
        // onStart can bind again. audioService is kept until onDestroy.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again by setTrackTitle and refreshPlaybackUi after the next
        // start.
        titleView = null;
        seekBar = null;

        // The spinner is collapsed, so a restart shows it again only if a new expand is started.
        hideRefreshItem();
    }

    private CacheSyncTask cacheSyncTask;

    private int lastRotation = -1;

    /**
     * When the manager's status is EXPANDED, the list is expanded again; when it is SAVED, the
     * saved file is loaded with a one-day max age. Other statuses change nothing, and the ad
     * refresh runs only for expandable lists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdsHelper.refresh();

            PlaylistStatus status = Audio584274_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The seek bar is looked up on every call; without one in the layout the method does nothing.
     * It runs from onStart, service connects, manager results, playTrack and Playing broadcasts.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        boolean showingPause = (audioService != null) && isPlayingCurrentPlaylist();
        if (showingPause) {

            seekBar.setEnabled(true);

            // The bar maximum is the service's duration. Without a track the bar is enabled but
            // set back to zero.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is rewritten only when the view has not been looked up yet, or the
                // stored text is missing or the placeholder, so an error or stream text already
                // shown is kept.
                if (titleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getCurrentTitle());
                }

                int position = audioService.getPosition();
                String minutesSeconds;
                // -1 means no position yet, shown as "0:00"; a duration of -1 is shown the same
                // way.
                if (position != -1) {
                    seekBar.setProgress(position);
                    minutesSeconds = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    minutesSeconds = "0:00";
                }
                setCurrentTime(minutesSeconds);

                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    minutesSeconds = TimeFormatter.format(totalTime);
                } else {
                    minutesSeconds = "0:00";
                }
                setTotalTime(minutesSeconds);

                boolean playing = audioService.isPlaying();
                // The updater is posted only while playing; each call to this method posts another
                // one.
                if (playing) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is set again on each refresh. A user drag moves playback only while the
            // service plays this list, but the time text follows the thumb in both cases.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String displayedText = TimeFormatter.format(progress);
                        setCurrentTime(displayedText);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // With no connected service or another list playing, all controls go back to zero and
            // the no-track title, and every row is rebound.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The seek bar is looked up again if onStop cleared it; the total time stays as it is.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Records the request, then checks the storage permission. If it is missing, the rationale
     * dialog is shown first when the platform asks for one; otherwise permission is requested
     * directly, with the type as request code. The result then continues in
     * onRequestPermissionsResult. With permission already granted, the type is mapped to a
     * RingtoneManager constant and the pending fields are cleared.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingType = type;
        pendingIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String messageText = getString(R.string.file_save_permission_request);
                showConfirmDialog(messageText, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            // pendingType is used as request code, so the result comes back under
                            // REQUEST_CODE_RINGTONE, NOTIFICATION_SOUND or ALARM_SOUND.
                            ActivityCompat.requestPermissions(Audio584274.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                        } else {
                            // The negative button shares this listener, so any button other than
                            // OK discards the pending request.
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
            return;
        }
        switch (type) {
            case REQUEST_CODE_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_ALARM_SOUND:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Below Android M the write-settings check does not apply and the method returns true.
     */
    private boolean canWriteSettings() {
        boolean writeSettingsAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettingsAllowed = Settings.System.canWrite(this);
        }
        return writeSettingsAllowed;
    }

    /**
     * Explains the need first, then opens the system screen for changing this package's
     * write-settings permission. The answer comes to onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        String messageText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(messageText, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev886230.app1022159"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons; it tells them apart by the button argument it receives.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this))
            .setMessage(messageText)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    // pendingIndex was stored by setSoundWithPermission before the request, so the
                    // same track is used once permission is granted.
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Unknown request codes go to the superclass, but the pending fields are still
                // cleared below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                // The settings screen's result code is not used; canWriteSettings is checked again
                // instead. If allowed, the request continues with the storage check in
                // setSoundWithPermission, which can prompt once more.
                if (canWriteSettings()) {
                    if ((pendingType != -1) && (pendingIndex != -1)) {
                        setSoundWithPermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private MenuItem refreshItem;

    /**
     * If the menu item exists, it is expanded now and the flag cleared. Otherwise progressRunning
     * records the request, so onCreateOptionsMenu can expand the item when the menu is built.
     */
    void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Clears the pending flag as well, so a later menu build does not show a stale spinner.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void setTrackTitle(String message) {
        // The text is stored before the view lookup, so it is saved and compared even when the
        // layout has no title view.
        statusText = message;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * The view is found once and cached; before the layout has it, calls only try the lookup
     * again.
     */
    private void setCurrentTime(String minutesSeconds) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(minutesSeconds);
        }
    }

    private void setTotalTime(String minutesSeconds) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(minutesSeconds);
        }
    }

    /**
     * Started for the Paused state, both from broadcasts and after manager results or service
     * connects.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    void resetBlink() {
        // Only when the time view has been found is the timer stopped and the view shown;
        // otherwise the timer keeps running.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the modes stored in preferences, not the fields of the current list.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * SEQUENTIAL puts back the plain drawable with the inactive tint; SHUFFLE keeps the current
     * drawable and tints it active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int tintColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    break;
                case SHUFFLE:
                    tintColor = activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat drawable, ONE_TRACK the repeat-one drawable. OFF is
     * tinted inactive, the other two active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int tintColor;
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tintColor = activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch of -1 takes the colour from the toolbar theme style. If the theme has no such
     * style, activeColor keeps its previous value. inactiveColor starts equal to activeColor and
     * is replaced by the theme's secondary colour when a style exists. Transport buttons, title
     * and times get the active colour; the shuffle and repeat indicators get the inactive one.
     */
    private void applyTheme(int swatchColor) {
        if (swatchColor == -1) {
            int barStyle = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
            if (barStyle != 0) {
                swatchColor = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, barStyle));
                activeColor = swatchColor;
            }
        } else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;
        int barStyle = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
        if (barStyle != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, barStyle), activeColor);
        }

        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView timeCurrentText = findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(activeColor);
        }

        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalText = findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchBgColor) {
        // A real swatch colours the controls background. The separate background swatch is passed
        // to applyTheme, which falls back to the theme when it is -1.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyTheme(swatchBgColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int buttonId = view.getId();
        // Play gives the service the local list and starts it at the list's current index, or at 0
        // when there is no list.
        if (buttonId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev886230.app1022159.extra.TRACK_INDEX", (playlist != null) ? (playlist.getCurrentIndex()) : (0));
                startIntent.putExtra("com.mivorio.dev886230.app1022159.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (buttonId == R.id.prev) {
            // When the service plays this list, previous and next are sent to it. Otherwise only
            // the local cursor moves and the rows are redrawn; no playback starts.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
            // toast for each.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Empty messages are ignored, so setRepeatMode and setShuffleMode called from the menu, with a
     * null message, show no toast.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * False when the cache service is not connected or the path is empty; otherwise the service
     * turns the cache path into a file path and the file's existence decides.
     */
    private boolean cacheFileExists(String cachePath) {
        return (audioCacheService != null) && (cachePath != null) && (cachePath.length() > 0) && (new File(audioCacheService.getCachePath(cachePath))).exists();
    }

    // Copies the playback position of the service playlist into the given playlist
    // and hands it over to the audio service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a connected service or a new list. When the service has no list,
        // the new one is only handed over, without index or state.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Index copying happens only when the service list no longer matches the current
                // local list but is the same list as the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service list's own index is kept only if it still points at the
                    // service's current item. Otherwise that item is searched in the new list,
                    // first as an item and then by uri. For example, a current track moved from
                    // row 3 to row 5 in the reloaded list gives index 5.
                    if ((currentIndex == -1) || !AudioItem.equalTracks(servicePlaylist.get(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own index as it is.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service has a list, even when no index
                // was copied.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Matches cache records to files on disk and to what the service plays, off the main thread,
     * reading the activity's fields through activity. onPostExecute rebinds the list once if any
     * record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio584274 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean listChanged = false;

            // Nothing is checked without a local list and a connected cache service, and the
            // result is then false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both network permissions are read once per run and used for every track.
                boolean cachePopulationEnabled = NetworkChecker.isCachingAllowed();
                boolean tapToQueueDownloadEnabled = NetworkChecker.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean serviceIsUsingPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in for the
                    // current track, so no row counts as current.
                    AudioItem playingItem = serviceIsUsingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String serializedUri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(playingItem);

                            if (activity.audioCacheService.isTracked(serializedUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(serializedUri);
                                // A downloaded flag without an existing file, or with caching not
                                // allowed, is cleared. A DOWNLOADED state without the flag gets
                                // the flag when the file exists; otherwise it goes back to NONE.
                                if (cacheItem.downloadedFlag) {
                                    if (!(cachePopulationEnabled && activity.cacheFileExists(cacheItem.cachePath))) {
                                        activity.audioCacheService.setItemDownloadedFlag(serializedUri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachePopulationEnabled && activity.cacheFileExists(cacheItem.cachePath)) {
                                        activity.audioCacheService.setItemDownloadedFlag(serializedUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(serializedUri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }

                                // The state is read from the record fetched above.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items are asked to download again when downloads are
                                // allowed, but only cacheable items that are not live streams.
                                if (tapToQueueDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Ensure that the item is being downloaded
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!serviceIsUsingPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(serializedUri, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the record is
                            // left as it is.
                            if (serviceIsUsingPlaylist && isCurrentItem) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    cacheState = activity.audioService.isStreaming() ? (CacheItem.CacheState.STREAMING) : (CacheItem.CacheState.PLAYING);
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(serializedUri, cacheState);
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // With no service connected, only the downloaded flags and the DOWNLOADED
                    // state are checked against the files on disk.
                    for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String serializedUri = item.uri;

                            if (activity.audioCacheService.isTracked(serializedUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(serializedUri);
                                if (cacheItem.downloadedFlag) {
                                    if (cachePopulationEnabled && activity.cacheFileExists(cacheItem.cachePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloadedFlag(serializedUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachePopulationEnabled && activity.cacheFileExists(cacheItem.cachePath)) {
                                        activity.audioCacheService.setItemDownloadedFlag(serializedUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(serializedUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            }

            // The boolean is boxed into the Object result that onPostExecute unboxes.
            return listChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean listChanged = (Boolean)result;

            // A cancelled task, or one whose activity has no list view, does not touch the
            // adapter.
            if (!isCancelled() && listChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A pending fetch is saved so onPrepareDialog can start it again after recreation.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read only while the dialog is on screen; otherwise the
        // value restored earlier is not saved again.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so the refresh spinner can be shown again after recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These dialogs are managed, so the platform calls onPrepareDialog on each showDialog, and
        // removeDialog discards them.
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                   })
                   .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                   })
                   .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops a running fetch with interruption
                        // and discards the pending track and the dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The rows are filled only while showingTrackInfo is set, so a dialog being restored
            // after it was closed gets no new content.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title is shown as the track_has_no_title placeholder.
                    String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? (trackInfoTitle) : (getString(R.string.track_has_no_title));
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each field controls its heading, divider line and text together; an empty field
                // hides all three.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied after layout by posting to the scroll view,
                        // and only when the description is shown.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Opening the progress dialog starts the fetch. Live streams get their page fetched
            // only when the uri differs from lastHtml; otherwise the dialog opens at once with
            // empty metadata.
            AudioItem pendingItem = pendingTrack;
            if (pendingItem != null) {
                if (pendingItem.source.isLive()) {
                    if (isNewHtml(pendingItem.uri)) {
                        pendingTrack = pendingItem;
                        Audio584274ShoutcastInfoHandler callback = new Audio584274ShoutcastInfoHandler(this, pendingItem);
                        HtmlTask task = new HtmlTask(callback);

                        metadataTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    } else {
                        showTrackInfo(pendingItem, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingTrack = pendingItem;
                    Audio584274TrackInfoHandler callback = new Audio584274TrackInfoHandler(this, pendingItem);
                    // Asset tracks are read through a file descriptor; other tracks are read from
                    // their uri by UrlTrackInfoTask.
                    if (pendingItem.isAsset()) {
                        TrackInfoTask task = new TrackInfoTask(callback);
                        metadataTask = task;
                        try {
                            String uri = pendingItem.uri;
                            // Asset tracks are opened under the playlist folder when one is set.
                            // For example, folder "music" with uri "a.mp3" opens "music/a.mp3".
                            // While the playlist loads again, the manager's list gives the folder.
                            Playlist folderList = (playlist != null) ? playlist : Audio584274_PlaylistManager.getCurrentPlaylist();
                            String folder = (folderList != null) ? folderList.folder : null;
                            if ((folder != null) && !("".equals(folder))) {
                                uri = (folder) + "/" + uri;
                            }
                            // openFd throws an IOException, for example for a missing asset, and
                            // that leads to the catch below.
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the task and pending track are cleared, and the error
                            // runnable is posted instead of the result.
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio584274TrackInfoErrorRunnable(this, pendingItem));
                            }
                        }
                    } else {
                        UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // Without a pending track, for example after a restore in which none was
                    // saved, the missing-info runnable is posted.
                    handler.post(new Audio584274MissingTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Set when a spinner is requested before refreshItem exists; saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressRunning;

    /**
     * The managed dialog ids that onCreateDialog and onPrepareDialog switch on.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    View trackInfoView;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu items are checked to match the stored modes; any repeat mode other than
        // ONE_TRACK and ALL_TRACKS checks the off item.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMode = shuffleItem.getSubMenu();
            if (shuffleMode != null) {
                MenuItem checkItem = null;
                Playlist.ShuffleMode mode = getShuffleMode();
                checkItem = shuffleMode.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? (R.id.shuffle_mode_off) : (R.id.shuffle_mode_on));
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMode = repeatItem.getSubMenu();
            if (repeatMode != null) {
                MenuItem checkItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                checkItem = repeatMode.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The item id is the track index given in onTrackContextMenu, and the group chooses the
     * action. An id of -1, or an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem track = null;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Sound entries first need write-settings permission on Android M and later, then
            // storage permission; both paths return true at once.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, trackIndex);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, trackIndex);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, trackIndex);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    // A share is started only when a track is found; the error toasts fall through
                    // to the final return.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        track = playlist.get(trackIndex);
                        if (track != null) {
                            String trackText = buildListeningText(track);
                            String shareText = (trackText.length() == 0) ? (getString(R.string.listening_to, ResourceUtils.getDefaultName(this, defaultColor))) : (trackText);
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case MENU_GROUP_DELETE_FILE: {
                if (playlist != null) {
                    track = playlist.get(trackIndex);
                    if ((track != null)) {
                        // With the cache service connected the file is deleted directly; otherwise
                        // a DELETE intent carries the track uri to the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev886230.app1022159.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_REMOVE_FROM_CACHE: {
                // Removing from the cache needs a connected cache service; without one the final
                // return applies.
                if ((playlist != null) && (audioCacheService != null)) {
                    track = playlist.get(trackIndex);
                    if (track != null) {
                        audioCacheService.removeFromCache(track.uri);
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_ADD_TO_CACHE: {
                if (playlist != null) {
                    track = playlist.get(trackIndex);
                    // Live streams and tracks that cannot be cached are skipped here, and for
                    // download-file as well.
                    if ((track != null) && track.isCacheable() && !track.source.isLive()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), because
                        // PendingIntents that differ only in extras count as the same and would be
                        // reused.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        // The play intent carries the track index, playlist id, manager prefix,
                        // optional title and a load intent for the saved playlist file; it goes
                        // with the download.
                        Intent playIntent = new Intent("com.mivorio.dev886230.app1022159.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev886230.app1022159.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev886230.app1022159.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev886230.app1022159.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.mivorio.dev886230.app1022159.extra.PLAYLIST_MANAGER_PREFIX", Audio584274_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev886230.app1022159.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio584274_PlaylistManager.createLoadIntent(this, "Audio584274_playlist.json");
                        playIntent.putExtra("com.mivorio.dev886230.app1022159.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service connected the download starts directly; otherwise
                        // a DOWNLOAD intent carries the uri, the AUTOPLAY flag and the play
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.uri, false, true, playPendingIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev886230.app1022159.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev886230.app1022159.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev886230.app1022159.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD_FILE: {
                if (playlist != null) {
                    track = playlist.get(trackIndex);
                    if ((track != null) && track.isCacheable() && !track.source.isLive()) {
                        if (audioCacheService != null) {
                            // A plain download, with AUTOPLAY false when sent as an intent.
                            audioCacheService.download(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev886230.app1022159.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev886230.app1022159.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    track = playlist.get(trackIndex);
                    if (track != null) {
                        track.source.isLive();
                        // Only the pending track is recorded; onPrepareDialog for the progress
                        // dialog starts the actual fetch.
                        pendingTrack = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Going to the current track and playing the track both start the chosen index.
            case MENU_GROUP_GOTO_CURRENT_TRACK:
            case MENU_GROUP_PLAY_TRACK:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case MENU_GROUP_PAUSE_TRACK:
                if (audioService != null) {
                    // Pause and stop act only when the service plays this list and the chosen row
                    // is its current track; otherwise the break still returns true below.
                    if ((playlist != null) && playlist.sameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentTrack(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            case MENU_GROUP_STOP_TRACK:
                if (audioService != null) {
                    if ((playlist != null) && playlist.sameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentTrack(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            case MENU_GROUP_RESTART_TRACK:
                if ((audioService != null) && (playlist != null)) {
                    boolean refreshList = false;
                    // Reset playback if playlist being managed by the service is the current one
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.savePosition(playlist.uriAt(trackIndex), 0);
                        }
                        refreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.savePosition(playlist.uriAt(trackIndex), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups that end with break return true here, even when nothing was done.
        return true;
    }

    /**
     * Last palette colour used for the controls background.
     */
    private int toolbarSwatch;

    /**
     * Places a list built without resource items into the manager's static slot, with the current
     * modes, key and class name as id. The intent sends the four resource array ids and asks the
     * manager to save after expanding. The result arrives as PLAYLIST_EXPANDED, and the spinner
     * shown here is collapsed then.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev886230.app1022159.Audio584274.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio584274_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio584274/playlist_1022159_886230_584274";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio584274_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584274_track_files);
        intent.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584274_track_titles);
        intent.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584274_track_descriptions);
        intent.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584274_track_types);
        intent.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.FILENAME", "Audio584274_playlist.json");
        intent.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

}
