/*
 * Loads, expands and saves a Playlist on a background worker, reporting each outcome by local
 * broadcast and storing a progress status in shared preferences. onHandleIntent picks the work
 * from the intent action. Load opens a file with PlaylistLoader and rejects it if it is too old.
 * Expand builds a new playlist from four string-array resources plus the current playlist's
 * details. Save writes the current playlist. The static currentPlaylist links these steps: a
 * successful load or expansion replaces it, and expand and save read it, so either one fails with
 * an error broadcast until a load or setCurrentPlaylist has supplied a playlist. Cancel is handled
 * in onStartCommand, which sets flags that the worker checks after its long steps.
 */
package com.mivorio.dev886230.app1022159;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev886230.app1022159.Playlist.Builder;
import com.mivorio.dev886230.app1022159.Playlist.PlaylistLoader;
import com.mivorio.dev886230.app1022159.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs queued requests one at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread; the volatile fields let each side see the other's writes.
 */
public class Audio584274_PlaylistManager extends IntentService {
	/**
	 * setStatus writes the status name into this preferences file under PREF_STATUS, and getStatus
	 * reads it back from any component.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev886230.app1022159.Audio584274.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 1000*60*60*24 = 86,400,000 ms, one day; this is the maximum age when a load intent has no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final int PLAYLIST_TIMEOUT_MILLISECS = 1000 * 60 * 60 * 24;
	private LocalBroadcastManager broadcastManager;
	
	// Shared actions / intents
	private static final String ACTION_PREFIX = "com.mivorio.dev886230.app1022159.Audio584274.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Shared intent extras
	public static final String EXTRA_PREFIX = "com.mivorio.dev886230.app1022159.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// Local intent extras
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * These ids name the four string arrays used by expansion; a missing extra reads as 0, so the
	 * caller must supply all four for getStringArray to find them.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	// Shared broadcast actions
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Loaded carries filename and playlist id; not-loaded carries status and filename; saved
	 * carries filename; expanded carries playlist id; error carries status plus whichever of
	 * filename and playlist id is non-null.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Loading and saving both use this field, so it holds whichever loader ran last, and
	 * cancelling marks that one.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile Builder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only the cancel action sets this, and it stays set for the life of this instance, so later
	 * load and expand requests handled by it report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Being static, this outlives a single service instance and is also shared through
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
				
	public Audio584274_PlaylistManager() {
		super("Audio584274_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This is set before any intent is handled, because every handler path may send a
		// broadcast.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a running load unless a save is in progress; always cancel a running expansion
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isStarted() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = LoaderState.CANCELLED;
    	}
        if (this.playlistExpander != null && (this.playlistExpander.isStarted() || this.playlistExpander.isRunning())) {
        	this.playlistExpander.cancel();
        }
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Setting LOADING first means isLoadingOrExpanding reports true for the whole
				// request, including the failure paths below.
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0, which turns the age check off in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_TIMEOUT_MILLISECS);
				final Playlist playlist;		
				if (filename == null || "".equals(filename)) {
					playlist = null;
					this.setStatus(PlaylistStatus.ERROR_LOADING);
	        		this.broadcastError(filename, null);
				} else {
					playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Even a fully loaded playlist is thrown away if cancel arrived meanwhile; an
					// expander cancelled earlier in this instance also makes this load report
					// cancellation.
					if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		this.broadcastError(filename, null);
		        		return;
					} else if (playlist != null) {
				    	if (playlist != null) {
				    		final Intent broadcastIntent = new Intent();
				        	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// currentPlaylist is replaced before the broadcast, so receivers
				        	// calling getCurrentPlaylist see the new playlist.
				        	currentPlaylist = playlist;
				        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        	this.broadcastManager.sendBroadcast(broadcastIntent);				    	
				    	}
				    	return;
					} else {
						final Intent broadcastIntent = new Intent();
			        	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	// The status is whatever loadPlaylist left, such as STALE for an old file
			        	// or NOT_FOUND for a missing one, which tells receivers why nothing
			        	// loaded.
			        	broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
			        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        	this.broadcastManager.sendBroadcast(broadcastIntent);			    							
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps expansion working on one playlist even if currentPlaylist is
				// reassigned during the build.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String originalPlaylistId = playlist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both a non-empty filename and the flag; for example, filename ""
				// means no save whatever the flag says, while a null filename passes here and
				// savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				final Playlist expandedPlaylist;
				
				if (this.cancelled) {
					expandedPlaylist = null;
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		this.broadcastError(null, playlist.id);
	        		return;
				} else {
					if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The Builder is stored in the field before building so that
							// onStartCommand can cancel it mid-build; the lines after it copy the
							// rest of the original metadata into it.
							this.playlistExpander = new Builder(playlist.id, playlist.title);
							if (this.playlistExpander == null) {
								expandedPlaylist = null;
							} else {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
				        		final String[] descriptions = resources.getStringArray(descrsResId);
				        		final String[] trackTypes = resources.getStringArray(trackTypesResId);
				        		this.playlistExpander.playlistId = playlist.playlistId;
				        		this.playlistExpander.description = playlist.description;
				        		this.playlistExpander.info = playlist.info;
				        		this.playlistExpander.author = playlist.author;
				        		this.playlistExpander.image = playlist.image;
								expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes)
																		.build();															
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				}
				
				// Cancellation during the build shows only on the expander, and testing it before
				// the null check makes a cancelled build report CANCELLED_EXPANDING rather than
				// ERROR_EXPANDING.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		this.broadcastError(null, originalPlaylistId);
	    			return;	
				}
				
				if (expandedPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, originalPlaylistId);
				} else {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before currentPlaylist changes and before the broadcast
					// goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    	        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        	currentPlaylist = expandedPlaylist;
	    	        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    	        	this.broadcastManager.sendBroadcast(broadcastIntent);						
    	        	}
					
		        	// A save here runs after the EXPANDED broadcast and sends its own SAVED or
		        	// ERROR broadcast, so receivers get two.
		        	if (save) {
		        		// Save the expanded playlist to the requested file
		        		this.savePlaylist(expandedPlaylist, filename);
		        	}
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// This saves whatever currentPlaylist holds; with no playlist or no filename,
				// savePlaylist reports ERROR_SAVING.
				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
        }
	}	
		
	/**
	 * Returns the playlist only if the file opens, is not cancelled and is fresh enough; in every
	 * other case it returns null and leaves a status for the caller to broadcast.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		this.playlistLoader = new PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// The time is taken before open so that time spent opening does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
		    	this.playlistLoader.open(this, filename);
		    	if (this.playlistLoader.isCancelled() || this.playlistLoader.hasError()) {
		    		return null;
		    	}
		    	
	    		final long playlistAge = now - this.playlistLoader.timestamp;
	    		// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, the age exceeds the
	    		// limit and the playlist is stale; a future timestamp gives a negative age, which
	    		// is stale too; a maxAge of zero or less skips the check.
	    		final boolean stale = maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs);
	    		if (stale) {
	    			this.setStatus(PlaylistStatus.STALE);
	    			return null;
	    		} else {
	    			// FRESH is set only after read returns, so an IOException from read goes to
	    			// ERROR_LOADING instead.
	    			final Playlist playlist = this.playlistLoader.read(this);
		    		this.setStatus(PlaylistStatus.FRESH);
		    		// AudioService gets the playlist here, before onHandleIntent checks for
		    		// cancellation.
		    		AudioService.onPlaylistLoaded(playlist);

		    		return playlist;
	    		}
		    } catch (FileNotFoundException e) {
		    	// A missing file maps to NOT_FOUND rather than ERROR_LOADING; this catch must come
		    	// before the IOException one, since FileNotFoundException is its subclass.
		    	this.setStatus(PlaylistStatus.NOT_FOUND);
		    }  catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
    	
    	return null;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// The wrapping loader replaces playlistLoader, so cancel in onStartCommand marks the
			// saver.
			this.playlistLoader = new PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);				
		    		
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    this.broadcastManager.sendBroadcast(broadcastIntent);
			    // The return skips the error reporting below, which is reached only through the
			    // catch.
			    return;
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	
	    	this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
    	}
	}
	
	/**
	 * The status is read from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	this.broadcastManager.sendBroadcast(broadcastIntent);		
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {     
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {    			
                this.cancelled = true;
                
                // Cancel any load, save or expansion in progress
                if (this.playlistLoader != null) {
                	this.playlistLoader.state = LoaderState.CANCELLED;
            	}
                if (this.playlistExpander != null) {
                	this.playlistExpander.cancel();
                }              
                // Stopping the service leads to onDestroy, which repeats the expander
                // cancellation.
                this.stopSelf();    
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so a getStatus call right after sees the new value; callers run
	 * on the worker thread, where blocking does not stall the UI.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
    	final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
	    	final SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
		    	editor.putString(PREF_STATUS, status.name());
		    	editor.commit();
	    	}
    	}
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent result = new Intent(ACTION_LOAD, null, context, Audio584274_PlaylistManager.class);
    	result.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 disables the staleness check, so this load accepts a file of any age.
    	result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	static PlaylistStatus getStatus(final ContextWrapper context) {		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
    		// The stored string always comes from a status name written by setStatus, so valueOf
    		// maps it back to the same constant.
    		result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return result;
	}

	/**
	 * These helpers read the stored status, so they reflect the last status any instance wrote,
	 * even after the service stopped; after SAVED, for example, all three return false.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * This lets other code supply the playlist that expand and save work on without a load.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
