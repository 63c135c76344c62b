// Stand-in for the Groundy task library (1.x API): file download helper.
package com.telly.groundy.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file with java.net.HttpURLConnection (so the JVM's proxy settings apply).
 */
public class DownloadUtils {

	/** Told the percent done (when the server gives the length), on the downloading thread. */
	public interface DownloadProgressListener {
		void onProgress(String url, int progress);
	}

	/** Asked between reads; true stops the download (the file keeps what was read). */
	public interface DownloadCancelListener {
		boolean shouldCancelDownload();
	}

	/**
	 * Writes the body of url into dest; throws IOException on a network error or a non-2xx answer.
	 */
	public static void downloadFile(Context context, String url, File dest, DownloadProgressListener progressListener,
			DownloadCancelListener cancelListener) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			int code = conn.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			long total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int last = -1;
				int n;
				while (!(cancelListener != null && cancelListener.shouldCancelDownload())
						&& (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					int percent = total > 0 ? (int) (done * 100 / total) : -1;
					if (progressListener != null && percent != last) {
						last = percent;
						progressListener.onProgress(url, percent);
					}
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
