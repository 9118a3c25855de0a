/*
 * Process-wide pool that lends storage operators keyed by connection settings and takes them back
 * for reuse. A borrow first closes operators idle too long, then reuses the most recently returned
 * one for the key or builds a new one with create. A return clears the borrower's counters and
 * source file and pushes the operator onto its key's idle deque. Both maps are guarded by the
 * pool's own lock. Only operators returned through putStorageOperator are reused.
 */
package com.i2.dtov2.storage.operator;

import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.mode.rule.StorageConfig;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lends storage operators and takes them back. An operator is lent to one borrower at a time (it
 * keeps per-write state and per-rule counters); when none is idle for a storage configuration a new
 * one is made, so a borrower that already holds one may borrow another for the same storage.
 * Operators idle for longer than {@link #IDLE_MILLIS} are closed.
 *
 * <p>Storage types: "localfs"; any type starting with "s3" (e.g. "s3", "s3_emc"); any type starting
 * with "cos"; "obs", "oss", "bos", "azure_blob", "azure_file" and "swift"; "ftp" (as a source only).
 */
public final class StorageOperatorPool {
    private static final Logger logger = LoggerFactory.getLogger(StorageOperatorPool.class);

    public static final String TYPE_S3_PREFIX = "s3";
    public static final String TYPE_COS_PREFIX = "cos";
    public static final String TYPE_OBS = "obs";
    public static final String TYPE_OSS = "oss";
    public static final String TYPE_BOS = "bos";
    public static final String TYPE_AZURE_BLOB = "azure_blob";
    public static final String TYPE_AZURE_FILE = "azure_file";
    public static final String TYPE_SWIFT = "swift";
    public static final String TYPE_FTP = "ftp";

    /**
     * Ten minutes, compared with the time an operator was returned.
     */
    private static final long IDLE_MILLIS = 10 * 60 * 1000L;

    private static final StorageOperatorPool INSTANCE = new StorageOperatorPool();

    /** Idle operators per configuration key, most recently returned first. */
    private final Map<String, Deque<IdleOperator>> idle = new HashMap<>();
    /** Lent operators and the key they were made for. */
    private final Map<StorageOperator, String> lent = new IdentityHashMap<>();

    private StorageOperatorPool() {
    }

    public static StorageOperatorPool getInstance() {
        return INSTANCE;
    }

    public StorageOperator getStorageOperator(StorageConfig storageConfig) {
        // The key is built outside the lock because it only reads the config.
        String key = key(storageConfig);
        synchronized (this) {
            // Expired idle operators are closed only here, when something is borrowed; a pool
            // nobody borrows from keeps them open.
            closeIdle();
            Deque<IdleOperator> operators = idle.get(key);
            if (operators != null && !operators.isEmpty()) {
                // The head of the deque is the most recently returned operator, so older ones sit
                // at the tail and age out first.
                StorageOperator operator = operators.pollFirst().operator;
                lent.put(operator, key);
                return operator;
            }
        }
        // Made outside the lock: some operators connect or authenticate in their constructor.
        StorageOperator operator = create(storageConfig);
        synchronized (this) {
            // Two borrowers of the same key can each build an operator at the same time; both are
            // recorded, and both can later be returned and pooled.
            lent.put(operator, key);
        }
        return operator;
    }

    public void putStorageOperator(StorageOperator... operators) {
        if (operators == null) {
            return;
        }
        for (StorageOperator operator : operators) {
            if (operator == null) {
                continue;
            }
            // The next borrower sets its own counters and source file.
            operator.setQuestCount(null, null);
            operator.setSrcFileStatus(null);
            synchronized (this) {
                // An operator this pool did not lend, or one returned twice, is not in lent and is
                // skipped: it is neither pooled nor closed, though its counters were already
                // cleared.
                String key = lent.remove(operator);
                if (key == null) {
                    continue;
                }
                // The new IdleOperator is stamped with the return time, which closeIdle later
                // checks against IDLE_MILLIS.
                idle.computeIfAbsent(key, k -> new ArrayDeque<>()).addFirst(new IdleOperator(operator));
            }
        }
    }

    private static StorageOperator create(StorageConfig storageConfig) {
        String type = storageConfig.getStorageType();
        // A missing type is rejected here; key has already joined it as the text "null".
        if (type == null) {
            throw new IllegalArgumentException("storage type is missing");
        }
        // The prefix tests come before the switch, so any type beginning with "s3" or "cos" is
        // matched there and never reaches the exact names.
        if (DtoConstant.STORAGE_TYPE_LOCAL.equals(type)) {
            return new LocalStorageOperator(storageConfig);
        } else if (type.startsWith(TYPE_S3_PREFIX)) {
            return new S3OStorageOperator(storageConfig);
        } else if (type.startsWith(TYPE_COS_PREFIX)) {
            return new CosStorageOperator(storageConfig);
        }
        switch (type) {
            case TYPE_OBS:
                return new ObsStorageOperator(storageConfig);
            case TYPE_OSS:
                return new OssStorageOperator(storageConfig);
            case TYPE_BOS:
                return new BosStorageOperator(storageConfig);
            case TYPE_AZURE_BLOB:
                return new AzureBlobStorageOperator(storageConfig);
            case TYPE_AZURE_FILE:
                return new AzureFileStorageOperator(storageConfig);
            case TYPE_SWIFT:
                return new SwiftStorageOperator(storageConfig);
            case TYPE_FTP:
                return new FtpStorageOperator(storageConfig);
            default:
                throw new IllegalArgumentException("unsupported storage type: " + type);
        }
    }

    /**
     * Operators are shared by everything that makes the same connection (for FTP, below the same
     * remote path), whatever the stoUuid.
     */
    private static String key(StorageConfig c) {
        // Fields are joined with a newline, and null fields appear as "null". Configs that differ
        // in any listed field get separate operators; stoUuid is left out.
        return String.join("\n", c.getStorageType(), c.getEndpoint(), c.getAccesskey(), c.getSecretkey(),
                c.getRegion(), c.getSinger(), c.getStyle(), c.getSslVerify(), c.getPartsize(), c.getRemotePath());
    }

    private void closeIdle() {
        long now = System.currentTimeMillis();
        for (Iterator<Deque<IdleOperator>> it = idle.values().iterator(); it.hasNext(); ) {
            Deque<IdleOperator> operators = it.next();
            // Each deque is newest first, so its tail is the oldest entry, and removal stops at
            // the first operator still within the limit. For example, an operator returned eleven
            // minutes ago is closed, while one returned nine minutes ago stays, together with all
            // operators in front of it.
            while (!operators.isEmpty() && now - operators.peekLast().since > IDLE_MILLIS) {
                StorageOperator operator = operators.pollLast().operator;
                try {
                    operator.close();
                } catch (Exception e) {
                    // A failed close is only logged; the operator leaves the pool all the same.
                    logger.warn("closing an idle storage operator failed: {}", e.getMessage());
                }
            }
            // Empty deques are removed, so idle holds only keys that have operators.
            if (operators.isEmpty()) {
                it.remove();
            }
        }
    }

    private static final class IdleOperator {
        private final StorageOperator operator;
        /**
         * Set when the operator is returned, since this object is created in putStorageOperator.
         */
        private final long since = System.currentTimeMillis();

        private IdleOperator(StorageOperator operator) {
            this.operator = operator;
        }
    }
}
