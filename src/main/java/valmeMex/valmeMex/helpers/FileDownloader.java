/*
 * Downloads a list of URLs to given file paths one at a time on a background thread, reporting
 * each file's outcome to a progress listener and then calling a finished listener.
 * downloadMultipleFiles owns the loop and the thread, while downloadFile does one HTTP GET and
 * turns every failure into a Failure result. A shared cancellation object lets another thread stop
 * the loop between files. Both listeners run on that background thread, never on the caller's.
 */
package valmeMex.valmeMex.helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.util.Util;

public class FileDownloader {

	// downloads the files one after another on a background thread
	public static MultipleFileDownloadCancellation downloadMultipleFiles(final List<DownloadRequest> requests, final String authCookie, final MultipleFileDownloadProgressListener progressListener, final MultipleFileDownloadFinishedListener finishedListener) {
		// Returned to the caller at once; the loop reads it before and after each file.
		final MultipleFileDownloadCancellation cancellation = new MultipleFileDownloadCancellation();

		new Thread(new Runnable() {
			@Override
			public void run() {
				for(DownloadRequest download : requests) {
					if(cancellation.isCancelled())
						return;

					// A failed file does not stop the loop; it is reported like a success and the
					// next request runs.
					SingleFileDownloadResult result = downloadFile(download, authCookie);

					if(cancellation.isCancelled()) {
						// a file that finished after the cancellation is not kept
						new File(download.targetFilePath).delete();
						return;
					}

					progressListener.onProgress(result);
				}

				// Reached only if no cancellation was seen; with an empty list this is the first
				// and only callback.
				finishedListener.onFinished(new MultipleFileDownloadResult());
			}
		}, "FileDownloader").start();

		return cancellation;
	}

	private static SingleFileDownloadResult downloadFile(DownloadRequest download, String authCookie) {
		File targetFile = new File(download.targetFilePath);
		HttpURLConnection connection = null;

		try {
			connection = (HttpURLConnection) new URL(download.url).openConnection();
			// The Cookie header is sent only when a non-empty cookie is given.
			if(!Util.isNullOrEmpty(authCookie))
				connection.setRequestProperty("Cookie", authCookie);

			// Any status outside 200 to 299, such as 404, returns Failure before the target file
			// is opened, so nothing is written.
			int responseCode = connection.getResponseCode();
			if(responseCode < 200 || responseCode >= 300) {
				Logger.logDebug("download of " + download.url + " failed with status " + responseCode);
				return new SingleFileDownloadResult(Status.Failure, download.url, null, null);
			}

			InputStream input = connection.getInputStream();
			// Opening the stream creates the target file or truncates an existing one.
			OutputStream output = new FileOutputStream(targetFile);
			long written = 0;
			try {
				byte[] buffer = new byte[8192];
				int read;
				while((read = input.read(buffer)) != -1) {
					output.write(buffer, 0, read);
					written += read;
				}
			} finally {
				output.close();
				input.close();
			}

			// a connection that closes early can end the stream without an error
			long expectedLength = connection.getContentLengthLong();
			// A length of -1 means the server declared none and skips the check; with
			// Content-Length 100 and 2 bytes read this throws, and the catch below deletes the
			// partial file.
			if(expectedLength >= 0 && written != expectedLength)
				throw new IOException("received " + written + " of " + expectedLength + " bytes");

			String mimeType = connection.getContentType();
			// Drops any parameters, so "text/css; charset=utf-8" becomes "text/css".
			if(mimeType != null)
				mimeType = mimeType.split(";")[0].trim();

			// fileName holds the absolute path, not just the name.
			return new SingleFileDownloadResult(Status.Success, download.url, targetFile.getAbsolutePath(), mimeType);
		} catch(IOException ex) {
			Logger.logDebugException("download of " + download.url + " failed", ex);
			// Also runs when the failure came before the file was created; delete then just
			// returns false.
			targetFile.delete();
			return new SingleFileDownloadResult(Status.Failure, download.url, null, null);
		} finally {
			// Runs on every path, including the early Failure return.
			if(connection != null)
				connection.disconnect();
		}
	}

	public static class DownloadRequest {
		private final String url;
		private final String targetFilePath;

		public DownloadRequest(String url, String targetFilePath) {
			this.url = url;
			this.targetFilePath = targetFilePath;
		}
	}

	/**
	 * Failure results always carry a null file name and a null MIME type.
	 */
	public static class SingleFileDownloadResult {
		private final Status status;
		private final String url;
		private final String fileName;
		private final String mimeType;

		SingleFileDownloadResult(Status status, String url, String fileName, String mimeType) {
			this.status = status;
			this.url = url;
			this.fileName = fileName;
			this.mimeType = mimeType;
		}

		public Status getStatus() { return status; }
		public String getUrl() { return url; }
		public String getFileName() { return fileName; }
		public String getMimeType() { return mimeType; }
	}

	public static class MultipleFileDownloadResult {
	}

	public static class MultipleFileDownloadCancellation {
		/**
		 * volatile so that the download thread sees a cancel() made on another thread without
		 * locking.
		 */
		private volatile boolean cancelled;

		public void cancel() {
			cancelled = true;
		}

		boolean isCancelled() { return cancelled; }
	}

	public interface MultipleFileDownloadProgressListener {
		void onProgress(SingleFileDownloadResult currentFileResult);
	}

	public interface MultipleFileDownloadFinishedListener {
		void onFinished(MultipleFileDownloadResult result);
	}
}
