/*
 * Drives UploadActivity's Spread tab and UploadAlarmService against an HttpServer on a free
 * loopback port. The server's /upload handler records each body and Content-Type and answers with
 * responseCode. setUp points the upload_url, upload_port and upload_path preferences at that
 * server and counts UPDATE broadcasts. Each test fills the store and binds StorageService through
 * storageWithFeatures, then clicks buttons or starts the alarm service. AsyncTask work runs inline
 * or is queued so the test decides when it happens, and idle drains the main looper after each
 * step. filePart and featureIds turn a recorded body back into the feature ids in the uploaded
 * store file.
 */
package de.welrivan.inform.trust.aus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import de.fhhannover.inform.trust.Feature;
import de.welrivan.inform.trust.aus.activity.UploadActivity;
import de.welrivan.inform.trust.aus.client.transport.FileDataEntity;
import de.welrivan.inform.trust.aus.service.StorageService;
import de.welrivan.inform.trust.aus.service.UploadAlarmService;
import de.welrivan.inform.trust.aus.storage.BaseDataSource;
import de.welrivan.inform.trust.aus.storage.Db4oStorageImpl;
import de.welrivan.inform.trust.aus.util.BaseInformation;
import de.welrivan.inform.trust.aus.util.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Save, upload and feedback on the Spread tab, and the scheduled upload, against a server on this
 * machine.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	private Application app;
	private HttpServer server;
	/**
	 * volatile because the handler reads it on the server's thread while a test changes it on its
	 * own thread.
	 */
	private volatile int responseCode = 200;
	/**
	 * Filled by the handler thread, so writes to it and to contentType happen under its lock.
	 */
	private final List<byte[]> bodies = new ArrayList<byte[]>();
	private String contentType;
	/**
	 * Incremented when the main looper delivers an UPDATE broadcast; a successful upload is
	 * expected to send exactly one.
	 */
	private int updates;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The feedback test reads the device id through BaseInformation.getIMEI, and reading that
		// id on Android needs this permission.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Port 0 lets the system pick a free port, which is read back through getAddress for the
		// preferences and the expected strings.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/upload", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			synchronized (bodies) {
				bodies.add(body);
				contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			}
			// A length of -1 means no response body, so the app can judge the upload by the status
			// alone.
			exchange.sendResponseHeaders(responseCode, -1);
			exchange.close();
		});
		server.start();
		Preferences.getEditor(app).putString("upload_url", "http://127.0.0.1")
				.putString("upload_port", "" + server.getAddress().getPort()).putString("upload_path", "/upload").commit();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updates++;
			}
		}, new IntentFilter("de.welrivan.inform.trust.aus.processor.action.UPDATE"));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Features in the store, then StorageService running and bindable, as Android binds it. */
	private StorageService.StorageBinder storageWithFeatures() {
		Db4oStorageImpl store = new Db4oStorageImpl(app);
		store.store(StorageTest.group("SCREEN", "OFF", "smartphone.system"));
		store.close();
		// The store is filled and closed first, so the service created afterwards works on a file
		// that already holds SCREEN.
		StorageService service = Robolectric.buildService(StorageService.class).create().get();
		StorageService.StorageBinder binder = (StorageService.StorageBinder) service.onBind(null);
		// Makes any bindService to StorageService receive this binder, so the test inspects the
		// same store the activity and the alarm service use.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StorageService.class), binder);
		return binder;
	}

	private UploadActivity openSpreadTab() {
		// Runs AsyncTask bodies on the calling thread, so a click's background work is done before
		// idle delivers its posted results.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		UploadActivity spread = Robolectric.setupActivity(UploadActivity.class);
		idle();
		return spread;
	}

	private String click(UploadActivity spread, int button) {
		spread.findViewById(button).performClick();
		idle();
		return ((TextView) spread.findViewById(R.id.statusView)).getText().toString();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The bytes of the one file part in a body that FileDataEntity wrote. */
	private static byte[] filePart(byte[] body, String contentType) {
		// ISO-8859-1 maps each byte to one char, so the indexes found in the text are also byte
		// offsets into body.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		// Takes everything after boundary=, which expects an unquoted boundary at the end of the
		// header.
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
		assertTrue(text.startsWith("--" + boundary + "\r\n"));
		assertTrue(text.endsWith("\r\n--" + boundary + "--\r\n"));
		// The content starts after the first blank line and stops before the CRLF of the closing
		// delimiter. For example, with "--B\r\nH\r\n\r\nDATA\r\n--B--\r\n" the start falls on D
		// and the end on the CRLF, giving DATA.
		int start = text.indexOf("\r\n\r\n") + 4;
		return Arrays.copyOfRange(body, start, text.lastIndexOf("\r\n--" + boundary + "--"));
	}

	static List<String> featureIds(byte[] db4oFile) throws Exception {
		// The received bytes go to a temporary file because Db4oEmbedded opens a store only by
		// path.
		File file = File.createTempFile("received", ".db4o");
		Files.write(file.toPath(), db4oFile);
		ObjectContainer db = Db4oEmbedded.openFile(Db4oEmbedded.newConfiguration(), file.getPath());
		List<String> ids = new ArrayList<String>();
		for (ObjectSet<Feature> set = db.queryByExample(Feature.class); set.hasNext();) {
			ids.add(set.next().getId());
		}
		db.close();
		return ids;
	}

	@Test
	public void spreadTabShowsPathsAndRefreshesThemOnResume() {
		storageWithFeatures();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<UploadActivity> controller = Robolectric.buildActivity(UploadActivity.class).setup();
		UploadActivity spread = controller.get();
		TextView upload = spread.findViewById(R.id.uploadPathView);
		TextView storage = spread.findViewById(R.id.storagePathView);
		// The upload line joins url, port and path. The storage line is the storage folder plus
		// features.db4o, and that folder defaults to external storage.
		assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/upload", upload.getText().toString());
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/features.db4o",
				storage.getText().toString());

		Preferences.getEditor(app).putString("upload_url", "http://localhost").putString("storage_path", "/sdcard/study").commit();
		// The changed preferences appear only after pause and resume, so the activity rereads them
		// on resume.
		controller.pause().resume();
		assertEquals("http://localhost:" + server.getAddress().getPort() + "/upload", upload.getText().toString());
		assertEquals("/sdcard/study/features.db4o", storage.getText().toString());
	}

	@Test
	public void saveAndUploadThenTheStoreIsEmpty() throws Exception {
		StorageService.StorageBinder binder = storageWithFeatures();
		File folder = new File(app.getCacheDir(), "saved");
		folder.mkdirs();
		// Save writes into the folder named by storage_path, which is created beforehand.
		Preferences.getEditor(app).putString("storage_path", folder.getPath()).commit();
		UploadActivity spread = openSpreadTab();

		assertEquals("Successfully stored. ", click(spread, R.id.buttonSave));
		// The saved file must match the app's store file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(app.getFilesDir(), "features.db4o").toPath()),
				Files.readAllBytes(new File(folder, "features.db4o").toPath()));

		assertEquals("Upload successful.", click(spread, R.id.buttonUpload));
		assertEquals(1, bodies.size());
		// The single request carried the store file, holding only SCREEN.
		assertEquals(Arrays.asList("SCREEN"), featureIds(filePart(bodies.get(0), contentType)));
		// After a good upload the store is empty through the binder, entry 3 of getBase() is no
		// longer "0", and one UPDATE was broadcast.
		assertTrue(binder.isEmpty());
		assertNotEquals("0", new BaseDataSource(app).getBase()[3]);
		assertEquals(1, updates);

		// With the store empty, neither button reaches the server, so the body count stays 1.
		assertEquals("No features to store.", click(spread, R.id.buttonSave));
		assertEquals("No features to upload.", click(spread, R.id.buttonUpload));
		assertEquals(1, bodies.size());
	}

	@Test
	public void failedUploadsKeepTheStore() {
		StorageService.StorageBinder binder = storageWithFeatures();
		UploadActivity spread = openSpreadTab();

		// With status 500, the message carries the code, no .bak file is left in the files folder,
		// and the store keeps its features.
		responseCode = 500;
		assertEquals("Upload failed! Status-Code 500", click(spread, R.id.buttonUpload));
		assertEquals(0, app.getFilesDir().list((dir, name) -> name.endsWith(".bak")).length);
		assertFalse(binder.isEmpty());

		// With the server stopped the request itself fails, which gives a message different from
		// the one for a bad status.
		server.stop(0);
		assertEquals("An error occured on upload.", click(spread, R.id.buttonUpload));
		assertFalse(binder.isEmpty());

		// An empty upload_url gives "No features to upload." even though the store is full. The
		// single body recorded came from the 500 attempt.
		Preferences.getEditor(app).putString("upload_url", "").commit();
		assertEquals("No features to upload.", click(spread, R.id.buttonUpload));
		assertEquals(1, bodies.size());
		// None of the three failures changes entry 3 of getBase() or sends UPDATE.
		assertEquals("0", new BaseDataSource(app).getBase()[3]);
		assertEquals(0, updates);
	}

	@Test
	public void feedbackOpensAnEmailChooserWithTheDeviceId() {
		storageWithFeatures();
		UploadActivity spread = openSpreadTab();
		spread.findViewById(R.id.buttonFeedback).performClick();

		// The chooser carries the ACTION_SEND mail as its EXTRA_INTENT, and the mail text ends
		// with the device id.
		Intent chooser = shadowOf(spread).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send Email", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertEquals("Android Usage Study Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("My id is " + BaseInformation.getIMEI(app, true), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void scheduledUploadSendsAndClearsTheStore() throws Exception {
		StorageService.StorageBinder binder = storageWithFeatures();
		List<Runnable> background = new ArrayList<Runnable>();
		// Queues AsyncTask bodies instead of running them, so both start commands are issued
		// before any upload runs.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		// started twice before the first upload has run
		Robolectric.buildService(UploadAlarmService.class).create().startCommand(0, 1).startCommand(0, 2);
		idle(); // the StorageService binding arrives
		// Runs the queued tasks in order on this thread; only one request may reach the server, as
		// checked below.
		for (Runnable task : background) {
			task.run();
		}
		idle();

		assertEquals(Arrays.asList("SCREEN"), featureIds(filePart(bodies.get(0), contentType)));
		assertEquals(1, bodies.size());
		assertTrue(binder.isEmpty());
		assertNotEquals("0", new BaseDataSource(app).getBase()[3]);
		assertEquals(1, updates);
		// both tasks shared one connection, which is let go once
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void fileDataEntityWritesOneFilePartOfItsLength() throws Exception {
		File file = File.createTempFile("features", ".db4o");
		// A CR LF inside the data and a byte above 0x7f check two things: the part is copied
		// unchanged, and filePart cuts at the closing delimiter rather than at the first CRLF.
		byte[] data = { 0, 1, 2, (byte) 0xff, '\r', '\n', 'x' };
		Files.write(file.toPath(), data);
		FileDataEntity entity = new FileDataEntity();
		entity.addFile(file.getPath());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);
		// getContentLength, known before writing, must equal the number of bytes writeTo actually
		// produces.
		assertEquals(entity.getContentLength(), out.size());
		String type = entity.getContentType().getValue();
		assertTrue(type.startsWith("multipart/form-data; boundary="));
		// The filename parameter carries the full path as given to addFile.
		assertTrue(out.toString("ISO-8859-1").contains("filename=\"" + file.getPath() + "\""));
		assertArrayEquals(data, filePart(out.toByteArray(), type));
	}
}
