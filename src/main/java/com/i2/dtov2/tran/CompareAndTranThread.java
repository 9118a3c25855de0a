/*
 * Runs one rule's compare-and-transfer phase: it takes source file entries from the in-memory
 * queue, and on a continue or manual retry also from numbered retry files and a cached pending
 * list. Each entry is compared against the target on the compare pool, and entries that differ or
 * are missing go to the transfer pool as TranSubThread tasks. A shared AtomicInteger counts
 * compare and transfer tasks in flight, and run() polls it to zero before retrying. Failed entries
 * gather in a concurrent set that spills to numbered retry files at MAX_RETRY_FILE, guarded by the
 * rule status's read/write lock. After one in-memory retry pass and three rounds over retry files,
 * whatever still fails is recorded as failed, and the pools are shut down.
 */
package com.i2.dtov2.tran;

import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.data.dao.ArchiveRecordDao;
import com.i2.dtov2.data.dao.ExecResultDao;
import com.i2.dtov2.data.meta.MetaUtils;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.RetryFile;
import com.i2.dtov2.mode.ScanResult;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.SyncRule;
import com.i2.dtov2.queue.MemoryQueueManager;
import com.i2.dtov2.queue.QueueManager;
import com.i2.dtov2.scan.ScanUtils;
import com.i2.dtov2.storage.iterator.I2DtoIterator;
import com.i2.dtov2.storage.operator.LocalStorageOperator;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.util.FileUtil;
import com.i2.util.SystemConfig;
import com.i2.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementing DtoConstant lets the rule types, statuses, compare results and flags below be used
 * without qualification; one instance serves one rule run and is driven once through run().
 */
public class CompareAndTranThread implements Runnable, DtoConstant {

    private static final Logger logger = LoggerFactory.getLogger(CompareAndTranThread.class);

    /**
     * Gives a 14-digit local timestamp that buildTargetPath appends to archived targets so that
     * files with the same name do not overwrite each other.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private final BaseRule rule;
    /**
     * Copied from the rule at construction and read by both compare methods; COMPARE_TYPE_NONE
     * checks existence only, SIZE_SMART uses metadata or checksums, and MD5 adds a checksum check
     * after sizes match.
     */
    private final int compareType;
    private final Long execId;
    /**
     * Chooses the extra start-up work in run(): START_FLAG_CONTINUE resumes saved work and
     * START_FLAG_RETRY re-feeds retry files, while START_FLAG_START also gates the bucket-log
     * counting in compareAndTran.
     */
    private final int startFlag;
    private final RuleDbInsertThread dbInserter;
    /**
     * The three pools are created lazily in initPool() at the start of run() and shut down at its
     * end; compare tasks submit to tranPool, and retry tasks submit to both retryPool and
     * tranPool.
     */
    private volatile ThreadPoolExecutor tranPool;
    private volatile ThreadPoolExecutor comparePool;
    private volatile ThreadPoolExecutor retryPool;
    /**
     * Set once in run() before any comparison; when true, both compare methods report NOT_EXISTS
     * without querying the target, and non-sync rules keep it false.
     */
    private boolean targetDirIsEmpty = false;
    /**
     * Set in run() from the needCompare configuration key, where only the value 1 makes it true.
     */
    private boolean needCompare = false;

    public CompareAndTranThread(BaseRule rule, Long execId, int startFlag, RuleDbInsertThread dbInserter) {
        this.rule = rule;
        this.compareType = rule.getCompareType();
        this.execId = execId;
        this.startFlag = startFlag;
        this.dbInserter = dbInserter;
    }

    /**
     * Wraps the stream so that the bytes written next become a single zip entry named fileName;
     * the caller writes the file content and must close the stream to finish the entry.
     */
    protected static ZipOutputStream buildZipOutPutStream(OutputStream outputStream, String fileName, SyncRule rule) throws IOException {
        ZipParameters parameters = new ZipParameters();
        parameters.setFileNameInZip(fileName);

        // Standard encryption forces DEFLATE even when compression is off, so an encrypted target
        // is always compressed as well.
        if (rule.getTargetCompress() > 0 || rule.getTargetEncrypt() == ENCRYPT_STANDARD) {
            // 使用DEFLATE算法压缩数据
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            // 设置压缩级别
            parameters.setCompressionLevel(CompressionLevel.MEDIUM_FAST);
        } else {
            // STORE keeps the bytes uncompressed and only puts them inside the zip container.
            parameters.setCompressionMethod(CompressionMethod.STORE);
        }

        ZipOutputStream zos;
        if (rule.getTargetEncrypt() == ENCRYPT_STANDARD) {
            // 启用AES加密
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            // 设置AES密钥长度，可选的有128、192和256
            parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
            // The password goes to the stream itself as a char array; the AES settings on the
            // parameters do not carry it.
            zos = new ZipOutputStream(outputStream, rule.getEncryptPassTemp().toCharArray());
        } else {
            zos = new ZipOutputStream(outputStream);
        }

        // Opening the entry here means the returned stream is ready to receive file bytes at once.
        zos.putNextEntry(parameters);
        return zos;
    }

