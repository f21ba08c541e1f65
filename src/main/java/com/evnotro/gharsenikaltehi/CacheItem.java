package com.evnotro.gharsenikaltehi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One cached item: its uri, the path of its file, its status and download progress, and whether
 * its download is complete.
 */
public final class CacheItem implements Parcelable
{
    public enum CacheItemState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }
    
    final String uri;
    String targetPath = "";
    CacheItemState status = CacheItemState.NONE;
    int progress;
    boolean downloadComplete;
    
    CacheItem(String uri)
    {
        this.uri = uri;
    }
    
    /** An item of no uri, for a lookup that found nothing. */
    static CacheItem empty()
    {
        return new CacheItem("");
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(targetPath);
        out.writeString(status.name());
        out.writeInt(progress);
        out.writeInt(downloadComplete ? 1 : 0);
    }
    
    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem> ()
    {
        @Override
        public CacheItem createFromParcel(Parcel in)
        {
            CacheItem item = new CacheItem(in.readString());
            item.targetPath = in.readString();
            item.status = CacheItemState.valueOf(in.readString());
            item.progress = in.readInt();
            item.downloadComplete = (in.readInt() != 0);
            return item;
        }
        
        @Override
        public CacheItem[] newArray(int size)
        {
            return new CacheItem[size];
        }
    };
}
