package com.evnotro.gharsenikaltehi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache that AudioCacheSaver wrote to the app's private file FILENAME and broadcasts
 * LOADED with it as AUDIO_CACHE, ERROR for a file it can't read, or CANCELLED when the service was
 * stopped before it finished. A file that does not exist yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.example.gharsenikaltehi.extra.FILENAME");
        AudioCacheMap cache = null;
        String outcome = "LOADED";

        try
        {
            cache = read(filename);
        }
        catch(FileNotFoundException e)
        {
            cache = new AudioCacheMap();
        }
        catch(IOException | RuntimeException e)
        {
            outcome = "ERROR";
        }

        if(cancelled)
        {
            outcome = "CANCELLED";
        }
        Intent result = new Intent();
        result.setAction("com.example.gharsenikaltehi.AudioCacheLoader.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.gharsenikaltehi.extra.FILENAME", filename);
        if("LOADED".equals(outcome))
        {
            result.putExtra("com.example.gharsenikaltehi.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(result);
    }

    private AudioCacheMap read(String filename) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = openFileInput(filename);
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while((count = in.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, count);
            }
        }
        finally
        {
            in.close();
        }

        Parcel parcel = Parcel.obtain();
        try
        {
            byte[] data = bytes.toByteArray();
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            if(data.length < 4 || parcel.readInt() != AudioCacheSaver.MAGIC)
            {
                throw new IOException("not an audio cache: " + filename);
            }
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        }
        finally
        {
            parcel.recycle();
        }
    }
}
