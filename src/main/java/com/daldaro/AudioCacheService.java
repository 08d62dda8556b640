/*
 * Keeps a map of audio URIs to downloaded files for one current cache file, and drives the other
 * services that fill, save and load it. Downloads go out to FileDownloader, and their progress and
 * results come back as local broadcasts. Each result updates the map, the pendingDownloads set and
 * the activeDownloads counter. When the counter reaches zero the map is saved if it has changed
 * and the foreground notification is dropped. Saving and loading run in AudioCacheSaver and
 * AudioCacheLoader, which find maps by name in the static cacheMaps registry. Every outcome is
 * re-sent to the app as an AudioCache.* local broadcast, and onCreate must register the receivers
 * before any of these results can arrive.
 */
package com.daldaro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LocalBroadcastManager delivers to its receivers on the main thread, so the receiver callbacks
 * below and the service lifecycle methods all read and write these fields without locks.
 */
public class AudioCacheService extends Service implements CacheController {
	
	/**
	 * Name of the cache file the current map belongs to. Downloads are tagged with it in
	 * startDownload, and FileDownloaderReceiver compares the tag against it to decide whether a
	 * result belongs to the current file.
	 */
	@SuppressWarnings("WeakerAccess")
	String currentFileName = "";
	
	/**
	 * Turns a map's delete result into a DELETED or ERROR broadcast; it is attached again to
	 * whichever map becomes current in setCurrentFile or the merge path of the loader receiver.
	 */
	private AudioCacheMap.MapCallback mapCallback = new AudioCacheMap.MapCallback() {
		@Override
		public void onFileDeleted(String uri, String path, boolean success) {
			if (success) {
				broadcastDeleted(uri, path);				
			}
			else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));				
			}
		}
	};
	
	/**
	 * Created at field initialisation, before onCreate runs; onCreate keeps it unless it is null
	 * or AudioCacheMap.EMPTY, then attaches statusListener.
	 */
	@SuppressWarnings("WeakerAccess")
	AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);
	
	/**
	 * Keys of downloads this service started or saw announced as DOWNLOADING. It is null rather
	 * than empty when nothing is pending, so every removal resets it to null once empty and
	 * isPending checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * A file to load once the running save ends; each of the three saver outcomes loads it and
	 * then clears it.
	 */
	private String pendingFileName = "";
	/**
	 * Process-wide registry from cache file name to map, created lazily by registerCache;
	 * ConcurrentHashMap throws on null keys or values, which is why registerCache filters both.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	@SuppressWarnings("WeakerAccess")
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Together with lastChangeTime this drives hasChanged: a change at time 1000 after a save at
	 * 900 means unsaved; a save finishing at 1200 clears that.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Count of downloads started through startDownload and not yet finished; every decrement is
	 * clamped at zero, and reaching zero triggers a save and stopForeground.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Name of the file whose save is in progress, or empty when idle; startSaver will not start a
	 * second save of the same name, and the saver receiver acts only on results for this name.
	 */
	private String savingFileName;
	/**
	 * Name of the file whose load is in progress, or empty when idle; it guards loadFile the same
	 * way and filters loader results.
	 */
	private String loadingFileName;

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this service is returned for every bind.
		return new ServiceBinder<AudioCacheService>(this);			
	}
	
	/**
	 * A null map removes the entry for that name; a null or empty name is ignored entirely.
	 */
	public static void registerCache(String name, AudioCacheMap map) {
		if (name != null && name.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}		 
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(name, map);
				}					
				else {
					cacheMaps.remove(name);
				}
			}
		}			
	}
	
	/**
	 * Reads the flag that markNotFound stores, which is only ever written as true; an empty
	 * filename returns false without opening the preferences.
	 */
	static boolean wasNotFound(Context context, String filename) {
		boolean result = false;
		if (filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null) {
				result = preferences.getBoolean("notfound_" + filename, false);
			}
		}
		return result;
	}
		
	private void saveIfChanged() {
		// Saves only when a status change is newer than the last successful save, so calling it
		// after every finished batch costs nothing when the map is unchanged.
		if (hasChanged()) {
			startSaver(currentFileName, cacheMap);				
		}
	}
	
	private void startSaver(String filename, AudioCacheMap map) {
		// A save for the same name that is already running is not started again; savingFileName is
		// cleared only by a saver result or onDestroy.
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is registered under the file name before the saver starts, so
			// getCacheMap(filename) returns it from then on.
			registerCache(filename, map);
			intent.putExtra("com.daldaro.extra.FILENAME", filename);
			savingFileName = filename;
			// From Android O on, a service started while the app may be in the background has to
			// be started as a foreground service.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(intent);
			}
			else {
				startService(intent);
			}						
		}
	}
			
	/**
	 * Returns null for a null or empty name, before any map has been registered, or when nothing
	 * is registered under that name.
	 */
	public static AudioCacheMap getCacheMap(String name) {
		if (name != null && name.length() > 0) {
			if (cacheMaps != null) {
				return cacheMaps.get(name);
			}
		}
		return null;
	}
	
	/**
	 * editor.apply writes the flag asynchronously, but later reads through the same
	 * SharedPreferences already see it.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}		
	}
	
	/**
	 * Applies AudioCacheSaver results. A result whose filename differs from savingFileName is
	 * ignored, as when a late answer arrives for a save that was replaced. Each outcome clears
	 * savingFileName, so the next save of that name can start, and then starts any waiting load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.daldaro.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.daldaro.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Only a successful save moves lastSaveTime, so after a cancelled or failed
					// save hasChanged stays true and the next saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						// loadFile already clears pendingFileName when the names match; the clear
						// that follows also covers the case where loadFile returned early because
						// that file was already loading.
						loadFile(pendingFileName);
						pendingFileName = "";
					}						
				}
			}
			else if ("com.daldaro.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.daldaro.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);			
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}						
				}
			}
			else if ("com.daldaro.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.daldaro.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}						
				}
			}
		}	
	}
	
	/**
	 * Applies AudioCacheLoader results. With MERGE_AND_DELETE set, another cache file is folded
	 * into the current map. Otherwise the loaded file becomes current only if it is still
	 * currentFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.daldaro.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.daldaro.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// Merge path, for example with current file "a" and loaded file "b". The map
					// registered as "b" gets merge called with the current map, then takes over as
					// the current map under "a". The file "b" is deleted in the background,
					// flagged as not found, and its registry entry removed.
					if (intent.getBooleanExtra("com.daldaro.extra.MERGE_AND_DELETE", false)) {
						boolean success = false;
						// Loading the current file with the merge flag is not treated as a merge,
						// since a map would be merged into itself.
						if (filename.length() > 0 && !filename.equals(currentFileName)) {
							AudioCacheMap cache = getCacheMap(filename);
							if (cache != null) {
								cache.callback = mapCallback;
								cache.statusListener = statusListener;										
								if(cache != cacheMap && cacheMap != null) {
									cache.merge(cacheMap);
								}
								cacheMap = cache;
								registerCache(currentFileName, cacheMap);
								// delete old file
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									// The result of deleting the merged file is not acted on; the
									// notfound flag is set whether or not the delete succeeds.
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onComplete(boolean success) {
										}
									}).execute(path);
								}
								// After this, wasNotFound(context, "b") returns true.
								AudioCacheService.markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								success = true;
							}
						}
						if (success) {
							lastChangeTime = System.currentTimeMillis(); // leads to file save							
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFileName)) {
						// setCurrentFile picks up the map registered under this name and, when it
						// is a different instance from the current map, calls merge on it with the
						// current map before switching.
						setCurrentFile(filename, true);
						if (filename.equals(pendingFileName)) {
							pendingFileName = "";
						}						
						lastChangeTime = System.currentTimeMillis(); // leads to file save							
						broadcastLoaded(filename);
						loadingFileName = "";
					}
					else if (filename.equals(loadingFileName)) {
						loadingFileName = "";
					}
				}
			}
			else if ("com.daldaro.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.daldaro.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);			
					loadingFileName = "";
				}
			}
			else if ("com.daldaro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.daldaro.extra.FILENAME");
				// A missing file in merge mode is only flagged for wasNotFound; no error is
				// broadcast, because nothing was waiting for it.
				if (intent.getBooleanExtra("com.daldaro.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.daldaro.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.daldaro.extra.FILENAME");
				// Errors in merge mode are dropped without a broadcast.
				if (!intent.getBooleanExtra("com.daldaro.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();			
						loadingFileName = "";
					}
				}
			}
		}		
	}
	
	/**
	 * Applies results from AudioCacheUpdater, which records finished downloads belonging to other
	 * cache files (see the hand-off in FileDownloaderReceiver). Any outcome for a pending key
	 * removes the key and decrements activeDownloads; at zero the current map is saved if changed
	 * and the service leaves the foreground.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.daldaro.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.daldaro.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.daldaro.extra.PATH");								
					// start autoplay?
					if (intent.getBooleanExtra("com.daldaro.extra.AUTOPLAY", false)) {
						// Autoplay fires before the DOWNLOADED broadcast and whether or not the
						// key was pending.
						sendAutoplay(intent.getParcelableExtra("com.daldaro.extra.AUTOPLAY_INTENT"));
					}								
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}									
						}								
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// save the cache once all downloads are finished
							saveIfChanged();									
							stopForeground(true);
						}
					}	
					else {
						// A key this service never counted still gets a DOWNLOADED broadcast, but
						// the counter is left alone.
						broadcastDownloaded(key, path);
					}
				}						
			}
			else if ("com.daldaro.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.daldaro.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}									
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// save the cache once all downloads are finished
							saveIfChanged();
							stopForeground(true);
						}
					}				
				}
			}
			else if ("com.daldaro.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.daldaro.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}									
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}				
				}									
			}
		}		
	}
	
	/**
	 * Applies FileDownloader progress and results. isCurrent is worked out once per broadcast from
	 * the cache file name the download was tagged with when it started. A download for another
	 * file is still applied to the current map when that map tracks the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.daldaro.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = filename != null && filename.equals(currentFileName);
			if ("com.daldaro.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.daldaro.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// A key announced here joins pendingDownloads without raising activeDownloads.
					// Its later finish still decrements the counter, which the clamp keeps at
					// zero: 0 becomes -1, then 0, and the map is saved.
					if (isCurrent || cacheMap.isTracked(key)) {
						String path = intent.getStringExtra("com.daldaro.extra.TO_PATH");								
						cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
						addPending(key);
						Intent bi = new Intent();
						bi.setAction("com.daldaro.AudioCache.broadcast.DOWNLOADING");
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						bi.putExtra("com.daldaro.extra.FROM_URI", key);
						bi.putExtra("com.daldaro.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(bi);
					}							
				}					
			}
			if ("com.daldaro.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.daldaro.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cacheMap.isTracked(key)) {
						String path = intent.getStringExtra("com.daldaro.extra.TO_PATH");								
						cacheMap.setDownloaded(key, true);
						cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
						// start autoplay?
						if (intent.getBooleanExtra("com.daldaro.extra.AUTOPLAY", false)) {
							sendAutoplay(intent.getParcelableExtra("com.daldaro.extra.AUTOPLAY_INTENT"));
						}
						// Downloads tagged with the current file count as pending even when their
						// key is not in pendingDownloads, so each of them takes part in the
						// counter.
						boolean wasPending = false;
						if (isCurrent || isPending(key)) {
							wasPending = true;
						}
						// The key is dropped from the pending set whether or not it counted as
						// pending.
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}									
						}								
						broadcastDownloaded(key, path);
						if (wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// save the cache once all downloads are finished
								saveIfChanged();
								stopForeground(true);
							}																
						}							
					}	
					// downloads for another cache file are handed to the updater
					if (!isCurrent) {
						String path = intent.getStringExtra("com.daldaro.extra.TO_PATH");								
						if (filename != null && !filename.isEmpty()) {
							if (key != null && !key.isEmpty()) {
								if (path != null && !path.isEmpty()) {
									// The original broadcast's extras are copied first, and then
									// the file name, key and path are put under the names the
									// updater reads, overriding any copied values with those
									// names.
									Intent updaterIntent = new Intent("com.daldaro.AudioCacheUpdater.action.SET_DOWNLOADED", null,
											AudioCacheService.this.getApplicationContext(),
											AudioCacheUpdater.class);
									if (intent != null) {
										updaterIntent.putExtras(intent.getExtras());
									}
									updaterIntent.putExtra("com.daldaro.extra.AUDIO_CACHE_FILENAME", filename);
									updaterIntent.putExtra("com.daldaro.extra.KEY", key);
									updaterIntent.putExtra("com.daldaro.extra.PATH", path);
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
										startForegroundService(updaterIntent);
									}
									else {
										startService(updaterIntent);
									}									
								}								
							}							
						}
					}
				}						
			}
			else if ("com.daldaro.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.daldaro.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cacheMap.isTracked(key)) {
						// The byte counts default to 0 when absent and are narrowed to int for
						// NotificationCompat.setProgress(max, progress, indeterminate).
						long prog = intent.getLongExtra("com.daldaro.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.daldaro.extra.TOTAL_BYTES", 0);
						String shortname = "";
						String path = intent.getStringExtra("com.daldaro.extra.TO_PATH");
						// get shortname
						if (path != null) {
							// The short name is the text after the last '/' or, failing that, the
							// last '\': "/music/a/track.mp3" gives "track.mp3", and a path without
							// any separator is used whole.
							int ix = path.lastIndexOf('/');
							if (ix < 0) {
								ix = path.lastIndexOf('\\');
							}
							shortname = ix >= 0 ? path.substring(ix + 1) : path;
						}
						Notification notification = getNotificationBuilder()							
								.setContentText(shortname)
								.setProgress((int)total, (int)prog, false)									
								.build();
						// Reusing the id passed to startForeground updates the foreground
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}						
				}					
			}
			else if ("com.daldaro.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.daldaro.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cacheMap.isTracked(key)) {
						cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);
						boolean wasPending = false;
						if (isCurrent || isPending(key)) {
							wasPending = true;
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}									
							}
						}
						if (wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// save the cache once all downloads are finished
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}									
			}
			else if ("com.daldaro.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.daldaro.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cacheMap.isTracked(key)) {
						// A download error with a message is broadcast with the message in the
						// FILE extra; without one, broadcastError sends an empty FILE.
						cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);
						String message = intent.getStringExtra("com.daldaro.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							Intent bi = new Intent();
							bi.setAction("com.daldaro.AudioCache.broadcast.ERROR");
							bi.addCategory(Intent.CATEGORY_DEFAULT);		
							bi.putExtra("com.daldaro.extra.FILE", message);
							localBroadcastManager.sendBroadcast(bi);
						}
						else {
							broadcastError();
						}
						boolean wasPending = false;
						if (isCurrent || isPending(key)) {
							wasPending = true;
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}									
							}
						}
						if (wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// save the cache once all downloads are finished
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}									
			}
		}
		
	}
	
	/**
	 * Built once and reused. Content text and progress set by one caller stay on the shared
	 * builder until overwritten, which is why startDownload sets the text back to "". The
	 * "audio_cache" channel it names is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
	    	notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
	    			.setContentTitle(getString(R.string.status_downloading))
	    	    	.setCategory(Notification.CATEGORY_SERVICE)	    	
	    	    	.setSmallIcon(android.R.drawable.stat_sys_download)
	    	    	.setTicker("")
	    	    	.setOnlyAlertOnce(true)
	    	    	.setOngoing(true)
	    	    	.setShowWhen(false);
		}
	    return notificationBuilder;
	}
	
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * Returns true when the URI is already pending, is served from an existing file, or a download
	 * was started. Returns false when there is no map, the URI is null or empty, or
	 * ConnectivityUtil reports no connection.
	 */
	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(uri)) {
			// already in download queue
			return true;				
		}
		if (cacheMap != null && uri != null && uri.length() > 0) {
			// The overwrite flag only skips this cache check. An entry marked cached whose file is
			// missing falls through to a fresh download.
			if (!overwrite && cacheMap.isCached(uri)) {
				String output = cacheMap.getPath(uri);
				File file = new File(output);
				if (file.exists()) {
					cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
				    Intent bi = new Intent();
				    bi.setAction("com.daldaro.AudioCache.broadcast.ALREADY_IN_CACHE");
				    bi.addCategory(Intent.CATEGORY_DEFAULT);
				    bi.putExtra("com.daldaro.extra.FROM_URI", uri);
				    bi.putExtra("com.daldaro.extra.TO_PATH", output);
				    localBroadcastManager.sendBroadcast(bi);
				    // The cached copy is played at once when autoplay asks for it
				    if (autoplay) {
				    	sendAutoplay(autoplayIntent);
				    }
				    return true;						    	
				}
			}
			if (ConnectivityUtil.isAvailable()) {
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// Only a queued download is counted, before startForeground; each finish, cancel
				// or error for a pending key decrements it, and reaching zero saves the cache and
				// leaves the foreground.
				activeDownloads++;
				// startForeground is called for every queued download; later calls replace the
				// notification under the same id.
				startForeground(R.id.audio_download_notification, notification);
			    cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
			    // mkdirs returns false when the directory already exists; the result is not
			    // checked.
			    new File(cacheMap.getDirectory()).mkdirs();
			    // A new path is generated and stored for each download, replacing any path the
			    // entry had before.
			    String output = cacheMap.generatePath(uri);
				cacheMap.setPath(uri, output);
				Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
				intent.putExtra("com.daldaro.extra.FROM_URI", uri);
				intent.putExtra("com.daldaro.extra.TO_PATH", cacheMap.getPath(uri));
				intent.putExtra("com.daldaro.extra.ACCEPT_HEADER", "audio/*");						
				intent.putExtra("com.daldaro.extra.AUTOPLAY", autoplay);
				// This tag lets FileDownloaderReceiver tell whether a result belongs to the
				// current cache file, even if the current file changes while the download runs.
				intent.putExtra("com.daldaro.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.daldaro.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {																			
					intent.putExtra("com.daldaro.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.daldaro.extra.OVERWRITE", false);
				ArrayList<String> blacklist = new ArrayList<>();
				blacklist.add("text/html");
				intent.putStringArrayListExtra("com.daldaro.extra.UNACCEPTABLE_MIME_TYPES", blacklist);
				startService(intent);
				// The key is added after startService, but receivers also run on the main thread,
				// so no result for this key can be handled in between.
				addPending(uri);
		    	return true;
			}
		}							
		return false;
	}
	
	/**
	 * PendingIntent.send throws CanceledException when the intent has been cancelled; autoplay is
	 * then skipped without further notice.
	 */
	private static void sendAutoplay(PendingIntent autoplayIntent) {
		if (autoplayIntent != null) {
			try {
				autoplayIntent.send();
			}
			catch(PendingIntent.CanceledException e) {
			}
		}
	}
	
	private void addPending(String uri) {
		if (pendingDownloads == null) {
			// ArraySet suits the few keys expected here; adding a key already present changes
			// nothing.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri); // keeps track of all locally requested files
	}
	
	/**
	 * Returns true whenever the URI is cached, even when its path is empty or its file is already
	 * gone, and false otherwise. When a file is found, the delete runs in the background, and its
	 * result arrives later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCachedFile(final String uri) {
		if (cacheMap != null && uri != null && uri.length() > 0) {
			if (cacheMap.isCached(uri)) {
				final String path = cacheMap.getPath(uri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onComplete(boolean success) {
								if (success) {
									cacheMap.setDownloaded(uri, false); // the entry itself stays in the map
									cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
									broadcastDeleted(uri, path);
								}
								else {
									broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
								}											
							}
						}).execute(path);
						return true;
					} 
					else {
						// the file is already gone
						cacheMap.setDownloaded(uri, false);
						cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
					}
				}											
				return true;						
			}
		}
		return false;
	}
	
	public final CacheItem getItem(String uri) {
		if (cacheMap != null) {
			return cacheMap.getItem(uri);
		}
		// After onDestroy clears cacheMap, lookups get CacheItem.empty() instead of null.
		return CacheItem.empty();
	}
	
	public final boolean downloadFile(String uri) {
		// Plain download: cached copies are reused, and there is no autoplay.
		return startDownload(uri, false, false, null);
	}
	
	public final boolean isTracked(String uri) {
		if (cacheMap != null) {
			return cacheMap.isTracked(uri);
		}
		return false;
	}
	
	public final boolean isCached(String uri) {
		if (cacheMap != null) {
			return cacheMap.isCached(uri);
		}
		return false;			
	}
			
	public final String getPath(String uri) {
		if (cacheMap != null) {
				return cacheMap.getPath(uri);						
		}
		// Returns "" rather than null when no map is current.
		return "";
	}	
	
	private CacheController.StatusListener listener;
	
	/**
	 * Every status change counts as a change, so the next saveIfChanged writes the map. It is also
	 * broadcast as STATUS_CHANGE with the enum's name, and then passed to the outer listener when
	 * one is set.
	 */
	private CacheController.StatusListener statusListener = new CacheController.StatusListener() {
		@Override
		public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			Intent bi = new Intent();
			bi.setAction("com.daldaro.AudioCache.broadcast.STATUS_CHANGE");
			bi.addCategory(Intent.CATEGORY_DEFAULT);
			bi.putExtra("com.daldaro.extra.STATUS", status.name());		
			bi.putExtra("com.daldaro.extra.FILE", uri);
			localBroadcastManager.sendBroadcast(bi);
			if (listener != null) {
				listener.onStatusChanged(uri, status);
			}
		}
	};
	
	/**
	 * The downloaded copy of a track in the app's audio cache, or null when there is none.
	 */
	static String getCachedCopy(String uri) {
		// Looks only at the map registered as "audio_cache.dat", whatever the current file is, and
		// returns null when the entry's file no longer exists on disk.
		AudioCacheMap map = getCacheMap("audio_cache.dat");
		if (map == null || uri == null || !map.isCached(uri)) return null;
		String path = map.getPath(uri);
		return new File(path).exists() ? path : null;
	}
	
	/**
	 * A path relative to the cache directory made absolute.
	 */
	public final String getFilePath(String localPath) {
		// A relative name such as "x.mp3" resolves against the directory that
		// AudioCacheMap.getDirectory() returns.
		return new File(AudioCacheMap.getDirectory(), localPath).getAbsolutePath();
	}
	
	public final void setDownloaded(String uri, boolean success) {
		// These delegating setters do nothing once onDestroy has set cacheMap to null.
		if (cacheMap != null) {
			cacheMap.setDownloaded(uri, success);
		}				
	}
	
	public final void setItem(String uri, CacheItem.CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(uri, status);
		}				
	}
	
	public final void setProgress(String uri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(uri, progress);
		}				
	}	
	
	@Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

	    // The channel must exist before startForeground posts the first download notification. Low
	    // importance, no badge, lights or vibration, and hidden on the lock screen keep it quiet.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        CharSequence name = AudioCacheService.this.getString(R.string.audio_manager_notification_channel);
	        NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
	        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
	        channel.setShowBadge(false);
	        channel.enableLights(false);
	        channel.enableVibration(false);
	        notificationManager.createNotificationChannel(channel);
	    }
	    // AudioCacheMap.EMPTY is replaced, so the listener below is never attached to that shared
	    // instance.
	    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
	       	cacheMap = new AudioCacheMap(mapCallback);
		}
       	cacheMap.statusListener = statusListener;
       	
	    // downloading
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.daldaro.FileDownloader.broadcast.DOWNLOADED");			
			intentFilter.addAction("com.daldaro.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.daldaro.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.daldaro.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.daldaro.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);	
			}						
		}
		// saving
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.daldaro.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.daldaro.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.daldaro.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFileName = "";
			}
		}
		// loading
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.daldaro.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.daldaro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.daldaro.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.daldaro.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);					
				loadingFileName = "";
			}						
		}
		// updating
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.daldaro.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.daldaro.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.daldaro.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}						
		}		        
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no late result can reach the service while it is
		// shutting down.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The save starts while cacheMap is still set. startSaver registers the map in the static
		// registry, which keeps it reachable for the saver after this service is gone.
		saveIfChanged();
		if (cacheMap != null) {
			// Detaching the callbacks stops the map, which stays in the registry, from calling
			// back into a destroyed service.
			cacheMap.statusListener = null;
			cacheMap.callback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again later.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	final void loadFile(String filename) {
		// A second request for the file that is already loading is dropped, and loadingFileName is
		// set before the loader starts.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.daldaro.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(intent);
			if (filename.equals(pendingFileName)) {
				pendingFileName = "";
			}						
		}			
	}	
	
	final void saveFile(String filename) {
		startSaver(filename, cacheMap);
	}	
	
	final void setCurrentFile(String filename, boolean merge) {				
		// If no map is registered under this name, an empty one is created, registered and loaded,
		// and the current map switches to it at once. The LOADED result then calls this again, and
		// that second call finds the registered map.
		AudioCacheMap cache = getCacheMap(filename);
		if (cache == null) {
			cacheMap = new AudioCacheMap(mapCallback);
			cacheMap.statusListener = statusListener;
			registerCache(filename, cacheMap);
			// start loading
			loadFile(filename);				
		}
		else { // use existing instance
			cache.callback = mapCallback;
			cache.statusListener = statusListener;							
			// Merging happens only when asked for and only between two different instances;
			// without merge the previous map is simply replaced.
			if (merge) {
				if (cacheMap != null) {
					if (cacheMap != cache) {
						cache.merge(cacheMap);
					}							
				}
			}
			cacheMap = cache;
		}			
		currentFileName = filename;
	}
	
	final void broadcastLoaded(String filename) {
		// Like every AudioCache.* event, this goes out through LocalBroadcastManager with
		// CATEGORY_DEFAULT, so only receivers in this process can get it.
		Intent bi = new Intent();
		bi.setAction("com.daldaro.AudioCache.broadcast.LOADED");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.daldaro.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(bi);								
	}
	
	void broadcastSaved(String filename) {
		Intent bi = new Intent();
		bi.setAction("com.daldaro.AudioCache.broadcast.SAVED");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.daldaro.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(bi);								
	}
	
	final void broadcastDownloaded(String key, String path) {
		Intent bi = new Intent();
		bi.setAction("com.daldaro.AudioCache.broadcast.DOWNLOADED");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.daldaro.extra.FROM_URI", key);
		bi.putExtra("com.daldaro.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(bi);	
	}
	
	final void broadcastDeleted(String key, String path) {
		Intent bi = new Intent();
		bi.setAction("com.daldaro.AudioCache.broadcast.DELETED");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.daldaro.extra.FROM_URI", key);
		bi.putExtra("com.daldaro.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(bi);							
	}
	
	final void broadcastCancelled(String filename) {
		Intent bi = new Intent();
		bi.setAction("com.daldaro.AudioCache.broadcast.CANCELLED");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.daldaro.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(bi);								
	}
	
	final void broadcastErrorMessage(String filename, String message) {
	    Intent bi = new Intent();
	    bi.setAction("com.daldaro.AudioCache.broadcast.ERROR");
	    bi.addCategory(Intent.CATEGORY_DEFAULT);		
	    // The message goes in ERROR_MESSAGE and the URI or file in FILE, while broadcastError
	    // sends an empty FILE and no message.
	    bi.putExtra("com.daldaro.extra.ERROR_MESSAGE", message);
	    bi.putExtra("com.daldaro.extra.FILE", filename);
	    localBroadcastManager.sendBroadcast(bi);		
	}
	
	final void broadcastError() {
		Intent bi = new Intent();
		bi.setAction("com.daldaro.AudioCache.broadcast.ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);		
	    bi.putExtra("com.daldaro.extra.FILE", "");
		localBroadcastManager.sendBroadcast(bi);						
	}

	final boolean isPending(String canonical) {
		// Null-safe in both the set and the key, so it works before any download and after the set
		// has been reset to null.
		return pendingDownloads != null && canonical != null && pendingDownloads.contains(canonical);		
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Each action arrives as a start command, and the service keeps running after handling it
		// until stopped.
		String action = intent.getAction();
		if (action.equals("com.daldaro.AudioCache.action.START")){
			
		}
		else if (action.equals("com.daldaro.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.daldaro.extra.FILENAME");				
			// An empty or missing FILENAME falls back to the current file; if that is empty too,
			// startSaver ignores the request.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			// Without ONLY_IF_CHANGED the map is always saved; with it, a change at 1000 after a
			// save at 900 saves, and no change since the last save skips.
			if (!intent.getBooleanExtra("com.daldaro.extra.ONLY_IF_CHANGED", false) ||
					hasChanged()) {
				saveFile(filename);
			}			
		}
		else if (action.equals("com.daldaro.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.daldaro.extra.FILENAME");				
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			loadFile(filename);
		}
		else if (action.equals("com.daldaro.AudioCache.action.SET_ITEM")) {
			
		}
		else if (action.equals("com.daldaro.AudioCache.action.DOWNLOAD")) {
			startDownload(intent.getStringExtra("com.daldaro.extra.FROM_URI"),
					intent.getBooleanExtra("com.daldaro.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.daldaro.extra.AUTOPLAY", false), 
					intent.getParcelableExtra("com.daldaro.extra.AUTOPLAY_INTENT")
			);
		}
		else if (action.equals("com.daldaro.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.daldaro.extra.FROM_URI"));
		}
		// START_NOT_STICKY means that if the system kills the service, it is not restarted until a
		// new command arrives.
		return START_NOT_STICKY;
    }

}
