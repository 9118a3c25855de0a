/*
 * Source scanning is a depth-first walk driven by an explicit stack instead of recursion, so deep
 * trees cannot overflow the thread stack. Each file passes the exclusion, suffix, date and archive
 * filters before it is counted and queued. The orphan scan walks the target the same way and maps
 * each target file back to a source path to probe whether it exists. It saves results in batches
 * of 1000. Both kinds borrow operators from the pool and return them in finally, and split and
 * listingMapper are shared with ScanObjectListingThread.
 */
package com.i2.dtov2.scan;

import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.data.dao.OrphanFileDao;
import com.i2.dtov2.data.meta.MetaUtils;
import com.i2.dtov2.data.sql.dao.OrphanFileSqlDao;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.OrphanFile;
import com.i2.dtov2.mode.SyncPathMapper;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.mode.rule.SyncRule;
import com.i2.dtov2.queue.MemoryQueueManager;
import com.i2.dtov2.storage.iterator.I2DtoIterator;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.dtov2.tran.RuleDbInsertThread;
import com.i2.util.I2ExceptionUtils;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks a rule's folders. A source scan (sourceScan true) lists every source[i], applies the
 * rule's filters and queues the files (and the empty folders) for CompareAndTranThread, pairing
 * each with dest[i] through a SyncPathMapper; it always ends with rule.setScanComplete(true). An
 * orphan scan (sourceScan false) lists every dest[i] and records, under execId, the target files
 * whose source is gone; with orphan 2 it also deletes them.
 *
 * Paths: a local folder is a plain path; an object-storage folder is "bucket:/key/prefix". A retry
 * run (startFlag 3) scans nothing: its work list is the retry files. A continued run (startFlag 2)
 * scans again but leaves out the files the stopped run saved as still to send (CompareAndTranThread
 * queues those), counting them all the same.
 */
public class ScanThread implements Runnable, DtoConstant {
    private static final Logger logger = LoggerFactory.getLogger(ScanThread.class);

    private final BaseRule rule;
    private final boolean sourceScan;
    private final Long execId;
    private final int startFlag;
    /**
     * This is filled in run before scanning starts, only on continued runs, and holds paths as
     * fs.getPath() gives them. Only this thread touches it, so a plain HashSet is enough.
     */
    private final Set<String> pending = new HashSet<>();

    public ScanThread(BaseRule rule, boolean sourceScan, Long execId, int startFlag, RuleDbInsertThread dbInserter) {
        this.rule = rule;
        this.sourceScan = sourceScan;
        this.execId = execId;
        this.startFlag = startFlag;
    }

