/*
 * Runs the screen for one playlist of audio tracks. It binds to AudioService for playback and to
 * AudioCacheService for cached copies, and it follows both through local broadcasts and a polling
 * runnable that keep the seek bar, time labels, title, play/pause buttons and shuffle/repeat icons
 * up to date. The playlist is either built from resource arrays in onCreate or loaded and expanded
 * by Audio584275_PlaylistManager, whose results arrive through PlaylistManagerReceiver. The
 * playlist and mAudioService fields are shared by nearly every method, and they are only valid
 * between the service connection in onStart and the unbinding in onStop. A per-track context menu
 * sets ringtone, notification and alarm sounds (asking for permissions first), shares a track,
 * controls playback, manages the cache and opens a track info dialog whose data comes from
 * background tasks.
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
import android.content.pm.PackageManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.util.List;

/**
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener for the playlist rows, so every user action comes back into this class.
 */
public class Audio584275
	extends
		MivorioActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener
{
	public class AudioCacheServiceReceiver
		extends
			BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Registered through LocalBroadcastManager in onStart for the five playback actions and
	 * unregistered in onStop, so it only runs while the activity is started.
	 */
	public class AudioServiceReceiver
		extends
			BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Broadcasts are ignored while the service is unbound or holds another playlist, so
			// this screen only mirrors its own list; onServiceConnected and updatePlaybackUi bring
			// the UI up to date later.
			if (!isPlayingThisPlaylist())
				return;
			
			if (ACTION_STATE_CHANGED.equals(action))
			{
				final String playbackStateString = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.STATE");
				intent.getIntExtra("com.mivorio.dev886230.app1022159.extra.PLAYER_TYPE", 0);
				
				// Enum.valueOf throws IllegalArgumentException for a name that matches no constant
				// and NullPointerException when the extra is missing.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
				switch (playbackState)
				{
					// A new track is starting: the position resets to 0:00, the title comes from
					// the service, and the pause button is shown because
					// updatePlayPauseButtons(true) passes its own isPlayingThisPlaylist check,
					// already known to hold here.
					case Preparing:
					{
						if (mAudioService != null)
							setTrackTitle(mAudioService.getCurrentTitle());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}
				
					// updatePlaybackUi sets the seek bar range and position and restarts
					// progressRunnable, which polls the position every second while playing.
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}
					
					// While paused the play button comes back and blinkTimer starts, whose
					// runnable flips the current time label between visible and invisible on each
					// tick.
					case Paused:
					{
						updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        	blinkTimer.start();
                        
						break;
					}
					
					// onStop sets seekBar to null, so a Stopped broadcast that arrives after a
					// restart looks the view up again before resetting it.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// The title is cleared only when it shows something other than the
						// no_track text, so the placeholder stays on screen.
						if (statusText != null  &&  !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}

					default:
					{
						break;
					}
				}
				
				// The adapter is redrawn so the rows show the new state; recyclerView is set in
				// onCreate and is used here without a null check.
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null)  
					recyclerAdapter.notifyDataSetChanged();

			}
			else if (ACTION_POSITION_CHANGED.equals(action))
			{
				if (seekBar != null)
				{
					// The seek bar's maximum is the track duration set in updatePlaybackUi, so the
					// broadcast position can go straight into setProgress.
					final int seekPosition = intent.getIntExtra("com.mivorio.dev886230.app1022159.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track placeholder. A non-empty text is
				// replaced by "" while the service is stopped and the title is not already the
				// placeholder, which matches the Stopped branch above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else
				{
					if (mAudioService != null)
					{
						final AudioService.PlaybackState playbackState = mAudioService.getState();
						if (playbackState == AudioService.PlaybackState.Stopped  &&  statusText != null  &&  !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if (ACTION_TRACK_CHANGED.equals(action))
			{
			}
			else if (ACTION_ERROR.equals(action))
			{
				// The error text replaces the title line; a missing message leaves the title as it
				// is.
				final String errorMessage = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	
	public class SetRingtoneReceiver
		extends
			BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!"com.mivorio.dev886230.app1022159.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev886230.app1022159.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Handles the manager's replies to LOAD, EXPAND and SAVE. The LOADED and EXPANDED branches
	 * replace the activity's playlist with the manager's current one and then rebuild the list
	 * view.
	 */
	public class PlaylistManagerReceiver
		extends
			BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev886230.app1022159.Audio584275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, so it compares the service's
				// list with the old playlist. It is true when the service has no list at all, and
				// false when the service is unbound.
				final boolean isServicePlaylist = mAudioService != null  &&  (mAudioService.getPlaylist() == null  ||  mAudioService.getPlaylist().sameAs(playlist));
				// The stored shuffle and repeat preferences replace whatever modes the loaded list
				// carries.
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				final Playlist pl = Audio584275_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// mergeServicePlaylist moves the service's current track position into the new
					// list and hands the list to the service when the service had none or had this
					// one.
					mergeServicePlaylist(playlist);
					setupAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// The loaded list goes back to the manager with a SAVE action; the EXPANDED
					// branch skips this because expandPlaylist already asks for
					// SAVE_AFTER_EXPANDING.
					savePlaylist();
					
					// If the service was playing the old version of this list, it now holds the
					// new object; startIndex is set to 0 as in every other place that hands the
					// service a playlist.
					if (isServicePlaylist)
					{
						mAudioService.setPlaylist(playlist);
						mAudioService.startIndex = 0;
					}//isServicePlaylist					
					updatePlaybackUi();
		            // Re-arms the time blink when the service is paused on this list, because
		            // updatePlaybackUi calls stopTimeBlink when it resets the UI.
		            if (mAudioService != null  &&  isPlayingThisPlaylist())
		                if (mAudioService.getState() == AudioService.PlaybackState.Paused)
		                {
		                    if (blinkTimer != null)
		                    	blinkTimer.start();
		                }

				}//pl != null
			}
			else if ("com.mivorio.dev886230.app1022159.Audio584275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored playlist: expandPlaylist asks the manager to build one from the
				// resource arrays, and its reply comes back as PLAYLIST_EXPANDED or ERROR below.
				expandPlaylist();
			}
			else if ("com.mivorio.dev886230.app1022159.Audio584275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as the LOADED branch except the save, since the EXPAND request
				// already carries SAVE_AFTER_EXPANDING set to true.
				final boolean isServicePlaylist = mAudioService != null  &&  (mAudioService.getPlaylist() == null  ||  mAudioService.getPlaylist().sameAs(playlist));
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				final Playlist pl = Audio584275_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					setupAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					
					if (isServicePlaylist)
					{
						mAudioService.setPlaylist(playlist);
						mAudioService.startIndex = 0;
					}//isServicePlaylist					
				}//pl != null
				
				// The refresh animation stops whether or not the manager had a playlist to give.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev886230.app1022159.Audio584275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev886230.app1022159.Audio584275.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusString = intent.getStringExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status extra must be a PlaylistStatus constant name; valueOf throws for
					// any other string.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
						{
							break;
						}
						
						case ERROR_SAVING:
						{
							break;
						}
						
						// Only an expansion error stops the refresh animation, because only
						// expandPlaylist starts it.
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
	
						default:
						{
							break;
						}
					}//switch
				}//statusString != null
			}
		}
	}
	
	// Takes over the position of the service's current track into the new playlist and hands it to the service.
	private void mergeServicePlaylist(final Playlist newPlaylist)
	{
		// Without a bound service there is nothing to merge, and a null list is never handed to
		// the service.
		if (mAudioService == null  ||  newPlaylist == null)
			return;
		
		final Playlist servicePlaylist = mAudioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.checkState();
			// The index is only worked out again when the service's list does not match the
			// activity's current playlist field; when it matches, the new list keeps its own
			// index.
			if (!servicePlaylist.matches(playlist))
			{
				// The service is playing some other playlist, so it keeps that list: the early
				// return also skips the setPlaylist call at the end.
				if (!servicePlaylist.sameAs(newPlaylist))
					return;
				
				// The service's own index is kept when the item at that index is the track the
				// service is playing. Otherwise the track is looked up in the new list, first by
				// item and then by uri, and the result is -1 if neither search finds it or the
				// service has no current item.
				int playlistIndex = servicePlaylist.getCurrentIndex();
				if (playlistIndex == -1  ||  !AudioItem.equalTracks(servicePlaylist.get(playlistIndex), mAudioService.getCurrentItem()))
				{
					final AudioItem trackItem = mAudioService.getCurrentItem();
					if (trackItem != null)
					{
						playlistIndex = newPlaylist.indexOf(trackItem);
						if (playlistIndex == -1)
							playlistIndex = newPlaylist.indexOfUri(trackItem.uri);
					}
					else
						playlistIndex = -1;
				}

				// An invalid index such as -1 leaves the new list's current index unchanged.
				if (newPlaylist.isValidIndex(playlistIndex))
					newPlaylist.setCurrentIndex(playlistIndex);
			}
			
			// The service's playback state is copied onto the list, and savePlaylistState later
			// stores it under playerState.
			newPlaylist.playbackState = mAudioService.getState();
		}//servicePlaylist != null
		
		// Reached whenever the service has no playlist or has this one. startIndex is reset so
		// the next play starts from the beginning.
		mAudioService.setPlaylist(newPlaylist); 
		mAudioService.startIndex = 0; 
	}
	
    /**
     * Evaluates to "audio_event"; getEventName returns it.
     */
    private static final String EVENT_NAME = ("Audio".toLowerCase() + "_event");
    
    /**
     * Brings the cache records for every playlist row into line with the files on disk, the
     * network rules and the service's playback state, off the main thread. activity must be set
     * before execute, as cacheConnection does.
     */
    final class CacheSyncTask
		extends
			AsyncTask
	{
		Audio584275 activity;
		
		@Override
		protected final void onPostExecute(final Object result)
		{
			// The Boolean from doInBackground is unboxed here; it is never null because
			// doInBackground returns a primitive boolean.
			final Boolean changedFlag = (Boolean)result;
			// After cancel(true) in onStop the views are left alone, even if the background pass
			// had changed records.
			if (!isCancelled()  &&  changedFlag)
				if (activity.recyclerView != null) 
				{ 
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter(); 
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean changed = false;
			
			final Playlist playlist = activity.playlist;
			// With no playlist or no bound cache service there is nothing to reconcile, and the
			// task reports no change.
			if (playlist == null  ||  activity.cacheService == null)
			{
			}
			else
			{
				// Both network rules are read once per pass, so every row in this pass is judged
				// by the same answer.
				final boolean cachingAllowed = NetworkChecker.isCachingAllowed();
				final boolean downloadingAllowed = NetworkChecker.isDownloadAllowed();
				
				if (activity.mAudioService != null)
				{
					// When the service plays this list, its current item is compared with each
					// row; otherwise AudioItem.empty() is compared.
					final boolean isCurrentPlaylist = activity.playlist.sameAs(activity.mAudioService.getPlaylist());
					final AudioItem playlistItem = (isCurrentPlaylist) ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					// isCancelled is checked before each row, so a cancel from onStop ends the
					// loop between rows.
					for (int playlistIndex = 0;  playlistIndex < count  &&  !isCancelled();  ++playlistIndex)
					{
						final AudioItem audioItem = activity.playlist.get(playlistIndex);
						if (audioItem != null)
						{
							final String fromUri = audioItem.uri;
							final boolean playlistItemMatches = audioItem.isSameTrack(playlistItem);
							if (activity.cacheService.isTracked(fromUri))
							{
								final CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
								// A record marked downloaded loses the mark when caching is no
								// longer allowed or the cached file is gone.
								if (cacheItem.downloadedFlag)
								{
									if (!(cachingAllowed  &&  activity.cachedFileExists(cacheItem.cachePath)))
									{
										activity.cacheService.setItemDownloadedFlag(fromUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cachingAllowed  &&  activity.cachedFileExists(cacheItem.cachePath))
										activity.cacheService.setItemDownloadedFlag(fromUri, true);
									else
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									changed = true;
								}
								
			                	final CacheItem.CacheState cacheState = cacheItem.state;
								// Queued rows start downloading only when downloading is allowed
								// and the item is cacheable and not a live source.
								if (downloadingAllowed && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable()  &&  !audioItem.source.isLive())
									{
										activity.cacheService.download(audioItem.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING  ||  cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!isCurrentPlaylist || !playlistItemMatches)
									{
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
						
							// The row for the service's current track takes its state from the
							// service: STREAMING or PLAYING while playing, PAUSED while paused. In
							// any other service state the record is left alone.
							if (isCurrentPlaylist && playlistItemMatches)
							{
								CacheItem.CacheState updateState = CacheItem.CacheState.NONE; 
								boolean needsToUpdate = true;
								
								if (activity.mAudioService.isPlaying())
								{
									if (activity.mAudioService.isStreaming())
										updateState = CacheItem.CacheState.STREAMING;
									else
										updateState = CacheItem.CacheState.PLAYING;
								}
								else if (activity.mAudioService.isPaused())
									updateState = CacheItem.CacheState.PAUSED;
								else
									needsToUpdate = false;
								
								if (needsToUpdate)
								{
									activity.cacheService.setItemStatus(fromUri, updateState);
									changed = true;
								}
							}
						}
					}// for (count)
				}// audioService != null
				else
				{
					// Without the audio service only the downloaded mark is reconciled, because no
					// row's playback state is known.
					int count = activity.playlist.size();
					for (int playlistIndex = 0;  playlistIndex < count  &&  !isCancelled();  ++playlistIndex)
					{
						final AudioItem audioItem = activity.playlist.get(playlistIndex);
						if (audioItem != null)
						{
							final String fromUri = audioItem.uri;
							if (activity.cacheService.isTracked(fromUri))
							{
								final CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
								if (cacheItem.downloadedFlag)
								{
									if (!(cachingAllowed  &&  activity.cachedFileExists(cacheItem.cachePath)))
									{
										activity.cacheService.setItemDownloadedFlag(fromUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cachingAllowed  &&  activity.cachedFileExists(cacheItem.cachePath))
										activity.cacheService.setItemDownloadedFlag(fromUri, true);
									else
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}// for (count)
				}// audioService == null
			}
			
			return changed;
		}
	}
	
	private boolean cachedFileExists(final String path)
	{
		// Resolves the stored path through the cache service and checks the file there; a null or
		// empty path, or an unbound cache service, counts as missing.
		return cacheService != null  &&  path != null  &&  path.length() > 0  &&  new File(cacheService.getCachePath(path)).exists();
	}
	
	private static boolean defaultEnabled = true;
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is saved in onSaveInstanceState and
	 * applied in onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * The track info texts shown by the dialog. They are filled either from the HTML task's
	 * label/value pairs or by setTrackInfo, and they survive rotation through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null only while a fetch is running, and a
	 * saved value makes onCreate treat the dialog as wanted.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	ProgressTaskHolder infoTask;
	/**
	 * Set by the HTML callbacks when a page could not be used; isNewSource compares a uri with it.
	 * volatile makes a write from any thread visible to the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the manager instead of the resource arrays; onStop,
	 * onRestart and onCreateOptionsMenu behave differently on it.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for playTrack(0) once both the service and the playlist are ready. onServiceConnected
	 * and setupAdapter clear it after acting on it.
	 */
	private boolean startPlaybackPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item. It is null before the menu is built or when the refresh action was
	 * removed, and startRefreshAnimation then records the request instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A refresh animation asked for before the menu existed; onCreateOptionsMenu starts it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu item; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Mirror of the title text, kept even when the view is missing. Several paths compare it with
	 * the no_track string to decide whether to overwrite it.
	 */
	private String statusText;
	private AudioCacheApi audioCacheApi;

	private Playlist playlist;
    /**
     * -1 means not computed yet; onCreate fills it from ResourceUtils, and the share fallbacks use
     * it.
     */
    int defaultColor = -1;

	
	///////////////////////////////////////////////////////////////
	// Requested permissions
	///////////////////////////////////////////////////////////////

    private final static int PERMISSION_WRITE_REQUEST_TYPE_RINGTONE = 1;
    /**
     * These values serve both as pendingType and as the request code for requestPermissions, so
     * onRequestPermissionsResult can map the answer back to a sound type.
     */
    private final static int PERMISSION_WRITE_REQUEST_TYPE_NOTIFICATION = 2;
    private final static int PERMISSION_WRITE_REQUEST_TYPE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it.
     */
    private final static int REQUEST_CODE_ASK_WRITE_SETTINGS = 50;
    
    /**
     * The sound type and row waiting for a permission answer; -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    
    /**
     * Needs WRITE_EXTERNAL_STORAGE. When it is already granted, the sound is set at once.
     * Otherwise the code either explains the request first or asks straight away, and the answer
     * arrives in onRequestPermissionsResult with pendingType as its request code.
     */
    private void setSoundWithPermission(final int soundType, final int index)
    {
        int permissionResult;
        
        pendingType = soundType;
        pendingIndex = index;
        permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
        		showConfirmDialog(
		       	     	getString(R.string.file_save_permission_request),
		    			new DialogInterface.OnClickListener()
		    			{
		    				@Override
		    				public void onClick(DialogInterface dialog, int which)
		    				{
		    					switch (which)
		    					{
		    						case DialogInterface.BUTTON_POSITIVE:
		    		                {
		    		                    // The request code is the sound type, so
		    		                    // onRequestPermissionsResult knows which sound to set for
		    		                    // pendingIndex.
		    		                    ActivityCompat.requestPermissions(Audio584275.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
		    		                    break;
		    		                }
		    						case DialogInterface.BUTTON_NEGATIVE:
		    						default:
		    						{
		    						    // Cancel, a dismissed dialog or any other button drops the
		    						    // pending request.
		    						    pendingType = -1;
		    						    pendingIndex = -1;
		    							break;
		    						}
		    					}
		    				}
		    			},
		    			new DialogInterface.OnCancelListener()
		    			{
		    				@Override
		    				public void onCancel(DialogInterface dialog)
		    				{
			    			    pendingType = -1;
			    			    pendingIndex = -1;
		    				}
		    			}
	    			);            	
            }
            else
            {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingType
                        );
            }
        }
        else
        {
            // Permission is already held: the stored type picks the sound kind. A type outside 1
            // to 3 sets nothing but still clears the pending values.
            switch (pendingType)
            {
                case PERMISSION_WRITE_REQUEST_TYPE_RINGTONE:
                {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case PERMISSION_WRITE_REQUEST_TYPE_NOTIFICATION:
                {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                
                case PERMISSION_WRITE_REQUEST_TYPE_ALARM:
                {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }    

	
	///////////////////////////////////////////////////////////////
	// Audio service stuff
	///////////////////////////////////////////////////////////////
	
	private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so quick repeated toggles replace the text shown instead of
     * queuing several toasts.
     */
    private Toast toast = null;
	/**
	 * Defaults until applyToolbarColor takes colors from the theme or the toolbar swatch.
	 * iconColor tints the main controls and iconAccentColor the shuffle and repeat indicators.
	 */
	private int iconColor = -536870913;
	private int iconAccentColor = -536870913;
    
    private void showToast(final String message)
    {
        // Null or empty messages show nothing.
        if (message != null  &&  message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
	    
    private int toolbarColor;
	/**
	 * A textColor of -1 means the color comes from the toolbar theme's style; if the theme
	 * attribute is missing, iconColor keeps its earlier value. The accent is the theme's secondary
	 * color, derived from iconColor.
	 */
	private void applyToolbarColor(final int textColor)
	{
		int color = textColor;
		if (color == -1)
		{
			final int headerTheme = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
			if (headerTheme != 0)
			{
				color = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, headerTheme));
				iconColor = color;
			}
		}
		else
			iconColor = color;
		// The accent starts as iconColor and only differs when a toolbar theme is found.
		iconAccentColor = iconColor;
		final int headerTheme = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
		if (headerTheme != 0)
		{
			iconAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, headerTheme), iconColor);
		}
		
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		
		imageView = findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(iconColor);

		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(iconColor);
		
		imageView = findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		
		imageView = findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		
		// The shuffle and repeat indicators get the accent here, but updateShuffleIcon and
		// updateRepeatIcon choose their color again per mode.
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(iconAccentColor, PorterDuff.Mode.SRC_IN);
		
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(iconAccentColor, PorterDuff.Mode.SRC_IN);
		
		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(iconColor);
	}
	
	
	///////////////////////////////////////////////////////////////
	// Implementation of View.OnClickListener
	///////////////////////////////////////////////////////////////
	
	@Override
	public void onClick(final View v)
	{
		// A null view is ignored; otherwise the view id picks the action.
		if (v == null)
			return;
		
		final int id = v.getId();
		if (id == R.id.play)
		{
			// Play hands the activity's playlist to the service and sends the play action with the
			// current row, or 0 without a playlist, through startService.
			if (mAudioService != null)
			{
				mAudioService.setPlaylist(playlist);
				mAudioService.startIndex = 0;
				final Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
				intent.putExtra("com.mivorio.dev886230.app1022159.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev886230.app1022159.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (mAudioService != null)
			{
				// Pause and stop are sent to the service whatever playlist it holds.
				final Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
				this.startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (mAudioService != null)
			{
				final Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
				this.startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// While the service holds this list, previous and next are sent to the service.
			// Otherwise only the activity's current row moves, with no playback, and the list is
			// redrawn to show it.
			if (isPlayingThisPlaylist())
			{
				final Intent intent = new Intent(mAudioService.getPrevAction(), null, this, mAudioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null)  
					recyclerAdapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				final Intent intent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null)  
					recyclerAdapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}

		else if (id == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL counts as on, so the button always toggles between
			// SEQUENTIAL and SHUFFLE.
			final boolean shuffle = (loadShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL);
			if (shuffle)
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			else
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each press moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
			// OFF, with a toast naming the new mode.
			final Playlist.RepeatMode mode = loadRepeatMode();
			switch (mode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}	
		}
	}

	
	///////////////////////////////////////////////////////////////
	// Implementation of TrackContextMenuListener
	///////////////////////////////////////////////////////////////
	
	@Override
	public final void onTrackContextMenu(final ContextMenu menu, final int pos)
	{
		// Out-of-range rows get no menu items. Every item added uses the row position as its item
		// id and an action constant as its group id, which onContextItemSelected reads back.
		if (playlist == null  ||  !playlist.isValidIndex(pos))
			return; 
        
		final AudioItem audioItem = playlist.get(pos);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			// The track info entry needs a real item, since the dialog is filled from it.
			menu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID, pos, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry is shown only on devices that report a phone type.
		if (showRingtoneMenu  &&  hasTelephony())
        	menu.add(CONTEXT_MENU_RINGTONE_GROUP_ID, pos, 0, R.string.audio_context_menu_ringtone);
		if (showNotificationMenu)
        	menu.add(CONTEXT_MENU_NOTIFICATION_GROUP_ID, pos, 0, R.string.audio_context_menu_notification_sound);
		if (showAlarmMenu)
			menu.add(CONTEXT_MENU_ALARM_GROUP_ID, pos, 0, R.string.audio_context_menu_alarm_sound);
		if (showShareMenu)
			menu.add(CONTEXT_MENU_SEND_GROUP_ID, pos, 0, R.string.audio_context_menu_share);
		// The playback and cache entries are always added, whatever the row's state;
		// onContextItemSelected checks whether they apply.
		menu.add(CONTEXT_MENU_PLAY_GROUP_ID, pos, 0, R.string.audio_context_menu_play_track);
		menu.add(CONTEXT_MENU_GOTO_CURRENT_TRACK_GROUP_ID, pos, 0, R.string.audio_context_menu_goto_current_track);
		menu.add(CONTEXT_MENU_PAUSE_GROUP_ID, pos, 0, R.string.audio_context_menu_pause_track);
		menu.add(CONTEXT_MENU_STOP_GROUP_ID, pos, 0, R.string.audio_context_menu_stop_track);
		menu.add(CONTEXT_MENU_REWIND_GROUP_ID, pos, 0, R.string.audio_context_menu_restart_track);
		menu.add(CONTEXT_MENU_QUEUE, pos, 0, R.string.audio_context_menu_add_to_cache);
		menu.add(CONTEXT_MENU_DOWNLOAD, pos, 0, R.string.audio_context_menu_download);
		menu.add(CONTEXT_MENU_REMOVE_FROM_CACHE, pos, 0, R.string.audio_context_menu_remove_from_cache);
		menu.add(CONTEXT_MENU_DELETE_FILE_GROUP_ID, pos, 0, R.string.audio_context_menu_delete_file);
	}

	@Override
	public final void onTrackClick(final int pos)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (pos < 0)
			return;

		playTrack(pos);
		getEventName();
		getActivityTitleForAnalytics();
	}
	

	///////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////
	
    private static final int CONTEXT_MENU_QUEUE = 11;
    /**
     * Group ids for the context menu; onContextItemSelected switches on them, so each must stay
     * distinct.
     */
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 13;
	private static final int CONTEXT_MENU_SEND_GROUP_ID = 4;
	private static final int CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_GROUP_ID = 2;
	private static final int CONTEXT_MENU_ALARM_GROUP_ID = 3;
	private static final int CONTEXT_MENU_PLAY_GROUP_ID = 14;
	private static final int CONTEXT_MENU_GOTO_CURRENT_TRACK_GROUP_ID = 15;
	private static final int CONTEXT_MENU_PAUSE_GROUP_ID = 16;
	private static final int CONTEXT_MENU_STOP_GROUP_ID = 17;
	private static final int CONTEXT_MENU_REWIND_GROUP_ID = 18;
	private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
	private static final int CONTEXT_MENU_DELETE_FILE_GROUP_ID = 19;
	
	
	///////////////////////////////////////////////////////////////
	// Methods
	///////////////////////////////////////////////////////////////

	private String buildNowPlayingText(final AudioItem audioItem)
	{
		// Worked example: title "Song", album "A", artist empty, year "1999" gives "Song (A,
		// 1999)". For a stream the uri is appended after a space.
		String nowPlayingText = "";
		if (audioItem != null)
		{
			String name = audioItem.title;
			if (name != null  &&  name.length() > 0)
			{
				// Build status line
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				final boolean haveAlbum = (album != null  &&  album.length() > 0);
				final boolean haveArtist = (artist != null  &&  artist.length() > 0);
				final boolean haveYear = (year != null  &&  year.length() > 0);
				
				// The parentheses appear only when at least one of album, artist or year is
				// present; a plain title stays as it is.
				if (haveAlbum || haveArtist || haveYear)
				{
					String details = name + " (";
					if (haveAlbum)
					{
						details += album;
						if (haveArtist)
							details += ", " + artist;
						if (haveYear)
							details += ", " + year;
					}
					else if (haveArtist)
					{
						details += artist;
						if (haveYear)
							details += ", " + year;
					}
					else if (haveYear)
						details += year;
					name = details + ")";
				}
				
				if (audioItem.isStream())
					nowPlayingText = (name.length() > 0 ? name + " " : name) + audioItem.uri;
				else
					nowPlayingText = name;
			}
			else
			{
				// Without a title the uri is the text; with neither, the text stays empty.
				final String uri = audioItem.uri;
				if (uri != null  &&  uri.length() > 0)
					nowPlayingText = audioItem.uri;
			}
		}
		
		// The text is always wrapped in the listening_to format string, so the result includes
		// that string's own words even when the text is empty.
		return getString(R.string.listening_to, nowPlayingText);
	}
	
	private void setSound(final int index, final int soundType)
	{
        // Setting a sound needs mounted external storage, a playlist, a valid row, a non-live
        // source and, for ringtones only, a phone. Each failure shows its own toast instead.
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                final AudioItem audioItem = (playlist.isValidIndex(index)) ? playlist.get(index) : null;
                if (audioItem != null)
                {
            		// Live streams cannot become a sound; the toast names the sound type through
            		// getSoundTypeName.
            		if (audioItem.source.isLive())
            		{
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG
                                )
                                .show();
            		}
            		else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
            		{
	                    // SetRingtoneService gets the item, the playlist's folder and the
	                    // RingtoneManager type; it reports back with the actions
	                    // SetRingtoneReceiver listens for.
	                    final Intent intent = new Intent(this, SetRingtoneService.class);
	                    intent.putExtra("com.mivorio.dev886230.app1022159.SetRingtoneService.AUDIO_ITEM", audioItem);
	                    intent.putExtra("com.mivorio.dev886230.app1022159.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	                    intent.putExtra("com.mivorio.dev886230.app1022159.SetRingtoneService.RINGTONE_TYPE", soundType);
	                    startService(intent);
            		}
            		else
            		{
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                                )
                                .show();
            		}
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                            )
                    .show();
                }
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                        )
                .show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG
                    )
            .show();
        }
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service; if it yields null, the later steps
			// check mAudioService and skip.
			mAudioService = (AudioService)((ServiceBinder)service).ref.get();
			serviceBound = true;
			// The UI is brought up to date first, because broadcasts sent before the bind were
			// ignored while mAudioService was null.
			updatePlaybackUi();
			if (mAudioService != null)
	            if (isPlayingThisPlaylist())
	                if (mAudioService.getState() == AudioService.PlaybackState.Paused)
	                {
	                    if (blinkTimer != null)
	                    	blinkTimer.start();
	                }
			
			if (playlist != null)
			{
				if (mAudioService != null)
				{
					Playlist servicePlaylist = mAudioService.getPlaylist();
					if (servicePlaylist != null  &&  servicePlaylist.size() != 0)
					{
						// When the service already holds this list, the activity adopts the
						// service's object, so index and shuffle changes on either side affect one
						// list.
						if (playlist.sameAs(servicePlaylist))
						{
    						playlist = servicePlaylist;
    						mAudioService.startIndex = 0;
    						mAudioService.setAutoStart(false);
    						PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter(); 
    						if (recyclerAdapter != null) 
    						    recyclerAdapter.setPlaylist(servicePlaylist);
						}
					}//servicePlaylist != null
					else
					{
    					// A service with no list, or an empty one, receives the activity's list
    					// with autostart off.
    					mAudioService.setPlaylist(playlist);
    					mAudioService.startIndex = 0; 
						mAudioService.setAutoStart(false);
					}
					
					// A track number from the launching intent wins over startPlaybackPending, and
					// both are cleared once used.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						startPlaybackPending = false;
					}
					else if (startPlaybackPending)
					{
						playTrack(0);
						startPlaybackPending = false;
					}
				}//mAudioService != null
			}//playlist != null
			
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is reset; mAudioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cache file is set before the pre-merge file is loaded; then the adapter gets the
			// cache, and a new sync pass starts for this connection.
			cacheService = (AudioCacheService)((ServiceBinder)service).ref.get();
			cacheBound = true;
			cacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
			cacheService.loadForMerge(PRE_MERGE_FILENAME);
			audioCacheApi = cacheService;
			if (recyclerView != null  &&  recyclerView.getAdapter() != null)
				((PlaylistAdapter)recyclerView.getAdapter()).setCache(audioCacheApi);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio584275.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// The adapter keeps the cache it was given; only later setupAdapter calls see the
			// null.
			cacheBound = false;
			audioCacheApi = null;
		}
	};
	private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    /**
     * serviceBinding is set before bindService so onStart does not bind twice while a connection
     * is pending; onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * The display rotation is recorded in onCreate.
     */
    private int lastRotation = -1;
    private AudioService mAudioService;
    private boolean titleBlinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Row to start playing once the service is connected, taken from the AutoPlayTrack extra; -1
     * means none.
     */
    private int autoPlayTrack = -1;
    
    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
            	// Each tick shows the label if it was hidden and hides it if it was shown.
            	if (titleBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                	currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    
    private void setTrackTitle(final String title)
    {
    	// statusText is updated even when the view cannot be found, so the saved state and later
    	// comparisons still see the new title.
    	statusText = title;
        // onStop and playTrack set titleView to null, so the view is looked up again here.
        if (titleView == null)
        {
                titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        	titleView.setText(title);
    }
    
    private void setCurrentTime(final String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        	currentTimeView.setText(time);
    }
    
    private void setTotalTime(final String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        	totalTimeView.setText(time);
    }
    
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Polls the service once a second while it plays, because the seek bar only gets
            // position broadcasts when the service sends them.
            if (mAudioService == null)
                return;
            if (seekBar == null)
                return;
            final int position = mAudioService.getPosition();
            // A position of -1 shows 0:00.
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            
            // The loop stops once the service is no longer playing; updatePlaybackUi posts it
            // again when playback resumes.
            if (mAudioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000L);
        }
    };
    
    private void updatePlaybackUi()
    {
        // The seek bar is looked up on every call, because onStop sets the field to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
        	return;
        
        // With no service, or a service holding another list, the controls go back to the idle
        // state: disabled seek bar, 0:00 labels, the no_track title, play button shown, no blink.
        if (mAudioService == null  ||  !isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
        	seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
	        stopTimeBlink();
            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
            if (recyclerAdapter != null)  
                recyclerAdapter.notifyDataSetChanged();
            return;
        }
        seekBar.setEnabled(true);
        
        if (mAudioService.hasTrack())
        {
            // The seek bar's range is the track duration, so progress and seekTo use the same unit
            // as getPosition.
            seekBar.setMax(mAudioService.getDuration());
            
            // The service's title is only written when no title is known or the placeholder is
            // showing, so an error or status line set by a broadcast stays.
            if (titleView == null  ||  statusText == null)
    			setTrackTitle(mAudioService.getCurrentTitle());
            else if (statusText.equals(getString(R.string.no_track)))
    			setTrackTitle(mAudioService.getCurrentTitle());
            
            final int position = mAudioService.getPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            
            // A duration of -1 shows 0:00 as the total.
            final int duration = mAudioService.getDuration();
            if (duration != -1)
                setTotalTime(TimeFormatter.format(duration));
            else
                setTotalTime("0:00");
            
            if (mAudioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000L);
        }
        else
        {
            seekBar.setProgress(0);
        }
        
        // The listener is replaced on each call. A drag seeks only while the service holds this
        // list, but the current time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser  &&  (mAudioService != null))
                {
                	if (isPlayingThisPlaylist())
                		mAudioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            
            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {}
            
            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        
        // The button state follows the service, and updatePlayPauseButtons also requires this
        // list.
        updatePlayPauseButtons(mAudioService.isPlaying());
    }

    private void updatePlayPauseButtons(final boolean wantPause)
    {
        // Exactly one of the two buttons is visible: pause only when asked for and the service
        // holds this list, play otherwise.
        final boolean pausing = (wantPause  &&  isPlayingThisPlaylist());
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (pausing)
            	playButton.setVisibility(View.GONE);
            else
            	playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (pausing)
            	pauseButton.setVisibility(View.VISIBLE);
            else
            	pauseButton.setVisibility(View.GONE);
        }
    }
    
    private static String getEventName()
    {
        return EVENT_NAME;
    }
    
    private boolean isPlayingThisPlaylist()
    {
	    // True whenever the service holds a list that sameAs this one, in any playback state,
	    // including paused and stopped.
	    return (mAudioService != null  &&  playlist != null  &&  (playlist.sameAs(mAudioService.getPlaylist())));
    }
    
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Below API level 23 (Build.VERSION_CODES.M) there is no runtime write-settings check, so
		// writing counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}
	
    /**
     * Stores the pending sound, then offers the system screen for modifying settings; the user's
     * return arrives in onActivityResult with REQUEST_CODE_ASK_WRITE_SETTINGS.
     */
    private void requestWriteSettings(final int type, final int index)
    {
        pendingType = type;
        pendingIndex = index;
        
        showConfirmDialog(
       	     	getString(R.string.write_settings_permission_request),
       	     	new DialogInterface.OnClickListener()
       	     	{
       	     		@Override
       	     		public void onClick(DialogInterface dialog, int which)
       	     		{
       	     			switch (which)
       	     			{
       	     				case DialogInterface.BUTTON_POSITIVE:
       	     				{
       	     					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
       	     					// The package: uri opens the settings page for this application's
       	     					// package.
       	     					intent.setData(Uri.parse("package:com.mivorio.dev886230.app1022159"));
       	     					startActivityForResult(intent, REQUEST_CODE_ASK_WRITE_SETTINGS);
       	     					break;
       	     				}
       						case DialogInterface.BUTTON_NEGATIVE:
       	     				default:
       	     				{
       	     					pendingType = -1;
       	     					pendingIndex = -1;
       	     					break;
       	     				}
       	     			}
       	     		}
       	     	},
       	     	new DialogInterface.OnCancelListener()
       	     	{
       				@Override
       				public void onCancel(DialogInterface dialog)
       				{
		       	     	pendingType = -1;
		     			pendingIndex = -1;
       				}
       	     	}
    	 );
    }
    
    @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_ASK_WRITE_SETTINGS:
			{
				// After the settings screen, permission is checked again. If it was granted, the
				// pending sound goes through setSoundWithPermission, which may still ask for
				// storage permission; otherwise the request is dropped.
				if (canWriteSettings())
				{
       	    		if (pendingType != -1  &&  pendingIndex != -1)
       	    			setSoundWithPermission(pendingType, pendingIndex);
				}
				else
				{
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    /**
     * One listener serves both buttons, and its which argument tells BUTTON_POSITIVE from
     * BUTTON_NEGATIVE; cancelling with back goes to cancelListener.
     */
    private void showConfirmDialog(
    		final String message,
    		final DialogInterface.OnClickListener listener,
    		final DialogInterface.OnCancelListener cancelListener
    		)
    {
        new AlertDialog.Builder(this)
        			.setMessage(message)
        			.setPositiveButton(android.R.string.ok, listener)
        			.setNegativeButton(android.R.string.cancel, listener)
        			.setOnCancelListener(cancelListener)
        			.create()
        			.show();
   }

	/**
	 * The playback broadcast actions registered in onStart; AudioServiceReceiver compares against
	 * the same constants.
	 */
	private static final String ACTION_STATE_CHANGED = "com.mivorio.dev886230.app1022159.broadcast.STATE_CHANGED";
	private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev886230.app1022159.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ACTION_POSITION_CHANGED = "com.mivorio.dev886230.app1022159.broadcast.POSITION_CHANGED";
	private static final String ACTION_TRACK_CHANGED = "com.mivorio.dev886230.app1022159.broadcast.TRACK_CHANGED";
	private static final String ACTION_ERROR = "com.mivorio.dev886230.app1022159.broadcast.ERROR";
	/**
	 * AUDIO_CACHE_FILENAME is the cache service's current file, and PRE_MERGE_FILENAME is loaded
	 * into it for merging when the cache connects.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String PRE_MERGE_FILENAME = "Audio584275_cache.dat";
	private static final int CONTENT_VIEW_ID = R.layout.audio_main;
	
	///////////////////////////////////////////////////////////////
	// Implementation of MivorioActivity
	///////////////////////////////////////////////////////////////
	
    @Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio584275_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.check(this, "material");
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio584275_activity_title);
        
        // The controls layout is inflated into the stub; NO_ID lets the inflated root keep the id
        // from its layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
        	stub.setLayoutResource(R.layout.music_controls);
    		stub.setInflatedId(View.NO_ID);
    		final View inflated = stub.inflate();
    		if (inflated == null)
    			stub.setVisibility(View.GONE);
        }

        // The buttons are found and wired to onClick; any that are missing from the layout are
        // skipped.
        if (playButton == null)
    		playButton = findViewById(R.id.play);
    	if (playButton != null)
    		playButton.setOnClickListener(this);

        if (pauseButton == null)
    		pauseButton = findViewById(R.id.pause);
    	if (pauseButton != null)
    		pauseButton.setOnClickListener(this);

        ImageButton imageButton = findViewById(R.id.prev);
    	if (imageButton != null)
    		imageButton.setOnClickListener(this);

        imageButton = findViewById(R.id.next);
    	if (imageButton != null)
    		imageButton.setOnClickListener(this);

        imageButton = findViewById(R.id.indicator_shuffle);
    	if (imageButton != null)
    		imageButton.setOnClickListener(this);

        imageButton = findViewById(R.id.indicator_repeat);
    	if (imageButton != null)
    		imageButton.setOnClickListener(this);

        // recyclerView must exist in the layout; many methods use it without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.defaultColor == -1)
        	this.defaultColor = ResourceUtils.getDefaultColor(this);
        boolean wantTrackInfo = false;
        // Restores what onSaveInstanceState wrote; the key strings must match those in that
        // method.
        if (savedInstanceState != null)
        {
            wantTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wantTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch that was running before the restart counts as a request to show track info.
            if ((trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null)
                wantTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            	setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack is a row index, or -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        
    	startPlaybackPending = false;

    	// When the manager is idle, the playlist is either requested from it or built from the
    	// resource arrays right here.
    	if (!Audio584275_PlaylistManager.isLoadingOrExpanding(this))
    	{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio584275_track_types, R.array.Audio584275_track_files);
	        if (playlistExpandable)
	        {
				needRefreshAction = true;
				// A pending track info request asks for a max age of 0; otherwise one day,
				// DateUtils.DAY_IN_MILLIS or 86,400,000 ms, is sent.
				if (showingTrackInfo  ||  wantTrackInfo)
					startPlaylistLoad(0L);
				else
	            	startPlaylistLoad(DateUtils.DAY_IN_MILLIS);			
	        }
	        else
	        {
				// A non-expandable list is built from the four resource arrays with the stored
				// modes, and the class name is its playlistId.
				final Playlist.Builder builder = new Playlist.Builder(this);
				builder.key = PLAYLIST_NAME;
				final Playlist.Builder resourceBuilder = builder.withResources(
				    this,
				    R.array.Audio584275_track_files,
				    R.array.Audio584275_track_titles,
				    R.array.Audio584275_track_descriptions,
				    R.array.Audio584275_track_types
				);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				playlist = resourceBuilder.build();
	        	setupAdapter();
	        }
    	}
    	else
    	{
    		// The manager is busy, so its result will arrive through PlaylistManagerReceiver once
    		// onStart registers it; on a fresh start the expandable flag is worked out again.
    		if (savedInstanceState == null)
    			needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio584275_track_types, R.array.Audio584275_track_files);
    		if (Audio584275_PlaylistManager.isExpanding(this))
    			startRefreshAnimation();
    	}
        
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		AdsHelper.loadInto(this, findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		
		// -1 makes the icon colors come from the toolbar theme until the swatch arrives.
		applyToolbarColor(-1);
    }
    
    private void startPlaylistLoad(long maxAge)
    {
        // The manager answers with broadcasts that PlaylistManagerReceiver handles:
        // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        Intent intent = new Intent(
        		"com.mivorio.dev886230.app1022159.Audio584275.PlaylistManager.action.LOAD",
                null,
                this,
                Audio584275_PlaylistManager.class
        );      
        intent.putExtra(
        		"com.mivorio.dev886230.app1022159.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME
        );
        intent.putExtra(
        		"com.mivorio.dev886230.app1022159.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );
        startService(intent);
    }
    

	@Override
	protected void onToolbarSwatchReady(int rgb, int titleTextColor)
	{
		// An rgb of -1 leaves the controls' background as it is, but the text color is still
		// applied; -1 as the text color falls back to the theme.
		if (rgb != -1)
		{
			this.toolbarColor = rgb;
			final LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(titleTextColor);
	}
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFORMATION:
            {
            	// The view is kept in trackInfoView because onPrepareDialog fills it and
            	// onSaveInstanceState reads its scroll offset.
            	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
        			@Override
        			public void onClick(DialogInterface arg0, int arg1)
        			{
        			    // Closing the dialog clears showingTrackInfo, so it is not saved as open
        			    // and the scroll offset is no longer captured.
        			    showingTrackInfo = false;
        			}
        		})
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
        			@Override
        			public void onCancel(DialogInterface arg0)
        			{
        			    showingTrackInfo = false;
        			}
        		})
               .create();
            }
            
            case DIALOG_TRACK_PROGRESS:
            {
				// The progress dialog's cancel stops the running fetch and removes the dialog;
				// onPrepareDialog starts the fetch.
				ProgressDialog progDlg = new ProgressDialog(this);
				progDlg.setMessage(getString(R.string.getting_track_info));
				progDlg.setIndeterminate(true);
				progDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel the task
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_PROGRESS);
						}
					}
				});
                return progDlg;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as an action when present; otherwise it is removed from
        // the menu.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        
        // The refresh item is kept only for expandable lists; an animation asked for earlier
        // starts now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is stored first so setupAdapter can return to it after the
                // expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            }
            case R.id.share:
            {
                String nowPlayingText = "";
                // With a track in the service, the share text is its title in the listening_to
                // format plus the uri for streams; otherwise it comes from the activity's current
                // row; with neither, the default name is used.
                if (mAudioService != null  &&  mAudioService.hasTrack())
                {
                    final String serviceText = mAudioService.getCurrentTitle();
                    if (serviceText != null  &&  serviceText.length() > 0  &&  !serviceText.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    final AudioItem currentItem = mAudioService.getCurrentItem();
                    if (currentItem != null  &&  currentItem.isStream())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText = nowPlayingText + " ";
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                }
                else if (playlist != null  &&  playlist.getCurrentIndex() != -1)
                    nowPlayingText = buildNowPlayingText(playlist.getCurrent());
                
                final String shareText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to, ResourceUtils.getDefaultName(this, defaultColor))
                        : nowPlayingText;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle items return false after applying the mode, so the item is also passed
            // to the superclass.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop:
            {
                if (mAudioService != null)
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                handled = true;
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }
        
        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked radio item in each submenu follows the stored preference, not the playlist's
        // fields.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                final Playlist.RepeatMode mode = loadRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the pending sound type; the sound is set only if the first result is
        // a grant.
        switch (requestCode)
        {
            case PERMISSION_WRITE_REQUEST_TYPE_RINGTONE:
            {
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case PERMISSION_WRITE_REQUEST_TYPE_NOTIFICATION:
            {
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case PERMISSION_WRITE_REQUEST_TYPE_ALARM:
            {
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared on every answer, granted or not.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);	
        
        // Saved so that onCreate knows a fetch was running and asks for the playlist with a max
        // age of 0.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise no
        // offset is written, and onCreate restores 0.
        if (showingTrackInfo)
        {
        	if (trackInfoView != null)
        	{
        		final View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
        		if (trackInfoScrollView != null)
        		{
        			trackInfoScrollY = trackInfoScrollView.getScrollY();
        			savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        		}
        	}
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
	
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Binding starts the service if needed; onServiceConnected does the rest of the setup.
        if (!serviceBound  &&  !serviceBinding)
        {
            serviceBinding = true;
			final Intent startIntent = new Intent("com.mivorio.dev886230.app1022159.audio.action.START",
			    null,
			    this,
			    AudioService.class
			);
			startIntent.putExtra("com.mivorio.dev886230.app1022159.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache binding is made on each start and undone in onStop.
        if (!cacheBound)
			bindService(new Intent("com.mivorio.dev886230.app1022159.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only if it is null; onStop unregisters it and sets it back
        // to null, so there is one registration per start.
        if (audioServiceReceiver == null)
        {
			IntentFilter intentFilter = new IntentFilter(ACTION_STATE_CHANGED);
			intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(ACTION_POSITION_CHANGED);
			intentFilter.addAction(ACTION_TRACK_CHANGED);
			intentFilter.addAction(ACTION_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
        if (ringtoneReceiver == null)
        {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev886230.app1022159.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev886230.app1022159.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		
        if (playlistReceiver == null)
        {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev886230.app1022159.Audio584275.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev886230.app1022159.Audio584275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev886230.app1022159.Audio584275.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev886230.app1022159.Audio584275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev886230.app1022159.Audio584275.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

        // Until the service connects this shows the idle state, because mAudioService is null or
        // stale.
        updatePlaybackUi();
    }
	
    @Override
    protected void onResume()
    {
        super.onResume();
    }
	
    @Override
    protected void onPause()
    {
        super.onPause();
    	
        // The scroll row and playback state are stored each time the activity pauses.
        savePlaylistState();
        retainingInstance = false;
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
		// Unless the manager is saving or expanding it, the playlist is saved before the activity stops.
		if (playlistExpandable  &&  !Audio584275_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
        
        // The sync pass is cancelled before the cache is unbound, because its loop uses
        // cacheService.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection is undone too.
        if (serviceBound  ||  serviceBinding)
        {
        	// After unbinding, the flags allow onStart to bind again.
        	this.unbindService(serviceConnection);
        	serviceBound = false;
        	serviceBinding = false;
        }
        if (cacheBound)
        {
        	this.unbindService(cacheConnection);
        	cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
        if (ringtoneReceiver != null)
        {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
        if (playlistReceiver != null)
        {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
        
        // Views are dropped here and looked up again on the next use.
        titleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    protected void onDestroy()
    {
        // A running fetch is cancelled so its callbacks do not open dialogs on a destroyed
        // activity.
        if (infoTask != null)
        {
        	infoTask.cancel(true);
        	infoTask = null;
        }
        trackInfoItem = null;
        
        // Clears the service reference and stops the blink timer before the superclass is
        // destroyed.
        mAudioService = null;
        if (blinkTimer != null)
        	blinkTimer.stop();
        
        super.onDestroy();
    }
    
    void savePlaylistState()
    {
		int index = 0;
		if (layoutManager != null)
		{
	        // The first fully visible row is stored, and setupAdapter scrolls back to it.
	        // NO_POSITION, when no row is fully visible, is stored as 0.
	        index = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (index == RecyclerView.NO_POSITION)
	            index = 0;
	        
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null)
	        {
	            SharedPreferences.Editor editor = prefs.edit();
	            if (editor != null)
	            {
	 	        	editor.putInt("listIndex", index);
	 	        	if (playlist != null)
	 	        	{
	    	            // The playback state and the current track go to the same activity-private
	    	            // preferences as the list position.
	    	            editor.putString("playerState", playlist.playbackState.name());
	        	        editor.putInt("currentTrack", playlist.getCurrentIndex());
	 	        	}
	    	        // commit writes synchronously and returns a success flag, which is not
	    	        // checked.
	    	        editor.commit();
	            }
			}
		}
    }
    
    private boolean hasTelephony()
    {
        // A device without a TelephonyManager counts as having telephony; otherwise any phone type
        // other than PHONE_TYPE_NONE counts.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
        	return true;
        int phoneType = tm.getPhoneType();
        return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart(); 
    	
        // Only expandable lists are refreshed on restart: an expanded status leads to expanding
        // again, a saved status to a load with one day's max age, and any other status does
        // nothing.
        if (playlistExpandable)
        {
			AdsHelper.refresh();
			final PlaylistStatus playlistStatus = Audio584275_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);   
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFORMATION)
        {
            // The dialog is filled from the trackInfo fields; each optional section shows its
            // heading, line and text only when its text is non-empty, and hides all three
            // otherwise.
            if (showingTrackInfo)
            {
	            if (trackInfoView != null)
	            {
	            	TextView textView;
	    			View heading;
	    			View line; 
	
	    			textView = trackInfoView.findViewById(R.id.title_text);
	            	if (textView != null)
	            		textView.setText(trackInfoTitle != null  &&  trackInfoTitle.length() > 0  ? trackInfoTitle : getString(R.string.track_has_no_title));
	            	heading = trackInfoView.findViewById(R.id.artist_heading);
	                line = trackInfoView.findViewById(R.id.artist_line);
	            	textView = trackInfoView.findViewById(R.id.artist_text);
	            	if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0)
	            	{
	            		if (heading != null)
	                		heading.setVisibility(View.VISIBLE);
	                	if (line != null)
	                		line.setVisibility(View.VISIBLE);
	                	if (textView != null)
	                	{
	                		textView.setText(trackInfoArtist);
	                		textView.setVisibility(View.VISIBLE);
	                	}
	            	}
	            	else
	            	{
	            		if (heading != null)
	                		heading.setVisibility(View.GONE);
	            		if (line != null)
	                		line.setVisibility(View.GONE);
	                	if (textView != null)
	                		textView.setVisibility(View.GONE);
	            	}
	    			
	    			heading = trackInfoView.findViewById(R.id.album_heading);
	                line = trackInfoView.findViewById(R.id.album_line);
	            	textView = trackInfoView.findViewById(R.id.album_text);
	            	if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0)
	            	{
	            		if (heading != null)
		                		heading.setVisibility(View.VISIBLE);
		                	if (line != null)
		                		line.setVisibility(View.VISIBLE);
		                	if (textView != null)
		                	{
		                		textView.setText(trackInfoAlbum);
		                		textView.setVisibility(View.VISIBLE);
		                	}
	            	}
	            	else
	            	{
	            		if (heading != null)
	                		heading.setVisibility(View.GONE);
	            		if (line != null)
	                		line.setVisibility(View.GONE);
	            		if (textView != null)
	                		textView.setVisibility(View.GONE);
	            	}
	            	
	            	heading = trackInfoView.findViewById(R.id.year_heading);
	                line = trackInfoView.findViewById(R.id.year_line);
	            	textView = trackInfoView.findViewById(R.id.year_text);
	            	if (trackInfoYear != null  &&  trackInfoYear.length() > 0)
	            	{
	            		if (heading != null)
		                		heading.setVisibility(View.VISIBLE);
		                	if (line != null)
		                		line.setVisibility(View.VISIBLE);
		                	if (textView != null)
		                	{
		                		textView.setText(trackInfoYear);
		                		textView.setVisibility(View.VISIBLE);
		                	}
	            	}
	            	else
	            	{
	            		if (heading != null)
	                		heading.setVisibility(View.GONE);
	            		if (line != null)
	                		line.setVisibility(View.GONE);
	            		if (textView != null)
	                		textView.setVisibility(View.GONE);
	            	}
	
	            	heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	                line = trackInfoView.findViewById(R.id.shoutcast_line);
	            	textView = trackInfoView.findViewById(R.id.shoutcast_text);
	            	if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0)
	            	{
	            		if (heading != null)
		                		heading.setVisibility(View.VISIBLE);
		                	if (line != null)
		                		line.setVisibility(View.VISIBLE);
		                	if (textView != null)
		                	{
		                		textView.setText(trackInfoShoutcast);
		                		textView.setVisibility(View.VISIBLE);
		                	}
	            	}
	            	else
	            	{
	            		if (heading != null)
	                		heading.setVisibility(View.GONE);
	            		if (line != null)
	                		line.setVisibility(View.GONE);
	            		if (textView != null)
	                		textView.setVisibility(View.GONE);
	            	}
	
	            	heading = trackInfoView.findViewById(R.id.description_heading);
	                line = trackInfoView.findViewById(R.id.description_line);
	            	textView = trackInfoView.findViewById(R.id.description_text);
	            	if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0)
	            	{
	            		if (heading != null)
		                		heading.setVisibility(View.VISIBLE);
		                	if (line != null)
		                		line.setVisibility(View.VISIBLE);
		                	if (textView != null)
		                	{
		                		textView.setText(trackInfoDescription);
		                		textView.setVisibility(View.VISIBLE);
		                		// Scroll...
		    					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
		       					if (scrollView != null)
			        			{
			        				scrollView.post(new Runnable()
			            			{
			    				        @Override 
			    				        public final void run()
			    				        { 
			    				        	scrollView.scrollTo(0, trackInfoScrollY);
			    				        }
			        				});
			        			}
		                		}
	            	}
	            	else
	            	{
	            		if (heading != null)
	                		heading.setVisibility(View.GONE);
	            		if (line != null)
	                		line.setVisibility(View.GONE);
	            		if (textView != null)
	                		textView.setVisibility(View.GONE);
	            	}
	            }	
            }
        }
        else if (id == DIALOG_TRACK_PROGRESS)
        {
            // Opening the progress dialog starts the fetch for trackInfoItem; without an item, the
            // dialog is removed again.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                // Live sources get shoutcast metadata, unless their uri equals lastBadHtml, in
                // which case the dialog opens with empty metadata.
                if (audioItem.source.isLive())
                {
                    // Radio station 
                    if (isNewSource(audioItem.uri))
                    {
                        // Get shoutcast metadata
                        trackInfoItem = audioItem;
                        final ShoutcastStatusListener statusListener = new ShoutcastStatusListener()
                        {
                            public void onMetadataResult(final ShoutcastMetadata metadata)
                            {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
		                final MetadataTask task = new MetadataTask(statusListener);
						infoTask = task;
		                task.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    }
                }
                else
                {
                    // Not a radio station 
		    		trackInfoItem = audioItem;
		    		// Used for both asset and remote items; onHtmlResult moves its work to the
		    		// main thread through handler.
		    		final HtmlStatusListener statusListener = new HtmlStatusListener()
					{
						@Override
						public void onHtmlError(final String html)
						{
				    		if (html != null)
				    			lastBadHtml = html;
						}

						@Override
						public void onHtmlResult(final List<String[]> results, final String html)
						{
                			if (handler != null)
                			    handler.post(new Runnable()
	                            {
	                                @Override
	                                public final void run()
	                                {
			                		    infoTask = null;
									    trackInfoItem = null;
									    removeDialog(DIALOG_TRACK_PROGRESS);
			                		    // No results: nothing is shown, the progress dialog is
			                		    // already gone, and the page text is kept in lastBadHtml.
			                		    if (results == null)
			                		    {
			                		    	if (html != null)
			                			    	lastBadHtml = html;
			                		    	return;
			                		    }
			                		    
			                		    trackInfoTitle = "";
			                		    trackInfoDescription = "";
			                		    trackInfoAlbum = "";
			                		    boolean haveArtist = false;
			                		    boolean haveYear = false;
			                		    StringBuilder artistBuilder = new StringBuilder();
			                		    StringBuilder yearBuilder = new StringBuilder();
			                		    // Each result is a label/value pair. Album, title and
			                		    // description keep the last value seen; artists and years
			                		    // are joined with ", ". For example, "Album Artist:" X and
			                		    // then "Artist:" Y give "X, Y".
			                		    for (final String[] item: results)
			                		    {
			                		        if ("Album:".equals(item[0]))
			                		        {
			                		            // &amp; is turned into & in album, title,
			                		            // description and artist. Year is kept as received.
			                		            trackInfoAlbum = item[1].replace("&amp;", "&");
			                		        }
			                		        else if ("Album Artist:".equals(item[0])  ||  "Artist:".equals(item[0]))
			                		        {
			                		        	if (haveArtist)
			                		        		artistBuilder.append(", ");
			                		        	artistBuilder.append(item[1]);
			                		        	haveArtist = true;
			                		        }
			                		        else if ("Title:".equals(item[0]))
			                		        {
			                		            trackInfoTitle = (item[1] == null) ? "" : item[1].replace("&amp;", "&");
			                		        }
			                		        else if ("Year:".equals(item[0]))
			                		        {
			                		        	if (haveYear)
			                		        		yearBuilder.append(", ");
			                		        	yearBuilder.append(item[1]);
			                		            haveYear = true;
			                		        }
			                		        else if ("Description:".equals(item[0]))
			                		        {
			                		            trackInfoDescription = (item[1] == null) ? "" : item[1].replace("&amp;", "&");
			                		        }
			                		    }// for
			                		    // &amp; is replaced after the artists are joined, so each
			                		    // joined name is converted.
			                		    trackInfoArtist = artistBuilder.toString().replace("&amp;", "&");
			                		    trackInfoYear = yearBuilder.toString();
			                		    showingTrackInfo = true;
			                		    showDialog(DIALOG_TRACK_INFORMATION);
	                                }
	                            });
						}
					};
    				if (audioItem.isAsset())
    				{
						final TrackInfoTask task = new TrackInfoTask(statusListener);
						infoTask = task;
					try
					{
						// Load the music file from the assets folder and hand it to the track info task
						String trackFile = audioItem.uri;
						// Asset paths get the playlist folder in front when it is set: folder
						// music and uri a.mp3 give music/a.mp3. While the playlist loads again,
						// the manager's list gives the folder.
						Playlist folderList = (playlist != null) ? playlist : Audio584275_PlaylistManager.getCurrentPlaylist();
						String libraryFolderPrefix = (folderList != null) ? folderList.folder : null;
						if (libraryFolderPrefix != null  &&  !"".equals(libraryFolderPrefix))
							 trackFile = libraryFolderPrefix + "/" + trackFile;
						// openFd throws IOException when the asset cannot be opened as a
						// descriptor, for example when it is missing; the catch then clears the
						// fetch and removes the progress dialog.
						AssetFileDescriptor trackFd = getAssets().openFd(trackFile);
						task.execute(new AssetFileDescriptor[]{trackFd});
					}
					catch (IOException e)
					{
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
	        			if (handler != null)
	        			    handler.post(new Runnable()
	                            {
	                                @Override
	                                public final void run()
	                                {
			                		    removeDialog(DIALOG_TRACK_PROGRESS);
	                                }
	                            }
	                        );
					}
    				}
    				else
    				{
						// Any other non-live item is fetched by uri through HtmlTask.
						final HtmlTask task = new HtmlTask(statusListener);
						infoTask = task;
						task.execute(new String[]{audioItem.uri});
    				}
                }
            }
            else
            {
    			// The removal is posted so it runs after onPrepareDialog returns.
    			if (handler != null)
    			    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
		                	removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                );
            }
        }
    }
    
    private boolean isNewSource(final String uri)
    {
        // False for a null uri and for a uri equal to lastBadHtml; true otherwise.
        return (uri != null  &&  !uri.equals(lastBadHtml));
    }

	private String getSoundTypeName(final int soundType)
	{
		int typeId = 0;
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				typeId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		
		return getString(typeId);
	}
    
    @Override
    public void onDelayedAdLoad()
    {
		super.onDelayedAdLoad();
    	AdsHelper.loadInto(this, findViewById(R.id.contentAdLayout));
    }
    
    @Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
    
    @Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    @Override
    protected void setContentView()
    {
        setContentView(CONTENT_VIEW_ID);
    }
    
    void setupAdapter()
    {
		if (recyclerView == null)
		    return;
		
        // The first call creates the adapter with the cache it knows about; later calls only swap
        // in the current playlist.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist, 
                    R.layout.audio_list_row_audio584275
                    )
            );
			((PlaylistAdapter)recyclerView.getAdapter()).setCache(audioCacheApi);
		}
        else
        {
            final PlaylistAdapter recyclerAdapter = (PlaylistAdapter)adapter; 
            if (recyclerAdapter != null)
            {
                recyclerAdapter.setPlaylist(playlist);
            }
        }
		
        // Scrolls back to the row that savePlaylistState stored under listIndex in the activity's
        // private preferences, or 0 if none.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) 
        {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        
        if (playlist != null  &&  mAudioService != null) 
        {
			// An autoplay row, or else a pending start, plays only when isActive() returns true or
			// the service is paused on another list. The request is cleared either way, so it
			// never runs twice.
			if (autoPlayTrack >= 0) 
			{
			    boolean playlistMatch = (playlist.sameAs(mAudioService.getPlaylist()));
                final boolean isStopped = mAudioService.isActive();
                if (isStopped  ||  (mAudioService.isPaused()  &&  !playlistMatch))
				    playTrack(autoPlayTrack);
				autoPlayTrack = -1;
                startPlaybackPending = false;
            } 
			else if (startPlaybackPending)
			{
                final boolean playlistMatch = (playlist.sameAs(mAudioService.getPlaylist()));
                final boolean isStopped = mAudioService.isActive();
                if (isStopped  ||  (mAudioService.isPaused()  &&  !playlistMatch))
                    playTrack(0);
                startPlaybackPending = false;
            }
        }
    }
    
    private SharedPreferences getPrefs()
    {
        // Modes are kept in this named preference file, not in the activity preferences that hold
        // the scroll row.
        return getSharedPreferences("com.mivorio.dev886230.app1022159.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
                        
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (mAudioService != null)
                mode = mAudioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return mode;
    }
    
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText)
    {
        // SHUFFLE reshuffles the activity's list each time it is chosen.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        
        Playlist servicePlaylist = null;
        if (mAudioService != null)
        	servicePlaylist = mAudioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            
            // The service's list is shuffled too, unless it has the same content as the activity's
            // list; after onServiceConnected the two can be one object that was already shuffled
            // above.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist != null  ?  !servicePlaylist.hasSameContent(playlist) : true)
                    servicePlaylist.shuffle();
        }
    
        updateShuffleIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored so loadShuffleMode and the options menu return this mode later.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
            
        if (toastText != null  &&  toastText.length() > 0)
            showToast(toastText);
    }
    
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                        
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (mAudioService != null)
                mode = mAudioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        
        return mode;
    }
    
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText)
    {
        // The mode goes to the service, the activity's list, the icon and the preferences, so all
        // agree.
        if (mAudioService != null)
            mAudioService.setRepeatMode(mode);
        
        if (playlist != null)
            playlist.repeatMode = mode;
    
        updateRepeatIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
            
        if (toastText != null  &&  toastText.length() > 0)
            showToast(toastText);
    }
    
    private void updateShuffleIcon(final Playlist.ShuffleMode mode)
    {
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            // SEQUENTIAL draws the icon in the accent color; SHUFFLE keeps the drawable and uses
            // the full icon color.
            int colorToUse = iconAccentColor;
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                
                case SHUFFLE:
                {
                    colorToUse = iconColor;
                    break;
                }
                
                default:
                {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(iconAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicatorShuffle.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode mode)
    {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            // OFF uses the plain icon in the accent color; ONE_TRACK uses the single-track icon
            // and ALL_TRACKS the plain icon, both in the full icon color.
            int colorToUse = iconAccentColor;
            switch (mode)
            {
                case OFF:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                
                case ONE_TRACK:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorToUse = iconColor;
                    break;
                }
                
                case ALL_TRACKS:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorToUse = iconColor;
                    break;
                }
                
                default:
                {
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(iconAccentColor, PorterDuff.Mode.SRC_IN);
	                return;
                }
            }
            indicatorRepeat.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }
    
	private void savePlaylist()
	{
		final Intent intent = new Intent(
			"com.mivorio.dev886230.app1022159.Audio584275.PlaylistManager.action.SAVE",
			null,
			this,
			Audio584275_PlaylistManager.class
		);
		intent.putExtra(
			"com.mivorio.dev886230.app1022159.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME
		);
		// The list is handed to the manager through its static setter before the SAVE intent is
		// sent.
		Audio584275_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The item id is the row position from onTrackContextMenu; -1 is passed to super.
		final int pos = item.getItemId();
		if (pos == -1)
			return super.onContextItemSelected(item);

		// The first switch handles the sound and share entries; the second handles playback, info
		// and cache entries; unknown groups go to the superclass.
		final int groupId = item.getGroupId();
		switch (groupId)
		{
			case CONTEXT_MENU_RINGTONE_GROUP_ID:
			{
				if (showRingtoneMenu)
	            {
					// The sound entries need write-settings permission first; the row travels
					// through pendingIndex until storage permission is also settled.
					if (canWriteSettings())
						setSoundWithPermission(PERMISSION_WRITE_REQUEST_TYPE_RINGTONE, pos);
					else
                        requestWriteSettings(PERMISSION_WRITE_REQUEST_TYPE_RINGTONE, pos);
	            }
				return true;
			}
			case CONTEXT_MENU_NOTIFICATION_GROUP_ID:
			{
				if (showNotificationMenu)
	            {
	                if (canWriteSettings())
	                    setSoundWithPermission(PERMISSION_WRITE_REQUEST_TYPE_NOTIFICATION, pos);
	                else
	                    requestWriteSettings(PERMISSION_WRITE_REQUEST_TYPE_NOTIFICATION, pos);
	            }
				return true;
			}
			case CONTEXT_MENU_ALARM_GROUP_ID:
			{
				if (showAlarmMenu)
	            {
	                if (canWriteSettings())
	                    setSoundWithPermission(PERMISSION_WRITE_REQUEST_TYPE_ALARM, pos);
	                else
	                    requestWriteSettings(PERMISSION_WRITE_REQUEST_TYPE_ALARM, pos);
	            }
				return true;
			}
			case CONTEXT_MENU_SEND_GROUP_ID:
			{
                if (showShareMenu)
				{
					// A failure leaves errorResId set and intent null, so a toast appears and
					// nothing is started.
					int errorResId = 0;
					Intent intent = null;
					if (playlist != null)
					{
						// get gives null for a position out of range.
						final AudioItem audioItem = playlist.get(pos);
						if (audioItem != null)
						{
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0)
			   					nowPlayingText = getString(R.string.listening_to, ResourceUtils.getDefaultName(this, defaultColor));
			   				
				 			intent = new Intent(Intent.ACTION_SEND);
				   			intent.setType("text/plain");
				   			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
						{
							errorResId = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						errorResId = R.string.error_no_playlist;
					}
					
					if (errorResId != 0)
						Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
					
					if (intent != null)
			    	{
			    		startActivity(intent);
						return true;
			    	}
				}
				return true;
			}
		}

		switch (groupId)
		{
			case CONTEXT_MENU_TRACK_INFO_GROUP_ID:
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.get(pos);
					if (audioItem != null)
					{
						audioItem.source.isLive();
						// Setting trackInfoItem before showDialog lets onPrepareDialog start the
						// fetch for this row.
						trackInfoItem = audioItem;
						showDialog(DIALOG_TRACK_PROGRESS);
					}// audioItem != null
				}// playlist != null
				return true;
			}
			// Both entries play the chosen row.
			case CONTEXT_MENU_PLAY_GROUP_ID:
			case CONTEXT_MENU_GOTO_CURRENT_TRACK_GROUP_ID:
			{
				playTrack(pos);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case CONTEXT_MENU_PAUSE_GROUP_ID:
			{
				// Pause and stop only act when the row is the current track of the list the
				// service holds.
				if (mAudioService != null  &&  playlist != null  &&  playlist.sameAs(mAudioService.getPlaylist())  &&  playlist.isCurrentTrack(pos))
				{
					mAudioService.startIndex = 0;
					mAudioService.setAutoStart(false);
					final Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
					this.startService(intent);
				}
				
				return true;
			}
			case CONTEXT_MENU_STOP_GROUP_ID:
			{
				if (mAudioService != null  &&  playlist != null  &&  playlist.sameAs(mAudioService.getPlaylist())  &&  playlist.isCurrentTrack(pos))
				{
					mAudioService.startIndex = 0;
					mAudioService.setAutoStart(false);
					final Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
					this.startService(intent);
				}
				
				return true;
			}

			case CONTEXT_MENU_REWIND_GROUP_ID:
			{
				if (mAudioService != null  &&  playlist != null)
				{
					boolean needsNotification = false;
					// For the playing row the service seeks to 0 and the saved position is reset;
					// for other rows only the cache's saved position is reset, which needs a bound
					// cache.
					if (playlist.sameAs(mAudioService.getPlaylist())  &&  playlist.isCurrentTrack(pos))
					{
						mAudioService.startIndex = 0;
						mAudioService.setAutoStart(false);
						mAudioService.seekTo(0);
						if (cacheService != null)
						{
							final String fromUri = playlist.uriAt(pos);
							cacheService.savePosition(fromUri, 0);
						}
						needsNotification = true;
					}
					else if (cacheService != null)
					{
						final String fromUri = playlist.uriAt(pos);
						cacheService.savePosition(fromUri, 0);
						needsNotification = true;
					}
					
					if (needsNotification)
					{
						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter(); 
						if (recyclerAdapter != null) 
						{
						    recyclerAdapter.notifyDataSetChanged();
						}
					}
				}
				
				return true;
			}
						
			case CONTEXT_MENU_QUEUE:
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.get(pos);
					if (audioItem != null  &&  audioItem.isCacheable()  &&  !audioItem.source.isLive())
					{
						// Each PendingIntent gets its own request code from RequestCodes.next(). Intents
						// that differ only in extras would otherwise resolve to the same
						// PendingIntent.
						final int requestCode = RequestCodes.next();
						// The service intent starts playback of this row in this playlist; the
						// nested pending intent lets the service ask the manager to load the
						// playlist file.
						final Playlist thisPlaylist = playlist;
						final String title = audioItem.title;

						final Intent serviceIntent = new Intent(
							"com.mivorio.dev886230.app1022159.audio.action.PLAY",
							null,
							this,
							AudioService.class
						);
						serviceIntent.putExtra("com.mivorio.dev886230.app1022159.extra.TRACK_INDEX", pos);
						serviceIntent.putExtra("com.mivorio.dev886230.app1022159.extra.PLAYER_TYPE", 0);
						if (thisPlaylist != null)
							serviceIntent.putExtra("com.mivorio.dev886230.app1022159.extra.PLAYLIST_ID", thisPlaylist.playlistId);
						serviceIntent.putExtra(
							"com.mivorio.dev886230.app1022159.extra.PLAYLIST_MANAGER_PREFIX",
							Audio584275_PlaylistManager.getPrefix()
						);
						if (title != null  &&  !title.isEmpty())
							serviceIntent.putExtra("com.mivorio.dev886230.app1022159.extra.TITLE", title);

						final Intent loadIntent = Audio584275_PlaylistManager.createLoadIntent(
							this,
							PLAYLIST_FILENAME
						);
						serviceIntent.putExtra(
							"com.mivorio.dev886230.app1022159.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(
								this,
								RequestCodes.next(),
								loadIntent,
								0
							)
						);

						// The cached download starts playback through this pending intent once it
						// is ready, either through the bound cache service or through a DOWNLOAD
						// intent when unbound.
						final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if (autoPlayIntent == null)
						{
							Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG
							).show();
							return true;
						}
						
						if (cacheService != null)
						{
							cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
						}
						else
						{
							final Intent cacheIntent = new Intent("com.mivorio.dev886230.app1022159.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							cacheIntent.putExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev886230.app1022159.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev886230.app1022159.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}//audioItem != null
				}//playlist != null
				return true;
			}
	    
			case CONTEXT_MENU_DOWNLOAD:
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.get(pos);
					if (audioItem != null  &&  audioItem.isCacheable()  &&  !audioItem.source.isLive())
					{
						// With a bound cache, download is called directly; otherwise a DOWNLOAD
						// intent starts the cache service without autoplay.
						if (cacheService != null)
							cacheService.download(audioItem.uri);
						else
						{
							final Intent downloadIntent = new Intent(
								"com.mivorio.dev886230.app1022159.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							downloadIntent.putExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev886230.app1022159.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}//audioItem
				}// playlist != null
				return true;
			}
			
			case CONTEXT_MENU_REMOVE_FROM_CACHE:
			{
				// Removing from the cache needs the bound service, since no intent is sent for
				// this action.
				if (playlist != null  &&  cacheService != null)
				{
					final AudioItem audioItem = playlist.get(pos);
					if (audioItem != null)
					{
    					cacheService.removeFromCache(audioItem.uri);
					}//audioItem
				}// playlist != null
				return true;
			}
			
			case CONTEXT_MENU_DELETE_FILE_GROUP_ID:
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.get(pos);
					if (audioItem != null)
					{
						// Deleting the file goes through the bound service, or a DELETE intent
						// when it is not bound.
						if (cacheService != null)
							cacheService.deleteCachedFile(audioItem.uri);
						else
						{
							final Intent deleteIntent = new Intent(
								"com.mivorio.dev886230.app1022159.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							deleteIntent.putExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}//audioItem
				}// playlist != null
				return true;
			}
		}//outer switch
		
		return super.onContextItemSelected(item);
	}
	
	private void playTrack(final int index)
	{
		// The activity's current row moves even when playback cannot start.
		if (playlist != null)
			playlist.setCurrentIndex(index);
	    
		final PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The adapter returns the row's item; null, for example for a bad index, stops here before
		// the service is touched.
		final AudioItem audioItem = (recyclerAdapter != null) ? recyclerAdapter.getItem(index) : null;
		if (audioItem == null)
			return;
	    
		if (mAudioService == null)
			return;
		
		// The service gets this list and a play action with the row index, which it reads from
		// TRACK_INDEX.
		mAudioService.setPlaylist(playlist);
		mAudioService.startIndex = 0;
		mAudioService.setAutoStart(false);
		final Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
		intent.putExtra("com.mivorio.dev886230.app1022159.extra.TRACK_INDEX", index);
		startService(intent);
		titleView = null;
		// Without a bound service, playing also binds one, and onServiceConnected refreshes the
		// UI; otherwise the UI is refreshed here.
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		else
			updatePlaybackUi();
	}
    
    void showTrackInfo(
    		final AudioItem audioItem,
    		final ShoutcastMetadata metadata
    		)
    {
    	// The fetch is marked finished at once, while the dialog work is posted to the main
    	// thread, since metadata callbacks may come from elsewhere.
    	infoTask = null;
    	trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable()
		        {
		            @Override
		            public final void run()
		            {
			    		removeDialog(DIALOG_TRACK_PROGRESS);
			    		setTrackInfo(audioItem, metadata);
					    trackInfoScrollY = 0;
					    showingTrackInfo = true;
			            showDialog(DIALOG_TRACK_INFORMATION);
		                isNewSource(audioItem.uri);		                    
		            }
		        }
        );
    }
    
    private void setTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata)
    {
        String shoutcastString;
        // Worked example: title "Radio", song "Tune" and a separator of "\n" give "Radio\n\nTune".
        // The shoutcast text lists online status, current and unique listeners, peak, maximum and
        // bitrate, one per line.
        if (metadata != null  &&  metadata != ShoutcastMetadata.empty())
        {
            final String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + metadata.getSongTitle()
                    : audioItem.title;
            shoutcastString = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        }
        else
        {
            // Without metadata the title is the item's own, and the shoutcast section stays hidden
            // because its text is empty.
            trackInfoTitle = audioItem.title;
            shoutcastString = "";
        }
        trackInfoShoutcast = shoutcastString;
        // Artist, album and year are cleared so the dialog does not show values from the previous
        // track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }
    
    void stopTimeBlink()
    {
        if (blinkTimer != null)
        {
            // The blink only stops once the time view is known, and the label is left visible.
            if (currentTimeView != null)
            {
            	blinkTimer.stop();
            	currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_PROGRESS = 3;
    static final int DIALOG_TRACK_INFORMATION = 2;
    
	private void stopRefreshAnimation()
	{
		// Collapsing the item ends the animation, and the deferred request is dropped.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}
    
	void startRefreshAnimation()
	{
    	// If the menu item does not exist yet, the request is recorded and onCreateOptionsMenu
    	// starts it.
    	if (refreshMenuItem != null)
    	{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
    	}
    	else
    		startProgressWhenReady = true;
	}

	private void expandPlaylist()
	{
		final Intent intent = new Intent(
			"com.mivorio.dev886230.app1022159.Audio584275.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio584275_PlaylistManager.class
		);
		
		// The manager gets a new empty list built with the stored modes; the resource ids in the
		// intent tell it which tracks to fill in.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = PLAYLIST_NAME;
    	builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
		builder.playlistId = this.getClass().getName();
		Audio584275_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584275_track_files);
		intent.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584275_track_titles);
		intent.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584275_track_descriptions);
		intent.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584275_track_types);
		intent.putExtra(
			"com.mivorio.dev886230.app1022159.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME
		);
		// The manager saves after expanding, so the EXPANDED handler does not save again.
		intent.putExtra(
			"com.mivorio.dev886230.app1022159.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * PLAYLIST_NAME is the builder key of the list, and PLAYLIST_FILENAME the file the manager
	 * loads and saves.
	 */
	private static final String PLAYLIST_NAME = "Audio584275/playlist_1022159_886230_584275";
	private static final String PLAYLIST_FILENAME = "Audio584275_playlist.json";
}
