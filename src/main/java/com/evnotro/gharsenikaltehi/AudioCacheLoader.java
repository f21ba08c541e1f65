package com.evnotro.gharsenikaltehi;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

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
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try
            {
                cache = AudioCacheMap.read(in);
            }
            finally
            {
                in.close();
            }
        }
        catch(FileNotFoundException e)
        {
            cache = new AudioCacheMap();
        }
        catch(IOException | IllegalArgumentException e)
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
        if(cache != null && !cancelled)
        {
            result.putExtra("com.example.gharsenikaltehi.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(result);
    }
}