    /**
     * Steps run in a fixed order: set the status, prepare the archive table and the configuration,
     * create the pools, probe the target, do any continue or retry work, drain the queue, wait for
     * all tasks, retry or save failures, then shut down and flag completion.
     */
    @Override
    public void run() {
        logger.info("{}Tran thread start", rule.getLogPrefix());

        // Compare-only sync rules report the comparing status, and every other rule reports the
        // mirror status.
        if (rule instanceof SyncRule) {
            if (((SyncRule) rule).getRuleType() == RULE_TYPE_COMPARE_ONLY) {
                rule.getStatus().setStatus(RULE_STATUS_COMPARING);
            } else {
                rule.getStatus().setStatus(RULE_STATUS_MIRROR);
            }
        } else {
            rule.getStatus().setStatus(RULE_STATUS_MIRROR);
        }

        if (rule instanceof SyncRule) {
            // For archiving rules, the table named by the current year is created when missing,
            // before any task can write to it.
            if (((SyncRule) rule).getArchiveFlag() > 0) {
                ArchiveRecordDao archiveRecordDao = ArchiveRecordDao.getInstance();
                if (!archiveRecordDao.checkTableExists(String.valueOf(LocalDateTime.now().getYear()))) {
                    MybatisUtil.initArchiveDB(String.valueOf(LocalDateTime.now().getYear()));
                }
            }
        }

        String needCompareStr = SystemConfig.getInstance().getConfigByKey("needCompare");
        // A value that is not a number makes parseInt throw out of run() before the pools are
        // created.
        if (!needCompareStr.isEmpty()) {
            this.needCompare = Integer.parseInt(needCompareStr) == 1;
        }

        if (!SystemConfig.getInstance().getConfigByKey("archive_name_add_suffix").isEmpty() &&
                rule instanceof SyncRule) {
            ((SyncRule) rule).setArchiveName(Integer.parseInt(SystemConfig.getInstance().getConfigByKey("archive_name_add_suffix")));
        }

        // The pools must exist before continueTran or retryManually submit compare tasks below.
        initPool();

        if (rule instanceof SyncRule) {
            targetDirIsEmpty = checkTargetIsEmpty();
        }
        //操作队列管理器
        QueueManager queueManager = MemoryQueueManager.getInstance();
        // Counts compare tasks and transfer tasks together; it is passed to every TranSubThread,
        // and the wait loop below treats zero as "all work finished".
        AtomicInteger threadCount = new AtomicInteger(0);
        //存最终没有传输成功的文件
        Set<RetryFile> retryFiles = ConcurrentHashMap.newKeySet();

        // Continue and retry both do their extra work first and then fall through to drain the
        // live queue.
        if (startFlag == START_FLAG_CONTINUE) {
            continueTran(threadCount, retryFiles);
        }
        if (startFlag == START_FLAG_RETRY) {
            retryManually(threadCount, retryFiles);
        }

        // Passing a false flag means the loop ends as soon as scanning is complete and the source
        // queue is empty.
        tranFileFromQueue(queueManager, threadCount, retryFiles, new AtomicBoolean(false));

        //等待线程结束
        while (threadCount.get() > 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        // After a user stop, no retries are run; the leftover failures are written under the
        // current suffix so that a later continue can read them back.
        if (rule.getStatus().getStopReason() != STOP_REASON_STOP_BY_USER) {
            automaticRetry(retryFiles, threadCount);
        } else {
            try {
                MetaUtils.writeRetryFile(rule.getRuleId(), rule.getStatus().getRetryFileSuffix(), retryFiles);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        // shutdown() refuses new tasks; by this point both counters have reached zero, so no
        // submitted work is still waiting.
        tranPool.shutdown();
        comparePool.shutdown();
        retryPool.shutdown();

        // Set last so that anything polling this flag sees the transfer finished only after
        // retries and failure recording are done.
        rule.setTranComplete(true);
        logger.info("{}tran thread complete", rule.getLogPrefix());
    }

    /**
     * Polls the rule's source queue and dispatches each entry; the loop keeps running while
     * scanning is active, the queue holds entries, or a feeder thread (addSrcRunning) is still
     * adding.
     */
    private void tranFileFromQueue(QueueManager queueManager, AtomicInteger threadCount, Set<RetryFile> retryFiles, AtomicBoolean addSrcRunning) {
        while (true) {
            if (!rule.isScanComplete() || !queueManager.srcQueueIsEmpty(rule.getRuleId()) || addSrcRunning.get()) {
                //暂停且扫描完成时停止继续传输
                if (rule.getStatus().getStatus() != RULE_STATUS_STOP || !rule.isScanComplete()) {
                    // A null result means the queue is momentarily empty, so the thread sleeps 100
                    // ms and checks the exit conditions again.
                    I2DtoFileStatus dtoFileStatus = queueManager.pollSrc(rule.getRuleId());
                    if (dtoFileStatus != null) {
                        compareOrCreateEmptyDir(dtoFileStatus, threadCount, retryFiles);
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // An interrupt here is only logged, and the loop goes on polling.
                            logger.error(e.getMessage(), e);
                        }
                    }
                } else {
                    break;
                }
            } else {
                break;
            }
        }
    }

    /**
     * Retries the failures gathered during the main pass, first from memory and then in three
     * rounds over the retry files on disk; anything still failing is written to a final file, and
     * every entry in every remaining file is recorded as a failed file.
     */
    private void automaticRetry(Set<RetryFile> retryFiles, AtomicInteger tranThreadCount) {
        // Logs the failure total before the counter is cleared for the retry passes.
        logger.info("{} files need retry", rule.getStatus().getRetryCount().get());
        //重试计数器清零
        rule.getStatus().getRetryCount().set(0L);
        //重试文件增加到一定数量时写到文件
        Set<RetryFile> retryFileTemp = new HashSet<>(200000);
        // Counts retry tasks that have not yet finished, so that executeRetryRunnable can wait for
        // them as well as for the transfers they start.
        AtomicInteger retryThreadCount = new AtomicInteger(0);

        // The first pass works on the in-memory set from the main run, and its log line shows
        // round 1.
        executeRetryRunnable(retryFiles, 1, tranThreadCount, retryThreadCount, retryFileTemp);

        //自动重试文件 3 次
        for (int i = 0; i < 3; i++) {
            // Resets the spill numbering so that retry files written during this round are
            // numbered from 1 again.
            rule.getStatus().setRetryFileSuffix(1);
            int retryRound = i + 1;
            int fileCount = FileUtil.getRetryFileCount(rule.getRuleId());
            // 如果没有重试文件, 则再次重试内存中的文件
            if (fileCount == 0 && retryFileTemp.size() > 0 && i > 0) {
                // The held failures are taken out and retried; those failing again are held again.
                Set<RetryFile> heldFiles = new HashSet<>(retryFileTemp);
                retryFileTemp.clear();
                executeRetryRunnable(heldFiles, retryRound, tranThreadCount, retryThreadCount, retryFileTemp);
            }
            //开始重试
            for (int k = 1; k <= fileCount; k++) {
                try {
                    Set<RetryFile> retryFileSet = MetaUtils.readRetryFile(rule.getRuleId(), k);
                    MetaUtils.cleanupRetryFile(rule.getRuleId(), k);
                    executeRetryRunnable(retryFileSet, retryRound, tranThreadCount, retryThreadCount, retryFileTemp);
                } catch (Exception e) {
                    // A file that cannot be read is logged at info level and skipped, and the
                    // round moves on to the next file.
                    logger.info(e.getMessage(), e);
                }
            }
        }
        //循环结束，重试结束,最后一次重试内存中的文件需要手动写入
        if (retryFileTemp.size() > 0) {
            try {
                int fileCount = FileUtil.getRetryFileCount(rule.getRuleId());
                MetaUtils.writeRetryFile(rule.getRuleId(), fileCount + 1, retryFileTemp);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        // Counted again so that the final file written just above is included.
        int fileCount = FileUtil.getRetryFileCount(rule.getRuleId());

        //记录失败文件
        for (int i = 1; i <= fileCount; i++) {
            try {
                Set<RetryFile> retryFileSet = MetaUtils.readRetryFile(rule.getRuleId(), i);
                retryFileSet.forEach(retryFile -> {
                    // An entry whose comparison never finished has no type, so it is recorded as
                    // UNKNOWN rather than with an empty type.
                    if (retryFile.getScanResult().getType() == null) {
                        retryFile.getScanResult().setType(COMPARE_RESULT_UNKNOWN);
                    }
                    dbInserter.insertFailFile(retryFile.getScanResult());
                    //标记规则有失败文件
                    rule.getStatus().setStopReason(STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
                    rule.getStatus().getFailCount().incrementAndGet();
                });
                // The path follows the retry-file naming; for example, i = 3 gives
                // <metaPath>/<ruleId>/retry/retry_3.dat, which is then loaded into the database as
                // retry records.
                String retryFilePath = Utils.getMetaPath() + File.separator + rule.getRuleId() + File.separator + "retry" + File.separator + String.format("retry_%d.dat", i);
                MetaUtils.insertIntoDb(new File(retryFilePath), rule.getRuleId(), MetaUtils.TYPE_RETRY);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Starts one retry task on retryPool for each entry and then blocks until every retry task and
     * every transfer it started has finished; entries whose retrySuccess flag is still false are
     * then added to retryFileTemp.
     */
    private void executeRetryRunnable(Set<RetryFile> retryFiles, int retryRound, AtomicInteger tranThreadCount, AtomicInteger retryThreadCount, Set<RetryFile> retryFileTemp) {
        retryFiles.stream().forEach(retryFile -> {
            //如果重试文件没有对比结果，则需要先对比
            Runnable retryThread = () -> {
                try {
                    // Entries that failed before their comparison finished are compared now;
                    // clearing the flag keeps a later round from comparing them again.
                    if (retryFile.isNeedCompare()) {
                        int compareResult = getCompareType(retryFile.getSrcFileStatus(), retryFile.getTargetPath());
                        retryFile.getScanResult().setType(compareResult);
                        //设为false避免重复对比
                        retryFile.setNeedCompare(false);
                        // A target that now matches counts as a successful retry, so no transfer
                        // is started.
                        if (compareResult == COMPARE_RESULT_SAME) {
                            //如果对比结果是相同则不需要重试
                            retryFile.setRetrySuccess(true);
                            return;
                        }
                    }

                    logger.info("retry {}, number of retries: {}", retryFile.getSrcFileStatus().getPath(), retryRound);
                    TranSubThread tranSubThread = new TranSubThread(rule, tranThreadCount, retryFile, dbInserter);
                    // 重试，增加了新的传输线程
                    tranThreadCount.incrementAndGet();
                    tranPool.execute(tranSubThread);
                } catch (Exception e) {
                    logger.error(e.getLocalizedMessage(), e);
                } finally {
                    // Released in finally, so an entry whose comparison throws still lets the wait
                    // loop end.
                    retryThreadCount.decrementAndGet();
                }
            };
            // Incremented before submitting for the same reason, and decremented in the task's
            // finally block.
            retryThreadCount.incrementAndGet();
            retryPool.execute(retryThread);
        });
        while (tranThreadCount.get() > 0 || retryThreadCount.get() > 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Entries whose compare threw keep retrySuccess unset and are therefore held for the next
        // round.
        retryFileTemp.addAll(retryFiles.stream().filter(retryFile -> !retryFile.isRetrySuccess()).collect(Collectors.toSet()));
        //超过阈值写入文件
        if (retryFileTemp.size() >= MAX_RETRY_FILE) {
            writeRetryFile(retryFileTemp);
        }
    }

    /**
     * Reloads every retry file and dispatches each entry as a fresh source entry through
     * compareOrCreateEmptyDir; the scan count is first reset to the database total for the rule,
     * and each entry's length is added to totalBytes.
     */
    private void retryManually(AtomicInteger threadCount, Set<RetryFile> retryFiles) {
        try {
            //重新设置文件数量
            rule.getStatus().getScanFileCount().set(ExecResultDao.getInstance().getTotalCount(rule.getRuleId()).intValue());
            int fileCount = FileUtil.getRetryFileCount(rule.getRuleId());
            //读取重试文件，然后删除重试文件
            for (int i = 1; i <= fileCount; i++) {
                // Each file is deleted right after it is read, so entries that fail again land
                // only in the new retry set.
                Set<RetryFile> retryFileSet = MetaUtils.readRetryFile(rule.getRuleId(), i);
                MetaUtils.cleanupRetryFile(rule.getRuleId(), i);
                retryFileSet.forEach(retryFile -> {
                    I2DtoFileStatus srcFileStatus = retryFile.getSrcFileStatus();
                    rule.getStatus().getTotalBytes().addAndGet(srcFileStatus.getLength());
                    compareOrCreateEmptyDir(srcFileStatus, threadCount, retryFiles);
                });
            }
        } catch (IOException e) {
            // An IOException stops the remaining files, and run() goes on to drain the live queue.
            logger.error("Failed to read file list from file");
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Resumes an interrupted run: entries from the previous retry files are dispatched first, then
     * the cached pending list is fed into the queue on a separate thread while this thread drains
     * the queue at the same time.
     */
    private void continueTran(AtomicInteger threadCount, Set<RetryFile> retryFiles) {
        try {
            int fileCount = FileUtil.getRetryFileCount(rule.getRuleId());
            //读取上次重试文件，然后删除重试文件
            for (int i = 1; i <= fileCount; i++) {
                try {
                    Set<RetryFile> retryFileSet = MetaUtils.readRetryFile(rule.getRuleId(), i);
                    MetaUtils.cleanupRetryFile(rule.getRuleId(), i);
                    retryFileSet.forEach(retryFile -> compareOrCreateEmptyDir(retryFile.getSrcFileStatus(), threadCount, retryFiles));
                } catch (Exception e) {
                    // A retry file that cannot be read is logged and skipped, and the next file is
                    // still processed.
                    logger.info(e.getMessage(), e);
                }
            }
            //在读取创建时缓存的待传输文件
            List<I2DtoFileStatus> needTranFileStatuses = MetaUtils.readNeedTranFile(rule.getRuleId());
            MemoryQueueManager queueManager = MemoryQueueManager.getInstance();
            // Set to true before the feeder starts, so that tranFileFromQueue does not exit on an
            // empty queue before the first entry is added.
            AtomicBoolean addSrcRunning = new AtomicBoolean(true);
            Runnable addSrcRunnable = () -> {
                needTranFileStatuses.forEach(i2DtoFileStatus -> queueManager.addSrc(rule.getRuleId(), i2DtoFileStatus));
                // Cleared only after the last entry has been added, which lets the drain loop end
                // once the queue is empty.
                addSrcRunning.set(false);
            };
            Thread addSrcThread = new Thread(addSrcRunnable);
            addSrcThread.start();

            tranFileFromQueue(queueManager, threadCount, retryFiles, addSrcRunning);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Directories are never compared; compare-only rules and archive-and-delete rules ignore them,
     * and all other rules create the directory on the target.
     */
    private void compareOrCreateEmptyDir(I2DtoFileStatus dtoFileStatus, AtomicInteger threadCount, Set<RetryFile> retryFiles) {
        if (dtoFileStatus.isDirectory()) {
            if (rule instanceof SyncRule && (((SyncRule) rule).getRuleType() == RULE_TYPE_COMPARE_ONLY || ((SyncRule) rule).getArchiveType() == ARCHIVE_TYPE_SYNC_ARCHIVE_FILE_AND_DELETE)) {
                return;
            }
            createEmptyDir(dtoFileStatus);
        } else {
            compareAndTran(dtoFileStatus, threadCount, retryFiles);
        }
    }

    /**
     * Submits one compare task for the entry: the task builds the target path and scan result,
     * compares, records the result, and hands a differing or missing file to a TranSubThread on
     * tranPool; any exception turns the entry into a retry entry.
     */
    private void compareAndTran(I2DtoFileStatus dtoFileStatus, AtomicInteger threadCount, Set<RetryFile> retryFiles) {
        //对比文件线程
        Runnable compareSubThread = () -> {
            String targetPath = null;
            ScanResult scanResult = new ScanResult();
            StorageOperator srcOperator = null;
            StorageOperator targetOperator = null;
            try {
                //判断是否暂停
                if (rule.getStatus().getStatus() == RULE_STATUS_STOP) {
                    //把未传输文件写入文件
                    MetaUtils.addTranFileToCache(rule.getRuleId(), dtoFileStatus);
                    return;
                }
                // Both operators are borrowed from the pool and returned in finally, whether the
                // task succeeds or fails.
                targetOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getTargetStorage());
                targetOperator.setQuestCount(rule.getStatus().getQuestCount(), rule.getStatus().getQuestFailCount());
                srcOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getSrcStorage());
                srcOperator.setQuestCount(rule.getStatus().getQuestCount(), rule.getStatus().getQuestFailCount());
                //构造传输路径
                targetPath = buildTargetPath(dtoFileStatus);
                //获取传输文件的相关信息
                getInfoBeforeTran(scanResult, dtoFileStatus, targetPath);
                int compareResult = getCompareType(dtoFileStatus, targetPath);
                scanResult.setType(compareResult);
                // A matching file ends the task here; getCompareType has already counted the skip.
                if (compareResult == COMPARE_RESULT_SAME) {
                    return;
                }
                //设置了桶日志路径时，直接记录对比出的文件数量和大小
                if (StringUtils.isNotBlank(rule.getBucketLogPath()) && startFlag == START_FLAG_START && !rule.getStatus().isFullSynchronization()) {
                    rule.getStatus().getScanFileCount().incrementAndGet();
                    rule.getStatus().getTotalBytes().addAndGet(dtoFileStatus.getLength());
                }
                // Compare-only rules record the comparison result and never transfer.
                if (rule instanceof SyncRule && ((SyncRule) rule).getRuleType() == RULE_TYPE_COMPARE_ONLY) {
                    dbInserter.insertResult(scanResult);
                    return;
                }
                //fileRecord == 1只记录传输失败的文件到数据库，其它结果都记录
                if (rule.getFileRecord() != 1) {
                    dbInserter.insertResult(scanResult);
                }
                // The transfer task receives the shared counter and failure set so that it can
                // report completion and add its own failures.
                Runnable tranSubThread = new TranSubThread(rule, threadCount, dtoFileStatus, targetPath, scanResult, execId, dbInserter, retryFiles);
                // 增加正在运行的传输线程数 (before submitting, so a quick transfer cannot take the
                // count to zero while this compare task still runs)
                threadCount.incrementAndGet();
                // 传输在传输线程池中执行
                tranPool.execute(tranSubThread);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                if (targetPath != null) {
                    // A null result type means the comparison never finished, so the retry will
                    // compare before transferring.
                    RetryFile retryFile = new RetryFile(dtoFileStatus, targetPath, scanResult, execId);
                    if (scanResult.getType() == null) {
                        retryFile.setNeedCompare(true);
                    }
                    // Adds take the read lock so that many compare tasks can add at once, while
                    // writeRetryFile's write lock blocks them during its copy-and-clear.
                    rule.getStatus().getLock().readLock().lock();
                    try {
                        retryFiles.add(retryFile);
                        rule.getStatus().getRetryCount().incrementAndGet();
                    } finally {
                        rule.getStatus().getLock().readLock().unlock();
                    }
                    //超过阈值写入文件
                    if (retryFiles.size() >= MAX_RETRY_FILE) {
                        writeRetryFile(retryFiles);
                    }
                }
            } finally {
                // 减少正在运行的比较线程
                threadCount.decrementAndGet();
                // 将 StorageOperator 放回对象池中
                if (srcOperator != null) {
                    StorageOperatorPool.getInstance().putStorageOperator(srcOperator);
                }
                if (targetOperator != null) {
                    StorageOperatorPool.getInstance().putStorageOperator(targetOperator);
                }
            }
        };
        //提交对比文件线程
        comparePool.execute(compareSubThread);
        // Counts the compare task submitted on the line above; its finally block releases that
        // count.
        threadCount.incrementAndGet();
    }

    /**
     * @return 1 差异
     * 0 相同
     * 2 目标文件不存在
     * 4.源文件为文件夹
     */
    private int getCompareType(I2DtoFileStatus dtoFileStatus, String targetPath) {
        try {
            int type;
            // Encrypted rules use compareEncryptFile, which takes local lengths from dto-size
            // metadata instead of the stored size.
            if (rule.isEncrypt()) {
                type = compareEncryptFile(dtoFileStatus, targetPath);
            } else {
                type = compareFile(dtoFileStatus, targetPath);
            }

            // Only SAME, DIFF and NOT_EXISTS update counters; an EMPTY_DIR result passes through
            // without being counted.
            switch (type) {
                case COMPARE_RESULT_SAME -> {
                    // When a bucket log path is set, matching files are not added to the skip
                    // counters.
                    if (!StringUtils.isNotBlank(rule.getBucketLogPath())) {
                        //记录跳过的文件数量和大小
                        rule.getStatus().getSkipFileCount().incrementAndGet();
                        rule.getStatus().getSkipBytes().addAndGet(dtoFileStatus.getLength());
                    }
                    //桶到桶同步ACL
                    if (rule.getSynchronizeAcl() == SYNCHRONIZE_ACL_ENABLE) {
                        // ACLs are synced only for matching files; an exception thrown here
                        // propagates to the compare task and turns the entry into a retry entry.
                        syncAclByObjectAclString(dtoFileStatus, targetPath);
                    }
                }
                case COMPARE_RESULT_DIFF -> rule.getStatus().getDiffFileCount().incrementAndGet();
                case COMPARE_RESULT_NOT_EXISTS -> rule.getStatus().getMissFileCount().incrementAndGet();
            }
            return type;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Compares a source entry with its target according to compareType and returns a
     * COMPARE_RESULT code; the target operator comes from the entry's path mapper rather than the
     * rule, and it is returned in finally.
     */
    private int compareFile(I2DtoFileStatus srcFileStatus, String targetPath) {
        StorageOperator targetOperator = null;
        try {
            //判断目标是否为空，如果是空的则不需要比较
            if (targetDirIsEmpty) {
                return COMPARE_RESULT_NOT_EXISTS;
            }
            if (srcFileStatus.isDirectory()) {
                return COMPARE_RESULT_EMPTY_DIR;
            }
            targetOperator = StorageOperatorPool.getInstance().getStorageOperator(srcFileStatus.getPathMapper().getTargetStorage());
            targetOperator.setQuestCount(rule.getStatus().getQuestCount(), rule.getStatus().getQuestFailCount());
            // With no compare type, mere existence of the target counts as a match.
            if (compareType == COMPARE_TYPE_NONE) {
                if (targetOperator.doesObjectExist(srcFileStatus.getPathMapper().getTargetBucket(), targetPath)) {
                    return COMPARE_RESULT_SAME;
                }
                return COMPARE_RESULT_NOT_EXISTS;
            }
            //false表示不额外获取文件checksum
            I2DtoFileStatus targetFileStatus = targetOperator.getFileStatus(srcFileStatus.getPathMapper().getTargetBucket(), targetPath, false);
            //目标文件不存在返回2
            int status = COMPARE_RESULT_NOT_EXISTS;
            if (targetFileStatus != null) {
                // SIZE_SMART first checks the target's "smart" user metadata against the source
                // modify time as a string, and the two must be equal text to match.
                if (compareType == COMPARE_TYPE_SIZE_SMART) {
                    String modifyTime = String.valueOf(srcFileStatus.getModifyTime());
                    String userMetaData = targetOperator.getUserMetaData(srcFileStatus.getPathMapper().getTargetBucket(), targetPath, "smart");
                    if (userMetaData != null && modifyTime.equals(userMetaData)) {
                        return COMPARE_RESULT_SAME;
                    } else if ("localfs".equals(srcFileStatus.getPathMapper().getSrcStorage().getStorageType())) {
                        String path = srcFileStatus.getPath();
                        if (System.getProperties().getProperty("os.name").toLowerCase().startsWith("win")) {
                            path = path.replace("/", "\\");
                        }
                        try {
                            FileInputStream fileInputStream = new FileInputStream(path);
                            String md5 = DigestUtils.md5Hex(fileInputStream);
                            fileInputStream.close();
                            if (md5 == null || targetFileStatus.getChecksum() == null) {
                                return COMPARE_RESULT_DIFF;
                            }
                            return md5.equals(targetFileStatus.getChecksum()) ? COMPARE_RESULT_SAME : COMPARE_RESULT_DIFF;
                        } catch (IOException e) {
                            logger.error(e.getLocalizedMessage(), e);
                        }
                    } else {
                        // For other sources, the scanned source checksum is compared with the
                        // target checksum, and a missing value on either side counts as different.
                        String checksum = srcFileStatus.getChecksum();
                        if (checksum == null || targetFileStatus.getChecksum() == null) {
                            return COMPARE_RESULT_DIFF;
                        }
                        return checksum.equals(targetFileStatus.getChecksum()) ? COMPARE_RESULT_SAME : COMPARE_RESULT_DIFF;
                    }
                } else {
                    // Sizes decide first; only equal sizes with the MD5 compare type go on to
                    // compare checksums.
                    status = srcFileStatus.getLength() == targetFileStatus.getLength() ? COMPARE_RESULT_SAME : COMPARE_RESULT_DIFF;
                    if (status == COMPARE_RESULT_SAME && compareType == COMPARE_TYPE_MD5) {
                        // A missing target checksum is filled from dto-etag metadata on a local
                        // target, and failing that, by fetching the status again with the checksum
                        // requested.
                        if (StringUtils.isBlank(targetFileStatus.getChecksum())) {
                            if ("localfs".equals(srcFileStatus.getPathMapper().getTargetStorage().getStorageType())) {
                                String etag = targetOperator.getUserMetaData(srcFileStatus.getPathMapper().getTargetBucket(), targetPath, "dto-etag");
                                if (StringUtils.isNotBlank(etag)) {
                                    targetFileStatus.setChecksum(etag);
                                }
                            }
                            if (StringUtils.isBlank(targetFileStatus.getChecksum())) {
                                //若目标文件的checksum为空,需再获取一次目标文件信息
                                targetFileStatus = targetOperator.getFileStatus(srcFileStatus.getPathMapper().getTargetBucket(), targetPath, true);
                            }
                        }
                        // The source checksum is filled in the same way and stored on the source
                        // entry itself, so later steps reuse it.
                        if (StringUtils.isBlank(srcFileStatus.getChecksum())) {
                            StorageOperator srcOperator = StorageOperatorPool.getInstance().getStorageOperator(srcFileStatus.getPathMapper().getSrcStorage());
                            srcOperator.setQuestCount(rule.getStatus().getQuestCount(), rule.getStatus().getQuestFailCount());
                            if ("localfs".equals(srcFileStatus.getPathMapper().getSrcStorage().getStorageType())) {
                                String etag = srcOperator.getUserMetaData(srcFileStatus.getPathMapper().getSrcBucket(), srcFileStatus.getPath(), "dto-etag");
                                if (StringUtils.isNotBlank(etag)) {
                                    srcFileStatus.setChecksum(etag);
                                }
                            }
                            if (StringUtils.isBlank(srcFileStatus.getChecksum())) {
                                //获取md5值
                                srcFileStatus.setChecksum(srcOperator.getFileStatus(srcFileStatus.getPathMapper().getSrcBucket(), srcFileStatus.getPath(), true).getChecksum());
                            }
                            StorageOperatorPool.getInstance().putStorageOperator(srcOperator);
                        }
                        // Checksums are compared ignoring case, and two null checksums count as
                        // equal, giving SAME.
                        status = StringUtils.equalsIgnoreCase(srcFileStatus.getChecksum(), targetFileStatus.getChecksum()) ? COMPARE_RESULT_SAME : COMPARE_RESULT_DIFF;
                    }
                }

            }

            return status;
        } catch (Exception e) {
            throw e;
        } finally {
            if (targetOperator != null) {
                StorageOperatorPool.getInstance().putStorageOperator(targetOperator);
            }
        }
    }

    /**
     * Works like compareFile for encrypted rules; the main difference is that a local side's
     * length is read from its dto-size metadata, and the MD5 check picks checksum fields according
     * to which side is local.
     */
    private int compareEncryptFile(I2DtoFileStatus srcFileStatus, String targetPath) {
        StorageOperator targetOperator = null;
        StorageOperator srcOperator = null;
        try {
            //判断目标是否为空，如果是空的则不需要比较
            if (targetDirIsEmpty) {
                return COMPARE_RESULT_NOT_EXISTS;
            }
            if (srcFileStatus.isDirectory()) {
                return COMPARE_RESULT_EMPTY_DIR;
            }

            targetOperator = StorageOperatorPool.getInstance().getStorageOperator(srcFileStatus.getPathMapper().getTargetStorage());
            targetOperator.setQuestCount(rule.getStatus().getQuestCount(), rule.getStatus().getQuestFailCount());
            srcOperator = StorageOperatorPool.getInstance().getStorageOperator(srcFileStatus.getPathMapper().getSrcStorage());
            srcOperator.setQuestCount(rule.getStatus().getQuestCount(), rule.getStatus().getQuestFailCount());

            if (compareType == COMPARE_TYPE_NONE) {
                if (targetOperator.doesObjectExist(srcFileStatus.getPathMapper().getTargetBucket(), targetPath)) {
                    return COMPARE_RESULT_SAME;
                }
                return COMPARE_RESULT_NOT_EXISTS;
            }
            //false表示不额外获取文件checksum
            I2DtoFileStatus targetFileStatus = targetOperator.getFileStatus(srcFileStatus.getPathMapper().getTargetBucket(), targetPath, false);
            //目标文件不存在返回2
            int status = COMPARE_RESULT_NOT_EXISTS;
            if (targetFileStatus != null) {

                // A local target's length is replaced by its dto-size value, or by 0 when the
                // metadata is absent, so two sides that both lack it compare as equal in length.
                if (targetOperator instanceof LocalStorageOperator) {
                    String userMetaData = targetOperator.getUserMetaData(srcFileStatus.getPathMapper().getTargetBucket(), targetPath, "dto-size");
                    if (StringUtils.isNotBlank(userMetaData)) {
                        targetFileStatus.setLength(Long.parseLong(userMetaData));
                    } else {
                        targetFileStatus.setLength(0);
                    }
                }
                if ("localfs".equals(srcFileStatus.getPathMapper().getSrcStorage().getStorageType())) {
                    String userMetaData = srcOperator.getUserMetaData(srcFileStatus.getPathMapper().getSrcBucket(), srcFileStatus.getPath(), "dto-size");
                    if (StringUtils.isNotBlank(userMetaData)) {
                        srcFileStatus.setLength(Long.parseLong(userMetaData));
                    } else {
                        srcFileStatus.setLength(0);
                    }
                }
                status = srcFileStatus.getLength() == targetFileStatus.getLength() ? COMPARE_RESULT_SAME : COMPARE_RESULT_DIFF;
                if (status == COMPARE_RESULT_SAME && compareType == COMPARE_TYPE_MD5) {
                    String srcChecksum;
                    String targetChecksum;
                    // A local source uses the MD5 fields, falling back to the target's checksum; a
                    // local target uses its dto-etag metadata; two remote sides compare their
                    // checksums directly.
                    if ("localfs".equals(srcFileStatus.getPathMapper().getSrcStorage().getStorageType())) {
                        srcChecksum = srcFileStatus.getMd5();
                        if (StringUtils.isNotBlank(targetFileStatus.getMd5())) {
                            targetChecksum = targetFileStatus.getMd5();
                        } else {
                            targetChecksum = targetFileStatus.getChecksum();
                        }
                    } else if ("localfs".equals(srcFileStatus.getPathMapper().getTargetStorage().getStorageType())) {
                        srcChecksum = srcFileStatus.getChecksum();
                        targetChecksum = targetOperator.getUserMetaData(srcFileStatus.getPathMapper().getTargetBucket(), targetPath, "dto-etag");
                    } else {
                        srcChecksum = srcFileStatus.getChecksum();
                        targetChecksum = targetFileStatus.getChecksum();
                    }

                    // Compared ignoring case; two null values are equal under StringUtils and give
                    // SAME.
                    status = StringUtils.equalsIgnoreCase(srcChecksum, targetChecksum) ? COMPARE_RESULT_SAME : COMPARE_RESULT_DIFF;
                }

            }

            return status;
        } catch (Exception e) {
            throw e;
        } finally {
            if (srcOperator != null) {
                StorageOperatorPool.getInstance().putStorageOperator(srcOperator);
            }
            if (targetOperator != null) {
                StorageOperatorPool.getInstance().putStorageOperator(targetOperator);
            }
        }
    }

    /**
     * 大小写转换处理
     */
    private String caseHandler(String path) {
        // Any other option value returns the path unchanged.
        if (rule.getTargetNameOption() == TARGET_NAME_TO_UPPER_CASE) {
            return path.toUpperCase();
        } else if (rule.getTargetNameOption() == TARGET_NAME_TO_LOWER_CASE) {
            return path.toLowerCase();
        }
        return path;
    }

    /**
     * Maps a source entry to its target path by stripping the mapper's source prefix and joining
     * the rest to the mapper's target path with exactly one slash; for example, source prefix
     * "/data/", path "/data/a/b.txt" and target "/bak" give "/bak/a/b.txt".
     */
    private String buildTargetPath(I2DtoFileStatus dtoFileStatus) {
        String relativePath = StringUtils.removeStart(dtoFileStatus.getPath(), dtoFileStatus.getPathMapper().getSrcPath());
        String target;
        //源路径就是文件本身时，相对路径为空
        if (dtoFileStatus.getPath().equals(dtoFileStatus.getPathMapper().getSrcPath())) {
            //以'/'结尾或为空并且不是文件夹则表示要使用文件名而不是相对路径
            if ((relativePath.endsWith("/") || StringUtils.isBlank(relativePath)) && !dtoFileStatus.isDirectory()) {
                relativePath = caseHandler(dtoFileStatus.getName());
                if (dtoFileStatus.getPathMapper().getTargetPath().endsWith("/")) {
                    target = dtoFileStatus.getPathMapper().getTargetPath() + relativePath;
                } else {
                    if (StringUtils.isNotBlank(dtoFileStatus.getPathMapper().getTargetPath())) {
                        target = dtoFileStatus.getPathMapper().getTargetPath() + "/" + relativePath;
                    } else {
                        target = relativePath;
                    }
                }
            } else {
                // A directory equal to the source root maps to the empty relative path.
                target = relativePath;
            }
        } else {
            if (dtoFileStatus.getPathMapper().getTargetPath().endsWith("/")) {
                target = dtoFileStatus.getPathMapper().getTargetPath() + relativePath;
            } else {
                if (StringUtils.isNotBlank(dtoFileStatus.getPathMapper().getTargetPath())) {
                    target = dtoFileStatus.getPathMapper().getTargetPath() + "/" + relativePath;
                } else {
                    target = relativePath;
                }
            }
        }

        // Backslashes become forward slashes so that Windows-style paths match the slash handling
        // above.
        target = target.replace("\\", "/");
        if (rule instanceof SyncRule) {
            SyncRule syncRule = (SyncRule) rule;
            //加密和压缩需要更换后缀
            if (syncRule.getTargetEncrypt() == ENCRYPT_STANDARD || syncRule.getTargetCompress() > 0) {
                // For example, "/bak/a/b.txt" becomes "/bak/a/b.txt.dr.zip" when the target is
                // encrypted or compressed.
                target = target + ".dr.zip";
            }
            //归档添加时间戳区分同名文件
            if ((dtoFileStatus.isArchive()) && syncRule.getArchiveName() == ARCHIVE_NAME_ADD_SUFFIX) {
                // The timestamp goes after any zip suffix, giving "b.txt.dr.zip.<yyyyMMddHHmmss>".
                target = target + "." + DATE_TIME_FORMATTER.format(LocalDateTime.now());
            }
        }
        // The case option applies to the whole target, prefix included; with upper case,
        // "/bak/a.txt" becomes "/BAK/A.TXT".
        return caseHandler(target);
    }

    /**
     * Creates the three pools once; all are sized from the rule's transfer thread count, except
     * that compare_thread_count in the configuration overrides the compare pool size, and the
     * third argument passed is 100 times the thread count.
     */
    private synchronized void initPool() {
        //初始化用于传输的线程池
        if (tranPool == null) {
            synchronized (this) {
                if (tranPool == null) {
                    int tranThreadNum = rule.getTranThreadNum();
                    logger.info("TranThreadNum:{}", tranThreadNum);
                    tranPool = com.i2.dtov2.common.Utils.initPool(tranThreadNum, tranThreadNum, tranThreadNum * 100, "tran-pool-" + rule.getRuleId());
                }
            }
        }

        //初始化用于比较的线程池
        if (comparePool == null) {
            synchronized (this) {
                if (comparePool == null) {
                    int cmpThreadNum = rule.getTranThreadNum();
                    if (!SystemConfig.getInstance().getConfigByKey("compare_thread_count").isEmpty()) {
                        cmpThreadNum = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("compare_thread_count"));
                    }
                    comparePool = com.i2.dtov2.common.Utils.initPool(cmpThreadNum, cmpThreadNum, cmpThreadNum * 100, "compare-pool-" + rule.getRuleId());
                }
            }
        }

        //初始化用于重试的线程池
        if (retryPool == null) {
            synchronized (this) {
                if (retryPool == null) {
                    int retryThreadNum = rule.getTranThreadNum();
                    retryPool = com.i2.dtov2.common.Utils.initPool(retryThreadNum, retryThreadNum, retryThreadNum * 100, "retry-pool-" + rule.getRuleId());
                }
            }
        }
    }

    /**
     * Creates a directory entry on the target at the mapped path; failures are only logged and are
     * neither retried nor counted.
     */
    private void createEmptyDir(I2DtoFileStatus srcFileStatus) {
        try {
            StorageOperator targetStorageOperator = StorageOperatorPool.getInstance().getStorageOperator(srcFileStatus.getPathMapper().getTargetStorage());
            targetStorageOperator.setQuestCount(rule.getStatus().getQuestCount(), rule.getStatus().getQuestFailCount());
            targetStorageOperator.createEmptyDir(srcFileStatus.getPathMapper().getSrcStorage(), srcFileStatus.getPathMapper().getSrcBucket(),
                    srcFileStatus.getPathMapper().getTargetBucket(), buildTargetPath(srcFileStatus));

            StorageOperatorPool.getInstance().putStorageOperator(targetStorageOperator);
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    private void getInfoBeforeTran(ScanResult scanResult, I2DtoFileStatus srcFileStatus, String targetPath) {
        // Removing the name from the end leaves the directory with its trailing slash, so
        // "/data/a/b/c.txt" becomes "/data/a/b/".
        String srcDir = StringUtils.removeEnd(srcFileStatus.getPath(), srcFileStatus.getName());
        //非本地存储要加上桶名前缀
        if ("localfs".equals(srcFileStatus.getPathMapper().getSrcStorage().getStorageType())) {
            // File times are loaded only when fileRecord is 1 or the file is being archived.
            if (rule.getFileRecord() == 1 || srcFileStatus.isArchive()) {
                ScanUtils.getFileTimes(srcFileStatus);
            }
        } else {
            srcDir = srcFileStatus.getPathMapper().getSrcBucket() + ":/" + srcDir;
        }
        // The target directory is the file's target path up to its last slash: "/bak/b/c.txt"
        // gives "/bak/b/". For a remote side, "bucket:/" is put in front.
        String targetDir = targetPath.substring(0, targetPath.lastIndexOf("/") + 1);

        if ("localfs".equals(srcFileStatus.getPathMapper().getTargetStorage().getStorageType())) {
            // With fileRecord 1 and a local target, the target file's status is fetched and its
            // times are loaded when the file exists.
            if (rule.getFileRecord() == 1) {
                StorageOperator targetOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getTargetStorage());
                targetOperator.setQuestCount(rule.getStatus().getQuestCount(), rule.getStatus().getQuestFailCount());
                I2DtoFileStatus targetFileStatus = targetOperator.getFileStatus(srcFileStatus.getPathMapper().getTargetBucket(), targetPath, false);
                StorageOperatorPool.getInstance().putStorageOperator(targetOperator);
                if (targetFileStatus != null) {
                    // 获取目标文件的时间信息
                    ScanUtils.getFileTimes(targetFileStatus);
                }
            }
        } else {
            targetDir = srcFileStatus.getPathMapper().getTargetBucket() + ":/" + targetDir;
        }
        scanResult.setExecId(execId);
        scanResult.setSrcDir(srcDir);
        scanResult.setDestDir(targetDir);
        scanResult.setFileName(srcFileStatus.getName());

        // Source size and modify time are recorded only in the failure-only record mode.
        if (rule.getFileRecord() == 1) {
            scanResult.setSrcSize(srcFileStatus.getLength());
            scanResult.setSrcModifyTime(srcFileStatus.getModifyTime());
        }
    }

    /**
     * Replaces the rule's error list: the old file is always removed, and a new one is written
     * only for a non-empty set.
     */
    private void writeErrorFile(Set<I2DtoFileStatus> errorSet) {
        MetaUtils.cleanupErrorMetaFile(rule.getRuleId());
        if (!errorSet.isEmpty()) {
            try {
                MetaUtils.writeErrorFile(rule.getRuleId(), errorSet);
            } catch (IOException e) {
                logger.error(e.getLocalizedMessage(), e);
                logger.error("Failed to create error file list");
            }
        }
    }

    /**
     * 判断目标路径文件夹是否是空的
     *
     * @return true 是
     * false 否
     */
    private boolean checkTargetIsEmpty() {
        // Returns true only when listing every destination finds no entry; an empty destination
        // list also gives true, and any exception gives false, so comparisons still query the
        // target.
        StorageOperator targetOperator = null;
        try {
            targetOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getTargetStorage());
            for (String targetPath : rule.getDest()) {
                String bucket;
                String path;
                if ("localfs".equals(rule.getTargetStorage().getStorageType())) {
                    // Local destinations are listed under the fixed LOCAL_BUCKET name with the
                    // path as given.
                    bucket = "LOCAL_BUCKET";
                    path = targetPath;
                } else {
                    // Remote destinations are split at the last ":/"; for example, "b1:/x/y" gives
                    // bucket "b1" and path "x/y".
                    bucket = targetPath.substring(0, targetPath.lastIndexOf(":/"));
                    path = targetPath.substring(targetPath.lastIndexOf(":/") + 2);
                }
                I2DtoIterator i2DtoIterator = targetOperator.listFiles(bucket, path, false);
                if (i2DtoIterator.hasNext()) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (targetOperator != null) {
                StorageOperatorPool.getInstance().putStorageOperator(targetOperator);
            }
        }
        return false;
    }

    /**
     * Copies the source object's ACL string to the target when it is non-blank and differs from
     * the target's; both operators are returned together in finally.
     */
    private void syncAclByObjectAclString(I2DtoFileStatus srcFileStatus, String targetPath) {
        StorageOperator srcStorageOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getSrcStorage());
        StorageOperator targetStorageOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getTargetStorage());
        try {
            String srcPath = srcFileStatus.getPath();
            String srcAclString = srcStorageOperator.getObjectAclString(srcFileStatus.getPathMapper().getSrcBucket(), srcPath);
            String targetAclString = targetStorageOperator.getObjectAclString(srcFileStatus.getPathMapper().getTargetBucket(), targetPath);
            if (StringUtils.isNotBlank(srcAclString) && !srcAclString.equals(targetAclString)) {
                targetStorageOperator.setAclByObjectAclString(srcFileStatus, targetPath, srcAclString);
            }
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(srcStorageOperator, targetStorageOperator);
        }
    }

    /**
     * Spills the failure set to the current numbered retry file and then advances the suffix, so
     * that the next spill goes to a new file.
     */
    private void writeRetryFile(Set<RetryFile> retryFiles) {
        rule.getStatus().getLock().writeLock().lock();
        try {
            // Checked again under the write lock because another thread may already have spilled
            // and cleared the set while this one waited.
            if (retryFiles.size() >= MAX_RETRY_FILE) {
                List<RetryFile> list = new ArrayList<>(retryFiles.size());
                // The file is written from a copy of the set, and the set is cleared only once it
                // is written, so a failed write keeps the entries. The write lock holds off adds
                // until the set is emptied.
                Collections.addAll(list, retryFiles.toArray(new RetryFile[0]));
                MetaUtils.writeRetryFile(rule.getRuleId(), rule.getStatus().getRetryFileSuffix(), list);
                retryFiles.clear();
                rule.getStatus().setRetryFileSuffix(rule.getStatus().getRetryFileSuffix() + 1);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            rule.getStatus().getLock().writeLock().unlock();
        }
    }
}
