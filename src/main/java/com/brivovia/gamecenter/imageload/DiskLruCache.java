package com.brivovia.gamecenter.imageload;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A size-bounded cache of files in one directory. Value i of an entry is the file "key.i", written
 * first as "key.i.tmp" and renamed on commit, so a clean file is always complete. There is no
 * journal: open() reads the entries back from the files, oldest modified first, and a read that
 * refreshes an entry touches its files, so the least recently used order survives a restart.
 * Once the total size passes maxSize, the least recently used entries are deleted.
 */
public final class DiskLruCache implements Closeable {

	private static final String TMP = ".tmp";

	private final File mDirectory;
	private final int mValueCount;
	private final long mMaxSize;
	private long mSize;
	private boolean mClosed;

	/** Insertion order is the use order: eldest first. */
	private final LinkedHashMap<String, Entry> mEntries = new LinkedHashMap<String, Entry>();

	private DiskLruCache(File directory, int valueCount, long maxSize) {
		mDirectory = directory;
		mValueCount = valueCount;
		mMaxSize = maxSize;
	}

	/**
	 * appVersion is not stored: entries found in the directory are used whatever wrote them.
	 */
	public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
			throws IOException {
		if (maxSize <= 0 || valueCount <= 0) {
			throw new IllegalArgumentException("maxSize and valueCount must be positive");
		}
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("cannot create " + directory);
		}
		DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
		cache.readEntries();
		cache.trimToSize();
		return cache;
	}

	private void readEntries() {
		File[] files = mDirectory.listFiles();
		if (files == null) {
			return;
		}
		List<File> cleanFiles = new ArrayList<File>();
		for (File file : files) {
			// left over by an edit that never committed
			if (file.getName().endsWith(TMP)) {
				file.delete();
			} else if (file.isFile()) {
				cleanFiles.add(file);
			}
		}
		Collections.sort(cleanFiles, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				long diff = a.lastModified() - b.lastModified();
				return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
			}
		});
		for (File file : cleanFiles) {
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			if (dot > 0 && !mEntries.containsKey(name.substring(0, dot))) {
				Entry entry = new Entry(name.substring(0, dot));
				if (entry.isComplete()) {
					mEntries.put(entry.key, entry);
					mSize += entry.length();
				}
			}
		}
	}

	public synchronized boolean isClosed() {
		return mClosed;
	}

	/**
	 * A probe: the entry keeps its place in the use order.
	 */
	public Snapshot get(String key) throws IOException {
		return get(key, false);
	}

	/**
	 * Returns null when the entry is absent or not yet committed. With refresh set, the entry
	 * becomes the most recently used one.
	 */
	public synchronized Snapshot get(String key, boolean refresh) throws IOException {
		checkNotClosed();
		Entry entry = mEntries.get(key);
		if (entry == null || !entry.isComplete()) {
			// not committed yet, or a file was deleted behind the cache's back
			if (entry != null && entry.editor == null) {
				removeEntry(entry);
			}
			return null;
		}
		if (refresh) {
			mEntries.remove(key);
			mEntries.put(key, entry);
			long now = System.currentTimeMillis();
			for (int i = 0; i < mValueCount; i++) {
				entry.cleanFile(i).setLastModified(now);
			}
		}
		return new Snapshot(entry);
	}

	/**
	 * Returns null while another edit of the same key is open.
	 */
	public synchronized Editor edit(String key) throws IOException {
		checkNotClosed();
		Entry entry = mEntries.get(key);
		if (entry == null) {
			entry = new Entry(key);
			mEntries.put(key, entry);
		} else if (entry.editor != null) {
			return null;
		}
		entry.editor = new Editor(entry);
		return entry.editor;
	}

	/**
	 * Returns false when the entry is absent or being edited.
	 */
	public synchronized boolean remove(String key) throws IOException {
		checkNotClosed();
		Entry entry = mEntries.get(key);
		if (entry == null || entry.editor != null) {
			return false;
		}
		removeEntry(entry);
		return true;
	}

	/**
	 * Every commit is already on disk, so there is nothing to write.
	 */
	public synchronized void flush() throws IOException {
		checkNotClosed();
	}

	@Override
	public synchronized void close() throws IOException {
		mClosed = true;
	}

	/**
	 * Closes the cache and deletes its directory with everything in it.
	 */
	public void delete() throws IOException {
		close();
		File[] files = mDirectory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (!file.delete()) {
					throw new IOException("cannot delete " + file);
				}
			}
		}
		mDirectory.delete();
	}

	private void checkNotClosed() {
		if (mClosed) {
			throw new IllegalStateException("cache is closed");
		}
	}

	private void removeEntry(Entry entry) {
		mSize -= entry.length();
		for (int i = 0; i < mValueCount; i++) {
			entry.cleanFile(i).delete();
		}
		mEntries.remove(entry.key);
	}

	private void trimToSize() {
		Iterator<Entry> eldestFirst = new ArrayList<Entry>(mEntries.values()).iterator();
		while (mSize > mMaxSize && eldestFirst.hasNext()) {
			Entry entry = eldestFirst.next();
			if (entry.editor == null) {
				removeEntry(entry);
			}
		}
	}

	private final class Entry {
		final String key;
		Editor editor;

		Entry(String key) {
			this.key = key;
		}

		File cleanFile(int index) {
			return new File(mDirectory, key + "." + index);
		}

		File dirtyFile(int index) {
			return new File(mDirectory, key + "." + index + TMP);
		}

		boolean isComplete() {
			for (int i = 0; i < mValueCount; i++) {
				if (!cleanFile(i).isFile()) {
					return false;
				}
			}
			return true;
		}

		long length() {
			long length = 0;
			for (int i = 0; i < mValueCount; i++) {
				length += cleanFile(i).length();
			}
			return length;
		}
	}

	/**
	 * The values of an entry as they were when get() returned it.
	 */
	public final class Snapshot {
		private final Entry mEntry;

		private Snapshot(Entry entry) {
			mEntry = entry;
		}

		/**
		 * A FileInputStream on the value's file; the caller closes it.
		 */
		public InputStream getInputStream(int index) throws IOException {
			return new FileInputStream(mEntry.cleanFile(index));
		}
	}

	/**
	 * Writes the values of one entry. Nothing is visible to readers before commit().
	 */
	public final class Editor {
		private final Entry mEntry;

		private Editor(Entry entry) {
			mEntry = entry;
		}

		public OutputStream newOutputStream(int index) throws IOException {
			return new FileOutputStream(mEntry.dirtyFile(index));
		}

		/**
		 * Publishes the written values. A new entry with a value left unwritten is dropped.
		 */
		public void commit() throws IOException {
			synchronized (DiskLruCache.this) {
				mEntry.editor = null;
				long oldLength = mEntry.length();
				for (int i = 0; i < mValueCount; i++) {
					File dirty = mEntry.dirtyFile(i);
					if (dirty.exists()) {
						File clean = mEntry.cleanFile(i);
						clean.delete();
						if (!dirty.renameTo(clean)) {
							throw new IOException("cannot rename " + dirty);
						}
					}
				}
				mSize += mEntry.length() - oldLength;
				if (!mEntry.isComplete()) {
					removeEntry(mEntry);
					return;
				}
				mEntries.remove(mEntry.key);
				mEntries.put(mEntry.key, mEntry);
				trimToSize();
			}
		}

		/**
		 * Drops the written values; the entry keeps what its last commit published.
		 */
		public void abort() throws IOException {
			synchronized (DiskLruCache.this) {
				mEntry.editor = null;
				for (int i = 0; i < mValueCount; i++) {
					mEntry.dirtyFile(i).delete();
				}
				if (!mEntry.isComplete()) {
					removeEntry(mEntry);
				}
			}
		}
	}
}
