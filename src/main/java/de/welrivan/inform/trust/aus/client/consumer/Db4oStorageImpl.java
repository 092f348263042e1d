/*
 * Persists feature groups in an embedded db4o file, by default features.db4o in the app's files
 * directory. The constructor registers a shutdown receiver and then opens the database. initDb4o
 * loads every stored Category into an id-keyed table, which store() uses so that each category
 * chain is saved once and then reused. Public methods lock the instance, and the shutdown receiver
 * takes the same lock before it writes a shutdown record, commits and closes. copyCurrentData
 * closes the file, copies it and reopens it.
 */
package de.welrivan.inform.trust.aus.client.consumer;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class Db4oStorageImpl {
	/**
	 * Categories by id. This table is rebuilt from the database on every open, and
	 * updateCategories adds each category it stores.
	 */
	private Hashtable<String, Category> categories;
	private String mPath;
	private ObjectContainer mDb4o;
	private List<Category> mCategories;
	private Context mContext;
	private BroadcastReceiver systemReceiver;

	public Db4oStorageImpl(String path, Context con) {
		if (path != null) {
			this.mPath = path;
		} else {
			this.mPath = this.getCurrentPath(con);
		}
		this.mContext = con;
		
		// On ACTION_SHUTDOWN a group with a single feature recording the shutdown time is built,
		// stored and committed, and then the database is closed.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
		this.systemReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				List<FeatureGroup> groups = new ArrayList<FeatureGroup>();
				String date = DateUtil.getCurrentTimestampXsd();
				Set<ContextParameter> params = new HashSet<ContextParameter>();
				ContextParameter cxp = ContextParameterHelper.getTimeStamp( date );
				params.add(cxp);
				FeatureGroup fc = new FeatureGroup("smartphone.android.system.shutdown");
				fc.setDate(date);
				fc.setValue("System-shutdown at "+ date);
				Category cat = CategoryHelper.createCategoryWithSub("smartphone.android.system", true);
				Feature f =  new Feature("SYSTEM_SHUTDOWN", date, FeatureType.ARBITRARY, cat, params );
				fc.addFeature(f);
				groups.add(fc);
				// Takes the same monitor as the synchronized methods, so this final store and
				// close cannot interleave with another store or a backup.
				synchronized (Db4oStorageImpl.this) {
					Db4oStorageImpl.this.store(groups);
					Db4oStorageImpl.this.mDb4o.commit();
					Db4oStorageImpl.this.mDb4o.close();
				}
			}
		};
		this.mContext.registerReceiver( this.systemReceiver, filter );
		
		// The database must be open before any store or query call.
		this.initDb4o();
	}
	
	private void initDb4o() {
		this.mDb4o = Db4oEmbedded.openFile(this.config(), this.mPath);
		this.categories = new Hashtable<String, Category>();
		ObjectSet<Category> result = this.mDb4o.queryByExample(Category.class);
		
		while (result.hasNext()) {
			Category c = result.next();
			this.categories.put(c.getId(), c);
		}
	}
	
	/**
	 * The two-argument constructor runs first, so the database is already open when the list is
	 * kept.
	 */
	public Db4oStorageImpl(String path, Context con, List<Category> cats) {
		this(path, con);
		this.mCategories = cats;		
	}
	
	@SuppressWarnings("deprecation")
	private EmbeddedConfiguration config() {
		EmbeddedConfiguration conf = Db4oEmbedded.newConfiguration();
		
		// An update depth of 2 lets store() on an already stored object also update the objects it
		// references, not only its own fields.
		conf.common().updateDepth(2);
		conf.common().add(new UuidSupport());
		conf.common().add(new AndroidSupport());
		
		Storage fileStorage = new FileStorage();
		// The file storage is wrapped in a page cache of 512 pages of 4096 bytes each, about 2 MB.
		Storage cachingStorage = new CachingStorage(fileStorage, 512, 4096);
		
		conf.file().storage(cachingStorage);
		
		//Index categories and features by ID
		conf.common().objectClass(Category.class).objectField("id").indexed(true);
		conf.common().objectClass(Feature.class).objectField("id").indexed(true);
		
		return conf;
	}
	
	private String getCurrentPath(Context con) {
		// This is the default file, even when the constructor was given another path.
		return con.getFilesDir() + "/features.db4o";
	}
	
	public Db4oStorageImpl(Context c) {
		this(null, c);
	}
	
	public synchronized boolean delete(String file) {
		File f = new File(file);
		return f.delete();
	}

	public synchronized boolean deleteAndClear(String file) {
		File f = new File(file);
		boolean b1 = f.delete();
		f = new File(this.getCurrentPath(this.mContext));
		boolean b2 = f.delete();
		System.err.println(this.getCurrentPath(this.mContext));
		// True only if both the given file and the default database file were removed.
		return b1&b2;
	}
	
	/**
	 * Closes the db4o file, makes a backup of it and then reopens it
	 * @return the path to the backup file, or null if copying failed
	 */
	public synchronized String copyCurrentData() {
		// Commit and close first, so the file on disk is complete and released before the byte
		// copy.
		this.mDb4o.commit();
		this.mDb4o.close();
		
		// The backup name is the default path followed by a dot, the current time in milliseconds
		// and .bak.
		String newFilename = this.getCurrentPath(this.mContext) + "." + System.currentTimeMillis() + ".bak";
		try {
			new File(newFilename).delete();
			
			File f1 = new File(this.mPath);
			File f2 = new File(newFilename);
			InputStream in = new FileInputStream(f1);
			OutputStream out = null;
			try {
				out = new FileOutputStream(f2);
				
				// Copies in 4096-byte chunks until read reports end of file. The finally block
				// closes both streams even if a write fails.
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				in.close();
				if (out != null)
					out.close();
			}
			
			//Re-initiate the db4o object
			this.initDb4o();
			return newFilename;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		// After a copy error the database is still reopened, so the object stays usable, and null
		// signals the failure.
		this.initDb4o();
		return null;
	}
	
	private void updateCPath(Feature f) {
		Category c = this.categories.get(f.getCategory().getId());
		if (c != null) {
			f.setCategory(c);
		}
	}
	
	private void checkCategories(String cat) {
		if (!this.categories.containsKey(cat)) {
			
		}
	}
	
	/**
	 * Returns the cached Category for the feature's category id, first storing any missing
	 * ancestors. The chain is collected leaf-first and then reversed, so each parent is cached
	 * before its child is checked. For example, with the chain a > a.b > a.b.c and only a known,
	 * a.b is linked to the cached a and stored through it, and then a.b.c is linked to the now
	 * cached a.b.
	 */
	private Category updateCategories(Feature f) {
		if (!this.categories.containsKey(f.getCategory().getId())) {
			ArrayList<Category> cats = new ArrayList<Category>();
			this.getCategoryPath(f.getCategory(), cats);
			Collections.reverse(cats);
			
			for (int i = 0; i < cats.size(); i++) {
				Category c = cats.get(i);
				if (!this.categories.containsKey(c.getId())) {
					Category parent = c.getParent();
					if (parent != null) {
						if (this.categories.containsKey(parent.getId())) {
							parent = this.categories.get(parent.getId());
							c.setParent(parent);
							parent.addSubCategory(c);
						}
						// The parent is stored here in place of the category itself. Only a
						// category without a parent is stored directly.
						this.mDb4o.store(parent);
					} else {
						this.mDb4o.store(c);
					}
					this.categories.put(c.getId(), c);
				}
			}
		}
		return this.categories.get(f.getCategory().getId());
	}
	
	/**
	 * Appends c and then each ancestor in turn, so the list runs from leaf to root. A null start
	 * leaves the list unchanged.
	 */
	private void getCategoryPath(Category c, ArrayList<Category> cats) {
		if (c != null) {
			cats.add(c);
			this.getCategoryPath(c.getParent(), cats);
		}
	}
	
	/**
	 * Every feature in a group is stored under the category resolved from the group's first
	 * feature. Null groups, null feature lists and empty lists are skipped, and a single commit
	 * follows the whole batch.
	 */
	public synchronized void store(List<FeatureGroup> fgs) {
		if (fgs != null && !fgs.isEmpty()) {
			for (FeatureGroup fg : fgs) {
				if (fg != null && fg.getFeatures() != null) {
					List<Feature> list = fg.getFeatures();
					if (!list.isEmpty()) {
						Category newCat = this.updateCategories(list.get(0));
						for (Feature f : list) {
							f.setCategory(newCat);
							// Times each single store and logs it in seconds, so 250 ms prints as
							// 0.25 sec.
							long t = System.currentTimeMillis();
							this.mDb4o.store(f);
							long d = System.currentTimeMillis() - t;
							System.err.println( "[" + d/1000.0 + " sec] Feature " + f.getCategory().getId() + ":" + f.getId() + " ("+f.getValue()+") stored.");
						}
					}
				}
			}
			this.mDb4o.commit();
		}
	}
	
	public synchronized void commit() {
		this.mDb4o.commit();
	}
	
	public synchronized void printCategories() {
		ObjectSet<Category> result = this.mDb4o.queryByExample(Category.class);
		
		System.err.println("Total categories: " + result.size());
		while (result.hasNext()) {
			Category c = result.next();
			System.err.println( "Category " + c.getId());
		}
	}
	
	public synchronized void close() {
		// The container is set to null, so no other method may be called after this.
		this.mDb4o.close();
		this.mDb4o = null;
		this.mContext.unregisterReceiver(this.systemReceiver);
	}
	public synchronized boolean isEmpty() {
		// True when no Feature object is stored.
		ObjectSet<Category> result = this.mDb4o.queryByExample(Feature.class);
		return (result == null || result.size() < 1) ? true : false;
	}
}
