/*
 * Downloads a URL into a download folder under the app cache and names the file by the MD5 of the
 * URL, so a later request for the same URL finds it on disk. wantFile checks that path first and
 * reports completion at once. Otherwise it starts an AsyncTask that fetches in the background,
 * relays the downloader's progress, and hands the finished file to the listener on the main
 * thread. The task also serves as the downloader's progress and cancel listener.
 */
package cn.tormero.android.portable.biz;

import android.content.Context;
import android.os.AsyncTask;

import cn.tormero.android.portable.util.KCacheUtils;

import com.drarador.utils.FileUtil;
import com.drarador.utils.StringUtil;
import com.telly.groundy.util.DownloadUtils;

import java.io.File;
import java.io.IOException;

public class DownloadFileUtils {

	public static interface IDownload {

		public void onDownloadProgress(String url, float progress);

		public void onDownloadSucceed(String url, File file);
	}

	public static DownloadFileUtils getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public DownloadTask wantFile(Context context, IDownload listener,
			String url) {

		// A file already at the URL's hashed path counts as done: the listener gets progress 1f
		// and then success before this method returns.
		File file = new File(getFilePathByUrl(url));
		if (file.exists()) {
			if (listener != null) {
				listener.onDownloadProgress(url, 1f);
				listener.onDownloadSucceed(url, file);
			}
			// Null means no task was started, so callers must not expect a task for cached URLs.
			return null;
		}

		DownloadTask downloadTask = new DownloadTask();
		downloadTask.iDownload = listener;
		downloadTask.context = context;
		downloadTask.execute(url);

		return downloadTask;
	}

	private static class SingletonHolder {
		private static final DownloadFileUtils INSTANCE = new DownloadFileUtils();
	}

	public static class DownloadTask extends AsyncTask<String, Integer, File>
			implements DownloadUtils.DownloadProgressListener,
			DownloadUtils.DownloadCancelListener {

		String url;

		Context context;

		IDownload iDownload;

		boolean shouldCancel;

		@Override
		protected void onCancelled() {
			shouldCancel = true;
		}

		@Override
		protected File doInBackground(String... params) {
			// Kept in a field because the progress and completion callbacks, which run on the main
			// thread, report this URL.
			url = params[0];

			FileUtil.makeDirExist(getFileDir());

			File file = new File(getFilePathByUrl(url));
			try {
				file.deleteOnExit();
				file.createNewFile();

				DownloadUtils.downloadFile(context, url, file, this, this);

			} catch (IOException e) {
				e.printStackTrace();
				// a partial file would be taken as the cached download from then on
				file.delete();
				// A null result makes onPostExecute skip the success callback.
				return null;
			}
			return file;
		}

		@Override
		public boolean shouldCancelDownload() {
			return shouldCancel;
		}

		@Override
		public void onProgress(String url, int progress) {
			publishProgress(progress);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (iDownload != null)
				iDownload.onDownloadProgress(url, progress[0]);
		}

		@Override
		protected void onPostExecute(File file) {
			if (iDownload != null && file != null)
				iDownload.onDownloadSucceed(url, file);

			// Clearing these after completion stops the finished task from holding the Context and
			// the listener.
			context = null;
			iDownload = null;
		}
	}

	public static String getFilePathByUrl(String url) {
		if (url == null) {
			return null;
		}
		// Example: a URL maps to the cache directory plus /download/ plus the MD5 string of the
		// URL, so identical URLs share one file.
		String fileName = StringUtil.MD5Encode(url);
		return getFilePath(fileName);
	}

	/**
	 * The trailing slash lets getFilePath append a bare file name.
	 */
	static String getFileDir() {
		return KCacheUtils.getCacheDirectory() + "/download/";
	}

	static String getFilePath(String fileName) {
		return getFileDir() + fileName;
	}
}
