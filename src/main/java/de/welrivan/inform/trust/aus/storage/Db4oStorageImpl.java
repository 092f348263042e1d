/*
 * Persists features and their category tree in an embedded db4o file, by default features.db4o in
 * the app's files directory. store resolves each group's category against an in-memory cache of
 * stored categories, so each category object is kept once and shared by its features. The public
 * methods that touch the container are synchronized on the instance, as is the shutdown receiver,
 * which records a shutdown feature and then commits and closes the container. Backup and clear
 * close the container, work on the file and reopen it through initDb4o, which rebuilds the cache.
 */
package de.welrivan.inform.trust.aus.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.config.AndroidSupport;
import com.db4o.config.EmbeddedConfiguration;
import com.db4o.config.UuidSupport;
import com.db4o.io.CachingStorage;
import com.db4o.io.FileStorage;
import com.db4o.io.Storage;

import de.welrivan.inform.trust.aus.metadata.FeatureGroup;
import de.welrivan.inform.trust.aus.util.CategoryHelper;
import de.welrivan.inform.trust.aus.util.ContextParameterHelper;
import de.welrivan.inform.trust.aus.util.DateUtil;
import de.fhhannover.inform.trust.Category;
import de.fhhannover.inform.trust.ContextParameter;
import de.fhhannover.inform.trust.Feature;
import de.fhhannover.inform.trust.FeatureType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class Db4oStorageImpl {

	private ObjectContainer mDb4o;
	private Hashtable<String, Category> categories;
	private Object copyLock = new Object();
	private String mPath;
	private Context mContext;
	private BroadcastReceiver systemReceiver;
	
	public Db4oStorageImpl(String path, Context con) {
		if (path != null)
			mPath = path;
		else
			mPath = getCurrentPath(con);
		
		mContext = con;
		
		// ### Shutdown Callback
		IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
		
		systemReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				List<FeatureGroup> groups = new ArrayList<FeatureGroup>();

				String date = DateUtil.getCurrentTimestampXsd();
				Set<ContextParameter> params = new HashSet<ContextParameter>();
				ContextParameter cxp = ContextParameterHelper.getTimeStamp(date);
				params.add(cxp);

				FeatureGroup fc = new FeatureGroup("smartphone.android.system.shutdown");
				fc.setDate(date);
				fc.setValue("System-shutdown at " + date);
				Category cat = CategoryHelper.createCategoryWithSub("smartphone.android.system", true);
				Feature f = new Feature("SYSTEM_SHUTDOWN", date, new FeatureType(2), cat, params);
				fc.addFeature(f);
				groups.add(fc);
				
				// Holding the instance lock keeps this store, commit and close from interleaving
				// with other synchronized calls.
				synchronized (Db4oStorageImpl.this) {
					store(groups);
					mDb4o.commit();
					mDb4o.close();
				}
			}
		};
		mContext.registerReceiver(systemReceiver, filter);

		initDb4o();
	}

	/**
	 * Opens the file at mPath and rebuilds the category cache, keyed by id, from every stored
	 * Category.
	 */
	private void initDb4o() {
		mDb4o = Db4oEmbedded.openFile(config(), mPath);
		categories = new Hashtable<String, Category>();
		ObjectSet<Category> result = mDb4o.queryByExample(Category.class);
		while (result.hasNext()) {
			Category c = result.next();
			categories.put(c.getId(), c);
		}
	}

	/**
	 * Update depth 8 lets store write changes reached through up to eight levels of references.
	 * The id and parent indexes serve lookups on those fields, and file access goes through a
	 * cache of 512 pages of 4096 bytes.
	 */
	private EmbeddedConfiguration config() {
		EmbeddedConfiguration conf = Db4oEmbedded.newConfiguration();
		conf.common().updateDepth(8);
		conf.common().add(new UuidSupport());
		conf.common().add(new AndroidSupport());
		Storage fileStorage = new FileStorage();
		Storage cachingStorage = new CachingStorage(fileStorage, 512, 4096);

		conf.file().storage(cachingStorage);
		conf.common().objectClass(Category.class).objectField("id").indexed(true);
		conf.common().objectClass(Feature.class).objectField("parent").indexed(true);
		conf.common().objectClass(Feature.class).objectField("id").indexed(true);

		return conf;
	}
	
	private String getCurrentPath(Context con) {
		return con.getFilesDir() + "/features.db4o";
	}

	public Db4oStorageImpl(Context c) {
		this(null,c);
	}

	public synchronized boolean delete(String file) {

		File f = new File(file);
		return f.delete();
	}
	
	public synchronized boolean deleteAndClear(String file) {
		mDb4o.commit();
		mDb4o.close();
		// The single & runs both deletes even when the first fails, and the result is true only if
		// both files were removed. initDb4o then reopens mPath, which is a new, empty file when
		// its delete succeeded.
		boolean b1 = new File(file).delete();
		boolean b2 = new File(mPath).delete();
		initDb4o();
		
		return b1 & b2;		
	}
	
	// Copies the database file to a timestamped .bak file next to it
	public String copyCurrentData() {
		String newFilename = getCurrentPath(mContext) + "." + System.currentTimeMillis() + ".bak";
		return copyCurrentData(newFilename);
	}
	
	public synchronized String copyCurrentData(String newFilename) {
		// The container is committed and closed before the file is copied, and every exit path
		// reopens it.
		mDb4o.commit();
		mDb4o.close();
		
		try {
			File f = new File(newFilename);
			if (f.exists()) 
				f.delete();
			
			File f1 = new File(mPath);
			File f2 = new File(newFilename);
			InputStream in = new FileInputStream(f1);
			OutputStream out = null;
			try {
				//For Overwrite the file.
				out = new FileOutputStream(f2);

				byte[] buf = new byte[8192];
				int len;
				// read returns -1 at end of file, which ends the loop; each chunk is up to 8192
				// bytes.
				while ((len = in.read(buf)) > 0){
					out.write(buf, 0, len);
				}
			} finally {
				in.close();
				if (out != null)
					out.close();
			}
			initDb4o();
		} catch (FileNotFoundException ex){
			// When the copy fails, the caller gets null instead of a filename.
			newFilename = null;
			initDb4o();
		} catch (IOException e) {
			newFilename = null;
			initDb4o();
		}

		return newFilename;
	}

	/*
	 * e1 <---------- find first element, that is already in "categories"
	 * (not null-sub-cat -> null-sub-cat) V V
	 * +--------------+------...........-rootCategory-----------+ V V e2
	 * ---------> next Element (previous element not in "categories")
	 */
	private Category updateCategories(Feature f) {
		String catId = f.getCategory().getId();

		// Example: category c with parent b and root a gives cats = [c, b, a]. The loop runs i =
		// 2, 1, 0, so a is cached before b and b before c, and each unknown category finds its
		// parent already cached.
		if (!categories.containsKey(catId)) {
			ArrayList<Category> cats = new ArrayList<Category>();
			getCategoryPath(f.getCategory(), cats);

			for (int i = cats.size() - 1; i >= 0; i--) {
				Category c = cats.get(i);
				if (!categories.containsKey(c.getId())) {
					// Parent because i starts at the end
					Category parent = c.getParent();

					if (parent != null) {
						if (categories.containsKey(parent.getId())) {
							// The child is rewired to the cached parent instance, so only one copy
							// of each category exists, and it joins that parent's sub-category
							// list only once.
							parent = categories.get(parent.getId());
							c.setParent(parent);
							if (!hasSubCategory(parent.getSubCategories(),
									c.getId()))
								parent.addSubCategory(c);
						}

						// Storing the parent also reaches the new child through its sub-category
						// list; a root has no parent, so it is stored itself.
						mDb4o.store(parent);
					} else {
						mDb4o.store(c);
					}
					categories.put(c.getId(), c);
				}
			}
		}

		return categories.get(f.getCategory().getId());
	}

	private boolean hasSubCategory(List<Category> list, String id) {
		if (list != null) {
			for (Category c : list)
				if (c.getId().equals(id))
					return true;
		}
		return false;
	}

	/**
	 * Walks up through getParent, so the list runs from the given category to the root.
	 */
	private void getCategoryPath(Category c, ArrayList<Category> cats) {
		if (c != null) {
			cats.add(c);
			getCategoryPath(c.getParent(), cats);
		}
	}

	public synchronized void store(List<FeatureGroup> fgs) {

		if (fgs == null)
			return;
		else if (fgs != null && fgs.isEmpty())
			return;

		for (FeatureGroup fg : fgs) {
			if (fg != null && fg.getFeatures() != null) {
				List<Feature> list = fg.getFeatures();

				if (!list.isEmpty()) {
					// Every feature in a group gets the category resolved from the group's first
					// feature.
					Category newCat = updateCategories(list.get(0));

					// Set new category for each feature
					for (Feature f : list) {

						f.setCategory(newCat);
						long t = System.currentTimeMillis();
						mDb4o.store(f);
						long d = (System.currentTimeMillis() - t);
						// Logs the store time in seconds to standard error; 250 ms prints as 0.25
						// sec.
						System.err.println("[" + (d / 1000.0)
								+ " sec] Feature "
								+ f.getCategory().getId() + ":" + f.getId()
								+ " (" + f.getValue() + ") stored.");
					}
				}
			}
		}
		// One commit covers all the groups in the call.
		mDb4o.commit();
	}

	public synchronized void commit() {
		mDb4o.commit();
	}

	public synchronized void printCategories() {
		// Just for getting all categories
		ObjectSet<Category> result = mDb4o.queryByExample(Category.class);

		System.err.println("Total categories: " + result.size());
		while (result.hasNext()) {
			Category c = result.next();
			System.err.println("Category " + c.getId());
		}
	}

	/**
	 * After this the container is null and the shutdown receiver is unregistered. Any later call
	 * other than the constructor fails.
	 */
	public synchronized void close() {
		mDb4o.close();
		mDb4o = null;
		mContext.unregisterReceiver(systemReceiver);
	}

	public synchronized boolean isEmpty() {
		ObjectSet<Feature> result = mDb4o.queryByExample(Feature.class);

		return (result == null || result.size() < 1);
	}

}
