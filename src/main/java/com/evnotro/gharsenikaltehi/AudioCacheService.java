/*
 * Runs an Android service that holds a map of audio items keyed by URI and drives three helper
 * services that download files, save the map to a file and load it back. Start intents become
 * calls to download, deleteItem, saveCache and loadCache. The helpers answer by broadcast, and
 * three inner receivers update item states and the save and load bookkeeping from those answers.
 * Status changes the map reports to its listener are rebroadcast and passed to one optional
 * listener. A load asked for during a save waits in pendingLoad until that save reports back.
 */
package com.evnotro.gharsenikaltehi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.evnotro.gharsenikaltehi.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by delegating to the cache field, so callers holding the service always
 * see whichever map is current, including one swapped in by a completed load.
 */
public class AudioCacheService extends Service implements CacheStore {

    // empty string that should be replced by the filename where the cache is saved at
    String loadedFilename = "";
    /**
     * Filename of at most one load deferred while a save runs; empty means none, and a newer
     * request during the same save replaces an older one.
     */
    String pendingLoad = "";
    
    /**
     * Starts as a fresh map, is replaced by the map carried in a LOADED reply, and is set to null
     * in onDestroy.
     */
    CacheStore cache = new AudioCacheMap();
    
    private final Handler handler = new Handler();
    
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands back a new LocalBinder constructed with this service instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * At most one external listener; it receives the same status changes that are broadcast as
     * STATUS_CHANGE.
     */
    private StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * True from the moment saveCache starts a save until the saver reports SAVED, CANCELLED or
     * ERROR for savingFilename; loadCache reads it to decide whether to defer.
     */
    private boolean saving;

    /**
     * Name of the save in flight; saver replies for any other filename are ignored, and saveCache
     * will not restart a save for this same name.
     */
    private String savingFilename;
    
    @Override
    public final void setListener(StatusListener listener) {

        // Replaces any earlier listener; passing null stops forwarding, since both relay callbacks
        // check for null before calling it.
        this.listener = listener;
    }
    
    
    

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Set while a load started by loadCache is outstanding and cleared by the loader receiver on
     * any of its three outcomes.
     */
    private boolean loading;

    /**
     * Matches loader replies to the load that was started; a second loadCache for this name while
     * it is in flight is dropped.
     */
    private String loadingFilename;
    
    @Override
    public void onCreate() {
        
        // create a fresh cache if needed
        if(cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap();
        }
        
        // Wraps status changes so each is both broadcast and forwarded; a map swapped in by a load
        // has to get the same wrapper again, which the loader receiver does.
        cache.setListener(new StatusListener()
        {

            @Override
            public void onStatusChanged(String itemUri, CacheItemState state)
            {
			    broadcastStatus(itemUri, state);
			    
                if(listener != null)
                {
                    listener.onStatusChanged(itemUri, state);
                }

            }});
        
        
        // register to receive broadcast from file downloader service
        if(downloaderReceiver == null)
        {
            // The filter takes the four downloader actions in the default category;
            // FileDownloaderReceiver tells them apart by action string.
            IntentFilter downloaderFilter = new IntentFilter("com.example.gharsenikaltehi.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.gharsenikaltehi.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.gharsenikaltehi.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.gharsenikaltehi.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
            {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
            
        }
        
        // register to receive broadcast from cache saver service
        if(saverReceiver == null)
        {
            // Saver and loader filters each take their three outcome actions; the receivers then
            // match a reply to the current job by its FILENAME extra.
            IntentFilter saverFilter = new IntentFilter("com.example.gharsenikaltehi.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.gharsenikaltehi.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.gharsenikaltehi.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, saverFilter);

                saving = false;
                savingFilename = "";
            }
            
        }
        
        // register to receive broadcast from cache loader service
        if(loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.example.gharsenikaltehi.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.gharsenikaltehi.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.gharsenikaltehi.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, loaderFilter);

                loading = false;
                loadingFilename = "";
            }
            
        }
        
    }
    
    
    
    
    

