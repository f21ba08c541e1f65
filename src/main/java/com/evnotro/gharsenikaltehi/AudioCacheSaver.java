/*
 * Runs on the IntentService worker thread, one request at a time. It opens FILENAME in private
 * mode, which replaces any earlier content, writes the map with AudioCacheMap.write, and closes
 * the stream even on failure. The broadcast carries FILENAME so the sender can match the result to
 * its request.
 */
package com.evnotro.gharsenikaltehi;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME, then broadcasts SAVED, ERROR,
 * or CANCELLED when the service was stopped before it finished.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        // Set on the main thread while the worker may still be writing; volatile makes it visible
        // there.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.example.gharsenikaltehi.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.example.gharsenikaltehi.extra.AUDIO_CACHE");
        String outcome = "SAVED";

        try
        {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            try
            {
                cache.write(out);
            }
            finally
            {
                out.close();
            }
        }
        catch(IOException e)
        {
            outcome = "ERROR";
        }

        // A cancel only renames the outcome once the write has ended; it never stops the write
        // itself.
        if(cancelled)
        {
            outcome = "CANCELLED";
        }
        Intent result = new Intent();
        result.setAction("com.example.gharsenikaltehi.AudioCacheSaver.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.gharsenikaltehi.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
