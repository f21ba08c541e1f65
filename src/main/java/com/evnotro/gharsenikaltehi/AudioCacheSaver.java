package com.evnotro.gharsenikaltehi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME, then broadcasts SAVED, ERROR,
 * or CANCELLED when the service was stopped before it finished.
 */
public class AudioCacheSaver extends IntentService {

    /** Starts every cache file, so that AudioCacheLoader can tell one from any other file. */
    static final int MAGIC = 0x41434D31;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        AudioCacheMap cache = intent.getParcelableExtra("com.example.gharsenikaltehi.extra.AUDIO_CACHE");
        String outcome = "SAVED";

        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInt(MAGIC);
            cache.writeToParcel(parcel, 0);
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try
            {
                out.write(parcel.marshall());
            }
            finally
            {
                out.close();
            }
        }
        catch(IOException | RuntimeException e)
        {
            outcome = "ERROR";
        }
        finally
        {
            parcel.recycle();
        }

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
