/*
 * Keeps the cache items in insertion order, keyed by uri. Lookups never add: an unknown uri reads
 * as a fresh empty item, which reports NONE, not downloaded, and an empty path. Setters go through
 * item, which creates the entry on first use, and only setStatus and setItemStatusWithProgress
 * reach the listener. The items persist two ways: write and read for the cache file, and
 * writeToParcel and CREATOR for intents.
 */
package com.evnotro.gharsenikaltehi;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.evnotro.gharsenikaltehi.CacheItem.CacheItemState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache store over a map of uri to item. Setting anything for an uri that it does not hold
 * adds that item, and each status change goes to the listener. Parcelable, so the whole cache can
 * travel to AudioCacheSaver and back from AudioCacheLoader.
 */
public final class AudioCacheMap implements CacheStore, Parcelable
{
    static final AudioCacheMap EMPTY = new AudioCacheMap();
    /**
     * Written first by write and checked first by read, so a file of another layout fails at once.
     */
    private static final int MAGIC = 0x41434D31;
    
    /**
     * LinkedHashMap keeps insertion order, so write and the parcel list items in the order they
     * were first added, and read rebuilds that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private StatusListener listener;
    
    @Override
    public void setListener(StatusListener listener)
    {
        this.listener = listener;
    }
    
    @Override
    public boolean containsItem(String itemUri)
    {
        return items.containsKey(itemUri);
    }
    
    @Override
    public boolean isDownloaded(String itemUri)
    {
        return getItem(itemUri).downloadComplete;
    }
    
    @Override
    public CacheItemState getStatus(String itemUri)
    {
        return getItem(itemUri).status;
    }
    
    @Override
    public String getTargetPath(String itemUri)
    {
        return getItem(itemUri).targetPath;
    }
    
    /** The name of the uri's file in the cache folder: a hash of the whole uri, then its last segment. */
    @Override
    public String getFileName(String itemUri)
    {
        // For a uri whose path ends in song.mp3, the name is the uri's hash in hex, an underscore,
        // then song.mp3; a uri with no path segment gets the hash alone. toHexString prints a
        // negative hash as eight digits with no sign.
        String segment = Uri.parse(itemUri).getLastPathSegment();
        return Integer.toHexString(itemUri.hashCode()) + ((segment != null) ? "_" + segment : "");
    }
    
    @Override
    public String getCacheDirPath()
    {
        // The path is built whether or not external storage is mounted;
        // CacheSettings.isCacheAvailable is the check for that.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.evnotro.gharsenikaltehi/cache").getPath();
    }
    
    @Override
    public CacheItem getItem(String itemUri)
    {
        CacheItem item = items.get(itemUri);
        // A missing uri gets a new empty item on each call that is never stored, so changing it
        // changes nothing in the map.
        return(item != null) ? item : CacheItem.empty();
    }
    
    @Override
    public String generatePath(String itemUri)
    {
        return new File(getCacheDirPath(), getFileName(itemUri)).getPath();
    }
    
    @Override
    public void setItemStatusWithProgress(String itemUri, int percentage, CacheItemState status)
    {
        // Progress is set before the status, so a listener told of the change already finds the
        // new percentage.
        item(itemUri).progress = percentage;
        setStatus(itemUri, status);
    }
    
    @Override
    public void setStatus(String itemUri, CacheItemState status)
    {
        item(itemUri).status = status;
        // Only status changes notify; changes to the target path, progress and completion are
        // silent.
        if(listener != null)
            listener.onStatusChanged(itemUri, status);
    }
    
    @Override
    public void setTargetPath(String itemUri, String targetPath)
    {
        item(itemUri).targetPath = targetPath;
    }
    
    @Override
    public void setProgress(String itemUri, int percentage)
    {
        item(itemUri).progress = percentage;
    }
    
    @Override
    public void setDownloadComplete(String itemUri, boolean downloadComplete)
    {
        item(itemUri).downloadComplete = downloadComplete;
    }
    
    private CacheItem item(String itemUri)
    {
        CacheItem item = items.get(itemUri);
        if(item == null)
        {
            // The first write for a uri adds it, keyed by the same uri the item holds.
            item = new CacheItem(itemUri);
            items.put(itemUri, item);
        }
        return item;
    }
    
    /** Writes the items to a cache file: a magic number, then each item's fields. */
    void write(DataOutputStream out) throws IOException
    {
        // Layout: magic, item count, then per item the uri, target path, status name, progress and
        // completion flag; read must take them in this same order.
        out.writeInt(MAGIC);
        out.writeInt(items.size());
        for(CacheItem item : items.values())
        {
            out.writeUTF(item.uri);
            out.writeUTF(item.targetPath);
            // The status goes by enum name, so read can load it back only while a CacheItemState
            // of that name exists; valueOf throws IllegalArgumentException for any other name.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.downloadComplete);
        }
    }

    /** Reads a cache file that write made; any other file throws. */
    static AudioCacheMap read(DataInputStream in) throws IOException
    {
        if(in.readInt() != MAGIC)
        {
            throw new IOException("not an audio cache");
        }
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less reads no items.
        for(int count = in.readInt(); count > 0; count--)
        {
            CacheItem item = new CacheItem(in.readUTF());
            item.targetPath = in.readUTF();
            item.status = CacheItemState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.downloadComplete = in.readBoolean();
            // A uri that appears twice in the file keeps its last item.
            map.items.put(item.uri, item);
        }
        return map;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Only the items cross; the listener stays behind, so a map made by CREATOR has none.
        out.writeInt(items.size());
        for(CacheItem item : items.values())
            item.writeToParcel(out, flags);
    }
    
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap> ()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            for(int count = in.readInt(); count > 0; count--)
            {
                // Each item reads back in the order writeToParcel wrote it, keyed by its own uri.
                CacheItem item = CacheItem.CREATOR.createFromParcel(in);
                map.items.put(item.uri, item);
            }
            return map;
        }
        
        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
