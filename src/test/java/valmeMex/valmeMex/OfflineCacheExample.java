/*
 * Manual Robolectric run of the offline cache against real URLs given as system properties. It
 * prints progress, completion, the lookup for each URL and the folder state after clearing, rather
 * than asserting on them.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valmeMex.valmeMex.storage.OfflineCache;

// plays the app's part: caches the files of one app template, looks them up and clears the cache
// mvn -B -q test -Dtest=OfflineCacheExample -Dtemplate=<id> -Durls=<url>,<url> [-Dcookie=<cookie>]
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheExample {

	@Test
	public void cacheLookUpAndClear() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String templateId = System.getProperty("template");
		// Without -Durls the split yields one empty entry, not an empty array.
		String[] urls = System.getProperty("urls", "").split(",");

		OfflineCache cache = OfflineCache.getInstance(context);
		// Set before the request so both listeners are in place for the whole run.
		cache.setCacheProgressListener(info -> System.out.println("progress: " + info.getFilesCached() + " of " + info.getTotalFilesToCache() + " files"));
		cache.setCacheCompletedListener(info -> System.out.println("completed: " + info.getCompletionType()));

		CountDownLatch done = new CountDownLatch(1);
		// An absent cookie property is passed as null; the latch is released by this request's
		// finished callback.
		cache.setCachedFilesForAppTemplate(context, templateId, System.getProperty("cookie"), urls, done::countDown);
		// await returns false after five minutes without a callback, which fails the test.
		assertTrue("caching did not finish", done.await(5, TimeUnit.MINUTES));

		for(String url : urls) {
			OfflineCache.CachedFileMetadata metadata = cache.getCachedDataForUrl(context, templateId, url);
			// A null lookup means the URL has no cached entry for this template.
			if(metadata == null)
				System.out.println(url + ": not cached");
			else
				System.out.println(url + ": " + metadata.getFilePath() + ", " + metadata.getMimeType() + ", " + new File(metadata.getFilePath()).length() + " bytes");
		}

		cache.clearCache(context);
		System.out.println("files left in the cache folder: " + new File(context.getFilesDir(), "offline").list().length);
	}
}
