/*
 * Downloads a URL over HTTP on a background thread into a byte array sized from Content-Length,
 * and reports start, percent progress, completion or error to a listener. startDownload rewrites a
 * trailing .pak to .png, resets progress and starts a thread whose run calls download. The body's
 * first four bytes are read as a big-endian length that must equal Content-Length, or the data is
 * dropped. The listener must be set before starting to receive every event.
 */
package app.download;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class Downloader extends Thread {
    public String url;
    ProgressListener listener;

    public static final byte STATE_START = 0;
    public static final byte STATE_DONE = 1;
    public static final byte STATE_PROGRESS = 2;
    public static final byte STATE_ERROR = 3;
    public static final byte ERROR_CODE = 101;

    private int progress;

    public byte data[];
    private boolean cancelled;

    public void startDownload(String url) {
        try {
            // Any exception here is ignored, so a URL shorter than four characters keeps the
            // re-encoded value without the suffix check.
            this.url = new String(url.getBytes("UTF-8"));
            // файлы .pak запрашиваются с сервера как .png
            final int idx = this.url.length() - 4;
            if (this.url.substring(idx, idx + 4).compareTo(".pak") == 0)
                this.url = this.url.substring(0, idx) + ".png";
        } catch (Exception ignored) {
        }
        progress = 0;
        new Thread(this).start();
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    public void run() {
        try {
            download(url);
        } catch (IOException e) {
        }
    }

    public void download(String url) throws IOException {
        HttpConnection c = null;
        InputStream is = null;

        notifyListener(STATE_START, 0);
        progress = 0;
        try {
            c = (HttpConnection) Connector.open(url);
            c.setRequestProperty("Connection", "Close");

            is = c.openInputStream();
            long length = c.getLength();
            // getLength returns -1 when the length is unknown; that case, like one beyond int
            // range, is reported before any buffer is allocated.
            if (length < 0 || length > Integer.MAX_VALUE) {
                data = null;
                notifyListener(STATE_ERROR, ERROR_CODE);
                return;
            }
            int len = (int) length;
            try {
                data = new byte[len];
            } catch (OutOfMemoryError e) {
                data = null;
                notifyListener(STATE_ERROR, ERROR_CODE);
                return;
            }
            int ch;
            int count = 0;
            while ((ch = is.read()) != -1) {
                // первые 4 байта содержат длину файла
                if (count == 4) {
                    // Checked once, just before the fifth byte is stored; for example, bytes 00 00
                    // 01 00 give 256, so only a 256-byte body passes. data[0] needs no mask
                    // because the shift by 24 pushes its sign bits out.
                    if (((data[0] << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF)) != len) {
                        // недокачался
                        is.close();
                        c.close();
                        data = null;
                        System.gc();
                        notifyListener(STATE_ERROR, ERROR_CODE);
                        return;
                    }
                }
                data[count++] = (byte) ch;
                if (count >= len || cancelled) {
                    break;
                }
                // Notifies only when the integer percentage changes, e.g. with len 400 once every
                // four bytes.
                if (count * 100 / len != progress) {
                    progress = count * 100 / len;
                    notifyListener(STATE_PROGRESS, progress);
                }
            }
            // A connection closed before Content-Length bytes is a failed download.
            if (count < len)
                throw new IOException();
            progress = 100;
            notifyListener(STATE_PROGRESS, progress);
            notifyListener(STATE_DONE, 0);
        } catch (Exception e) {
            notifyListener(STATE_ERROR, ERROR_CODE);
        } finally {
            // Also runs after the early returns; when the stream or connection was never opened, a
            // further STATE_ERROR follows the one from the catch.
            if (is != null) {
                is.close();
            } else {
                notifyListener(STATE_ERROR, ERROR_CODE);
            }
            if (c != null) {
                c.close();
            } else {
                notifyListener(STATE_ERROR, ERROR_CODE);
            }
            System.gc();
        }
    }

    /**
     * Callbacks run on the download thread.
     */
    protected final void notifyListener(int state, int percentage) {
        if (listener != null) {
            listener.onStatusChanged(state, percentage);
        }
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }
}
