/*
 * Keeps string and byte entries as files under one cache directory, keyed by a relative name, and
 * keeps per-entry meta files beside them: a `.accessed` touch file whose modification time is the
 * last access, `.md5`/`.md5b` signatures, and `.modified`/`.cnt_modified` timestamps. Every entry
 * operation takes the read side of `clearLock` and then a per-name lock from `LockPool`.
 * `clearCacheDir` and `moveCacheDir` take the write side of `clearLock`, so they wait until no
 * entry operation is in progress. `init` must succeed before use; until then `getContentCacheDir`
 * throws the stored error message. Cleanup scans the tree, deletes files by age or free space, and
 * records the oldest remaining access time that `shouldCleanupCache` later checks.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.FileInfo;
import com.evbetia.player.util.LockPool;
import com.evbetia.player.util.Pair;
import com.evbetia.player.util.time.TimeProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ContentCacheManager extends Loggable implements IContentCacheManager {

	// files up to 300KB get a full MD5, larger ones a partial one
	protected static final int FULL_MD5_MAX_FILE_SIZE = 300 * 1024;
	/**
	 * Subdirectory that the cleanup scan and `deleteRecursive` both skip entirely, and that
	 * `getLocalFont` resolves names under.
	 */
	static final String LOCAL_FONT_DIR = "font";

	/**
	 * Per-name read/write locks; `lockRead`/`lockWrite` pair them with the read side of
	 * `clearLock`.
	 */
	LockPool cacheLockPool = new LockPool();
	/**
	 * The read side is held by every entry lock and the write side by `clearCacheDir` and
	 * `moveCacheDir`, so a clear or move never overlaps a store or read.
	 */
	ReentrantReadWriteLock clearLock = new ReentrantReadWriteLock();
	/**
	 * Only ever `tryLock`ed, so a second concurrent scheduled cleanup returns at once instead of
	 * queuing.
	 */
	ReentrantReadWriteLock cleanLock = new ReentrantReadWriteLock();

	IAppContext appContext;

	/**
	 * Stays null until `init` passes the directory check; `contentCacheDirError` is the message
	 * thrown while it is null.
	 */
	File contentCacheDir = null;
	String contentCacheDirPath = null;
	String contentCacheDirError = "not initialized";
	/**
	 * Starting at 0 makes `isOldFilesCleanupRequired` true on the first check, because 0 plus
	 * `maxFileAge` days is far below any current time; only a full cleanup pass updates it.
	 */
	private long oldestAccessTimestamp = 0;
	/**
	 * Volatile so a cleanup loop on another thread sees `shutdown` and stops deleting.
	 */
	volatile boolean isShutdown = false;

	@Override
	public void init(IAppContext ctx) {
		isShutdown = false;
		appContext = ctx;

		try {
			// This local shadows the field, which is assigned only after the directory check
			// passes, so a failed `init` leaves the field null with the error message set.
			File contentCacheDir = ctx.getCacheDirectory();
			contentCacheDir.mkdirs();

			if (!contentCacheDir.isDirectory()) {
				throw new RuntimeException("can't create directory paths " + contentCacheDir);
			}

			this.contentCacheDir = contentCacheDir;
			this.contentCacheDirPath = contentCacheDir.getAbsolutePath();
			this.contentCacheDirError = null;

			prepareCacheDirectory(this.contentCacheDir);
		}
		catch (Throwable e) {
			AppContext.logger().error(ContentCacheManager.class, "error initializing content directory", e);
			this.contentCacheDirError = e.getMessage();
		}
	}

	/**
	 * Creates the `.nomedia` marker if it is absent; `getAllCachedFiles` never lists it, so
	 * cleanup keeps it, and it is recreated after a clear and on a move to a fresh directory.
	 */
	public void prepareCacheDirectory(File cacheDir) throws IOException {
		File nomediaFile = new File(cacheDir, NOMEDIA);

		if (!nomediaFile.exists()) {
			if (!nomediaFile.getParentFile().exists()) {
				nomediaFile.getParentFile().mkdirs();
			}
			boolean res = nomediaFile.createNewFile();

			logDebug(NOMEDIA + ": " + nomediaFile + ", created: " + res);
		}
	}

	@Override
	public void shutdown(IAppContext ctx) {
		// The flag is set first so a running cleanup loop aborts; afterwards `getContentCacheDir`
		// throws "not initialized".
		isShutdown = true;

		this.contentCacheDir = null;
		this.contentCacheDirError = "not initialized";
		this.appContext = null;
	}

	@Override
	public boolean store(String cacheName, String contents) {
		return store(cacheName, contents, false);
	}

	@Override
	public boolean store(String cacheName, String contents, boolean createSignature) {
		byte[] contentBytes;
		try {
			contentBytes = contents.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			logError("ContentCacheManager utf8 not supported");
			contentBytes = contents.getBytes(); // ничего не поможет :-)
		}

		return store(cacheName, contentBytes, createSignature);
	}

	/**
	 * Overwrites the whole file under the write lock for the name; `getCachedFile` also refreshes
	 * the entry's `.accessed` file. The signature is written after the data and before the lock is
	 * released, through `store(String, String)` under the meta name, e.g. `"a/b.md5"`. Any
	 * exception or a failed close returns false.
	 */
	private boolean store(String cacheName, byte[] bytes, boolean createSignature) {
		lockWrite(cacheName);
		try {
			File cacheFile = getCachedFile(cacheName);
			if (isLogTrace()) {
				logTrace("ContentCacheManager storing data for key " + cacheName);
			}
			OutputStream os = new BufferedOutputStream(new FileOutputStream(cacheFile));

			try {
				os.write(bytes);
			}
			finally {
				try {
					os.close();
				}
				catch (Throwable e) {
					logError("ContentCacheManager error closing stream");
					return false;
				}
			}

			if (createSignature) {
				createSignatureFile(cacheName, cacheFile);
			}

			return true;
		}
		catch (Exception e) {
			logError("ContentCacheManager error storing cache " + e);
			return false;
		}
		finally {
			unlockWrite(cacheName);
		}
	}

	@Override
	public String getCachedString(String cacheName) {
		return getCachedString(cacheName, false);
	}

	@Override
	public String getCachedString(String cacheName, boolean checkSignature) {
		if (isLogTrace()) {
			logTrace("ContentCacheManager loading cache for key " + cacheName);
		}

		// The read lock covers both the byte read and the optional signature check, which itself
		// reads `.md5`/`.md5b` entries under their own names.
		lockRead(cacheName);
		try {
			byte[] bytes = getCachedBytes(cacheName);
			
			// A missing file and an empty file both yield null, so an empty stored string reads
			// back as null.
			if (bytes == null) {
				return null;
			}

            try {
                if (!checkSignature || checkFileSignature(cacheName)) {
                    return new String(bytes, "UTF-8");
                }else {
                    logWarning("signature validation for "+cacheName+" has failed");
                    return null;
                }
            }
            catch (UnsupportedEncodingException e) {
                logError("ContentCacheManager utf8 not supported");
                return new String(bytes); // ничего не поможет :-)
            }
        }
		finally {
			unlockRead(cacheName);
		}
	}

	/**
	 * Callers hold the lock; the array is sized from the file length, so the entry must fit in an
	 * int-sized array.
	 */
	private byte[] getCachedBytes(String cacheName) {
		File cacheFile = getCachedFile(cacheName);

		try {
			// `File.length()` is 0 for a missing file, so a missing file returns null without an
			// exception.
			if (cacheFile.length() <= 0) {
				return null;
			}

			byte[] bytes = new byte[(int) cacheFile.length()];
			InputStream is = new BufferedInputStream(new FileInputStream(cacheFile));
			try {
				is.read(bytes);

			}
			finally {
				try {
					is.close();
				}
				catch (Throwable e) {
					logError("ContentCacheManager error closing stream");
				}
			}

			return bytes;
		}
		catch (Exception e) {
			logError("ContentCacheManager error reading " + cacheFile.length() + " bytes from " + cacheFile.getAbsolutePath());
			return null;
		}
	}

	@Override
	public boolean isCached(String cacheName) {
		return getCachedFileIfExists(cacheName) != null;
	}

	@Override
	public File getCachedFile(String cacheName) {
		File file = new File(getCacheDir(), cacheName);

		// Ensure that we don't create a .accessed file for a directory
		if ((!file.isDirectory()) && (cacheName.charAt(cacheName.length() - 1) != '/')) {
			setAccessTimestamp(cacheName);
		}

		return file;
	}

	@Override
	public File getCachedFileIfExists(String cacheName) {
		lockRead(cacheName);
		try {
			File file = getCachedFile(cacheName);

			if ((file == null) || (!file.exists())) {
				return null;
			}

			if (file.length() <= 0) {
				return null;
			}

			return file;
		}
		finally {
			unlockRead(cacheName);
		}
	}

	@Override
	public boolean checkFileSignature(String cacheName) {
		if (appContext.getSharedStore().isDisableSignatureVerification()) {
			return true;
		}

		try {
			File file = getCachedFileIfExists(cacheName);
			if (file == null) {
				return false;
			}

			// get stored signature, it can be in .md5 or .md5b files
			String signature = getCachedString(cacheName + MD5_SUFFIX);
			String signatureb = getCachedString(cacheName + MD5B_SUFFIX);

			// the .md5b signature is used for files above FULL_MD5_MAX_FILE_SIZE
			if (signatureb != null && file.length() > FULL_MD5_MAX_FILE_SIZE) {
				signature = signatureb;
			}

			// generate signature for this file
			Pair<String, String> genSignature = generateSignature(cacheName, getCachedFile(cacheName));

			// compare signatures
			if (genSignature.second.equals(signature)) {
				return true;
			}

			// if stored signature is not available, create it from file
			if (signature == null) {
				// try to create the signature file
				createSignatureFile(cacheName, file);

				return true;
			}

			// the signatures are different
			// it seems that the file was changed
			return false;
		}
		catch (IOException e) {
			logError("error reading/writing file/signature", e);
			return false;
		}
	}

	@Override
	public boolean remove(String textCacheUri) {
		lockWrite(textCacheUri);
		try {
			File cacheFile = getCachedFileIfExists(textCacheUri);

			if (cacheFile == null) {
				return true;
			}

			return cacheFile.delete();
		}
		finally {
			unlockWrite(textCacheUri);
		}
	}

	public File getCacheDir() {
		return getContentCacheDir();
	}

	@Override
	public File getContentCacheDir() {
		File cacheDir = this.contentCacheDir;
		if (cacheDir == null) {
			throw new RuntimeException(contentCacheDirError);
		}

		return cacheDir;
	}

	@Override
	public void cleanCacheDir(long purgeAfter) {
		if (!shouldCleanupCache()) {
			return;
		}

		if (cleanLock.writeLock().tryLock()) {
			try {
				if(isLogDebug()) {
					logDebug("Starting cleanup of the cache folder");
				}
				
				cleanCacheDir(getContentCacheDir(), purgeAfter, true, true);
				
				if(isLogDebug()) {
					logDebug("Finished cleanup of the cache folder");
				}
			}
			catch (Exception e) {
				logError("error cleaning cache directory", e);
			}
			finally {
				cleanLock.writeLock().unlock();
			}
		}
		else {
			// In debug mode a collision with a running cleanup is surfaced as an exception instead
			// of being silently skipped.
			if (appContext.getSharedStore().isDebug()) {
				throw new RuntimeException("tried to get a 'cleanLock'"
						+ " without success. Cache cleaning was already under way by other thread");
			}
		}
	}

	@Override
	public boolean shouldCleanupCache() {
		boolean result = false;

		if (!isShutdown && isAutoCleanCacheEnabled() && getContentCacheDir().exists()) {
			long minFreeCacheMb = appContext.getSharedStore().getMinFreeCache();
			long availableMb = getAvailableMB();

			boolean checkBottomTreshold = availableMb < minFreeCacheMb;
			boolean oldFilesCleanupRequired = isOldFilesCleanupRequired();
			if (availableMb < 50) {
				appContext.reportUnexpectedError(null, "WARNING: free space is low, only " + availableMb + "Mb is available",
						new Exception("low storage"));
			}

			if (isLogDebug()) {
				logDebug("availableMb = " + availableMb);
				logDebug("minFreeCacheMb = " + minFreeCacheMb);

				logDebug("checkBottomTreshold = " + checkBottomTreshold);
				logDebug("oldFilesCleanupRequired = " + oldFilesCleanupRequired);
			}

			result = checkBottomTreshold || oldFilesCleanupRequired;
		}

		if (isLogDebug()) {
			logDebug("shouldCleanupCache returns '" + result + "'");
		}

		return result;
	}

	/**
	 * cleanup is required if there is a file older than maxFileAgeDays
	 * 
	 * @return true if there is a file older than maxFileAgeDays, else - return
	 *         false
	 */
	public boolean isOldFilesCleanupRequired() {
		long now = TimeProvider.currentTimeMillis();

		long maxFileAgeDays = AppContext.getInstance().getSharedStore().getMaxFileAge();
		return oldestAccessTimestamp + (maxFileAgeDays * 24 * 60 * 60 * 1000) < now;
	}

	public boolean isAutoCleanCacheEnabled() {
		return AppContext.getInstance().getSharedStore().isAutoCleanCache();
	}

	@Override
	public void cleanCacheDir(File directory, long cleaningCycleStarted, boolean acceptUserLimits) {
		lockWrite(directory.getAbsolutePath());
		try {
			cleanCacheDir(directory, cleaningCycleStarted, acceptUserLimits, false);
		}
		finally {
			unlockWrite(directory.getAbsolutePath());
		}
	}

	/**
	 * Data files and their `.accessed` files are gathered with the same relative key, then the
	 * files are visited in the order `ContentCacheAccessIndex` returns. Each deletion removes both
	 * the data file and its touch file. Aborting on shutdown returns before the oldest timestamp
	 * is recomputed.
	 */
	private void cleanCacheDir(File directory, long cleaningCycleStarted, boolean acceptUserLimits, boolean findOldestFilesAfterCleanup) {
		List<FileInfo> allFiles = new ArrayList<FileInfo>();
		HashMap<String, File> accessedFiles = new HashMap<String, File>();
		getAllCachedFiles(directory, allFiles, accessedFiles);

		ContentCacheAccessIndex accessIndex = new ContentCacheAccessIndex(this, allFiles, accessedFiles, acceptUserLimits);

		for (FileInfo fileInfo : accessIndex.getFiles()) {
			if (isShutdown) {
				return; // abort
			}

			if (shouldBeCleaned(cleaningCycleStarted, fileInfo, acceptUserLimits)) {
				logDebug("cleaning cache file " + fileInfo.getFile().getAbsolutePath());

				fileInfo.getFile().delete();
				fileInfo.setDeleted(true);

				if (fileInfo.getAccessFile() != null) {
					fileInfo.getAccessFile().delete();
				}
			}
		}

		// The scan starts at now and takes the minimum access time over surviving files that have
		// a touch file; with none left it becomes now, so no age cleanup is due for `maxFileAge`
		// days.
		if (findOldestFilesAfterCleanup) {
			long now = TimeProvider.currentTimeMillis();

			long oldestTimestamp = now;

			for (FileInfo fileInfo : allFiles) {
				if (!fileInfo.isDeleted() && fileInfo.getAccessFile() != null) {
					long accessedTimestamp = fileInfo.getAccessedTimestamp();
					if (accessedTimestamp < oldestTimestamp) {
						oldestTimestamp = accessedTimestamp;
					}
				}
			}

			oldestAccessTimestamp = oldestTimestamp;
		}
	}

	private boolean shouldBeCleaned(long cleaningCycleStarted, FileInfo fileInfo, boolean acceptUserLimits) {
		// file was accessed during this cleaning cycle
		if (fileInfo.getAccessedTimestamp() + 60 * 1000 > cleaningCycleStarted) {
			return false;
		}

		// Free space is re-read for each file, so deletions earlier in the loop raise
		// `availableMb` and stop removals once it reaches `maxFreeCache`.
		if (acceptUserLimits) {
			long maxFileAgeDays = appContext.getSharedStore().getMaxFileAge();
			if (fileInfo.getAccessedTimestamp() + (maxFileAgeDays * 24 * 60 * 60 * 1000) < TimeProvider.currentTimeMillis()) {
				return true;
			}

			long availableMb = getAvailableMB();
			long maxFreeCacheMb = appContext.getSharedStore().getMaxFreeCache();

			// we have not enough free space
			if (maxFreeCacheMb > availableMb) {
				return true;
			}

			return false;
		}

		// the user has requested to clear the whole cache folder
		return true;
	}

	@Override
	public long getAvailableMB() {
		// Integer division truncates; 52,428,800 bytes gives 50.
		return appContext.getAvailableSpace(getCacheDir()) / 1024 / 1024;
	}

	/**
	 * Keeps the leading separator: `"/cache/a/b"` under `"/cache"` becomes `"/a/b"`, the key form
	 * shared by data and `.accessed` entries.
	 */
	private String stripCacheDirPath(String path) {
		if (path.startsWith(contentCacheDirPath)) {
			return path.substring(contentCacheDirPath.length());
		}

		return path;
	}

	/**
	 * The font directory is neither descended nor listed, because it is a directory and not a
	 * file. A `.accessed` file is keyed without its suffix, so `"/a/b.accessed"` pairs with
	 * `"/a/b"`. Other meta files such as `.md5` are listed as ordinary files.
	 */
	private void getAllCachedFiles(File directory, List<FileInfo> allFiles, Map<String, File> accessedFiles) {
		if (!directory.isDirectory()) {
			return;
		}

		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory() && !LOCAL_FONT_DIR.equals(file.getName())) {
					getAllCachedFiles(file, allFiles, accessedFiles);
				}
				else {
					if (file.isFile()) {
						String filePath = stripCacheDirPath(file.getAbsolutePath());
						if (file.getName().endsWith(ACCESSED_SUFFIX)) {
							accessedFiles.put(filePath.substring(0, filePath.length() - ACCESSED_SUFFIX.length()), file);
						}
						else {
							if (!file.getName().equals(NOMEDIA)) {
								allFiles.add(new FileInfo(file, filePath));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the name relative to the cache directory without a leading separator, e.g.
	 * `"/cache/a/b"` → `"a/b"`; null for paths outside it or for the directory itself.
	 */
	private String getCacheName(File file) {
		final String cacheDirAbsolutePath = getCacheDir().getAbsolutePath();

		String filePath = file.getAbsolutePath();
		if ((!filePath.startsWith(cacheDirAbsolutePath)) || (filePath.length() <= (cacheDirAbsolutePath.length() + 1))) {
			return null;
		}

		int index = cacheDirAbsolutePath.length();
		int c = filePath.charAt(index);
		if (c == File.separatorChar) {
			index++;
		}

		return filePath.substring(index);
	}

	@Override
	public boolean clearCacheDir() {
		logDebug("started clearCacheDir");

		clearLock.writeLock().lock();
		boolean result = true;

		try {
			File dir = getContentCacheDir();
			if (dir != null) {
				result = deleteRecursive(dir);
				prepareCacheDirectory(dir);
			}
		}
		catch (Exception e) {
			logError("error cleaning cache directory", e);
		}
		finally {
			clearLock.writeLock().unlock();
		}

		logDebug("finished clearCacheDir");

		return result;
	}

	/**
	 * Depth-first, so children go before their directory. Because the font directory is kept, the
	 * root delete can fail, and that failure alone is tolerated.
	 */
	private boolean deleteRecursive(File fileOrDirectory) {
		boolean result = true;

		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				if (child.isDirectory() && LOCAL_FONT_DIR.equals(child.getName())) {
					// skip local font directory
					continue;
				}

				// Every child is attempted, even after an earlier one fails.
				result = deleteRecursive(child) && result;
			}
		}

		if (!fileOrDirectory.delete()) {
			logError("error cleaning cache file or directory " + fileOrDirectory);

			// the 'root' directory itself may stay (e.g. it still holds the font
			// directory); any other undeleted file makes the operation fail
			if (!fileOrDirectory.equals(getCacheDir())) {
				return false;
			}
		}

		return result;
	}

	/* Meta data */
	private static String getCacheName(String cacheName, String metaName) {
		return cacheName + metaName;
	}

	private void setModifiedTimestamp(String cacheName, long dateOfModifiedMs, String suffix) {
		// A zero value removes the meta entry, so the matching getter then returns -1.
		if (dateOfModifiedMs != 0) {
			store(getCacheName(cacheName, suffix), Long.toString(dateOfModifiedMs));
		}
		else {
			remove(getCacheName(cacheName, suffix));
		}
	}

	/**
	 * Returns -1 when the entry is missing, empty or not a valid long.
	 */
	private long getModifiedTimestamp(String cacheName, String suffix) {
		String modifiedTimeMs = getCachedString(getCacheName(cacheName, suffix));
		if (modifiedTimeMs != null) {
			try {
				return Long.parseLong(modifiedTimeMs);
			}
			catch (Exception e) {
			}
		}
		return -1;
	}

	@Override
	public void setModifiedTimestamp(String cacheName, long dateOfModifiedMs) {
		setModifiedTimestamp(cacheName, dateOfModifiedMs, MODIFIED_SUFFIX);
	}

	@Override
	public long getModifiedTimestamp(String cacheName) {
		return getModifiedTimestamp(cacheName, MODIFIED_SUFFIX);
	}

	@Override
	public long getModifiedContentTimestamp(String cacheName) {
		return getModifiedTimestamp(cacheName, MODIFIED_CNT_SUFFIX);
	}

	@Override
	public void setModifiedContentTimestamp(String cacheName, long dateOfModifiedMs) {
		setModifiedTimestamp(cacheName, dateOfModifiedMs, MODIFIED_CNT_SUFFIX);
	}

	@Override
	public void lockRead(String cacheName) {
		clearLock.readLock().lock();
		cacheLockPool.lockRead(cacheName);
	}

	@Override
	public void lockWrite(String cacheName) {
		clearLock.readLock().lock();
		cacheLockPool.lockWrite(cacheName);
	}

	@Override
	public void unlockRead(String cacheName) {
		clearLock.readLock().unlock();
		cacheLockPool.unlockRead(cacheName);
	}

	@Override
	public void unlockWrite(String cacheName) {
		clearLock.readLock().unlock();
		cacheLockPool.unlockWrite(cacheName);
	}

	@Override
	public void setAccessTimestamp(String cacheName) {
		if (isMetaFile(cacheName)) {
			return;
		}

		File accessedFile = new File(getCacheDir(), cacheName + ACCESSED_SUFFIX);

		try {
			if (accessedFile.exists()) {
				accessedFile.setLastModified(TimeProvider.currentTimeMillis());
			}
			else {
				File parentDir = accessedFile.getParentFile();

				parentDir.mkdirs();
				if (!parentDir.exists()) {
					this.logDebug("mkdirs has failed for " + accessedFile.getParentFile());
				}

				accessedFile.createNewFile();
			}
		}
		catch (IOException e) {
			logError("error while creating/updating the 'last accessed' file " + accessedFile.getAbsolutePath(), e);
		}
	}

	@Override
	public void setAccessTimestamp(File file) {
		String cacheName = getCacheName(file);
		if (cacheName != null) {
			setAccessTimestamp(cacheName);
		}
		else {
			logWarning("The requested file is not cached: " + file.getAbsolutePath());
		}
	}

	@Override
	public boolean isAborted() {
		return isShutdown;
	}

	@Override
	public boolean isMetaFile(String fileName) {
		for (int i = META_SUFFIXES.length - 1; i >= 0; --i) {
			if (fileName.endsWith(META_SUFFIXES[i])) {
				return true;
			}
		}
		return false;
	}

	@Override
	public long getAccessTimestamp(String cacheName) {
		File accessedFile = new File(getCacheDir(), cacheName + ACCESSED_SUFFIX);

		if (accessedFile.exists()) {
			return accessedFile.lastModified();
		}

		logWarning("Could not find the 'last accessed' file " + accessedFile.getAbsolutePath());
		return 0;
	}

	public static final String NOMEDIA = ".nomedia";
	public static final String PART_SUFFIX = ".part";
	public static final String TMP_SUFFIX = ".tmp";
	public static final String ACCESSED_SUFFIX = ".accessed";
	public static final String MODIFIED_SUFFIX = ".modified";
	public static final String MD5_SUFFIX = ".md5";
	public static final String MD5B_SUFFIX = MD5_SUFFIX + "b";
	public static final String SIZE_SUFFIX = ".size";
	public static final String MODIFIED_CNT_SUFFIX = ".cnt_modified";
	public static final String[] META_SUFFIXES = { MODIFIED_SUFFIX, ACCESSED_SUFFIX, PART_SUFFIX, TMP_SUFFIX, MD5_SUFFIX,
			MD5B_SUFFIX, SIZE_SUFFIX, MODIFIED_CNT_SUFFIX };

	/**
	 * Returns the meta name and the hex digest: a 200 KB `"a/b"` gives (`"a/b.md5"`, full digest),
	 * while a 400 KB one gives (`"a/b.md5b"`, partial digest).
	 */
	private Pair<String, String> generateSignature(String cacheName, File file) throws IOException {
		if (!file.exists()) {
			throw new IOException("file " + file.getAbsolutePath() + " doesn't exists");
		}

		try {
			// check file length
			final String ext;
			final String md5;

			if (file.length() <= FULL_MD5_MAX_FILE_SIZE) {
				ext = MD5_SUFFIX;
				md5 = generateFullSignature(file);
			}
			else {
				ext = MD5B_SUFFIX;
				md5 = generatePartialSignature(file);
			}

			return Pair.create(cacheName + ext, md5);
		}
		catch (NoSuchAlgorithmException e) {
			logError("could not use MD5 algorithm", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void createSignatureFile(String cacheName, File file) throws IOException {
		Pair<String, String> gen = generateSignature(cacheName, file);
		store(gen.first, gen.second);
	}

	/**
	 * generates and returns MD5 signature for file
	 * 
	 * @throws NoSuchAlgorithmException
	 */
	public String generateFullSignature(File file) throws IOException, NoSuchAlgorithmException {
		if (file.length() > FULL_MD5_MAX_FILE_SIZE) {
			throw new RuntimeException("The file '" + file.getAbsolutePath() + "' is too large for MD5. File size is "
					+ file.length() + ", and FULL_MD5_MAX_FILE_SIZE=" + FULL_MD5_MAX_FILE_SIZE);
		}

		RandomAccessFile raf = null;

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			raf = new RandomAccessFile(file, "r");

			digestSignatureBlock(raf, 0, file.length(), md);

			byte[] digest = md.digest();

			return new String(Hex.encodeHex(digest));
		}
		finally {
			IOUtils.closeQuietly(raf);
		}
	}

	/**
	 * Hashes three 100 KB blocks taken from the start, the middle and the end. For 1,000,000
	 * bytes, the offsets are 0, 500,000 − 51,200 = 448,800, and 1,000,000 − 102,400 = 897,600. It
	 * is only chosen for files above 307,200 bytes, so every offset is non-negative.
	 */
	public String generatePartialSignature(File file) throws IOException, NoSuchAlgorithmException {
		RandomAccessFile raf = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			raf = new RandomAccessFile(file, "r");

			long blockSize = 100 * 1024;

			digestSignatureBlock(raf, 0, blockSize, md);
			digestSignatureBlock(raf, file.length() / 2 - blockSize / 2, blockSize, md);
			digestSignatureBlock(raf, file.length() - blockSize, blockSize, md);

			byte[] digest = md.digest();

			return new String(Hex.encodeHex(digest));
		}
		finally {
			IOUtils.closeQuietly(raf);
		}
	}

	/**
	 * Reads full 8192-byte chunks while a chunk ends strictly before the block end, then reads the
	 * remainder from the current file position. For 102,400 bytes this gives 12 chunks (up to
	 * offset 98,304) and a 4,096-byte tail; an exact multiple such as 16,384 reads its last chunk
	 * as the tail.
	 */
	private void digestSignatureBlock(RandomAccessFile raf, long offset, long size, MessageDigest md) throws IOException {
		byte[] buf = new byte[8192];

		long i = offset;
		for (; i + buf.length < offset + size; i += buf.length) {
			raf.seek(i);
			raf.read(buf);
			md.update(buf);
		}

		if (i < offset + size) {
			byte[] rest = new byte[(int) (offset + size - i)];
			raf.read(rest);
			md.update(rest);
  		}
	}

	@Override
	public File getLocalFont(String name) {
		return getCachedFile(LOCAL_FONT_DIR + '/' + name);
	}

	/**
	 * Both the directory and the path prefix used by `stripCacheDirPath` must change together.
	 */
	private void changeCacheDir(File newDir) {
		this.contentCacheDir = newDir;
		this.contentCacheDirPath = this.contentCacheDir.getAbsolutePath();
	}

	@Override
	public void moveCacheDir(File newDir) throws IOException {
		newDir.mkdirs();
		if (!newDir.isDirectory()) {
			throw new IOException("cannot create the new cache directory");
		}

		if (!newDir.canWrite()) {
			throw new IOException("cannot obtain write-access to the new cache directory");
		}

		File oldDir = getCacheDir();
		if (!oldDir.isDirectory()) { // no old cache folder - just create a new
										// one and return
			prepareCacheDirectory(newDir);
			changeCacheDir(newDir);
			return;
		}

		long spaceNeeded = 0L;
		for (File f : FileUtils.listFiles(oldDir, null, true)) {
			if (!f.isDirectory()) {
				spaceNeeded += f.length();
			}
		}

		if (newDir.getUsableSpace() < spaceNeeded) {
			throw new IOException("not enough space on target drive");
		}

		IOException addSuppr = null;
		clearLock.writeLock().lock();
		try {
			try {
				FileUtils.copyDirectory(getCacheDir(), newDir);
			}
			catch (IOException e) {
				try {
					FileUtils.deleteDirectory(newDir);
				}
				catch (IOException e1) {
					addSuppr = e1;
				}
				if (addSuppr != null) {
					e.addSuppressed(addSuppr);
				}
				throw e;
			}

			File removeDir = contentCacheDir;
			changeCacheDir(newDir);

			try {
				FileUtils.deleteDirectory(removeDir);
			}
			catch (IOException e) {
				AppContext.logger().error(this, "failed to delete the old cache directory " + removeDir + "; using the new one " +
						newDir + " anyway", e);
			}
		}
		finally {
			clearLock.writeLock().unlock();
		}
	}
}
