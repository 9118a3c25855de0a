/*
 * Gives the sync engine read access to an FTP server through the StorageOperator calls. The
 * constructor parses the endpoint into host and port once. Every later call opens a fresh
 * logged-in connection with connect, works on the path built by ftpPath and disconnects in a
 * finally block. open is the only call that keeps its connection: it hands the connection to the
 * returned stream, which finishes the transfer and disconnects when closed. The counter and
 * source-file hooks do nothing.
 */
package com.i2.dtov2.storage.operator;

import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.PageListFileRes;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.SyncPathMapper;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.storage.iterator.FtpFileIterator;
import com.i2.dtov2.storage.iterator.I2DtoIterator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operator for an FTP server as a rule's source. As for browsing (BrowseStorage.showFtp), user,
 * password (as stored) and address ("host" or "host:port", port 21 by default) are the config's
 * accesskey, secretkey and endpoint, and paths lie below its remotePath: a rule's source folder,
 * which the engine splits into bucket and path ("/docs/" gives bucket "/docs/" and path ""), is
 * bucket/path there. Each call makes its own connection. Only what the engine asks of a source is
 * supported: listing one folder level with size and modify time (MLSD), a status (MLST) and
 * reading; writing and the other target calls throw UnsupportedOperationException.
 */
public class FtpStorageOperator implements StorageOperator {
    private static final Logger logger = LoggerFactory.getLogger(FtpStorageOperator.class);
    /**
     * Used when the endpoint names no port.
     */
    private static final int FTP_DEFAULT_PORT = 21;
    /**
     * Applied both to opening the connection and as each connection's default socket timeout.
     */
    private static final int FTP_TIMEOUT_MS = 30000;
    private final StorageConfig storageConfig;
    /**
     * Set by init, which the constructor calls, and not changed afterwards.
     */
    private String host;
    private int port;

    public FtpStorageOperator(StorageConfig storageConfig) {
        this.storageConfig = storageConfig;
        this.init(storageConfig);
    }

    @Override
    public void init(StorageConfig storageConfig) {
        String address = storageConfig.getEndpoint();
        host = address;
        port = FTP_DEFAULT_PORT;
        // "host:2121" gives host "host" and port 2121, while "host" keeps port 21. An address with
        // more than one colon, such as an IPv6 literal, or one starting with a colon is kept whole
        // with port 21. A non-numeric port makes Integer.parseInt throw, so the constructor fails.
        int colon = address.lastIndexOf(':');
        if (colon > 0 && address.indexOf(':') == colon) {
            host = address.substring(0, colon);
            port = Integer.parseInt(address.substring(colon + 1));
        }
    }

