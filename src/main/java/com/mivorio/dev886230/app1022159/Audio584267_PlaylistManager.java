/*
 * Loads, expands and saves a playlist on the IntentService worker thread, records each stage as a
 * status name in private shared preferences, and reports results through local broadcasts. LOAD
 * reads a file through Playlist.PlaylistLoader and rejects it as stale when it is older than the
 * allowed age. EXPAND builds a new playlist from the static current playlist plus tracks named by
 * string-array resources, and can then save it. SAVE writes the current playlist to a file. CANCEL
 * is handled on the main thread in onStartCommand, which sets flags that the worker checks after
 * loading or expanding. Static helpers let other components read the stored status without
 * binding.
 */
package com.mivorio.dev886230.app1022159;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio584267_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it to fill their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; it is set after a successful load or
	 * expand and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread change the state of the
     * loader that the worker thread is using.
     */
    volatile private Playlist.PlaylistLoader loader;
    volatile private Playlist.Builder expander;
    /**
     * Set only by a CANCEL intent, and nothing here clears it, so it stays true for the rest of
     * this service instance.
     */
    volatile private boolean cancelled;
    private LocalBroadcastManager broadcastManager;

	public Audio584267_PlaylistManager() {
		super("Audio584267_PlaylistManager");
	}
	
	/**
	 * The max-age extra is 0, which loadPlaylist treats as no age limit; an intent without this
	 * extra gets a one-day limit (24*60*60*1000 = 86,400,000 ms) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(
				"com.mivorio.dev886230.app1022159.Audio584267.PlaylistManager.action.LOAD",
				null, 
				ctx, 
				Audio584267_PlaylistManager.class
			);
        i.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

    /**
     * Returns null when the loader is cancelled or fails, when the file is stale, or when an
     * exception is caught. On the cancelled or failed path the status stays at LOADING, because
     * nothing is set before that return.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	    	try {
	    		long startDateTime = System.currentTimeMillis();
	    		loader.open(this, filename);
	    		if (loader.isCancelled() || loader.hasError()) return playlist;
	    		
	    		// A negative age means the file's timestamp is later than the start time, and that
	    		// is treated as stale too. Example: with a limit of 86,400,000 ms, a file stamped
	    		// 90,000,000 ms before the start is stale.
	    		long ageMillis = startDateTime - loader.timestamp;
	    		if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
	    			setStatus(PlaylistStatus.STALE);
	    			return null;
	    		}
	    		
	    		playlist = loader.read(this);
	    		
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist here, before onHandleIntent stores it as
				// current and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
	}

	/**
	 * Returns UNKNOWN when the preferences hold no STATUS key; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper caller) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = caller.getSharedPreferences("com.mivorio.dev886230.app1022159.Audio584267.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
		return status;
	}

	/**
	 * The returned string begins the action and broadcast names used in this class, but not the
	 * extra keys, which use a shorter prefix.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev886230.app1022159.Audio584267.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * carrying only the filename; a successful save sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent i;
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				i = new Intent();
				i.setAction("com.mivorio.dev886230.app1022159.Audio584267.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				
				i.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
			
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}
	}
	
	/**
	 * commit() writes the value before returning, so a readStatus call from another component that
	 * runs afterwards sees this status.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;

		SharedPreferences sp = getSharedPreferences("com.mivorio.dev886230.app1022159.Audio584267.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", s.name());
				e.commit();
			}
		}
    }

    /**
     * The STATUS extra comes from the status field, so callers call setStatus before this method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
		i.setAction("com.mivorio.dev886230.app1022159.Audio584267.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
    }
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the stored status rather than the field, so the answer reflects the last stage even
	 * when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper caller) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(caller);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}

		return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper caller) {
    	boolean loadingOrExpanding = false;
    	PlaylistStatus status = readStatus(caller);
    	if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
    		loadingOrExpanding = true;
    	}

		return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper caller) {
    	boolean savingOrExpanding = false;
    	PlaylistStatus status = readStatus(caller);
    	if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
    		savingOrExpanding = true;
    	}

		return savingOrExpanding;
    }

    @Override
	public void onCreate() {
		super.onCreate();
        // Created here so that it exists before any onHandleIntent call needs it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is still started or running is marked cancelled unless a save is under
		// way; an active expander is always cancelled.
		if (status != PlaylistStatus.SAVING // a save in progress is not cancelled
				&& loader != null
				&& (loader.isStarted() || loader.isRunning())
		) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
	    final String action = intent.getAction();
	    
	    if ("com.mivorio.dev886230.app1022159.Audio584267.PlaylistManager.action.LOAD".equals(action)) {
	    	setStatus(PlaylistStatus.LOADING);
	    	String filename = intent.getStringExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.FILENAME");
	    	// The one-day default applies only when the intent has no max-age extra.
	    	long maxAgeMillis = intent.getLongExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
	    	if (filename == null || "".equals(filename)) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(filename, null);
	    		return;
	    	}
			
	    	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	    	// CANCEL can arrive on the main thread while the load runs, so the cancel flags are
	    	// checked only once the load has returned.
	    	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
	    	}
			
    		// The STATUS extra here is whatever loadPlaylist left: STALE, NOT_FOUND,
    		// ERROR_LOADING, or LOADING when the loader itself failed.
    		if (playlist == null) { 
    			Intent i = new Intent();
    			i.setAction("com.mivorio.dev886230.app1022159.Audio584267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    			i.addCategory(Intent.CATEGORY_DEFAULT);

    			i.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.STATUS", status.name());
    			i.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.FILENAME", filename);
            	
    			broadcastManager.sendBroadcast(i);
    		} else {

				Intent i;
				if (playlist != null) {
					i = new Intent();
					
					i.setAction("com.mivorio.dev886230.app1022159.Audio584267.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The playlist is stored before the broadcast is sent, so receivers that call
					// getCurrentPlaylist see the new one.
					setCurrentPlaylist(playlist);
					
					i.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.FILENAME", filename);
					i.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					
					broadcastManager.sendBroadcast(i);
				}
	    	}

    		return;
	    } else if ("com.mivorio.dev886230.app1022159.Audio584267.PlaylistManager.action.EXPAND".equals(action)) {
	    	setStatus(PlaylistStatus.EXPANDING);

	    	Intent i = null;
	    	
	    	Playlist seeds = getCurrentPlaylist();
	    	if (seeds == null) {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    		return;
	    	}

	    	String playlistId = seeds.id;
	    	int filesResId = intent.getIntExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.FILES_RES_ID", 0);
	    	int titlesResId = intent.getIntExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.TITLES_RES_ID", 0);
	    	int descriptionsResId = intent.getIntExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    	int trackTypesResId = intent.getIntExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    	boolean saveAfterExpanding = false;
	    	String filenameToSave = intent.getStringExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.FILENAME");
	    	// A null filename passes this test, and savePlaylist then rejects it with
	    	// ERROR_SAVING.
	    	if (!"".equals(filenameToSave)) saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

	    	Playlist playlist = null;

	    	if (cancelled) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, seeds.id);
	    		return;
	    	} else {
	    		Resources resources = getResources();
	    		if (resources != null) {
	        		expander = new Playlist.Builder(seeds.id, seeds.title);
	        		if (expander != null) {
		        		String[] files = resources.getStringArray(filesResId);
		        		String[] titles = resources.getStringArray(titlesResId);
		        		String[] descriptions = resources.getStringArray(descriptionsResId);
		        		String[] trackTypes = resources.getStringArray(trackTypesResId);
		        		// The builder starts from the seed's details before the resource strings are
		        		// added.
		        		expander.playlistId = seeds.playlistId;
		        		expander.description = seeds.description;
		        		expander.info = seeds.info;
		        		expander.author = seeds.author;
		        		expander.image = seeds.image;

		        		// The four arrays come from the resource ids in the intent and are passed
		        		// to the builder together.
		        		playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		    		}
		    	}
	    	}
    		
    		// expander.cancel() can be called from onStartCommand or onDestroy while the build
    		// runs, so cancellation is checked after build returns.
    		if (expander != null && expander.isCancelled()) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistId);
	    		return;
	    	}
    		
    		if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null) {
					i = new Intent();
					i.setAction("com.mivorio.dev886230.app1022159.Audio584267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					setCurrentPlaylist(playlist);
					
					i.putExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(i);
				}

				// Saves the newly expanded playlist, not the seed playlist.
				if (saveAfterExpanding) savePlaylist(playlist, filenameToSave);
	    	} else {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, playlistId);
	    	}
	    	
	    	return;
	    } else if ("com.mivorio.dev886230.app1022159.Audio584267.PlaylistManager.action.SAVE".equals(action)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	String filenameToSave = intent.getStringExtra("com.mivorio.dev886230.app1022159.PlaylistManager.extra.FILENAME");
	    	// The current playlist is null if nothing was loaded or expanded in this process, and
	    	// savePlaylist then reports ERROR_SAVING.
	    	savePlaylist(getCurrentPlaylist(), filenameToSave);
	    } else if ("com.mivorio.dev886230.app1022159.Audio584267.PlaylistManager.action.CANCEL".equals(action)) {
	    	// cancelling is handled in onStartCommand
	    }
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is still busy. The intent still goes to super and later reaches onHandleIntent, which does
	 * nothing with it. stopSelf leads to onDestroy, which cancels again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
    		if ("com.mivorio.dev886230.app1022159.Audio584267.PlaylistManager.action.CANCEL".equals(action)) {
    			cancelled = true;
    			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (expander != null) expander.cancel();
    			stopSelf();
    		}
        }
		
		return super.onStartCommand(intent, flags, startId);
	}
}
