/*
 * Keeps a per-template disk cache of downloaded URLs, mirrored in CachedFilesForTemplate and in
 * two in-memory maps that share the same CachedFileMetadata objects. getInstance loads the maps
 * from the database and then deletes files no row refers to. setCachedFilesForAppTemplate diffs
 * the requested URLs against the cache, adds and removes rows and files, and starts downloads for
 * rows that have no file yet. Each finished download writes its path back to the row and the
 * object. Calls are serialized through a request queue. Database and map work runs under one lock,
 * and queue work runs under another.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.data.CachingCompletionInfo;
import valmeMex.valmeMex.data.CachingCompletionType;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;

public class OfflineCache {

	// guards creation and initialization of the shared instance
	private static final Object initializationLock = new Object();

    /**
     * Guards requestQueue only; the completion runnable releases it before re-entering code that
     * takes databaseAndInMemoryCacheLock.
     */
    private final Object requestQueueLock = new Object();
	/**
	 * Held around every read and write of the two maps and the database, so both maps and the rows
	 * change together.
	 */
	private final Object databaseAndInMemoryCacheLock = new Object();
	
	private static OfflineCache instance;
	private CacheCompletedListener cacheCompletedListener;
	private CacheProgressListener cacheProgressListener;
	private static String offlineCachePath;
	/**
	 * The head entry is the request now running; later entries wait until it completes.
	 */
	private Queue<CacheRequest> requestQueue = new LinkedList<CacheRequest>();
	
	/**
	 * Handle from the latest downloadMultipleFiles call, used by cancelCurrentCaching to stop
	 * downloads still in flight.
	 */
	private FileDownloader.MultipleFileDownloadCancellation currentCachingCancellation;
	
	/**
	 * Template id to its cached entries; an entry's filePath stays null until its download
	 * succeeds.
	 */
	private Map<String, List<CachedFileMetadata>> cachedFileMetadataMap = Collections.synchronizedMap(new HashMap<String, List<CachedFileMetadata>>());
	/**
	 * Keyed by getLookupKeyFromUrlAndTemplate; the values are the very objects held in
	 * cachedFileMetadataMap, so a path set on one is seen through both.
	 */
	private Map<String, CachedFileMetadata> cachedUrlMetadataMap = Collections.synchronizedMap(new HashMap<String, CachedFileMetadata>());

	/**
	 * The context of the first call is the one used for loading and orphan cleanup; later contexts
	 * are ignored here.
	 */
	public static OfflineCache getInstance(Context context) {
		synchronized (initializationLock) {
			if(instance == null) {
				instance = new OfflineCache();
				instance.initialize(context);
			}
			return instance;
		} 
	}
	
	private void initialize(final Context context) {
		// Order matters: orphans are found by comparing disk files against the loaded metadata, so
		// cleaning up before loading would treat every cached file as an orphan.
		initializeInMemoryCachesFromDatabase(context);
		deleteOrphanedFilesFromCache(context);
	}
	
	/**
	 * Starts from every name in the cache directory and strikes out each name that some entry's
	 * filePath ends in; what remains has no row.
	 */
	private Set<String> getOrphanedFilesInCache(Context context) {
		synchronized(databaseAndInMemoryCacheLock) {
			Set<String> filesInCache = getCacheFileNames(context);
			
			for(String templateId : cachedFileMetadataMap.keySet()) {
				for(CachedFileMetadata metadata : cachedFileMetadataMap.get(templateId)) {
					if(metadata.filePath != null) {
						String fileName = new File(metadata.filePath).getName();
						
						if(filesInCache.contains(fileName)) {
							filesInCache.remove(fileName);
						}
					}
				}
			}
			
			return filesInCache;
		}
	}
	
	private void deleteOrphanedFilesFromCache(Context context) {
		synchronized(databaseAndInMemoryCacheLock) {
			Logger.logDebug("Starting to delete orphaned files");
			Set<String> orphans = getOrphanedFilesInCache(context);
			
			int deletedSuccessfully = 0;
			int notDeleted = 0;
			for(String orphan : orphans) {
				if(deleteFileFromCache(context, orphan)) {
					deletedSuccessfully++;
				}
				else {
					notDeleted++;
				}
			}
			
			Logger.logDebug("deleted " + deletedSuccessfully + " orphaned cache files");
			Logger.logDebug(notDeleted + " cache files were not able to be deleted");
		}
	}
	
	private static Set<String> getCacheFileNames(Context context) {
		createCacheDirectoryIfNotExists(context);
		
		Set<String> results = new HashSet<String>();
		// list() yields bare file names, which deleteFileFromCache later resolves against the
		// cache path.
		results.addAll(Arrays.asList(new File(getOfflineCachePath(context)).list()));
		return results;
	}

    private static void createCacheDirectoryIfNotExists(Context context) {
        if(!new File(getOfflineCachePath(context)).exists()) {
            new File(getOfflineCachePath(context)).mkdir();
        }
    }

	static String getOfflineCachePath(Context context) {
		if(offlineCachePath == null) {
			// Memoized in a static field, so the first context's files directory fixes the path
			// for the whole process.
			offlineCachePath = Util.combinePaths(AppSheetApplication.getFilesDirPath(context), "/offline/");
            // Safe to call from here because offlineCachePath is already set, so the nested
            // getOfflineCachePath call returns at once instead of recursing.
            createCacheDirectoryIfNotExists(context);
		}
		
		return offlineCachePath;
	}
	
	private void initializeInMemoryCachesFromDatabase(Context context) {
		synchronized(databaseAndInMemoryCacheLock) {
			SQLiteOpenHelper dbOpenHelper = new AppSheetDatabaseOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

			// Rows come grouped by TemplateId; each row's FileName column becomes the entry's
			// filePath, and that value is null for rows not yet downloaded.
			Cursor cursor = db.rawQuery("Select * from CachedFilesForTemplate Order By TemplateId", new String[]{});
			while(cursor.moveToNext()){
				String currentTemplate = cursor.getString(cursor.getColumnIndex("TemplateId"));

				if(!cachedFileMetadataMap.containsKey(currentTemplate)) {
					cachedFileMetadataMap.put(currentTemplate, Collections.synchronizedList(new ArrayList<CachedFileMetadata>()));
				}

				CachedFileMetadata metadata = new CachedFileMetadata(
						cursor.getLong(cursor.getColumnIndex("Id")),
						cursor.getString(cursor.getColumnIndex("Url")),
						cursor.getString(cursor.getColumnIndex("MimeType")),
						cursor.getString(cursor.getColumnIndex("FileName"))
				);

				cachedFileMetadataMap.get(currentTemplate).add(metadata);
				cachedUrlMetadataMap.put(getLookupKeyFromUrlAndTemplate(currentTemplate, metadata.url), metadata);
			}

			cursor.close();
			db.close();
		}
	}

	private String getLookupKeyFromUrlAndTemplate(String appTemplateId, String url) {
		// Plain concatenation: template "abc" and URL "/img.png" give the key "abc/img.png".
		return appTemplateId + url;
	}
	
	private boolean deleteFileFromCache(Context context, String filePath) {
		try {
			// Relative names such as orphan entries are joined to the cache path; stored file
			// paths are already absolute and pass through unchanged.
			if(!Util.isAbsolutePath(filePath))
				filePath = Util.combinePaths(getOfflineCachePath(context), filePath);
			
			File file = new File(filePath);
			if(file.delete()) {
				Logger.logDebug("deleted file " + filePath + " from offline cache");
				return true;
			} else {
				Logger.logDebug("failed to deleted file " + filePath + " from offline cache");
				return false;
			}
		} catch(Exception ex) {
			Logger.logDebugException("failed to delete file in offline cache", ex);
			return false;
		}
	}
	
	/**
	 * Downloads every entry of the template that has no file yet. The callback runs once, either
	 * at once when there is nothing to fetch or when the whole batch has finished.
	 */
	private void updateFilesInCacheForTemplate(final Context context, final String appTemplateId, final String authCookie, final Runnable callback) {
		Logger.logDebug("updating files in cache for template");

		synchronized(databaseAndInMemoryCacheLock) {
			final ArrayList<CachedFileMetadata> filesToDownload = new ArrayList<CachedFileMetadata>();

			if(!cachedFileMetadataMap.containsKey(appTemplateId)) {
				cachedFileMetadataMap.put(appTemplateId, new ArrayList<CachedFileMetadata>());
			}

			List<CachedFileMetadata> cachedFiles = cachedFileMetadataMap.get(appTemplateId);

			// filter only the files we haven't cached yet
			for (CachedFileMetadata metadata : cachedFiles) {
				// A null filePath marks a row that was added but not yet fetched, or whose earlier
				// download failed.
				if (metadata.filePath == null) {
					filesToDownload.add(metadata);
				}
			}

			List<FileDownloader.DownloadRequest> downloadRequests = new ArrayList<FileDownloader.DownloadRequest>();
			final Map<String, CachedFileMetadata> urlToMetadata = new HashMap<String, CachedFileMetadata>();

			for(CachedFileMetadata metadata : filesToDownload) {
				// Each download gets a random UUID name in the cache directory, so two URLs never
				// collide on one file name.
				String targetFilePath = new File(Util.combinePaths(getOfflineCachePath(context), UUID.randomUUID().toString())).getAbsolutePath();
				FileDownloader.DownloadRequest download = new FileDownloader.DownloadRequest(metadata.url, targetFilePath);

				downloadRequests.add(download);
				// Maps each result back to its entry by URL, which is unique per template because
				// the caller removes duplicate URLs.
				urlToMetadata.put(metadata.url, metadata);
			}

			if (downloadRequests.size() == 0) {
				Logger.logDebug("no files to cache");

				// With nothing to fetch, NoUpdate is reported before the callback; in the download
				// path CacheChanged is reported after it.
				if (cacheCompletedListener != null)
					cacheCompletedListener.onCachingComplete(new CachingCompletionInfo(CachingCompletionType.NoUpdate));

				callback.run();
				return;
			}

			Logger.logDebug("starting to cache files");

			final int totalFilesToCache = downloadRequests.size();
			final AtomicInteger filesCached = new AtomicInteger(0);
			currentCachingCancellation = FileDownloader.downloadMultipleFiles(downloadRequests, authCookie, new FileDownloader.MultipleFileDownloadProgressListener() {
				@Override
				public void onProgress(FileDownloader.SingleFileDownloadResult currentFileResult) {
					if (cacheProgressListener != null) {
						// Counts every result, failed ones included, so progress reaches the total
						// even when some downloads fail.
						cacheProgressListener.onProgress(new CachingProgressInfo(totalFilesToCache, filesCached.incrementAndGet()));
					}

					if (currentFileResult.getStatus() == Status.Success) {
						Logger.logDebug("cached url (" + filesCached + "/" + totalFilesToCache + ") : " + currentFileResult.getUrl());
						// Only successful downloads record a path; failed entries keep a null
						// filePath and are tried again on the next call for this template.
						updateCacheForDownloadedFile(context, urlToMetadata.get(currentFileResult.getUrl()), currentFileResult.getFileName(), currentFileResult.getMimeType());
					} else {
						Logger.logDebug("did NOT cache url: " + currentFileResult.getUrl());
					}
				}
			}, new FileDownloader.MultipleFileDownloadFinishedListener() {
				@Override
				public void onFinished(FileDownloader.MultipleFileDownloadResult result) {
					Logger.logDebug("finished caching offline content");
					// The callback runs before CacheChanged is reported, so the next queued
					// request may already be starting when listeners hear of the change.
					callback.run();

					if (cacheCompletedListener != null)
						cacheCompletedListener.onCachingComplete(new CachingCompletionInfo(CachingCompletionType.CacheChanged));
				}
			});
		}
	}
	
	private void updateCacheForDownloadedFile(Context context, CachedFileMetadata metadata, String filePath, String mimeType) {
		synchronized(databaseAndInMemoryCacheLock) {
			SQLiteOpenHelper dbOpenHelper = new AppSheetDatabaseOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			
			// Stores the downloaded path in the FileName column, which
			// initializeInMemoryCachesFromDatabase reads back as filePath.
			SQLiteStatement statement = db.compileStatement("UPDATE CachedFilesForTemplate SET FileName = ?, MimeType = ? WHERE Id = ?");
			statement.bindAllArgsAsStrings(new String[]{ filePath, mimeType, String.valueOf(metadata.id) });
			statement.execute();
			statement.close();
			
			db.close();
			
			// Updating the shared object makes containsCachedDataForUrl return true for this URL
			// at once, as long as the file exists.
			metadata.filePath = filePath;
			metadata.mimeType = mimeType;
		}
	}
	
	/**
	 * Reconciles the template's cached URL set with urls and then downloads what is missing. For
	 * example, with {a, b} cached and {b, c} requested, a is removed with its file, c is added,
	 * and b is kept.
	 */
	public synchronized void setCachedFilesForAppTemplate(final Context context, final String appTemplateId, final String authCookie, String[] urls, final Runnable callback) {
		// put the cache request into the queue, if the queue is greater than 1 then don't do anything yet
		// but if it is equal to 1 then this is the first one in the queue and it is cool for this to proceed
		synchronized(requestQueueLock) {
			requestQueue.add(new CacheRequest(appTemplateId, urls, callback));

			// A second caller finds the queue at size 2 and returns; its request waits for the
			// running one to complete.
			if (requestQueue.size() > 1)
				return;
		}

		// anonymous class to be executed when the set cache for the template completes
		final Runnable onSetCacheForTemplateCompleted = new Runnable() {
			@Override
			public void run() {
				List<CacheRequest> pendingRequests;
				synchronized(requestQueueLock) {
					// An empty queue here means cancelCurrentCaching cleared it, and the method
					// returns without running the original callback.
					if (requestQueue.isEmpty())
						return;

					requestQueue.poll();

					// if there are more requests then pull them out of the queue and process them in order
					pendingRequests = new ArrayList<CacheRequest>(requestQueue);
					requestQueue.clear();
				}

				// outside the queue lock: clearCache takes the database lock before it
				for (CacheRequest request : pendingRequests) {
					// Replaying with an empty queue lets the first pending request run while the
					// rest queue up behind it again; all replays use this call's authCookie, since
					// CacheRequest keeps none.
					setCachedFilesForAppTemplate(context, request.appId, authCookie, request.urls, request.callback);
				}

				// issue the original callback
				callback.run();
			}
		};
			
		
		synchronized(databaseAndInMemoryCacheLock) {
			// filter empty urls
			List<String> tempUrls = new ArrayList<String>();
			
			for(String urlToFilter : urls) {
				// Drops empty, single-space and all-whitespace URLs before the diff, so they never
				// become rows.
				if(urlToFilter.length() != 0 && !urlToFilter.equals(" ") && !urlToFilter.matches("^\\s+$")) {
					tempUrls.add(urlToFilter);
				}
			}
			Logger.logDebug("filtered out empty urls from cache list, left with this many: " + tempUrls.size());
			
			// The following log reports what remains after Util.unique as the de-duplicated count.
			urls = Util.unique(tempUrls.toArray(new String[tempUrls.size()]));
			Logger.logDebug("filtered out duplicate urls from cache list, left with this many: " + urls.length);

			List<CachedFileMetadata> oldUrlsToRemove;
			if(cachedFileMetadataMap.containsKey(appTemplateId)) {
				oldUrlsToRemove = new ArrayList<CachedFileMetadata>(cachedFileMetadataMap.get(appTemplateId));
			} else {
				oldUrlsToRemove = new ArrayList<CachedFileMetadata>();
			}
			
			List<String> urlsToAdd = new ArrayList<String>();
			
			// A requested URL that is already cached is struck from the removal list; any other
			// URL is queued for insertion.
			for(String url : urls) {
				if(cachedUrlMetadataMap.containsKey(getLookupKeyFromUrlAndTemplate(appTemplateId, url))) {
					oldUrlsToRemove.remove(cachedUrlMetadataMap.get(getLookupKeyFromUrlAndTemplate(appTemplateId, url)));
				}
				else {
					urlsToAdd.add(url);
				}
			}
			
			// The database is opened only when the diff is non-empty, and all removals and inserts
			// share that one connection.
			if(oldUrlsToRemove.size() > 0 || urlsToAdd.size() > 0) {
				SQLiteDatabase db = getWriteableDb(context);
	
				for(int i = 0; i < oldUrlsToRemove.size(); i++)
					removeCachedItem(context, appTemplateId, oldUrlsToRemove.get(i), db);

				for(String s : urlsToAdd)
					addCachedItem(appTemplateId, s, db);
				
				db.close();
			}
			
			updateFilesInCacheForTemplate(context, appTemplateId, authCookie, onSetCacheForTemplateCompleted);
		}
	}
	
	public boolean containsCachedDataForUrl(Context context, String appTemplateId, String url) {
		synchronized(databaseAndInMemoryCacheLock) {
			String lookupKey = getLookupKeyFromUrlAndTemplate(appTemplateId, url);
			
			if(cachedUrlMetadataMap.containsKey(lookupKey)) {
				CachedFileMetadata metadata = cachedUrlMetadataMap.get(lookupKey);
				
				// True only when the URL has an entry, that entry has a path, and the file is
				// still on disk.
				if(Util.isNullOrEmpty(metadata.filePath)) {
					return false;
				}
				else {
					return new File(metadata.filePath).exists();
				}
			}
			else {
				return false;
			}
		}
	}

	/**
	 * Re-entering the lock through containsCachedDataForUrl is allowed because Java monitors are
	 * reentrant.
	 */
	public CachedFileMetadata getCachedDataForUrl(Context context, String appTemplateId, String url) {
		synchronized(databaseAndInMemoryCacheLock) {
			if(containsCachedDataForUrl(context, appTemplateId, url)) {
				return cachedUrlMetadataMap.get(getLookupKeyFromUrlAndTemplate(appTemplateId, url));
			}
			else {
				return null;
			}
		}
	}
	
	public void setCacheCompletedListener(CacheCompletedListener callback) {
		cacheCompletedListener = callback;
	}

	public void setCacheProgressListener(CacheProgressListener callback) {
		cacheProgressListener = callback;
	}

	public void clearCacheCompletedListener() {
		cacheCompletedListener = null;
	}

	public void clearCacheProgressListener() {
		cacheProgressListener = null;
	}

	/**
	 * Cancels downloads and empties the request queue before removing every template's rows and
	 * files.
	 */
	public void clearCache(Context context) {
		synchronized(databaseAndInMemoryCacheLock) {
			cancelCurrentCaching();
			for(String appId : cachedFileMetadataMap.keySet()) {
				removeAllCachedItemsForAppTemplate(context, appId);
			}
		}
	}
	
	private void removeAllCachedItemsForAppTemplate(Context context, String appTemplateId) {
		synchronized(databaseAndInMemoryCacheLock) {
			List<CachedFileMetadata> cachedFiles = cachedFileMetadataMap.get(appTemplateId);
			
			if(cachedFiles == null) {
				return;
			}
			
			SQLiteDatabase db = getWriteableDb(context);
	
			// removeCachedItem removes the entry from this same list, so taking index 0 each pass
			// shrinks it until it is empty.
			while(!cachedFiles.isEmpty()) {
				removeCachedItem(context, appTemplateId, cachedFiles.get(0), db);
			}
			
			db.close();
		}
	}
	
	private SQLiteDatabase getWriteableDb(Context context) {
		SQLiteOpenHelper dbOpenHelper = new AppSheetDatabaseOpenHelper(context);
		return dbOpenHelper.getWritableDatabase();
	}
	
	/**
	 * Removes the entry from both maps and its row by Id, then deletes its file if it has one; a
	 * failed file delete is only logged.
	 */
	private void removeCachedItem(Context context, String appTemplateId, CachedFileMetadata metadata, SQLiteDatabase db) {
		synchronized(databaseAndInMemoryCacheLock) {
			cachedUrlMetadataMap.remove(getLookupKeyFromUrlAndTemplate(appTemplateId, metadata.url));
			cachedFileMetadataMap.get(appTemplateId).remove(metadata);
			SQLiteStatement statement = db.compileStatement("DELETE FROM CachedFilesForTemplate WHERE ID = ? ");
			statement.bindString(1, String.valueOf(metadata.id));
			statement.execute();
			statement.close();
			
			if(!Util.isNullOrEmpty(metadata.filePath)) {
				deleteFileFromCache(context, metadata.filePath);
			}
		}
	}
	
	private void addCachedItem(String appTemplateId, String url, SQLiteDatabase db) {
		synchronized(databaseAndInMemoryCacheLock) {
			SQLiteStatement statement = db.compileStatement("INSERT INTO CachedFilesForTemplate (TemplateId, Url) Values (?, ?)");
			statement.bindAllArgsAsStrings(new String[]{ appTemplateId, url });
			statement.execute();
			statement.close();
			
			// Read on the same connection right after the insert to get the new row's Id for the
			// in-memory entry.
			long lastId = DatabaseUtils.longForQuery(db, "SELECT last_insert_rowid() FROM CachedFilesForTemplate", null);
			// Starts with null mime type and path, so updateFilesInCacheForTemplate picks this
			// entry up for download.
			CachedFileMetadata metadata = new CachedFileMetadata(lastId, url, null, null);
			
			if(!cachedFileMetadataMap.containsKey(appTemplateId)) {
				cachedFileMetadataMap.put(appTemplateId, Collections.synchronizedList(new ArrayList<CachedFileMetadata>()));
			}
			
			cachedFileMetadataMap.get(appTemplateId).add(metadata);
			cachedUrlMetadataMap.put(getLookupKeyFromUrlAndTemplate(appTemplateId, url), metadata);
		}
	}
	
	/**
	 * Stops in-flight downloads through the handle and drops every pending request, including the
	 * running one at the head.
	 */
	private void cancelCurrentCaching() {
		if(currentCachingCancellation != null) {
			currentCachingCancellation.cancel();
		}

		synchronized(requestQueueLock) {
			requestQueue.clear();
		}
	}

	/**
	 * One cached URL: id is its CachedFilesForTemplate row id, and mimeType and filePath are
	 * filled in by a successful download.
	 */
	public static class CachedFileMetadata {
		private final long id;
		private final String url;
		private String mimeType;
		private String filePath;

		CachedFileMetadata(long id, String url, String mimeType, String filePath) {
			this.id = id;
			this.url = url;
			this.mimeType = mimeType;
			this.filePath = filePath;
		}
		
		public String getFilePath() { return filePath; }
		public String getMimeType() { return mimeType; }
	}

	public interface CacheCompletedListener {
		void onCachingComplete(CachingCompletionInfo completionInfo);
	}

	public interface CacheProgressListener {
		void onProgress(CachingProgressInfo progressInfo);
	}

    /**
     * A deferred setCachedFilesForAppTemplate call kept in the queue until the running request
     * completes.
     */
    private static class CacheRequest {
        private final String appId;
        private final String[] urls;
        private final Runnable callback;

        CacheRequest(String appId, String[] urls, Runnable callback) {
            this.appId = appId;
            this.urls = urls;
            this.callback = callback;
        }
    }
}