    /**
     * A logged-in client in passive binary mode.
     */
    private FTPClient connect() throws IOException {
        FTPClient ftp = new FTPClient();
        // Set before connecting so that file names with non-ASCII characters are sent and listed
        // unchanged.
        ftp.setControlEncoding(StandardCharsets.UTF_8.name());
        ftp.setConnectTimeout(FTP_TIMEOUT_MS);
        ftp.setDefaultTimeout(FTP_TIMEOUT_MS);
        ftp.connect(host, port);
        // The greeting's reply code is checked first, and login is tried only after a positive
        // greeting. The reply text is read before disconnecting, and the socket is closed before
        // throwing, so a failed login leaves no connection open.
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())
                || !ftp.login(storageConfig.getAccesskey(), storageConfig.getSecretkey())) {
            String reply = ftp.getReplyString();
            ftp.disconnect();
            throw new IOException("FTP login failed: " + reply);
        }
        // In passive mode the client opens each data connection; binary type keeps file bytes
        // unchanged.
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        return ftp;
    }

    /**
     * bucket/path below the remote path: bucket "/docs/" and path "sub/" give "/docs/sub/", and
     * with remotePath "/home" "/home/docs/sub/".
     */
    private String ftpPath(String bucket, String path) {
        // A null bucket or path counts as "", and the bucket's trailing "/" is dropped so joining
        // never doubles it. For example, bucket null and path "sub/" give "/sub/".
        String dir = StringUtils.removeEnd(StringUtils.defaultString(bucket), "/") + "/" + StringUtils.defaultString(path);
        if (StringUtils.isNotBlank(storageConfig.getRemotePath())) {
            // Both the remote path's trailing "/" and dir's leading "/" are dropped, so "/home/"
            // and "/docs/" give "/home/docs/".
            dir = StringUtils.removeEnd(storageConfig.getRemotePath(), "/") + "/" + StringUtils.removeStart(dir, "/");
        }
        return dir;
    }

    @Override
    public I2DtoIterator listFiles(String bucket, String path, boolean recursion, String marker) throws Exception {
        // path is a folder ("" or ending in "/"). Recursion and marker are not used.
        FTPClient ftp = connect();
        try {
            // The reply code is checked so that a failed listing raises an error instead of being
            // read as an empty folder.
            FTPFile[] files = ftp.mlistDir(ftpPath(bucket, path));
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                throw new IOException("FTP list failed: " + ftp.getReplyString());
            }
            // The iterator receives the whole array, so the connection can be closed before the
            // iterator is walked.
            return new FtpFileIterator(StringUtils.defaultString(path), files);
        } finally {
            // Also runs when listing fails, so no connection outlives the call.
            ftp.disconnect();
        }
    }

    @Override
    public Set<String> listBuckets() {
        // No buckets are reported.
        return new HashSet<>();
    }

    @Override
    public String getStorageUuid() {
        return this.storageConfig.getStoUuid();
    }

    @Override
    public void write(InputStream is, String bucketName, String path, long length, Map<String, String> metadata, RuleStatus ruleStatus, WriteParams writeParams) {
        throw new UnsupportedOperationException();
    }

    @Override
    public OpenRes open(String bucket, String path) throws Exception {
        FTPClient ftp = connect();
        InputStream inputStream = ftp.retrieveFileStream(ftpPath(bucket, path));
        // A null stream means the transfer did not start, so the connection is closed before the
        // error is raised.
        if (inputStream == null) {
            String reply = ftp.getReplyString();
            ftp.disconnect();
            throw new IOException("FTP read failed: " + reply);
        }
        // Closing the stream ends the transfer and the connection. The size is the listed one.
        return new OpenRes(new AutoCloseObjectInputStream(() -> {
            try {
                // This runs only after AutoCloseObjectInputStream has closed the data stream,
                // since completePendingCommand waits for the server's end-of-transfer reply.
                ftp.completePendingCommand();
            } finally {
                // Disconnects even when completing the transfer throws.
                ftp.disconnect();
            }
        }, inputStream), new HashMap<>(), null);
    }

    @Override
    public I2DtoFileStatus getFileStatus(String bucket, String path, boolean getChecksum) {
        // No checksum: FTP gives none without reading the whole file. A missing path gives null.
        try {
            FTPClient ftp = connect();
            try {
                // Asks MLST about the full server path; when there is no such entry the result is
                // null.
                FTPFile file = ftp.mlistFile(ftpPath(bucket, path));
                if (file == null) {
                    return null;
                }
                // The status carries the caller's path, not the server path. A missing timestamp
                // gives a null modify time.
                return file.isDirectory() ? I2DtoIterator.getI2DtoDirStatus(path) : I2DtoIterator.getI2DtoFileStatus(path,
                        file.getTimestamp() == null ? null : file.getTimestamp().getTime(), file.getSize(), null);
            } finally {
                ftp.disconnect();
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    @Override
    public PageListFileRes listObjectByPage(String bucket, String prefix, String marker) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<String> getAllBucket() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteFile(String bucket, String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean doesObjectExist(String bucket, String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int revertFile(String srcBucket, String srcPath, String bucket, String path, StorageOperator srcStorageOperator) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean supportUserMetaData(String destPath) {
        return false;
    }

    @Override
    public String getUserMetaData(String bucket, String filePath, String key) {
        // FTP files carry no user metadata.
        return null;
    }

    @Override
    public void setUserMetaData(String bucket, String filePath, String key, String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getContentType(String bucket, String filePath) {
        return null;
    }

    @Override
    public void createEmptyDir(StorageConfig srcStorage, String srcBucket, String targetBucket, String targetPath) {
        throw new UnsupportedOperationException();
    }

    /**
     * No connection is kept, so nothing is released; counters and the source file are not used.
     */
    @Override
    public void close() {

    }

    @Override
    public void setSrcFileStatus(I2DtoFileStatus srcFileStatus) {

    }

    @Override
    public void setQuestCount(AtomicLong questCount, AtomicLong questFailCount) {

    }

    @Override
    public void increaseQuestCount() {

    }

    @Override
    public void increaseQuestFailCount() {

    }

    @Override
    public I2DtoFileStatus getFileStatusFromLog(String log, SyncPathMapper pathMapper) {
        // No log line is turned into an FTP status; every line gives null.
        return null;
    }

    @Override
    public String getObjectAclString(String bucket, String path) {
        // FTP files carry no ACL.
        return null;
    }

    @Override
    public void setAclByObjectAclString(I2DtoFileStatus fileStatus, String targetPath, String aclString) {
        throw new UnsupportedOperationException();
    }
}
