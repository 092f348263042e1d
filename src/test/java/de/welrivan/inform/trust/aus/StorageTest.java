/*
 * Checks Db4oStorageImpl first through its own calls and then by opening its store file directly
 * with Db4oEmbedded. The assertions therefore see what reached the file, not what the store object
 * holds in memory. The helper group builds a one-feature list, which UploadTest also uses. The
 * helper read opens the same file the store uses, so each test calls it only after the store has
 * been closed, either by close or by the shutdown handling.
 */
package de.welrivan.inform.trust.aus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.fhhannover.inform.trust.Category;
import de.fhhannover.inform.trust.Feature;
import de.fhhannover.inform.trust.FeatureType;
import de.welrivan.inform.trust.aus.metadata.FeatureGroup;
import de.welrivan.inform.trust.aus.storage.Db4oStorageImpl;
import de.welrivan.inform.trust.aus.util.CategoryHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The db4o store that the app's features are kept in (storage.Db4oStorageImpl).
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	private Application app;
	private File storeFile;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The file Db4oStorageImpl is expected to keep its data in. copyDeleteAndClear compares it
		// byte by byte with a copy, and read opens it.
		storeFile = new File(app.getFilesDir(), "features.db4o");
	}

	/**
	 * Builds one FeatureGroup whose only feature shares the group's id and has FeatureType 2. Its
	 * category comes from CategoryHelper for a dotted id, and the test below shows the resulting
	 * parent chain, smartphone.system under smartphone. The group is wrapped in a list because
	 * store takes a list.
	 */
	static List<FeatureGroup> group(String id, String value, String category) {
		FeatureGroup fg = new FeatureGroup(id);
		fg.addFeature(new Feature(id, value, new FeatureType(2), CategoryHelper.createCategoryWithSub(category, true), null));
		return new ArrayList<FeatureGroup>(Arrays.asList(fg));
	}

	/** What the store file holds: each stored feature by id, and the count of each category id. */
	private Map<String, Feature> read(Map<String, Integer> categoryCounts) {
		ObjectContainer db = Db4oEmbedded.openFile(Db4oEmbedded.newConfiguration(), storeFile.getPath());
		Map<String, Feature> features = new HashMap<String, Feature>();
		// Features are keyed by id, so a later feature with the same id would replace an earlier
		// one; the tests store only distinct ids.
		for (ObjectSet<Feature> set = db.queryByExample(Feature.class); set.hasNext();) {
			Feature f = set.next();
			features.put(f.getId(), f);
		}
		for (ObjectSet<Category> set = db.queryByExample(Category.class); set.hasNext();) {
			// Counts how often each category id comes back, so a category written twice as
			// separate objects shows up here as 2.
			categoryCounts.merge(set.next().getId(), 1, Integer::sum);
		}
		db.close();
		return features;
	}

	@Test
	public void featuresComeBackWithSharedCategoriesAfterReopen() {
		Db4oStorageImpl store = new Db4oStorageImpl(app);
		assertTrue(store.isEmpty());
		store.store(group("SCREEN", "OFF", "smartphone.system"));
		store.store(group("RINGMODE", "RINGER_MODE_SILENT", "smartphone.system"));
		assertFalse(store.isEmpty());
		// Closing before building a second store makes the later additions start from what the
		// file holds.
		store.close();

		// the reopened store finds its categories and files new features under them
		store = new Db4oStorageImpl(app);
		store.store(group("LEVEL", "0.45", "smartphone.system.battery"));
		store.close();

		Map<String, Integer> categories = new HashMap<String, Integer>();
		Map<String, Feature> features = read(categories);
		assertEquals("OFF", features.get("SCREEN").getValue());
		// Uses assertSame, not assertEquals, because both features must point at the one Category
		// object read from the file. That holds only if the second feature was filed under the
		// existing category rather than under a copy.
		assertSame(features.get("SCREEN").getCategory(), features.get("RINGMODE").getCategory());
		// The battery category added after the reopen must hang under the very smartphone.system
		// object stored before it.
		assertSame(features.get("SCREEN").getCategory(), features.get("LEVEL").getCategory().getParent());
		assertEquals("smartphone", features.get("SCREEN").getCategory().getParent().getId());
		// Three ids come from the dotted paths used above, and each must appear exactly once; a 2
		// would mean a duplicate category object in the file.
		for (String id : Arrays.asList("smartphone", "smartphone.system", "smartphone.system.battery")) {
			assertEquals(id, Integer.valueOf(1), categories.get(id));
		}
		assertEquals(3, categories.size());
	}

	@Test
	public void copyDeleteAndClear() throws Exception {
		Db4oStorageImpl store = new Db4oStorageImpl(app);
		store.store(group("SCREEN", "ON", "smartphone.system"));
		File copy = new File(app.getCacheDir(), "copy.db4o");

		// On success, copyCurrentData(path) returns the path it wrote to, and the copy must equal
		// the store file at that moment byte for byte.
		assertEquals(copy.getPath(), store.copyCurrentData(copy.getPath()));
		assertArrayEquals(Files.readAllBytes(storeFile.toPath()), Files.readAllBytes(copy.toPath()));
		assertFalse("the store stays usable after a copy", store.isEmpty());
		// Without an argument, the backup goes next to the store file: the store's path, a dot,
		// then a name ending in .bak.
		String backup = store.copyCurrentData();
		assertTrue(backup.startsWith(storeFile.getPath() + ".") && backup.endsWith(".bak"));

		// deleteAndClear removes the given backup and empties the store, and the store must still
		// accept new features afterwards.
		assertTrue(store.deleteAndClear(backup));
		assertFalse(new File(backup).exists());
		assertTrue(store.isEmpty());
		store.store(group("SCREEN", "OFF", "smartphone.system"));
		assertFalse(store.isEmpty());

		// The missing folder makes the copy fail, which shows as a null result rather than an
		// exception.
		assertEquals(null, store.copyCurrentData(new File(app.getCacheDir(), "missing/copy.db4o").getPath()));
		assertFalse("a failed copy leaves the store usable", store.isEmpty());
		store.close();
	}

	@Test
	public void shutdownIsRecordedAndTheStoreClosed() {
		// a store that was closed no longer answers the shutdown
		new Db4oStorageImpl(app).close();
		Db4oStorageImpl store = new Db4oStorageImpl(app);
		store.store(group("SCREEN", "ON", "smartphone.system"));
		// Broadcasts are delivered on the main looper, so idle must run before the file is read.
		// The file then holds a SYSTEM_SHUTDOWN feature under smartphone.android.system next to
		// SCREEN, even though the test never closes this store itself.
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		shadowOf(Looper.getMainLooper()).idle();

		Map<String, Feature> features = read(new HashMap<String, Integer>());
		assertEquals("smartphone.android.system", features.get("SYSTEM_SHUTDOWN").getCategory().getId());
		assertTrue(features.containsKey("SCREEN"));
	}
}
