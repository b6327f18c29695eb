/*
 * Robolectric tests of OfflineCache, driven by a local HTTP server that records every requested
 * path and Cookie header and can hold /slow.js until a test releases it. Each test starts from a
 * simulated fresh process by nulling the cache's statics. The tests then check startup cleanup,
 * downloading and pruning per template, queueing of requests, lookups after a restart, clearing
 * during a download or from inside a callback, and database upgrades. Completion is awaited
 * through latches released by the request callbacks, with timeouts so that a hang fails instead of
 * blocking.
 */
package valmeMex.valmeMex.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.data.CachingCompletionType;
import valmeMex.valmeMex.data.CachingProgressInfo;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
	/**
	 * Cookie header of every request in arrival order, null when none was sent; synchronized
	 * because server threads append to it.
	 */
	private final List<String> cookies = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Every path the server was asked for, used to count downloads and to show that some URLs were
	 * never fetched.
	 */
	private final List<String> requestedPaths = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Opened when /slow.js reaches the server, so a test knows a download is under way.
	 */
	private final CountDownLatch slowRequested = new CountDownLatch(1);
	/**
	 * Holds the /slow.js response until released; the handler stops waiting after ten seconds.
	 */
	private final CountDownLatch slowGate = new CountDownLatch(1);
	private Context context;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// Runs first so that no instance or folder path left by an earlier test carries over.
		restartApp();
		context = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requestedPaths.add(path);
			cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
			try {
				if(path.equals("/slow.js")) {
					slowRequested.countDown();
					slowGate.await(10, TimeUnit.SECONDS);
				}
			} catch(InterruptedException ignored) {}
			if(path.equals("/missing")) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = ("body of " + path).getBytes(StandardCharsets.UTF_8);
				// CSS paths get a charset parameter so tests can see it stripped from the stored
				// MIME type; every other path gets image/png.
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".css") ? "text/css; charset=utf-8" : "image/png");
				// The exact body length is declared, so the downloader's length check passes.
				exchange.sendResponseHeaders(200, body.length);
				try(OutputStream out = exchange.getResponseBody()) { out.write(body); }
			}
			exchange.close();
		});
		// A thread pool lets other requests be served while /slow.js is held; the default executor
		// uses a single thread, so one held request would block them all.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// Releases any held /slow.js handler before the server stops.
		slowGate.countDown();
		server.stop(0);
	}

	// the cache keeps its instance and folder in statics: clearing them is what a new app process does
	private static void restartApp() throws Exception {
		for(String name : new String[]{ "instance", "offlineCachePath" }) {
			Field field = OfflineCache.class.getDeclaredField(name);
			field.setAccessible(true);
			// A null target object is accepted here because both fields are static.
			field.set(null, null);
		}
	}

	private File cacheFolder() {
		return new File(context.getFilesDir(), "offline");
	}

	/**
	 * Caches urls for templateId with cookie auth=1 and waits up to ten seconds for this request's
	 * own callback.
	 */
	private void cache(OfflineCache cache, String templateId, String... urls) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		cache.setCachedFilesForAppTemplate(context, templateId, "auth=1", urls, done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void openingCreatesDatabaseAndDeletesOrphanedFiles() throws Exception {
		// mkdirs succeeding shows the folder did not exist yet; the orphan is a file that no
		// database row refers to.
		assertTrue(cacheFolder().mkdirs());
		File orphan = new File(cacheFolder(), "orphan");
		assertTrue(orphan.createNewFile());

		// The test expects this first call to create the appsheet database and remove the unknown
		// file from the folder.
		OfflineCache cache = OfflineCache.getInstance(context);

		// The Robolectric application is the app's own Application subclass.
		assertTrue(context instanceof AppSheetApplication);
		assertFalse(orphan.exists());
		assertTrue(context.getDatabasePath("appsheet").exists());
		// Later calls return the same instance.
		assertSame(cache, OfflineCache.getInstance(context));
	}

	@Test
	public void cachingDownloadsNewFilesAndDropsUnlistedOnes() throws Exception {
		OfflineCache cache = OfflineCache.getInstance(context);
		List<CachingProgressInfo> progress = Collections.synchronizedList(new ArrayList<CachingProgressInfo>());
		List<CachingCompletionType> completions = Collections.synchronizedList(new ArrayList<CachingCompletionType>());
		// Counted down once by the completed listener and once by the request's own callback.
		CountDownLatch done = new CountDownLatch(2);
		// listeners set through another call reach the same instance
		OfflineCache.getInstance(context).setCacheProgressListener(progress::add);
		OfflineCache.getInstance(context).setCacheCompletedListener(info -> { completions.add(info.getCompletionType()); done.countDown(); });

		String a = base + "/a.css", b = base + "/b.png", missing = base + "/missing";
		// Duplicates, the blank entry and the empty entry are expected to drop out, leaving three
		// URLs to fetch: a, b and missing.
		cache.setCachedFilesForAppTemplate(context, "t", "auth=1", new String[]{ a, " ", a, "", b, missing }, done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));

		assertEquals(Collections.singletonList(CachingCompletionType.CacheChanged), completions);
		// One progress report per URL, the 404 included, ending at 3 of 3.
		assertEquals(3, progress.size());
		assertEquals(3, progress.get(2).getTotalFilesToCache());
		assertEquals(3, progress.get(2).getFilesCached());
		// Every request carried the given cookie, and a was fetched only once although it is
		// listed twice.
		assertEquals(Collections.nCopies(3, "auth=1"), cookies);
		OfflineCache.CachedFileMetadata cssFile = cache.getCachedDataForUrl(context, "t", a);
		// Stored without the charset parameter that the server sent.
		assertEquals("text/css", cssFile.getMimeType());
		assertEquals("body of /a.css", new String(Files.readAllBytes(new File(cssFile.getFilePath()).toPath()), StandardCharsets.UTF_8));
		assertEquals("image/png", cache.getCachedDataForUrl(context, "t", b).getMimeType());
		// The 404 URL gets no entry.
		assertFalse(cache.containsCachedDataForUrl(context, "t", missing));

		// a is no longer listed, b is already on disk: nothing to download
		cache(cache, "t", b);
		// completions.get(1) is the completion of the second run.
		assertEquals(CachingCompletionType.NoUpdate, completions.get(1));
		// Still three requests in total, so b was not fetched again.
		assertEquals(3, requestedPaths.size());
		// The file for a is removed from disk as well as from the lookups.
		assertFalse(new File(cssFile.getFilePath()).exists());
		assertNull(cache.getCachedDataForUrl(context, "t", a));
	}

	@Test
	public void requestMadeWhileOneRunsWaitsForIt() throws Exception {
		OfflineCache cache = OfflineCache.getInstance(context);
		List<String> finished = Collections.synchronizedList(new ArrayList<String>());
		CountDownLatch done = new CountDownLatch(3);

		// first blocks on the held /slow.js, and second and third are requested while it runs.
		cache.setCachedFilesForAppTemplate(context, "first", "auth=1", new String[]{ base + "/slow.js" }, () -> { finished.add("first"); done.countDown(); });
		cache.setCachedFilesForAppTemplate(context, "second", "auth=1", new String[]{ base + "/b.png" }, () -> { finished.add("second"); done.countDown(); });
		cache.setCachedFilesForAppTemplate(context, "third", "auth=1", new String[]{ base + "/c.png" }, () -> { finished.add("third"); done.countDown(); });
		// Releasing the gate lets first finish; the other two are then expected to finish in the
		// order they were made.
		slowGate.countDown();

		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(List.of("first", "second", "third"), finished);
		// The last queued request did cache its file.
		assertTrue(cache.containsCachedDataForUrl(context, "third", base + "/c.png"));
	}

	@Test
	public void cachedUrlsAreFoundAfterRestartWhileTheirFilesExist() throws Exception {
		// Cached through the first instance, after which the statics are cleared.
		cache(OfflineCache.getInstance(context), "t", base + "/a.css");

		restartApp();
		OfflineCache cache = OfflineCache.getInstance(context);

		// Found after the restart, so the entry and its MIME type were read back from storage.
		OfflineCache.CachedFileMetadata metadata = cache.getCachedDataForUrl(context, "t", base + "/a.css");
		assertEquals("text/css", metadata.getMimeType());
		// Entries are kept per template, so the same URL under another template is not found.
		assertFalse(cache.containsCachedDataForUrl(context, "other", base + "/a.css"));
		assertTrue(new File(metadata.getFilePath()).delete());
		// Once the file is gone from disk, neither lookup reports the entry.
		assertFalse(cache.containsCachedDataForUrl(context, "t", base + "/a.css"));
		assertNull(cache.getCachedDataForUrl(context, "t", base + "/a.css"));
	}

	@Test
	public void clearingCancelsDownloadEmptiesQueueAndDeletesEverything() throws Exception {
		OfflineCache cache = OfflineCache.getInstance(context);
		// Gives the folder one finished file to delete.
		cache(cache, "done", base + "/a.css");
		CountDownLatch laterCallbacks = new CountDownLatch(1);
		// never.png comes after slow.js in the same run and must never be requested.
		cache.setCachedFilesForAppTemplate(context, "running", "auth=1", new String[]{ base + "/slow.js", base + "/never.png" }, laterCallbacks::countDown);
		cache.setCachedFilesForAppTemplate(context, "queued", "auth=1", new String[]{ base + "/queued.png" }, laterCallbacks::countDown);
		// Waits until /slow.js is being served, so that clearing happens in the middle of a
		// download.
		assertTrue(slowRequested.await(10, TimeUnit.SECONDS));

		cache.clearCache(context);
		// Releasing the held response lets the cancelled download thread finish and exit.
		slowGate.countDown();
		// Joins the downloader threads by the name FileDownloader gives them, so the checks below
		// see their final state.
		for(Thread thread : Thread.getAllStackTraces().keySet()) {
			if(thread.getName().equals("FileDownloader"))
				thread.join(10000);
		}

		// the running download stops before its next file; neither it nor the queued request calls back
		assertEquals(1, laterCallbacks.getCount());
		assertFalse(requestedPaths.contains("/never.png") || requestedPaths.contains("/queued.png"));
		// The folder is empty: a.css was deleted, and slow.js, which finished after the
		// cancellation, was not kept.
		assertEquals(0, cacheFolder().list().length);
		assertFalse(cache.containsCachedDataForUrl(context, "done", base + "/a.css"));
		// with the queue emptied the next request runs
		cache(cache, "next", base + "/b.png");
		restartApp();
		// After another restart the cleared entry is still gone, so clearing reached stored data
		// and not only the instance in memory.
		assertNull(OfflineCache.getInstance(context).getCachedDataForUrl(context, "done", base + "/a.css"));
	}

	@Test
	public void clearingFromAFinishedRequestsCallbackEndsWhileItWaits() throws Exception {
		OfflineCache cache = OfflineCache.getInstance(context);
		CountDownLatch cleared = new CountDownLatch(1);
		CountDownLatch callbackDone = new CountDownLatch(1);
		List<Boolean> clearedInTime = Collections.synchronizedList(new ArrayList<Boolean>());
		// This callback clears the cache from another thread and waits up to five seconds for
		// clearCache to return while the callback itself is still running.
		cache.setCachedFilesForAppTemplate(context, "first", "auth=1", new String[]{ base + "/slow.js" }, () -> {
			new Thread(() -> { cache.clearCache(context); cleared.countDown(); }).start();
			try { clearedInTime.add(cleared.await(5, TimeUnit.SECONDS)); } catch(InterruptedException ignored) {}
			callbackDone.countDown();
		});
		// Queued behind first, so the clear runs while a request is still waiting.
		cache.setCachedFilesForAppTemplate(context, "second", "auth=1", new String[]{ base + "/b.png" }, () -> {});
		slowGate.countDown();

		assertTrue(callbackDone.await(10, TimeUnit.SECONDS));
		// A single true shows that clearCache returned while the callback was still waiting on it.
		assertEquals(Collections.singletonList(true), clearedInTime);
	}

	@Test
	public void upgradeAddsMissingTablesAndEmptiesOldCache() throws Exception {
		// An empty database marked with user version 4.
		SQLiteDatabase old = context.openOrCreateDatabase("appsheet", 0, null);
		old.setVersion(4);
		old.close();
		// The open helper is expected to create fileassetmapping, otherwise this insert fails.
		SQLiteDatabase db = new AppSheetDatabaseOpenHelper(context).getWritableDatabase();
		db.execSQL("INSERT INTO fileassetmapping (id, fileuri) VALUES ('x', 'y')");
		db.close();
		// Removed so that the second case starts from scratch.
		assertTrue(context.deleteDatabase("appsheet"));

		// a database that records schema version 1 in SchemaVersion
		old = context.openOrCreateDatabase("appsheet", 0, null);
		old.execSQL("CREATE TABLE SchemaVersion (Version INTEGER)");
		old.execSQL("INSERT INTO SchemaVersion (Version) VALUES (1)");
		// One stored row for template t.
		old.execSQL("CREATE TABLE CachedFilesForTemplate (Id INTEGER PRIMARY KEY AUTOINCREMENT, TemplateId TEXT, Url TEXT, MimeType TEXT, FileName TEXT)");
		old.execSQL("INSERT INTO CachedFilesForTemplate (TemplateId, Url) VALUES ('t', 'u')");
		old.setVersion(4);
		old.close();
		// A file in the cache folder that the upgrade is expected to delete.
		assertTrue(cacheFolder().mkdirs());
		File cachedFile = new File(cacheFolder(), "cached");
		assertTrue(cachedFile.createNewFile());

		// Opening the database again runs the helper's upgrade handling on it.
		db = new AppSheetDatabaseOpenHelper(context).getWritableDatabase();

		// CurrentUrl is expected to exist with one row whose Url is empty; simpleQueryForString
		// reads the first column of the first row.
		assertEquals("", db.compileStatement("SELECT Url FROM CurrentUrl").simpleQueryForString());
		// The old cache rows are removed.
		assertEquals(0, db.compileStatement("SELECT COUNT(*) FROM CachedFilesForTemplate").simpleQueryForLong());
		// The cached file on disk is removed along with its rows.
		assertFalse(cachedFile.exists());
		// fileassetmapping also exists after the upgrade.
		db.execSQL("INSERT INTO fileassetmapping (id, fileuri) VALUES ('x', 'y')");
		db.close();
	}
}
