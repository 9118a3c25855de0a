/*
 * Persists a rule's interrupted-transfer, retry and error lists as chunked files on disk, and
 * mirrors the transfer and retry lists into the meta table through MetaDao. Every writer calls
 * appendChunk, which adds one length-prefixed chunk per call, and every reader calls readChunks,
 * which collects the elements of all chunks up to end of file. TRAN_CACHE is shared across threads
 * and emptied for a rule each time writeNeedTranFile writes that rule's tran.dat. The cleanup
 * methods delete the local file and, for the transfer and retry kinds, the matching table row.
 */
package com.i2.dtov2.data.meta;

import com.i2.dtov2.data.dao.MetaDao;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.RetryFile;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.Utils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A rule's meta files under &lt;data&gt;/meta/&lt;ruleId&gt;/: tran.dat (files still to transfer when
 * the rule was stopped), retry/retry_&lt;n&gt;.dat (files to try again) and error.dat (files in
 * error). A file is a sequence of chunks, each an int length followed by a gzip-serialized list,
 * so that appending to a file, or joining two files, gives a valid file. tran.dat and the retry
 * files are also copied to the meta table (types 2 and 3; all retry files of a rule go into one
 * row) so that another node can restore them.
 */
public class MetaUtils {
    private static final Logger logger = LoggerFactory.getLogger(MetaUtils.class);
    /**
     * Type keys under which insertIntoDb stores, and the cleanup methods delete, a rule's row in
     * the meta table; error.dat has no type and never reaches the table.
     */
    public static final int TYPE_TRAN = 2;
    public static final int TYPE_RETRY = 3;
    private static final String TRAN_FILE = "tran.dat";
    private static final String ERROR_FILE = "error.dat";

    /** Files met while the rule was stopped, written to tran.dat with the queue at the end of the run. */
    private static final Map<String, Queue<I2DtoFileStatus>> TRAN_CACHE = new ConcurrentHashMap<>();

    /**
     * Only static helpers; no instances are made.
     */
    private MetaUtils() {
    }

    /** 2 (continue) when the rule was stopped with files still to transfer, else 1 (start). */
    public static int getStartFlag(String ruleId) {
        File tranFile = new File(getRuleMetaPath(ruleId), TRAN_FILE);
        // A missing file has length 0, so a rule with no tran.dat starts fresh. Any write leaves
        // at least the 4-byte length header, so even a written empty list counts as continue.
        return tranFile.length() > 0 ? 2 : 1;
    }

    public static String getRetryFilePath(String ruleId) {
        return getRuleMetaPath(ruleId) + File.separator + "retry";
    }

    public static void cleanupAllRetryFile(String ruleId) {
        // Removes the whole retry directory, every retry_<n>.dat in it, and the rule's single
        // retry row; deleteQuietly ignores a missing path.
        FileUtils.deleteQuietly(new File(getRetryFilePath(ruleId)));
        MetaDao.getInstance().deleteValue(ruleId, TYPE_RETRY);
    }

    public static void cleanupRetryFile(String ruleId, int n) {
        // Only file n is deleted locally, but the rule's retry row holds all retry files joined
        // together, so the whole row is removed.
        FileUtils.deleteQuietly(retryFile(ruleId, n));
        MetaDao.getInstance().deleteValue(ruleId, TYPE_RETRY);
    }

    public static void cleanupTranMetaFile(String ruleId) {
        FileUtils.deleteQuietly(new File(getRuleMetaPath(ruleId), TRAN_FILE));
        MetaDao.getInstance().deleteValue(ruleId, TYPE_TRAN);
    }

    public static void cleanupErrorMetaFile(String ruleId) {
        FileUtils.deleteQuietly(new File(getRuleMetaPath(ruleId), ERROR_FILE));
    }

    /** Keeps a file not transferred because the rule stopped, for the next writeNeedTranFile. */
    public static void addTranFileToCache(String ruleId, I2DtoFileStatus fileStatus) {
        // computeIfAbsent on the ConcurrentHashMap makes one queue per rule atomically, so
        // concurrent adds for the same rule share one queue.
        TRAN_CACHE.computeIfAbsent(ruleId, id -> new ConcurrentLinkedQueue<>()).add(fileStatus);
    }

