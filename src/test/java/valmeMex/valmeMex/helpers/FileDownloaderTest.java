/*
 * Runs FileDownloader against a local JDK HttpServer that serves a 404, a body shorter than its
 * declared length and a normal two-byte body. It checks that failures are reported in request
 * order, leave no file behind and don't stop later downloads.
 */
package valmeMex.valmeMex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valmeMex.valmeMex.generic.Status;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void failedFilesAreReportedWithoutLeavingAFileAndTheRunGoesOn() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if(path.equals("/missing")) {
				// A length of -1 means the response has no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				// promises more bytes than it sends when the path is /cut
				exchange.sendResponseHeaders(200, path.equals("/cut") ? 100 : 2);
				OutputStream body = exchange.getResponseBody();
				body.write("ok".getBytes());
				body.flush();
			}
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		List<FileDownloader.DownloadRequest> requests = new ArrayList<FileDownloader.DownloadRequest>();
		for(String name : new String[]{ "missing", "cut", "ok" }) {
			requests.add(new FileDownloader.DownloadRequest(base + "/" + name, new File(folder.getRoot(), name).getPath()));
		}
		List<FileDownloader.SingleFileDownloadResult> results = Collections.synchronizedList(new ArrayList<FileDownloader.SingleFileDownloadResult>());
		CountDownLatch finished = new CountDownLatch(1);

		// A null cookie sends no Cookie header; each progress result is appended, and the latch
		// opens only in the finished callback.
		FileDownloader.downloadMultipleFiles(requests, null, results::add, result -> finished.countDown());

		assertTrue(finished.await(10, TimeUnit.SECONDS));
		server.stop(0);
		// One result per request, failures included.
		assertEquals(3, results.size());
		for(int i = 0; i < 2; i++) {
			assertEquals(Status.Failure, results.get(i).getStatus());
			assertNull(results.get(i).getFileName());
		}
		// Index 1 is /cut, which shows that results arrive in request order because files download
		// one after another.
		assertEquals(base + "/cut", results.get(1).getUrl());
		assertEquals(Status.Success, results.get(2).getStatus());
		// Only "ok" remains, because /missing never opened its file and the partial file for /cut
		// was deleted.
		assertEquals(Collections.singletonList("ok"), List.of(folder.getRoot().list()));
	}
}