    @Override
    public void run() {
        try {
            if (sourceScan) {
                // The saved paths must be loaded before scanSource, because addFile checks them as
                // files are found.
                if (startFlag == START_FLAG_CONTINUE) {
                    for (I2DtoFileStatus fs : MetaUtils.readNeedTranFile(rule.getRuleId())) {
                        pending.add(fs.getPath());
                    }
                }
                // A retry run scans nothing, but finally still marks the scan complete.
                if (startFlag != START_FLAG_RETRY) {
                    scanSource();
                }
            } else {
                scanOrphan();
            }
        } catch (Exception e) {
            logger.error("{}scan failed", rule.getLogPrefix());
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, ScanThread.class.getName()), e);
            rule.getStatus().setStopReason(STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
        } finally {
            // Only source scans touch the completion flag; an orphan scan leaves it as it is.
            if (sourceScan) {
                rule.setScanComplete(true);
            }
        }
        // This is also logged after a failure; only the stop reason set above tells the two cases
        // apart.
        logger.info("{}{} scan complete", rule.getLogPrefix(), sourceScan ? "source" : "orphan");
    }

    private boolean stopped() {
        return rule.getStatus().getStatus() == RULE_STATUS_STOP;
    }

    /**
     * A null storage counts as local.
     */
    static boolean isLocal(StorageConfig storage) {
        return storage == null || STORAGE_TYPE_LOCAL.equals(storage.getStorageType());
    }

    /**
     * Splits "bucket:/path" at the last ":/"; a local path keeps LOCAL_BUCKET.
     */
    static String[] split(StorageConfig storage, String location) {
        // Local paths are never cut, so a local path that happens to contain ":/" stays whole.
        if (isLocal(storage)) {
            return new String[]{LOCAL_BUCKET, location};
        }
        // Because the cut is at the last occurrence, "bkt:/dir/sub/" gives {"bkt", "dir/sub/"}. A
        // location without the separator is a whole bucket: "bkt" gives {"bkt", ""}, after a
        // trailing SPLICER_COLON is removed.
        int i = location.lastIndexOf(FILE_PATH_SPLICE);
        if (i < 0) {
            return new String[]{StringUtils.removeEnd(location, SPLICER_COLON), ""};
        }
        return new String[]{location.substring(0, i), location.substring(i + 2)};
    }

    /**
     * Whether the location is a folder (then its path gets a trailing "/" in the mapper) rather
     * than a single file.
     */
    private static boolean isFolder(StorageOperator operator, StorageConfig storage, String bucket, String path) {
        // Locally, anything that is not a regular file, including a missing path, counts as a
        // folder.
        if (isLocal(storage)) {
            return !new File(path).isFile();
        }
        // An empty or slash-ended key is a folder without any request. For any other key, a null
        // status (nothing at that key) is also taken as a folder, i.e. a prefix to list.
        if (path.isEmpty() || path.endsWith("/")) {
            return true;
        }
        I2DtoFileStatus status = operator.getFileStatus(bucket, path, false);
        return status == null || status.isDirectory();
    }

    private static String asFolder(StorageConfig storage, String path) {
        // For example, "dir" becomes "dir/"; an empty path stays empty so the whole bucket is
        // listed. A local path already ending in the platform separator is left alone.
        if (path.isEmpty() || path.endsWith("/") || (isLocal(storage) && path.endsWith(File.separator))) {
            return path;
        }
        return path + "/";
    }

    /**
     * Only the source path is made to end with "/"; the target path is kept exactly as split from
     * dest. That slash lets walk strip the root cleanly: root "data/" and file "data/x/y.txt" give
     * "x/y.txt".
     */
    private SyncPathMapper buildMapper(String src, String dest, StorageOperator srcOperator) {
        String[] s = split(rule.getSrcStorage(), src);
        String[] t = split(rule.getTargetStorage(), dest);
        SyncPathMapper mapper = new SyncPathMapper();
        mapper.setSrcStorage(rule.getSrcStorage());
        mapper.setTargetStorage(rule.getTargetStorage());
        mapper.setSrcBucket(s[0]);
        mapper.setTargetBucket(t[0]);
        boolean folder = isFolder(srcOperator, rule.getSrcStorage(), s[0], s[1]);
        mapper.setSrcPath(folder ? asFolder(rule.getSrcStorage(), s[1]) : s[1]);
        mapper.setTargetPath(t[1]);
        return mapper;
    }

    /**
     * Mapper for files read from a listing: empty source path, the rule's storages and the target.
     */
    static SyncPathMapper listingMapper(BaseRule rule, String srcBucket, String[] target) {
        SyncPathMapper mapper = new SyncPathMapper();
        mapper.setSrcStorage(rule.getSrcStorage());
        mapper.setTargetStorage(rule.getTargetStorage());
        mapper.setSrcBucket(srcBucket);
        mapper.setSrcPath("");
        mapper.setTargetBucket(target[0]);
        mapper.setTargetPath(target[1]);
        return mapper;
    }

    /**
     * One source operator serves every source[i]. The listing operator is borrowed lazily, only
     * once, on the first listing source.
     */
    private void scanSource() throws Exception {
        List<String> source = rule.getSource();
        List<String> dest = rule.getDest();
        StorageOperator srcOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getSrcStorage());
        srcOperator.setQuestCount(rule.getStatus().getQuestCount(), rule.getStatus().getQuestFailCount());
        StorageOperator listingOperator = null;
        try {
            for (int i = 0; i < source.size() && !stopped(); i++) {
                if (rule instanceof SyncRule && ((SyncRule) rule).getRuleType() == RULE_TYPE_LISTING) {
                    // source[i] is a listing file, one source path a line, kept on the listing
                    // storage (the local disk when none is given).
                    StorageConfig listingStorage = ((SyncRule) rule).getListingStorage();
                    // This fallback is rebuilt on every listing source, but only the first one is
                    // used to borrow the operator.
                    if (listingStorage == null) {
                        listingStorage = new StorageConfig();
                        listingStorage.setStorageType(STORAGE_TYPE_LOCAL);
                        listingStorage.setStoUuid("listing-" + rule.getRuleId());
                        listingStorage.setPartsize("50");
                    }
                    if (listingOperator == null) {
                        listingOperator = StorageOperatorPool.getInstance().getStorageOperator(listingStorage);
                    }
                    String[] l = split(listingStorage, source.get(i));
                    SyncPathMapper mapper = listingMapper(rule, "", split(rule.getTargetStorage(), dest.get(i)));
                    // Here the listing operator itself reads the file, queues the entries and
                    // updates the status, so none of the filters in addFile run on this path.
                    listingOperator.loadFileListing(l[0], l[1], mapper, MemoryQueueManager.getInstance(),
                            rule.getRuleId(), rule.getStatus(), srcOperator);
                    continue;
                }
                walk(srcOperator, buildMapper(source.get(i), dest.get(i), srcOperator));
            }
        } finally {
            // listingOperator is still null here unless the rule is a listing rule.
            StorageOperatorPool.getInstance().putStorageOperator(srcOperator, listingOperator);
        }
    }

    /**
     * A local path is returned as is; an object path becomes "bucket:/path" for the exclusion
     * test.
     */
    private String fullPath(SyncPathMapper mapper, String path, boolean local) {
        return local ? path : mapper.getSrcBucket() + FILE_PATH_SPLICE + path;
    }

    /**
     * The walk is depth-first: a folder found is pushed and popped next, so subfolders are listed
     * before their siblings. Stop is checked before each folder and each entry.
     */
    private void walk(StorageOperator srcOperator, SyncPathMapper mapper) throws Exception {
        boolean local = isLocal(rule.getSrcStorage());
        String root = mapper.getSrcPath();
        Deque<I2DtoFileStatus> folders = new ArrayDeque<>();
        // A synthetic status stands for the root, so the identity test below can keep the root
        // from ever being queued as an empty folder.
        I2DtoFileStatus rootStatus = new I2DtoFileStatus();
        rootStatus.setPath(root);
        rootStatus.setDirectory(true);
        folders.push(rootStatus);
        while (!folders.isEmpty() && !stopped()) {
            I2DtoFileStatus folder = folders.pop();
            I2DtoIterator iterator = srcOperator.listFiles(mapper.getSrcBucket(), folder.getPath(), false);
            boolean empty = true;
            while (iterator.hasNext() && !stopped()) {
                I2DtoFileStatus fs = iterator.next();
                // an object store may list the folder's own marker object
                if (fs.getPath().equals(folder.getPath()) && fs.isDirectory()) {
                    continue;
                }
                // This is cleared before the exclusion test, so a folder whose entries are all
                // excluded is not queued as empty.
                empty = false;
                String relative = StringUtils.removeStart(fs.getPath(), root);
                // An excluded folder is never pushed, so its whole subtree is skipped without
                // being listed.
                if (ScanUtils.isExcluded(rule, fullPath(mapper, fs.getPath(), local), relative)) {
                    continue;
                }
                if (fs.isDirectory()) {
                    folders.push(fs);
                } else {
                    addFile(fs, mapper, local);
                }
            }
            // an empty folder below the root is queued so the target gets it too
            if (empty && folder != rootStatus && !stopped()) {
                folder.setPathMapper(mapper);
                MemoryQueueManager.getInstance().addSrc(rule.getRuleId(), folder);
            }
        }
    }

    private void addFile(I2DtoFileStatus fs, SyncPathMapper mapper, boolean local) {
        if (!ScanUtils.passSuffixFilter(rule, fs.getName()) || !ScanUtils.passDateFilter(rule, fs.getModifyTime())) {
            return;
        }
        if (rule instanceof SyncRule) {
            SyncRule syncRule = (SyncRule) rule;
            // The archive mark is set on every file of a sync rule, even when archiving is off.
            fs.setArchive(ScanUtils.isArchiveFile(syncRule, fs, local));
            // archive types 1 and 2 move only the files due for archiving
            if (syncRule.getArchiveFlag() > 0 && !fs.isArchive()
                    && (syncRule.getArchiveType() == ARCHIVE_TYPE_SYNC_ARCHIVE_FILE_AND_DELETE
                    || syncRule.getArchiveType() == ARCHIVE_TYPE_SYNC_ARCHIVE_FILE_AND_NOT_DELETE)) {
                return;
            }
        }
        fs.setPathMapper(mapper);
        // Counting happens before the pending check, so on a continued run the files that
        // CompareAndTranThread will queue still add to the totals.
        if (StringUtils.isBlank(rule.getBucketLogPath())) {
            rule.getStatus().getScanFileCount().incrementAndGet();
            rule.getStatus().getTotalBytes().addAndGet(fs.getLength());
        }
        if (!pending.contains(fs.getPath())) {
            MemoryQueueManager.getInstance().addSrc(rule.getRuleId(), fs);
        }
    }

    /**
     * Name on the source of a target file: the ".dr.zip" a zipped upload adds is dropped.
     */
    private String sourceName(String targetRelative) {
        // For example, "a/b.txt.dr.zip" maps back to "a/b.txt"; a name without the suffix is
        // returned unchanged.
        if (rule instanceof SyncRule && (rule.getTargetEncrypt() == ENCRYPT_STANDARD || ((SyncRule) rule).getTargetCompress() > 0)) {
            return StringUtils.removeEnd(targetRelative, ZIP_SUFFIX);
        }
        return targetRelative;
    }

    /**
     * Target-side folders are walked with the same depth-first stack. Any exception from listing,
     * the existence check or the inserts ends the scan, and the batch still held in memory is then
     * not saved.
     */
    private void scanOrphan() throws Exception {
        if (!stopped()) {
            // A stopped rule keeps its stop status instead of being switched to
            // RULE_STATUS_ORPHAN.
            rule.getStatus().setStatus(RULE_STATUS_ORPHAN);
        }
        boolean deleteDirect = rule instanceof SyncRule && ((SyncRule) rule).getOrphan() == RULE_ORPHAN_DELETE_DIRECT;
        OrphanFileDao orphanFileDao = OrphanFileSqlDao.getInstance();
        StorageOperator srcOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getSrcStorage());
        StorageOperator targetOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getTargetStorage());
        srcOperator.setQuestCount(rule.getStatus().getQuestCount(), rule.getStatus().getQuestFailCount());
        targetOperator.setQuestCount(rule.getStatus().getQuestCount(), rule.getStatus().getQuestFailCount());
        long count = 0;
        List<OrphanFile> orphans = new ArrayList<>();
        try {
            for (int i = 0; i < rule.getSource().size() && !stopped(); i++) {
                SyncPathMapper mapper = buildMapper(rule.getSource().get(i), rule.getDest().get(i), srcOperator);
                // The target root gets a trailing "/" so relative paths come out without a leading
                // slash.
                String targetRoot = asFolder(rule.getTargetStorage(), mapper.getTargetPath());
                Deque<String> folders = new ArrayDeque<>();
                folders.push(targetRoot);
                while (!folders.isEmpty() && !stopped()) {
                    String folder = folders.pop();
                    I2DtoIterator iterator = targetOperator.listFiles(mapper.getTargetBucket(), folder, false);
                    while (iterator.hasNext() && !stopped()) {
                        I2DtoFileStatus fs = iterator.next();
                        if (fs.getPath().equals(folder)) {
                            continue;
                        }
                        if (fs.isDirectory()) {
                            folders.push(fs.getPath());
                            continue;
                        }
                        // Backslashes are turned into "/" on both sides, so local Windows-style
                        // target paths strip against the root too. For example, root "backup/" and
                        // "backup/a/b.txt" give "a/b.txt"; with source path "data/" the probe is
                        // "data/a/b.txt".
                        String relative = StringUtils.removeStart(fs.getPath().replace("\\", "/"), targetRoot.replace("\\", "/"));
                        String srcPath = mapper.getSrcPath() + sourceName(relative);
                        if (srcOperator.doesObjectExist(mapper.getSrcBucket(), srcPath)) {
                            continue;
                        }
                        // The parent folder is the path minus the file name, prefixed with the
                        // target bucket and ":/". For example, "bk" and "backup/a/b.txt" give
                        // "bk:/backup/a/".
                        String dir = mapper.getTargetBucket() + FILE_PATH_SPLICE + fs.getPath().substring(0, fs.getPath().length() - fs.getName().length());
                        OrphanFile orphanFile = new OrphanFile(rule.getRuleId(), execId, dir, fs.getName());
                        if (deleteDirect) {
                            try {
                                targetOperator.deleteFile(mapper.getTargetBucket(), fs.getPath());
                                orphanFile.setDeleted(ORPHAN_FILE_DELETED);
                            } catch (Exception e) {
                                // A failed delete is only logged; the file is still recorded,
                                // without the deleted mark.
                                logger.error(I2ExceptionUtils.filterExceptionMsg(e, ScanThread.class.getName()));
                            }
                        }
                        orphans.add(orphanFile);
                        count++;
                        // Rows are saved 1000 at a time to keep memory flat on large targets; the
                        // rest is saved after the loops.
                        if (orphans.size() >= 1000) {
                            orphanFileDao.insert(rule.getRuleId(), orphans);
                            orphans = new ArrayList<>();
                        }
                    }
                }
            }
            if (!orphans.isEmpty()) {
                orphanFileDao.insert(rule.getRuleId(), orphans);
            }
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(srcOperator, targetOperator);
        }
        logger.info("{}{} orphan files found", rule.getLogPrefix(), count);
    }
}