    /** Writes the files still to transfer (these and the cached ones) to tran.dat and the meta table. */
    public static void writeNeedTranFile(String ruleId, Collection<I2DtoFileStatus> fileStatuses) throws IOException {
        ArrayList<I2DtoFileStatus> list = new ArrayList<>(fileStatuses);
        // remove detaches the rule's queue, so the cache is empty for this rule afterwards; the
        // cached files go after the given ones in the same chunk.
        Queue<I2DtoFileStatus> cached = TRAN_CACHE.remove(ruleId);
        if (cached != null) {
            list.addAll(cached);
        }
        File file = new File(getRuleMetaPath(ruleId), TRAN_FILE);
        // Appends rather than overwrites: tran.dat keeps earlier chunks until cleanupTranMetaFile,
        // and readNeedTranFile returns all of them in write order.
        appendChunk(file, list);
        // With TYPE_TRAN the row is replaced by the whole file, so the table holds every chunk
        // that is on disk.
        insertIntoDb(file, ruleId, TYPE_TRAN);
    }

    public static List<I2DtoFileStatus> readNeedTranFile(String ruleId) throws IOException {
        List<I2DtoFileStatus> list = new ArrayList<>();
        // A missing file leaves the list empty.
        readChunks(new File(getRuleMetaPath(ruleId), TRAN_FILE), list);
        return list;
    }

    public static void writeRetryFile(String ruleId, int suffix, Collection<RetryFile> retryFiles) throws IOException {
        // Writes only the local file; the table gets it when insertIntoDb is called with type 3.
        appendChunk(retryFile(ruleId, suffix), new ArrayList<>(retryFiles));
    }

    public static Set<RetryFile> readRetryFile(String ruleId, int n) throws IOException {
        // The HashSet keeps one of any RetryFile entries that are equal by RetryFile's equals,
        // even across chunks.
        Set<RetryFile> set = new HashSet<>();
        readChunks(retryFile(ruleId, n), set);
        return set;
    }

    public static void writeErrorFile(String ruleId, Set<I2DtoFileStatus> errorSet) throws IOException {
        // Local only: error.dat is never copied to the meta table.
        appendChunk(new File(getRuleMetaPath(ruleId), ERROR_FILE), new ArrayList<>(errorSet));
    }

    /**
     * Copies the file into the meta table as Base64: it replaces the rule's value of the type, except
     * for retry files (type 3), which are appended to it.
     */
    public static void insertIntoDb(File file, String ruleId, int type) throws IOException {
        // A missing file, or a directory, leaves the table untouched.
        if (!file.isFile()) {
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (type == TYPE_RETRY) {
            String old = MetaDao.getInstance().selectValueByType(ruleId, type);
            if (old != null) {
                // A stored value is itself a chunk sequence, so its decoded bytes followed by the
                // file's bytes form one longer valid sequence: a 100-byte stored value and a
                // 40-byte file are saved as 140 bytes and read back as the old chunks, then the
                // new ones.
                bytes = ArrayUtils.addAll(Base64.getDecoder().decode(old), bytes);
            }
        }
        MetaDao.getInstance().saveValue(ruleId, type, Base64.getEncoder().encodeToString(bytes));
    }

    private static String getRuleMetaPath(String ruleId) {
        // The rule id is appended straight to getMetaPath's result, with no separator added here.
        return Utils.getMetaPath() + ruleId;
    }

    private static File retryFile(String ruleId, int n) {
        // For n = 3 this gives retry/retry_3.dat under the rule directory.
        return new File(getRetryFilePath(ruleId), String.format("retry_%d.dat", n));
    }

    private static void appendChunk(File file, ArrayList<?> list) throws IOException {
        // Creates the rule directory on first write; if that fails, the FileOutputStream below
        // throws instead.
        file.getParentFile().mkdirs();
        byte[] bytes = Utils.zipObject(list);
        // Append mode adds this chunk after the existing ones; writeInt stores the byte count
        // big-endian so readChunks knows how much zipped data follows.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file, true))) {
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void readChunks(File file, Collection<T> into) throws IOException {
        // Missing file: into is left as it was.
        if (!file.isFile()) {
            return;
        }
        try (InputStream is = Files.newInputStream(file.toPath()); DataInputStream in = new DataInputStream(is)) {
            while (true) {
                int length;
                try {
                    length = in.readInt();
                } catch (EOFException e) {
                    // End of file at a chunk boundary is the normal end; end of file inside a
                    // chunk comes from readFully instead and propagates as EOFException.
                    return;
                }
                byte[] bytes = new byte[length];
                in.readFully(bytes);
                // The unchecked cast trusts the file to hold the element type the caller collects
                // into.
                into.addAll((Collection<T>) Utils.unzipObject(bytes));
            }
        } catch (ClassNotFoundException e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, MetaUtils.class.getName()));
            // Wrapped so that callers only have IOException to handle.
            throw new IOException(e);
        }
    }
}
