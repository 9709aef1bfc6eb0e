/*
 * Receives a Downloader state code with a percentage or error code.
 */
package app.download;

public interface ProgressListener {
    void onStatusChanged(int state, int percentage);
}
