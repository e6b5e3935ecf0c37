/*
 * An IntentService runs onHandleIntent for one queued intent at a time on its worker thread, while
 * onStartCommand runs on the main thread as each intent arrives. The two threads share the cancels
 * map and the destroyed flag, and isCancelled reads both. A CANCEL therefore takes effect in
 * onStartCommand, before it would reach the queue, and the running download sees it at its next
 * read. Each outcome goes through broadcast, which merges the request's extras with the result's
 * extras.
 */
package fr.hk.cat;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH with an HTTP GET, one request at a time. The data goes to
 * TO_PATH + ".part", renamed onto TO_PATH once complete. A response with a non-2xx code or a
 * Content-Type starting with one of UNACCEPTABLE_MIME_TYPES is refused. Broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each
 * carrying all the request's extras. Action CANCEL cancels the running or queued downloads of
 * FROM_URI requested at or before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "fr.hk.cat.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "fr.hk.cat.FileDownloader.broadcast.";
    /**
     * A PROGRESS broadcast goes out once at least this many bytes have been written since the last
     * one; with full 16 KiB reads that is every fourth read, at 65536, 131072 bytes and so on.
     */
    private static final int PROGRESS_STEP = 64*1024;

    /**
     * Latest cancel timestamp by uri.
     */
    private final ConcurrentHashMap<String, Long> cancels = new ConcurrentHashMap<>();
    /**
     * Set on the main thread in onDestroy and read on the worker thread; once set, every later
     * isCancelled call answers true, so the running download stops.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is recorded at once on the main thread, since onHandleIntent only sees it after
        // the running download. It is still queued so the service stops once the queue is empty.
        if (intent!=null && CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("fr.hk.cat.extra.FROM_URI");
            // A CANCEL without TIMESTAMP is stamped with the current time, so it covers every
            // request of that uri stamped up to now.
            long timestamp = intent.getLongExtra("fr.hk.cat.extra.TIMESTAMP",System.currentTimeMillis());
            if (uri!=null) {
                Long previous = cancels.get(uri);
                // Only a strictly later timestamp replaces the stored one, so a late-arriving
                // older cancel cannot shrink the range already covered.
                if (previous==null || previous<timestamp) {
                    cancels.put(uri,timestamp);
                }
            }
        }
        // The CANCEL intent is queued too; onHandleIntent ignores it.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancels.get(uri);
        // A request is cancelled when its timestamp is at or before the uri's latest cancel: with
        // a cancel at 1000, requests stamped 900 or 1000 are cancelled and one stamped 1001 is
        // not.
        return destroyed || (cancelTime!=null && timestamp<=cancelTime);
    }

    private void broadcast(Intent request, String result, Intent extra) {
        Intent broadcast = new Intent(BROADCAST+result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first, so a result extra with the same key replaces the request's
        // value.
        if (request.getExtras()!=null) {
            broadcast.putExtras(request.getExtras());
        }
        if (extra!=null && extra.getExtras()!=null) {
            broadcast.putExtras(extra.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message) {
        // The message is wrapped in an Intent only to reuse the extras merge in broadcast.
        broadcast(request,"ERROR",new Intent().putExtra("fr.hk.cat.extra.ERROR_MESSAGE",message));
    }

    private static void closeQuietly(Closeable c) {
        if (c!=null) {
            try {
                c.close();
            } catch (IOException e) {
                /* Nothing more to do */
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent==null || CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("fr.hk.cat.extra.FROM_URI");
        String toPath = intent.getStringExtra("fr.hk.cat.extra.TO_PATH");
        String accept = intent.getStringExtra("fr.hk.cat.extra.ACCEPT_HEADER");
        ArrayList<String> refusedTypes = intent.getStringArrayListExtra("fr.hk.cat.extra.UNACCEPTABLE_MIME_TYPES");
        // A request without TIMESTAMP reads 0, so any recorded cancel of its uri covers it.
        long timestamp = intent.getLongExtra("fr.hk.cat.extra.TIMESTAMP",0);
        if (fromUri==null || fromUri.length()==0 || toPath==null || toPath.length()==0) {
            broadcastError(intent,getString(R.string.download_error,String.valueOf(fromUri)));
            return;
        }
        // Checked before connecting, so a request cancelled while queued never opens a connection.
        if (isCancelled(fromUri,timestamp)) {
            broadcast(intent,"CANCELLED",null);
            return;
        }
        broadcast(intent,"DOWNLOADING",null);
        File part = new File(toPath+".part");
        String error = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept!=null && accept.length()>0) {
                connection.setRequestProperty("Accept",accept);
            }
            // getResponseCode sends the request and reads the status line and headers, so the
            // content type is available without reading the body.
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            if (code<200 || code>=300) {
                error = getString(R.string.download_error_http,code);
            }
            else if (contentType!=null && refusedTypes!=null) {
                for (String refused : refusedTypes) {
                    // A case-insensitive prefix match: a refused "text/" matches "Text/HTML;
                    // charset=utf-8".
                    if (contentType.toLowerCase(Locale.ROOT).startsWith(refused.toLowerCase(Locale.ROOT))) {
                        error = getString(R.string.download_error_mime_type,contentType);
                        break;
                    }
                }
            }
            if (error==null) {
                // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES is then 0.
                long total = Math.max(connection.getContentLength(),0);
                part.getParentFile().mkdirs();
                in = connection.getInputStream();
                out = new FileOutputStream(part);
                byte[] buffer = new byte[16*1024];
                long bytes = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer))!=-1) {
                    // Checked after each read and before writing it, so a cancel stops the
                    // download within one buffer and the bytes just read are dropped.
                    if (isCancelled(fromUri,timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer,0,n);
                    bytes += n;
                    if (bytes-reported>=PROGRESS_STEP) {
                        reported = bytes;
                        broadcast(intent,"PROGRESS",new Intent()
                                .putExtra("fr.hk.cat.extra.PROGRESS_BYTES",bytes)
                                .putExtra("fr.hk.cat.extra.TOTAL_BYTES",total));
                    }
                }
                // Closed here so all data is flushed before the rename; out is set to null so the
                // finally block does not close it again.
                out.close();
                out = null;
                if (!cancelled) {
                    File target = new File(toPath);
                    // The old target is removed first, since how File.renameTo treats an existing
                    // target differs between platforms.
                    target.delete();
                    if (!part.renameTo(target)) {
                        error = getString(R.string.download_error,toPath);
                    }
                }
            }
        } catch (IOException e) {
            // An IOException that follows a cancel, such as one during onDestroy, is reported as
            // CANCELLED rather than as ERROR.
            cancelled = isCancelled(fromUri,timestamp);
            error = getString(R.string.download_error,e.getMessage()!=null ? e.getMessage() : e.toString());
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            if (connection!=null) {
                connection.disconnect();
            }
        }
        // Cancelled outranks an error, and both delete the .part file, so a file appears at
        // TO_PATH only after a complete download.
        if (cancelled) {
            part.delete();
            broadcast(intent,"CANCELLED",null);
        }
        else if (error!=null) {
            part.delete();
            broadcastError(intent,error);
        }
        else {
            broadcast(intent,"DOWNLOADED",null);
        }
    }
}
