/*
 * Drives Activity under Robolectric against a temporary external storage root and a local HTTP
 * server that serves an expansion file, checking that each launch ends in either an intent for
 * NativeActivity or an alert. setUp points storage at the temporary folder with Wi-Fi, creates the
 * obb and data directories and starts the server, whose handler records every request in requests.
 * Tests seed files such as .md5, .url and .resume in the data directory, start the activity
 * through start() and inspect the outcome that Launch.await returns. Build swaps in string
 * resources from the static strings map, which setUp empties before each test.
 */
package se.solbedor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.telrovex.hamiltonthd.R;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
	/**
	 * Expansion file name; it lives under Android/obb/<package>/ and names its .md5, .url and
	 * .resume companions in the data directory.
	 */
	private static final String OBB = "main.1.se.telrovex.hamiltonthd.obb";
	/**
	 * The Last-Modified that the server always sends, and the only If-Range value under which it
	 * still honours a Range header.
	 */
	private static final String LAST_MODIFIED = "Tue, 01 Dec 2026 10:00:00 GMT";
	/** String resources that Build gives in place of the app's own. */
	private static final Map<Integer, String> strings = new HashMap<>();

	/** The app as a build with other string resources. */
	public static class Build extends Activity {
		@Override
		public Resources getResources() {
			Resources res = super.getResources();
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
				@Override
				public String getString(int id) {
					// Ids not put in the map fall back to the app's real strings, so a test only
					// overrides what it needs.
					return strings.containsKey(id) ? strings.get(id) : super.getString(id);
				}
			};
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * A 29-byte expansion file: the 20-byte header from valid() followed by the 9 bytes of "game
	 * data".
	 */
	private final byte[] served = valid("game data".getBytes());
	/**
	 * The server handles requests on its own threads, so every access to this list locks it.
	 */
	private final List<String> requests = new ArrayList<>();
	private HttpServer server;
	private File obb;
	private File data;
	private Activity activity;

	@Before
	public void setUp() throws IOException {
		// The map is static and would otherwise carry one test's overrides into the next.
		strings.clear();
		Launch.storage(folder.getRoot(), Environment.MEDIA_MOUNTED, true);
		obb = new File(folder.getRoot(), "Android/obb/se.telrovex.hamiltonthd/" + OBB);
		data = new File(folder.getRoot(), "Android/data/se.telrovex.hamiltonthd/files/");
		obb.getParentFile().mkdirs();
		data.mkdirs();
		// Serves the expansion file as /<obb name>, from the offset that a Range header asks for
		// while its If-Range, if any, is the file's Last-Modified.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
			synchronized (requests) {
				requests.add(exchange.getRequestURI() + " Range: " + range + " If-Range: " + ifRange);
			}
			// With a stale validator the Range is dropped, so the full file is sent with status
			// 200, as a server does when the file has changed.
			if (ifRange != null && !ifRange.equals(LAST_MODIFIED)) {
				range = null;
			}
			if (!exchange.getRequestURI().getPath().equals("/" + OBB)) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				// Keeps only the digits of the header, so "bytes=10-" gives 10; with no Range the
				// body starts at byte 0.
				int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
				exchange.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
				if (range != null) {
					exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (served.length - 1) + "/" + served.length);
				}
				// For a from of 10 this sends 206 with 19 bytes, under the Content-Range "bytes
				// 10-28/29".
				exchange.sendResponseHeaders(range == null ? 200 : 206, served.length - from);
				exchange.getResponseBody().write(served, from, served.length - from);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Builds the layout the test treats as valid: the four bytes 'o','b','b',0, then the MD5 of
	 * rest in bytes 4 to 19, then rest from byte 20.
	 */
	private static byte[] valid(byte[] rest) {
		try {
			byte[] file = new byte[20 + rest.length];
			System.arraycopy(new byte[] { 'o', 'b', 'b', 0 }, 0, file, 0, 4);
			System.arraycopy(MessageDigest.getInstance("MD5").digest(rest), 0, file, 4, 16);
			System.arraycopy(rest, 0, file, 20, rest.length);
			return file;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Object start(Class<? extends Activity> type, Intent intent) throws Exception {
		// setup() runs the activity through create, start and resume before the wait, so the
		// activity begins its work during this call.
		activity = Robolectric.buildActivity(type, intent).setup().get();
		return Launch.await(activity, 20000);
	}

	private AlertDialog assertAlert(Object outcome, int message) {
		assertTrue("an alert, not " + outcome, outcome instanceof AlertDialog);
		// For Build, activity.getString reads the overridden resources, so the expected text
		// matches what the alert shows.
		assertEquals(activity.getString(message), shadowOf((AlertDialog) outcome).getMessage().toString());
		return (AlertDialog) outcome;
	}

	private Intent assertEngineStarted(Object outcome) {
		assertTrue("an intent, not " + outcome, outcome instanceof Intent);
		Intent intent = (Intent) outcome;
		assertEquals(NativeActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void verifiesNewExpansionFileAndStartsEngine() throws Exception {
		Files.write(obb.toPath(), served);
		Intent intent = assertEngineStarted(start(Activity.class, null));
		// After a successful check, the .md5 file holds exactly the digest from bytes 4 to 19 of
		// the header.
		assertArrayEquals(Arrays.copyOfRange(served, 4, 20), Files.readAllBytes(new File(data, OBB + ".md5").toPath()));
		assertEquals(obb.getPath(), intent.getStringExtra("obb-dir"));
		assertEquals("true", intent.getStringExtra("apk-ext-assets"));
		assertEquals(data.getPath() + "/cache/", intent.getStringExtra("cache-dir"));
		assertTrue(Float.parseFloat(intent.getStringExtra("pixels-per-cm")) > 0);
		assertEquals("0", intent.getStringExtra("device-orientation"));
	}

	@Test
	public void startsInstalledDataWithoutVerifying() throws Exception {
		Files.write(obb.toPath(), "not verified".getBytes());
		// A .md5 file already present makes the launch go ahead even though the obb content would
		// fail the check.
		Files.write(new File(data, OBB + ".md5").toPath(), new byte[16]);
		assertEquals(obb.getPath(), assertEngineStarted(start(Activity.class, null)).getStringExtra("obb-dir"));
		assertTrue(obb.exists());
	}

	@Test
	public void deletesCorruptDataAndFinishesOnOk() throws Exception {
		byte[] file = served.clone();
		// Byte 25 lies in the payload (bytes 20 to 28), so the payload no longer matches the
		// digest in the header.
		file[25] ^= 1;
		Files.write(obb.toPath(), file);
		Launch.pressOk(assertAlert(start(Activity.class, null), R.string.data_corrupt));
		assertFalse(obb.exists());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void downloadsFromCachedUrl() throws Exception {
		Files.write(new File(data, OBB + ".url").toPath(), url("/" + OBB).getBytes());
		assertEngineStarted(start(Activity.class, null));
		assertArrayEquals(served, Files.readAllBytes(obb.toPath()));
		// The .resume file keeps the server's Last-Modified, which a later launch sends back as
		// If-Range.
		assertEquals(LAST_MODIFIED, new String(Files.readAllBytes(new File(data, OBB + ".resume").toPath())));
		assertTrue(new File(data, OBB + ".md5").exists());
	}

	@Test
	public void resumesPartialDownload() throws Exception {
		Files.write(obb.toPath(), Arrays.copyOf(served, 10));
		Files.write(new File(data, OBB + ".resume").toPath(), LAST_MODIFIED.getBytes());
		Files.write(new File(data, OBB + ".url").toPath(), url("/" + OBB).getBytes());
		assertEngineStarted(start(Activity.class, null));
		// Exactly one request, asking for the rest of the file from byte 10 under the stored
		// validator.
		assertEquals(Arrays.asList("/" + OBB + " Range: bytes=10- If-Range: " + LAST_MODIFIED), requests);
		assertArrayEquals(served, Files.readAllBytes(obb.toPath()));
	}

	@Test
	public void restartsDownloadWhenServerSendsWholeFile() throws Exception {
		Files.write(obb.toPath(), Arrays.copyOf(served, 10));
		// A validator that differs from LAST_MODIFIED makes the server answer 200 with the whole
		// file; the result must equal served, not the 10 old bytes plus 29 new ones.
		Files.write(new File(data, OBB + ".resume").toPath(), "Mon, 30 Nov 2026 10:00:00 GMT".getBytes());
		Files.write(new File(data, OBB + ".url").toPath(), url("/" + OBB).getBytes());
		assertEngineStarted(start(Activity.class, null));
		assertArrayEquals(served, Files.readAllBytes(obb.toPath()));
	}

	@Test
	public void downloadsFromSourceOfBuild() throws Exception {
		// The server answers 404 for every path but /OBB, so the check on the written file also
		// proves the activity requested that name under this base URL.
		strings.put(R.string.obb_source, url("/"));
		assertEngineStarted(start(Build.class, null));
		assertArrayEquals(served, Files.readAllBytes(obb.toPath()));
	}

	@Test
	public void reportsDownloadErrors() throws Exception {
		Files.write(new File(data, OBB + ".url").toPath(), url("/missing").getBytes());
		// A mobile connection is refused before any request is made; the second launch, on Wi-Fi,
		// hits a 404 path.
		Launch.storage(folder.getRoot(), Environment.MEDIA_MOUNTED, false);
		Launch.pressOk(assertAlert(start(Activity.class, null), R.string.connect_to_wifi));
		assertTrue(requests.isEmpty());
		Launch.storage(folder.getRoot(), Environment.MEDIA_MOUNTED, true);
		assertAlert(start(Activity.class, null), R.string.could_not_download);
		assertEquals(1, requests.size());
	}

	@Test
	public void refusesDownloadWithoutLicence() throws Exception {
		// With no obb, no .url and the app's own strings, the launch stops at the licence alert
		// before any download.
		assertAlert(start(Activity.class, null), R.string.licence_error);
		assertTrue(requests.isEmpty());
		assertFalse(obb.exists());
	}

	@Test
	public void developmentLaunchSkipsData() throws Exception {
		Intent launch = new Intent().putExtra("bundle-dir", "/bundle");
		Intent intent = assertEngineStarted(start(Activity.class, launch));
		assertEquals("/bundle", intent.getStringExtra("bundle-dir"));
		assertNull(intent.getStringExtra("obb-dir"));
		assertNull(intent.getStringExtra("apk-ext-assets"));
	}

	@Test
	public void expansionNeedsBaseApp() throws Exception {
		// The expansion names a base app whose obb is absent from the temporary storage, so the
		// launch asks for the base app.
		strings.put(R.string.base_app, "com.example.base");
		strings.put(R.string.base_obb, "main.5.com.example.base.obb");
		Launch.pressOk(assertAlert(start(Build.class, null), R.string.need_base_app));
		assertEquals("market://details?id=com.example.base", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void copiesOldSavesAndEmptiesCache() throws Exception {
		// storage() makes the temporary root the public directory as well, so Download/ sits
		// beside Android/.
		File oldSave = new File(folder.getRoot(), "Download/se.telrovex.hamiltonthd/save/slot1");
		oldSave.getParentFile().mkdirs();
		Files.write(oldSave.toPath(), "progress".getBytes());
		File cached = new File(data, "cache/left");
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), "old".getBytes());
		start(Activity.class, null);
		assertEquals("progress", new String(Files.readAllBytes(new File(data, "save/slot1").toPath())));
		assertFalse(cached.exists());
		// The cache is emptied of its files but the directory itself is kept.
		assertTrue(cached.getParentFile().isDirectory());
	}

	@Test
	public void reportsUnmountedStorage() throws Exception {
		// Storage that is not mounted is reported before any file is read.
		Launch.storage(folder.getRoot(), Environment.MEDIA_UNMOUNTED, true);
		assertAlert(start(Activity.class, null), R.string.mount_error);
	}
}