    // registers a receiver for broadcasts sent from within this application
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // Android 13 and later accept an export flag; RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps from reaching these receivers, while older versions use the plain overload.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each command is a plain action string; an unknown action matches no branch and the
        // method only returns START_NOT_STICKY.
        String action = intent.getAction();
        if(action.equals("com.example.gharsenikaltehi.AudioCache.action.START"))
        {
            // nothing to do
        }
        else if (action.equals("com.example.gharsenikaltehi.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.gharsenikaltehi.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the fixed default name, so a save
            // and a load sent without a name both use the same file.
            if(filename == null || filename.length() == 0)
            {
                filename = "com.example.gharsenikaltehi_cache.dat";
            }

            saveCache(filename);
            
        }
        else if (action.equals("com.example.gharsenikaltehi.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.gharsenikaltehi.extra.FILENAME");
            if(filename == null || filename.length() == 0)
            {
                filename = "com.example.gharsenikaltehi_cache.dat";
            }

            loadCache(filename);
            
        }
        else if (action.equals("com.example.gharsenikaltehi.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }
        else if (action.equals("com.example.gharsenikaltehi.AudioCache.action.DOWNLOAD"))
        {
            // A missing FROM_URI yields null, which download and deleteItem both reject by
            // returning false without touching the map.
            String itemUri = intent.getStringExtra("com.example.gharsenikaltehi.extra.FROM_URI");
            // Both flags default to false when their extras are absent, so a bare DOWNLOAD reuses
            // an existing file and does not ask for autoplay.
            boolean overwrite = intent.getBooleanExtra("com.example.gharsenikaltehi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.gharsenikaltehi.extra.AUTOPLAY", false);

            download(itemUri, overwrite, autoplay);

        }
        else if (action.equals("com.example.gharsenikaltehi.AudioCache.action.DELETE"))
        {
            String itemUri = intent.getStringExtra("com.example.gharsenikaltehi.extra.FROM_URI");

            deleteItem(itemUri);

        }
        
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed unless new start intents are pending.
        return START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy() {
        
        // Receivers are unregistered first, so no helper reply is handled while the cache is being
        // saved and cleared below.
        if(downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        
        if(saverReceiver != null)
        {


            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            savingFilename = "";
            
        }
        
        if(loaderReceiver != null)
        {


            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFilename = "";
            
        }
        
        // save the cache when we're done
        saveCache(loadedFilename);
        
        if(cache != null)
        {
            // Detaching the relay stops status changes from the map reaching broadcasts or the
            // external listener once the service is ending.
            cache.setListener(null);
        }
        
        // With cache null, the CacheStore methods below return their defaults and download,
        // deleteItem, saveCache and loadCache do nothing.
        cache = null;
    }
    
    
    /**
     * Mirrors downloader progress into the map and rebroadcasts it under this service's own
     * actions; replies for URIs the map does not hold are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.example.gharsenikaltehi.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {

                final String itemUri = intent.getStringExtra("com.example.gharsenikaltehi.extra.FROM_URI");
                
                if(itemUri != null && itemUri.length() > 0)
                {
                    if(cache.containsItem(itemUri))
                    {
                		// TO_PATH from the downloader's reply is passed on as received; the path
                		// stored in the map is not consulted here.
                		final String targetPath = intent.getStringExtra("com.example.gharsenikaltehi.extra.TO_PATH");
                        
                        cache.setStatus(itemUri, CacheItemState.DOWNLOADING);
                        broadcastDownloading(itemUri, targetPath);
                        
                    }

                }
            }
            
            // Starts a separate if chain, but the actions are distinct strings, so at most one
            // branch runs for any intent.
            if("com.example.gharsenikaltehi.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {

                final String itemUri = intent.getStringExtra("com.example.gharsenikaltehi.extra.FROM_URI");
                
                if(itemUri != null && itemUri.length() > 0)
                {
                    if(cache.containsItem(itemUri))
                    {
                		final String targetPath = intent.getStringExtra("com.example.gharsenikaltehi.extra.TO_PATH");
                        
                        // The completion flag is set before the status, so it already holds its
                        // new value when the DOWNLOADED status is set.
                        cache.setDownloadComplete(itemUri, true);
                        cache.setStatus(itemUri, CacheItemState.DOWNLOADED);

                        // AUTOPLAY from the downloader's reply is passed on unchanged to this
                        // service's DOWNLOADED broadcast, defaulting to false when absent.
                        boolean autoplay = intent.getBooleanExtra("com.example.gharsenikaltehi.extra.AUTOPLAY", false);

                        broadcastDownloaded(itemUri, targetPath, autoplay);

                    }

                }
            }
            else if("com.example.gharsenikaltehi.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String itemUri = intent.getStringExtra("com.example.gharsenikaltehi.extra.FROM_URI");
                
                // The conditions short-circuit, so containsItem is only reached with a non-null,
                // non-empty URI.
                if(itemUri != null && itemUri.length() > 0 && cache.containsItem(itemUri))
                {
                    // Only the state changes on cancel; the stored target path and completion flag
                    // keep their values.
                    cache.setStatus(itemUri, CacheItemState.CANCELLED);
                }
            }
            else if("com.example.gharsenikaltehi.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String itemUri = intent.getStringExtra("com.example.gharsenikaltehi.extra.FROM_URI");
                
                if(itemUri != null && itemUri.length() > 0 && cache.containsItem(itemUri))
                {
                    cache.setStatus(itemUri, CacheItemState.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.gharsenikaltehi.extra.ERROR_MESSAGE");

                    // A non-empty message from the downloader is sent in the FILE extra of this
                    // service's ERROR broadcast; otherwise broadcastError sends the same action
                    // with an empty FILE.
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        // error broadcast carrying the message
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.gharsenikaltehi.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.gharsenikaltehi.extra.FILE", errorMessage);
                        sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }
                    
                }
            }

        }
        
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all of them had unbound.
        return true;
    }
    
    
    /**
     * Closes out a save: only replies whose FILENAME equals savingFilename count, and each outcome
     * rebroadcasts, clears the save state and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.example.gharsenikaltehi.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.gharsenikaltehi.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename))
                {
                    broadcastSaved(filename);

                    // Clearing saving before starting the deferred load matters: with it still
                    // true, loadCache would only store the name in pendingLoad again.
                    saving = false;
                    savingFilename = "";
                    
                    if(pendingLoad != null && pendingLoad.length() > 0)
                    {
                        loadCache(pendingLoad);
                        // loadCache already empties pendingLoad when it starts that file; this
                        // also clears it when loadCache skipped the file because it was already
                        // loading.
                        pendingLoad = "";
                    }
                }

            }
            else if("com.example.gharsenikaltehi.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.gharsenikaltehi.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);

                    saving = false;
                    savingFilename = "";
                    
                    if(pendingLoad != null && pendingLoad.length() > 0)
                    {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            else if("com.example.gharsenikaltehi.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.gharsenikaltehi.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename))
                {
                    broadcastError();

                    saving = false;
                    savingFilename = "";

                    if(pendingLoad != null && pendingLoad.length() > 0)
                    {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            
        }
        
    }
    
    /**
     * Completes a load: a LOADED reply for loadingFilename carries a whole map as a parcelable
     * extra, which then replaces the cache field.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.example.gharsenikaltehi.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.gharsenikaltehi.extra.FILENAME");

                if(filename != null && filename.equals(loadingFilename))
                {
                    loadedFilename = filename;
                    // From here on every CacheStore call and every command works on the loaded
                    // map; this service no longer refers to the earlier one.
                    cache = intent.getParcelableExtra("com.example.gharsenikaltehi.extra.AUDIO_CACHE");
                    
                    // A load can finish for a file that was deferred again during a save; clearing
                    // pendingLoad here keeps that file from being loaded a second time when the
                    // save ends.
                    if(filename.equals(pendingLoad))
                    {
                        pendingLoad = "";
                    }
                    
                    // We need to set this again here, because the cache object has changed
                    cache.setListener(new CacheStore.StatusListener() {

                        @Override
                        public void onStatusChanged(String itemUri, CacheItemState state)
                        {
                        	broadcastStatus(itemUri, state);
                		    
                            if(listener != null)
                            {
                                listener.onStatusChanged(itemUri, state);
                            }

                        }});

                    
                    broadcastLoaded(filename);

                    loading = false;
                    loadingFilename = "";
                }

            }
            else if("com.example.gharsenikaltehi.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.gharsenikaltehi.extra.FILENAME");

                // Cancel and error leave the current map and loadedFilename unchanged; only the
                // load bookkeeping is reset and the outcome rebroadcast.
                if(filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);

                    loading = false;
                    loadingFilename = "";
                }
            }
            else if("com.example.gharsenikaltehi.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.gharsenikaltehi.extra.FILENAME");

                if(filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();

                    loading = false;
                    loadingFilename = "";
                }
            }
            
        }
        
    }

    //********************************* cache store implementation *********************************************
    
    @Override
    public final boolean containsItem(String itemUri)
    {
        // Each getter below follows this pattern: forward to the current map, or return a neutral
        // default (false, NONE, an empty string or CacheItem.empty()) once onDestroy has set cache
        // to null.
        if(cache != null)
        {
            return cache.containsItem(itemUri);
        }
        
        return false;
    }

    @Override
    public final boolean isDownloaded(String itemUri)
    {
        if(cache != null)
        {
            return cache.isDownloaded(itemUri);
        }
        
        return false;
    }

    @Override
    public final CacheItemState getStatus(String itemUri)
    {
        if(cache != null)
        {
            return cache.getStatus(itemUri);
        }
        
        return CacheItemState.NONE;
    }

    @Override
    public final String getTargetPath(String itemUri)
    {
        if(cache != null)
        {
            return cache.getTargetPath(itemUri);
        }
        
        return "";
    }

    @Override
    public final String getFileName(String itemUri)
    {
        if(cache != null)
        {
            return cache.getFileName(itemUri);
        }
        
        return "";
    }
    
    @Override
    public final String getCacheDirPath()
    {
        if(cache != null)
        {
            return cache.getCacheDirPath();
        }
        
        return "";
    }

    @Override
    public final CacheItem getItem(String itemUri
    																			 )
    {
        if(cache != null)
        {
            return cache.getItem(itemUri);
        }
        
        return CacheItem.empty();
    }

    @Override
    public final String generatePath(String itemUri)
    {
        if(cache != null)
        {
            return cache.generatePath(itemUri);
        }
        
        return "";
    }


    @Override
    public final void setItemStatusWithProgress(String itemUri, int percentage, CacheItemState status)
    {
        // Setters do nothing when there is no map, so writes arriving after onDestroy are dropped
        // without error.
        if(cache != null)
        {
            cache.setItemStatusWithProgress(itemUri, percentage, status);
        }
    }
    
    @Override
    public final void setStatus(String itemUri, CacheItemState status)
    {
        if(cache != null)
        {
            cache.setStatus(itemUri, status);
        }
    }

    @Override
    public final void setTargetPath(String itemUri, String targetPath)
    {
        if(cache != null)
        {
            cache.setTargetPath(itemUri, targetPath);
        }
    }
    
    @Override
    public final void setProgress(String itemUri, int percentage)
    {
        if(cache != null)
        {
            cache.setProgress(itemUri, percentage);
        }
    }
    
    @Override
    public final void setDownloadComplete(String itemUri, boolean downloadComplete)
    {
        if(cache != null)
        {
            cache.setDownloadComplete(itemUri, downloadComplete);
        }
    }
    
    //*************************** custom functions ***************************
    
    public final boolean download(String itemUri, boolean overwrite, boolean autoplay)
    {
        // have a valid uri to download and a cache?
        if(cache != null && itemUri != null && itemUri.length() > 0)
        {
            // if overwriting, don't need to check status
            if(!overwrite && cache.isDownloaded(itemUri))
            {
                // An item marked downloaded is reused only if its file is still on disk; a missing
                // file falls through to a fresh download under a newly generated path.
                String targetPath = cache.getTargetPath(itemUri);
                
                // check if the file exists
                File targetFile = new File(targetPath);
                // Example: overwrite false, item marked downloaded, file present: status becomes
                // READY, ALREADY_IN_CACHE goes out with the stored path and autoplay flag, and
                // true is returned without starting the downloader.
                if(targetFile.exists())
                {
                    // already downloaded
                    cache.setStatus(itemUri, CacheItemState.READY);
                    
                    // SEND BROADCAST FOR ALREADY IN CACHE HERE
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.example.gharsenikaltehi.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.example.gharsenikaltehi.extra.FROM_URI", itemUri);
                    cachedIntent.putExtra("com.example.gharsenikaltehi.extra.TO_PATH", targetPath);
                    cachedIntent.putExtra("com.example.gharsenikaltehi.extra.AUTOPLAY", autoplay);
                    sendBroadcast(cachedIntent);
                    
                    return true;
                }
            }
            
            // can the cache be used right now?
            if(CacheSettings.isCacheAvailable())
            {
                // Reached when overwriting, when the item is not downloaded, or when its file has
                // vanished; if CacheSettings reports the cache unavailable, download returns false
                // with no status change or broadcast.
                cache.setStatus(itemUri, CacheItemState.QUEUED);
                
                // ensure the cache directory exists
                File cacheDir = new File(cache.getCacheDirPath());
                // Creates any missing parent directories as well; an existing directory is left as
                // it is.
                cacheDir.mkdirs();
                
                // generate the resulting file path
                String path = cache.generatePath(itemUri);
                
                // write the path to the item
                cache.setTargetPath(itemUri, path);
                
                // create an intent to send to the file downloader
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.example.gharsenikaltehi.extra.FROM_URI", itemUri);
                // Reads back the path just stored, so the downloader gets exactly what the map
                // recorded for the item.
                downloadIntent.putExtra("com.example.gharsenikaltehi.extra.TO_PATH", cache.getTargetPath(itemUri));
                downloadIntent.putExtra("com.example.gharsenikaltehi.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.gharsenikaltehi.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.example.gharsenikaltehi.extra.OVERWRITE", false);
                
                // reject text/html responses
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.gharsenikaltehi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                
                // off we go
                startService(downloadIntent);
                
                // True means the request was handed to FileDownloader, not that the file arrived;
                // progress comes back through FileDownloaderReceiver.
                return true;
                
            }
            
        }
        
        return false;
    }
    
    // saves a cache
    final void saveCache( String filename)
    {
        // Needs a non-empty name and a live map; the map is cast to AudioCacheMap to be put into
        // the intent, so any other CacheStore in this field would throw ClassCastException here.
        if(filename != null && filename.length() > 0 && cache != null)
        {
            // A second save to the name already being saved is skipped; a save to another name
            // starts at once and takes over savingFilename, so replies for the first are then
            // ignored.
            if(!filename.equals(savingFilename))
            {
                Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                saveIntent.putExtra("com.example.gharsenikaltehi.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                saveIntent.putExtra("com.example.gharsenikaltehi.extra.FILENAME", filename);

                saving = true;
                savingFilename = filename;
                
                startService(saveIntent);
            }
            
        }

    }
    
    // loads a cache
    final void loadCache(String filename)
	{
	    // Example: while saving is true, loadCache(a) then loadCache(b) arrive; pendingLoad ends
	    // as b, and only b is started when the saver reports back.
	    if(filename != null && filename.length() > 0 && cache != null)
	    {
	        // a save in flight starts this load when it ends
	        if(saving)
	        {
	            pendingLoad = filename;
	        }
	        else if(!filename.equals(loadingFilename))
	        {
	            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
	            loadIntent.putExtra("com.example.gharsenikaltehi.extra.FILENAME", filename);

	            loading = true;
	            loadingFilename = filename;
	            
	            startService(loadIntent);
	            
	            // are we loading something that was previously 
	            // pending and we are still busy saving something else?
	            if(filename.equals(pendingLoad))
	            {
	                // no longer pending
	                pendingLoad = "";
	            }

	        }

	    }

	}
    
    // deletes an item
    public final boolean deleteItem(String itemUri)
    {
        // Returns true once the item counts as downloaded, whether a delete was started, the file
        // was already gone or the stored path was empty; false for no map, a bad URI, an
        // unavailable cache or an item not downloaded.
        if(cache != null && itemUri != null && itemUri.length() > 0)
        {
            if(CacheSettings.isCacheAvailable())
            {
                if(cache.isDownloaded(itemUri))
                {
                    // get the path to the file
                    final String targetPath = cache.getTargetPath(itemUri);
                    if(targetPath != null && targetPath.length() > 0)
                    {
                        // check if the file exists
                        File targetFile = new File(targetPath);
                        
                        // the file exists
                        if(targetFile.exists())
                        {
                            // delete the file
                            DeleteTask dt = new DeleteTask(new DeleteTask.DeleteCallback()
                            {

                                @Override
                                public void onDeleteComplete(boolean success)
                                {
                                    if(success)
                                    {
                                        // Uses the cache field as it is when the delete finishes.
                                        // If a load has replaced the map by then, the new map is
                                        // the one updated; after onDestroy there is none.
                                        if(cache != null)
                                        {
                                            cache.setDownloadComplete(itemUri, false);
                                            cache.setStatus(itemUri, CacheItemState.READY);
                                        }
                                        
                                        broadcastDeleted(itemUri, targetPath);
                                    }
                                    else
                                    {
                                        // On failure the map is left as it was, so the item still
                                        // counts as downloaded and keeps its path.
                                        broadcastDeleteUnable(itemUri, targetPath);
                                    }
                                    
                                }});
                            
                            // The map is not changed at this point; it is updated only in the
                            // callback above, so until it runs the item still counts as
                            // downloaded.
                            dt.execute(targetPath);
                        }
                        else
                        {
                            // already deleted for some reason
                            cache.setDownloadComplete(itemUri, false);
                            // A missing file is treated as already deleted: the item is reset to
                            // not downloaded and READY, and no DELETED broadcast is sent.
                            cache.setStatus(itemUri, CacheItemState.READY);
                        }
                        
                    }
                    
                    
                    return true;
                }
                
            }
            
        }
        
        return false;
    }
    
    /**
     * Shared by the saver and loader receivers, so listeners tell a cancelled save from a
     * cancelled load only by the FILENAME extra.
     */
    final void broadcastCancelled(String filename)
    {
        Intent cancelledIntent =  new Intent();
        cancelledIntent.setAction("com.example.gharsenikaltehi.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.example.gharsenikaltehi.extra.FILENAME", filename);
        sendBroadcast(cancelledIntent);
    }
    
    /**
     * Sends this service's ERROR action with an empty FILE extra; used by the saver and loader
     * receivers and by the downloader receiver when no message came with the error.
     */
    final void broadcastError()
    {
        // error broadcast here
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.gharsenikaltehi.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.gharsenikaltehi.extra.FILE", "");
        sendBroadcast(errorIntent);
    }
    
    final void broadcastDownloading(String itemUri, String targetPath)
    {
        Intent downloadingIntent = new Intent();
		downloadingIntent.setAction("com.example.gharsenikaltehi.AudioCache.broadcast.DOWNLOADING");
		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadingIntent.putExtra("com.example.gharsenikaltehi.extra.FROM_URI", itemUri);
		downloadingIntent.putExtra("com.example.gharsenikaltehi.extra.TO_PATH", targetPath);
		sendBroadcast(downloadingIntent);
    }
    
    final void broadcastDownloaded(String itemUri, String targetPath, boolean autoplay)
    {
        Intent doneIntent = new Intent();
		doneIntent.setAction("com.example.gharsenikaltehi.AudioCache.broadcast.DOWNLOADED");
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		doneIntent.putExtra("com.example.gharsenikaltehi.extra.FROM_URI", itemUri);
		doneIntent.putExtra("com.example.gharsenikaltehi.extra.TO_PATH", targetPath);
		doneIntent.putExtra("com.example.gharsenikaltehi.extra.AUTOPLAY", autoplay);
		sendBroadcast(doneIntent);
    }
    
    /**
     * The state travels as its enum name, so a receiver can turn it back into a CacheItemState
     * with valueOf.
     */
    final void broadcastStatus(String itemUri, CacheItemState status)
    {
        Intent statusIntent = new Intent();
	    statusIntent.setAction("com.example.gharsenikaltehi.AudioCache.broadcast.STATUS_CHANGE");
	    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    statusIntent.putExtra("com.example.gharsenikaltehi.extra.STATUS", status.name());
	    statusIntent.putExtra("com.example.gharsenikaltehi.extra.FILE", itemUri);
	    sendBroadcast(statusIntent);
    }
    
    final void broadcastDeleted(String itemUri, String targetPath)
	{
	    Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.example.gharsenikaltehi.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.example.gharsenikaltehi.extra.FROM_URI", itemUri);
        deletedIntent.putExtra("com.example.gharsenikaltehi.extra.TO_PATH", targetPath);
        sendBroadcast(deletedIntent);
	}

    final void broadcastDeleteUnable(final String itemUri,
                                     final String targetPath)
    {
        // Formats the string resource with the file path; unlike the other ERROR broadcasts, this
        // one sends the text as ERROR_MESSAGE and the item URI in FILE.
        String message = getString(R.string.unable_to_delete_file, targetPath);

        // error broadcast here
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.gharsenikaltehi.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.gharsenikaltehi.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.example.gharsenikaltehi.extra.FILE", itemUri);
        sendBroadcast(errorIntent);
    }

    /**
     * Echoes the filename from the saver's reply, which has already been matched against
     * savingFilename.
     */
    final void broadcastSaved(final String filename)
	{
	    Intent saveIntent = new Intent();
	    saveIntent.setAction("com.example.gharsenikaltehi.AudioCache.broadcast.SAVED");
	    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    saveIntent.putExtra("com.example.gharsenikaltehi.extra.FILENAME", filename);
	    sendBroadcast(saveIntent);
	}

    /**
     * Echoes the filename from the loader's reply, sent only after the loaded map and its listener
     * are in place.
     */
    final void broadcastLoaded(final String filename)
    {
        Intent loadIntent = new Intent();
        loadIntent.setAction("com.example.gharsenikaltehi.AudioCache.broadcast.LOADED");
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadIntent.putExtra("com.example.gharsenikaltehi.extra.FILENAME", filename);
        sendBroadcast(loadIntent);
    }
}
