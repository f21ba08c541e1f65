/*
 * Handles each request on the IntentService worker thread. A request whose target already exists
 * is skipped; otherwise it opens an HTTP connection with an optional Accept header, rejects codes
 * other than 200 and unacceptable MIME types, and streams the body to TO_PATH. Every broadcast
 * echoes FROM_URI, TO_PATH and AUTOPLAY from the request, so a receiver can tell which download it
 * reports. The cancelled flag set by onDestroy is polled during the copy.
 */
package com.evnotro.gharsenikaltehi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and broadcasts DOWNLOADING when the
 * transfer starts, then DOWNLOADED, ERROR or CANCELLED. A failed or cancelled download leaves no
 * partial file behind.
 */
public class FileDownloader extends IntentService {

    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // stops a download in progress
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra("com.example.gharsenikaltehi.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.example.gharsenikaltehi.extra.TO_PATH");
        File target = new File(toPath);

        // Without OVERWRITE, a file already there counts as downloaded.
        if(!intent.getBooleanExtra("com.example.gharsenikaltehi.extra.OVERWRITE", false) && target.exists())
        {
            // No request is made in this case, and AUTOPLAY still travels with the DOWNLOADED
            // broadcast.
            broadcast(intent, "DOWNLOADED", null);
            return;
        }

        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.example.gharsenikaltehi.extra.ACCEPT_HEADER");
            if(accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }

            // This sends the request; a network failure here lands in the IOException catch.
            int code = connection.getResponseCode();
            // Any code but 200 counts as an error, other 2xx codes included; for a 404 the message
            // reads "HTTP 404 Not Found".
            if(code != HttpURLConnection.HTTP_OK)
            {
                broadcast(intent, "ERROR", "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.gharsenikaltehi.extra.UNACCEPTABLE_MIME_TYPES");
            if(contentType != null && unacceptable != null)
            {
                // "text/html; charset=utf-8" becomes "text/html", which is matched exactly against
                // the list, so case matters.
                String mimeType = contentType.split(";")[0].trim();
                if(unacceptable.contains(mimeType))
                {
                    broadcast(intent, "ERROR", "Unacceptable content type " + mimeType);
                    return;
                }
            }

            // DOWNLOADING goes out only after every check has passed, just before the body is
            // read.
            broadcast(intent, "DOWNLOADING", null);
            boolean complete = copy(connection.getInputStream(), target);
            broadcast(intent, complete ? "DOWNLOADED" : "CANCELLED", null);
        }
        catch(IOException e)
        {
            // Deletes the target on any IO failure, including one before the copy began.
            target.delete();
            broadcast(intent, "ERROR", e.toString());
        }
        finally
        {
            if(connection != null)
            {
                // Runs on every path, including the early returns.
                connection.disconnect();
            }
        }
    }

    // copies until the end of the stream, or deletes the partial file when cancelled
    private boolean copy(InputStream in, File target) throws IOException
    {
        OutputStream out = new FileOutputStream(target);
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at the end of the stream; each pass writes just the count it
            // got.
            while((count = in.read(buffer)) != -1)
            {
                // Checked after each read, so a cancel takes effect once the next chunk arrives,
                // and that chunk is not written.
                if(cancelled)
                {
                    break;
                }
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            // Both streams close even when a write throws, and the exception then reaches the
            // caller's catch, which deletes the file.
            out.close();
            in.close();
        }

        // The partial file is deleted only after its stream has been closed.
        if(cancelled)
        {
            target.delete();
        }
        return !cancelled;
    }

    private void broadcast(Intent request, String outcome, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.gharsenikaltehi.FileDownloader.broadcast." + outcome);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.gharsenikaltehi.extra.FROM_URI", request.getStringExtra("com.example.gharsenikaltehi.extra.FROM_URI"));
        intent.putExtra("com.example.gharsenikaltehi.extra.TO_PATH", request.getStringExtra("com.example.gharsenikaltehi.extra.TO_PATH"));
        // Defaults to false when the request had no AUTOPLAY.
        intent.putExtra("com.example.gharsenikaltehi.extra.AUTOPLAY", request.getBooleanExtra("com.example.gharsenikaltehi.extra.AUTOPLAY", false));
        if(errorMessage != null)
        {
            intent.putExtra("com.example.gharsenikaltehi.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(intent);
    }
}
