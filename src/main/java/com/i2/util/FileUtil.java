/*
 * File and archive helpers: checksums, copies, zip packing and unpacking, stream-to-disk writes,
 * user-defined file attributes and a storage settings lookup. Single-file ".dr.zip" archives are
 * built and unpacked with zip4j inside a working directory derived from the current thread's id,
 * so makeCompressThreadDir or makeUnCompressThreadDir, then compressFile or the four-argument
 * uncompressFile, then the matching delete call must all run on one thread. The zipCompress
 * overloads and zipDecompress use java.util.zip and share the recursive compress helper. Both
 * writeToLocal overloads copy a stream to disk, stop early on a user stop or a vanished target
 * directory, and then compare the byte count with the expected size.
 */
package com.i2.util;

import com.i2.dto.dao.AppDBDataSourceFactory;
import com.i2.dto.model.CompressFile;
import com.i2.dto.model.DtoFile;
import com.i2.dto.security.RandomTools;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.common.exception.AntiTamperException;
import com.i2.dtov2.data.meta.MetaUtils;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.rule.StorageConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.NoSuchPaddingException;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileUtil {

    /**
     * Leading-zero padding for getFileMD5, which needs at most 31 of these characters.
     */
    private static final String ZERO_STR = "00000000000000000000000000000000";

    private static final Logger logger = LogManager.getLogger(FileUtil.class.getName());

    /**
     * get CRC 32
     */
    public static String getCRC32(String fileUri) throws Exception {
        CRC32 crc = new CRC32();
        try (InputStream inputStream = new BufferedInputStream(Files.newInputStream(Paths.get(fileUri)))) {
            byte[] bytes = new byte[4096];
            int cnt;
            while ((cnt = inputStream.read(bytes)) != -1) {
                crc.update(bytes, 0, cnt);
            }
            return Long.toHexString(crc.getValue()).toUpperCase();
        }
    }

    /**
     * Gets the MD5 checksum of the file
     */
    public static String getFileMD5(String fileUri) throws Exception {
        try (InputStream inputStream = new BufferedInputStream(Files.newInputStream(Paths.get(fileUri)))) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = new byte[16384];
            int cnt;
            while ((cnt = inputStream.read(bytes)) != -1) {
                digest.update(bytes, 0, cnt);
            }
            // The digest is read as a positive BigInteger, so leading zero nibbles are lost in
            // toString(16). A digest that starts with byte 0x0a gives 31 characters, and the
            // substring below puts back exactly one "0".
            BigInteger bigInt = new BigInteger(1, digest.digest());
            String md5 = bigInt.toString(16);
            if (md5.length() == 32) {
                return md5;
            }
            return ZERO_STR.substring(0, 32 - md5.length()) + md5;
        }
    }

    /**
     * Copies a file through FileChannel.transferTo and creates missing parent directories first.
     * The destination path must contain File.separator; if it does not, lastIndexOf returns -1 and
     * substring throws StringIndexOutOfBoundsException before anything is opened.
     */
    public static boolean copyFile(String srcFile, String destFile) throws IOException {
        File destDir = new File(destFile.substring(0, destFile.lastIndexOf(File.separator)));
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        /* Create channel on the source */
        try (FileInputStream srcStream = new FileInputStream(srcFile);
                FileOutputStream destStream = new FileOutputStream(destFile);
                FileChannel srcChannel = srcStream.getChannel();
                FileChannel destChannel = destStream.getChannel()) {

            // Copy file contents from source to destination; one transferTo may move fewer bytes
            long size = srcChannel.size();
            // Each call returns the bytes it actually moved, and the position advances by that
            // amount until it reaches the size taken at the start. An empty source skips the loop
            // and leaves an empty destination file.
            for (long position = 0; position < size; ) {
                position += srcChannel.transferTo(position, size - position, destChannel);
            }
            return true;
        }
    }

    /**
     * Copies the stream into a new or truncated file in 64 KB blocks. The same separator rule as
     * the path overload applies. The caller's stream is read to its end but not closed here, so
     * the caller still owns it.
     */
    public static boolean copyFile(InputStream inputStream, String destFile) throws IOException {

        File destDir = new File(destFile.substring(0, destFile.lastIndexOf(File.separator)));
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        try (FileOutputStream outputStream = new FileOutputStream(destFile)) {
            int len;
            byte[] buff = new byte[1024 * 64];
            do {
                len = inputStream.read(buff);
                // A read that returns 0 writes nothing and the loop keeps going. Only -1 ends it.
                if (len > 0) {
                    outputStream.write(buff, 0, len);
                }
            } while (len != -1);
        }
        return true;
    }

    /**
     * FileUtils.forceDelete also removes directories recursively and throws instead of returning
     * false, so the result is true whenever this returns at all.
     */
    public static boolean deleteFile(String destFile) throws IOException {
        File theFile = new File(destFile);
        FileUtils.forceDelete(theFile);
        return true;
    }

    public static boolean makeCompressThreadDir() {
        return makeCompressThreadDirInternal(true);
    }

    public static boolean delCompressThreadDir() {
        return delCompressThreadDirInternal(true);
    }

    public static boolean makeUnCompressThreadDir() {
        return makeCompressThreadDirInternal(false);
    }

    public static boolean delUnCompressThreadDir() {
        return delCompressThreadDirInternal(false);
    }

    /**
     * Resolves a name inside the current thread's unpacking directory, so it must be called on the
     * thread that will do the unpacking.
     */
    public static String getUncompressFilePath(String filename) {
        return getUncompressThreadPath() + File.separator + filename;
    }

    public static boolean isCompressedFileById(String filename) {
        return filename.endsWith(".dr.zip");
    }

    /**
     * Expects the ".dr.zip" suffix to be present. Check with isCompressedFileById first, because
     * lastIndexOf returns -1 otherwise and substring throws.
     */
    public static String getOriginalFilename(String compressedFilename) {
        return compressedFilename.substring(0,
                compressedFilename.lastIndexOf(".dr.zip"));
    }

    public static String getCompressedFilename(String originalName) {
        return originalName + ".dr.zip";
    }

    /**
     * Packs the single file at dtoFile.getFullPath(dirPath) into "<filename>.dr.zip" in this
     * thread's packing directory. compress > 0 selects DEFLATE at normal level, and anything else
     * stores the file uncompressed. A non-empty password turns on AES-256 encryption. Returns the
     * directory together with a new DtoFile whose name and destination path point at the archive.
     */
    public static CompressFile compressFile(String dirPath,
            DtoFile dtoFile,
            int compress,
            String password) throws Exception {
        String threadPath = getCompressThreadPath();
        String compressFilename = dtoFile.getFilename() + ".dr.zip";
        File tempFile = new File(threadPath + File.separator + compressFilename);

        try (ZipFile zipFile = new ZipFile(tempFile)) {
            ZipParameters parameters = new ZipParameters();
            if (compress > 0) {
                parameters.setCompressionMethod(CompressionMethod.DEFLATE);
                parameters.setCompressionLevel(CompressionLevel.NORMAL);
            } else {
                parameters.setCompressionMethod(CompressionMethod.STORE);
            }

            if (password != null && !password.isEmpty()) {
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(EncryptionMethod.AES);
                parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                zipFile.setPassword(password.toCharArray());
            }
            zipFile.addFile(new File(dtoFile.getFullPath(dirPath)), parameters);

            DtoFile myDtoFile = new DtoFile(dtoFile);
            myDtoFile.setFilename(compressFilename);
            // The destination path is cut at the last occurrence of dtoFile.getAfterName() and the
            // archive name is appended. With dstPath "/out/r.txt", getAfterName "r.txt" and
            // getFilename "r.txt", the new value is "/out/r.txt.dr.zip". If getAfterName does not
            // occur in dstPath, lastIndexOf returns -1 and substring throws.
            myDtoFile.setDstPath(myDtoFile.getDstPath().substring(0,
                    myDtoFile.getDstPath().lastIndexOf(dtoFile.getAfterName())) + compressFilename);

            return new CompressFile(threadPath, myDtoFile);
        }
    }

    /**
     * Extracts the entry named filename into the directory part of toFile and reports success by
     * checking whether toFile exists afterwards. For an encrypted archive the password must be
     * non-null, or toCharArray throws NullPointerException.
     */
    public static boolean uncompressFile(String encryptedFile,
            String filename,
            String toFile,
            String password) throws Exception {
        try (ZipFile zFile = new ZipFile(encryptedFile)) {
            if (!zFile.isValidZipFile()) {
                throw new ZipException("Invalid compressed file");
            }

            if (zFile.isEncrypted()) {
                zFile.setPassword(password.toCharArray());
            }

            // Drops the file name and the separator in front of it. For toFile "/d/down7/a.txt"
            // and filename "a.txt", the index is 9, and substring(0, 8) gives "/d/down7".
            String destDir = toFile.substring(0,
                    toFile.lastIndexOf(filename) - 1);

            zFile.extractFile(filename, destDir);
            return new File(toFile).exists();
        }
    }

    /**
     * Makes sure the shared compress root exists through Utils.createCompressDir, then creates
     * this thread's "up" or "down" directory. An existing directory returns true at once. A new
     * one gets the permissions from Utils.getPermissions750, and the result of mkdirs is returned.
     * Any IOException gives false.
     */
    private static boolean makeCompressThreadDirInternal(boolean compress) {
        try {
            Utils.createCompressDir();

            String threadPath = getCompressThreadPath();
            if (!compress) {
                threadPath = getUncompressThreadPath();
            }

            File threadDir = new File(threadPath);

            if (threadDir.exists() && threadDir.isDirectory()) {
                return true;
            }
            boolean mkdirs = threadDir.mkdirs();
            Utils.setFilePermission(threadDir,
                    Utils.getPermissions750());
            return mkdirs;
        } catch (IOException e) {
            I2ExceptionUtils.filterExceptionMsg(e, FileUtil.class.getName());
            return false;
        }
    }

    /**
     * Removes this thread's "up" or "down" directory and everything in it. An IOException is
     * reported only as false.
     */
    private static boolean delCompressThreadDirInternal(boolean compress) {
        try {
            File threadDir = new File(getCompressThreadPath());

            if (!compress) {
                threadDir = new File(getUncompressThreadPath());
            }

            FileUtils.deleteDirectory(threadDir);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Working directory for packing: the install path directly followed by "compress", a separator
     * and "up" plus the thread id, for example "...compress/up42" for thread 42. Java may reuse
     * the id of a finished thread, so a later thread can land in the same directory.
     */
    private static String getCompressThreadPath() {
        long threadId = Thread.currentThread().getId();
        return Utils.getInstallPath()
                + "compress"
                + File.separator
                + "up"
                + threadId;
    }

    /**
     * Same layout as getCompressThreadPath, but with "down" for unpacking.
     */
    private static String getUncompressThreadPath() {
        long threadId = Thread.currentThread().getId();
        return Utils.getInstallPath()
                + "compress"
                + File.separator
                + "down"
                + threadId;
    }

    /**
     * Extracts every entry into destDir. All failures, including an invalid archive, are only
     * logged, so the caller gets no sign that extraction failed.
     */
    public static void uncompressFile(String zipStr, String destDir) {
        try (ZipFile zFile = new ZipFile(zipStr)) {
            if (!zFile.isValidZipFile()) {
                throw new ZipException("Invalid compressed file");
            }
            zFile.extractAll(destDir);
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, AppDBDataSourceFactory.class.getName()));
        }
    }

    /**
     * Zips the contents of a directory, each named relative to it, without an entry for the
     * directory itself. Returns false if filePath cannot be listed, for example when it is not a
     * directory. An empty directory gives an empty archive and true.
     */
    public static boolean zipCompress(String zipFileName, String filePath) throws Exception {
        File parentFile = new File(filePath);
        File[] files = parentFile.listFiles();
        if (files == null) {
            return false;
        }
        try (FileOutputStream fileOut = new FileOutputStream(zipFileName);
                ZipOutputStream zipOut = new ZipOutputStream(fileOut)) {
            for (File file : files) {
                compress(zipOut, file, file.getName());
            }
        }
        return true;
    }

    /**
     * Each map key is a directory whose contents are added, and each non-blank value is used as a
     * name prefix joined with File.separator. If any key cannot be listed, the method returns
     * false at once, and the finally block closes the archive with whatever entries were already
     * written.
     */
    public static boolean zipCompress(String zipFileName, Map<String, String> filePathMap) throws Exception {
        FileOutputStream fileOut = null;
        ZipOutputStream zipOut = null;
        try {
            Iterator<Map.Entry<String, String>> iterator = filePathMap.entrySet().iterator();
            fileOut = new FileOutputStream(zipFileName);
            zipOut = new ZipOutputStream(fileOut);
            while (iterator.hasNext()) {
                Map.Entry<String, String> filePathEntry = iterator.next();
                String filePath = filePathEntry.getKey();
                File parentFile = new File(filePath);
                File[] files = parentFile.listFiles();
                if (files == null) {
                    return false;
                }
                for (File file : files) {
                    if (StringUtils.isNotBlank(filePathEntry.getValue())) {
                        compress(zipOut, file, filePathEntry.getValue() + File.separator + file.getName());
                    } else {
                        compress(zipOut, file, file.getName());
                    }
                }
            }
            return true;
        } finally {
            if (zipOut != null) {
                zipOut.close();
            }
            if (fileOut != null) {
                fileOut.close();
            }
        }
    }

    /**
     * Adds each listed file or directory under its own name. A null list returns false before any
     * archive file is created.
     */
    public static boolean zipCompress(String zipFileName, List<File> files) throws Exception {
        if (null == files) {
            return false;
        }
        try (FileOutputStream fileOut = new FileOutputStream(zipFileName);
                ZipOutputStream zipOut = new ZipOutputStream(fileOut)) {
            for (File file : files) {
                compress(zipOut, file, file.getName());
            }
        }
        return true;
    }

    /**
     * Adds a file, or a directory recursively, under fileName, and builds nested names with "/".
     * Only an empty directory gets its own "name/" entry, which is how it survives in the archive;
     * non-empty ones are represented by their children. A directory that cannot be listed is
     * skipped without an error.
     */
    private static void compress(ZipOutputStream out, File file, String fileName) throws Exception {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                return;
            }
            if (files.length == 0) {
                out.putNextEntry(new ZipEntry(fileName + "/"));
            }
            for (File f : files) {
                compress(out, f, fileName + "/" + f.getName());
            }
        } else {
            // existing zip archives are not packed again
            if (file.getName().endsWith(".zip")) {
                // The skip applies at every depth, so a ".zip" inside a nested folder is left out
                // as well.
                return;
            }
            try (BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
                out.putNextEntry(new ZipEntry(fileName));
                byte[] bufs = new byte[1024];
                int read = 0;
                while ((read = bis.read(bufs, 0, 1024)) != -1) {
                    out.write(bufs, 0, read);
                }
                out.closeEntry();
            }
        }
    }

    /**
     * Returns an array as long as the whole file, in which at most one 1 MiB window starting at
     * offset is filled at the same indices it has in the file; every other index stays 0. For a 3
     * MiB file and offset 2 MiB, length - offset equals readSize, so length becomes 1048576, and
     * bytes from index 2097152 onward are read.
     */
    public static byte[] binaryFromFile(String path, int offset) throws Exception {
        File file = new File(path);
        if (!file.exists()) {
            throw new Exception("File does not exist.");
        }

        int readSize = 1024 * 1024;
        try (FileInputStream fileStream = new FileInputStream(file);
                BufferedInputStream bufferedStream = new BufferedInputStream(fileStream)) {
            int length = (int) file.length();
            // Files of 1 MiB or less read with offset 0 keep length equal to the file size and are
            // read whole.
            if (length > readSize || offset > 0) {
                if ((length - offset) < readSize) {
                    length = length - offset;
                } else {
                    length = Math.min(length, readSize);
                }
            }
            bufferedStream.skip(offset);
            byte[] fileData = new byte[(int) file.length()];
            bufferedStream.read(fileData, offset, length);
            return fileData;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Parses text such as "[1, -2, 300]" into bytes and appends them to the file, creating the
     * file and at most one missing parent level, since mkdir is used rather than mkdirs.
     */
    public static void binaryToFile(String filePath, String data) throws Exception {
        if (filePath == null || data == null) {
            throw new Exception("File path and data are null.");
        }

        File file = new File(filePath);
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new Exception("file path is a directory.");
            }
        } else {
            File dir = file.getParentFile();
            if (dir == null) {
                if (!file.createNewFile()) {
                    throw new Exception("Failed to create file.");
                }
            } else {
                if (!dir.exists() && !dir.mkdir()) {
                    throw new Exception("Failed to create directory.");
                }
                if (!file.createNewFile()) {
                    throw new Exception("Failed to create file.");
                }
            }
        }
        // When the text starts with "[", its first and last characters are removed whatever the
        // last one is.
        if (data.startsWith("[")) {
            data = data.substring(1, data.length() - 1);
        }
        String[] split = data.split(",");
        byte[] bytes = new byte[split.length];
        for (int i = 0; i < split.length; i++) {
            String trim = split[i].trim();
            if (!trim.isEmpty()) {
                // Values are cast to byte, so 300 is stored as 44 and -2 as 0xFE. Blank tokens
                // leave a 0 byte, so "1, ,3" gives {1, 0, 3}. A non-numeric token throws
                // NumberFormatException.
                bytes[i] = (byte) Integer.parseInt(trim);
            }
        }

        binaryToFile(file, bytes);
    }

    /**
     * Appends to the end of the file rather than replacing it. Any failure is rethrown as a plain
     * Exception with the message "write file failed".
     */
    public static void binaryToFile(File file, byte[] data) throws Exception {
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        try (FileOutputStream outStream = new FileOutputStream(file, true);
                FileChannel targetChannel = outStream.getChannel()) {
            targetChannel.write(byteBuffer);
        } catch (Exception ex) {
            throw new Exception("write file failed");
        }
    }

    /**
     * Extracts every entry under targetPath and returns true. Entry names are appended directly to
     * targetPath, so it must end with a separator. Files whose names end in ".sh" are marked
     * executable after they are written.
     */
    public static boolean zipDecompress(File sourceFile, String targetPath) throws Exception {
        File pathFile = new File(targetPath);
        if (!pathFile.exists() && !pathFile.mkdirs()) {
            throw new Exception("Failed to create directory.");
        }
        InputStream is;
        java.util.zip.ZipFile zip = new java.util.zip.ZipFile(sourceFile);
        try {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                String zipEntryName = entry.getName();
                // entries must not leave the target directory
                for (String segment : zipEntryName.split("[/\\\\]")) {
                    if ("..".equals(segment)) {
                        throw new Exception("Invalid zip entry: " + zipEntryName);
                    }
                }
                // Each "*" in the joined path is replaced with "/", and the result is then cut at
                // its last "/" or, failing that, its last "\". A path with neither makes index -1,
                // and substring throws.
                String outPath = (targetPath + zipEntryName).replaceAll("\\*", "/");
                int index = outPath.lastIndexOf("/");
                if (index == -1) {
                    index = outPath.lastIndexOf("\\");
                }
                File parentDir = new File(outPath.substring(0, index));
                if (!parentDir.exists() && !parentDir.mkdirs()) {
                    throw new Exception("Failed to create directory.");
                }
                File entryFile = new File(outPath);
                // A directory entry such as "sub/" ends with "/", so the parent step above has
                // already created "<target>sub", and this check then skips it.
                if (entryFile.isDirectory()) {
                    continue;
                }

                try (OutputStream out = Files.newOutputStream(Paths.get(outPath))) {
                    is = zip.getInputStream(entry);
                    try {
                        byte[] buff = new byte[1024 * 1024];
                        int readBytes;
                        while ((readBytes = is.read(buff)) > 0) {
                            out.write(buff, 0, readBytes);
                        }
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                    }
                }
                if (zipEntryName.endsWith(".sh")) {
                    new File(outPath).setExecutable(true);
                }
            }
        } finally {
            zip.close();
        }
        return true;
    }

    /**
     * Copies the stream to path, creating parent directories, and always closes the input stream.
     * ruleStatus may be null. Whatever stopped the loop, the count is then compared with size,
     * unless the input is zip4j's ZipInputStream, where size is not checked.
     */
    public static void writeToLocal(InputStream inputStream,
            String path,
            long size,
            RuleStatus ruleStatus
    ) throws IOException {
        try {
            boolean compressFlag = inputStream instanceof ZipInputStream;
            if (!(inputStream instanceof BufferedInputStream)) {
                inputStream = new BufferedInputStream(inputStream);
            }

            File outFile = new File(path);
            File parentFile = outFile.getParentFile();
            FileUtils.forceMkdirParent(outFile);
            try (BufferedOutputStream outputStream = new BufferedOutputStream(
                    Files.newOutputStream(outFile.toPath()))) {
                int readBytes;
                long totalByte = 0;
                byte[] buff = new byte[1024 * 1024];

                while ((readBytes = inputStream.read(buff)) != -1) {
                    // stop when the rule was stopped or the target directory vanished
                    if (ruleStatus != null && ruleStatus.getStatus() == DtoConstant.RULE_STATUS_STOP && ruleStatus.getStopReason() == DtoConstant.STOP_REASON_STOP_BY_USER) {
                        break;
                    }
                    if (parentFile != null && !parentFile.exists()) {
                        break;
                    }
                    outputStream.write(buff, 0, readBytes);
                    totalByte += readBytes;
                }
                // A user stop also ends up here. If 2 MiB of a 5 MiB source were copied, 2097152
                // != 5242880, and a RuntimeException follows while the directory still exists. If
                // the directory has vanished, AntiTamperException is thrown instead.
                if (totalByte != size && !compressFlag) {
                    logger.error("File size mismatch! File:{}, Actual size: {}, Src size: {}", path, totalByte, size);
                    if (parentFile.exists()) {
                        throw new RuntimeException("File size mismatch");
                    } else {
                        throw new AntiTamperException("Unable to find the target path");
                    }
                }
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Same copy, stop and size-check logic as the other writeToLocal, with optional encryption.
     * Here ruleStatus is dereferenced on every block, so it must not be null. Both streams are
     * closed in the finally block, input first.
     */
    public static void writeToLocal(InputStream inputStream, String path, long size, int encryptMode, int encryptType,
            String key, RuleStatus ruleStatus)
            throws IOException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, NoSuchPaddingException,
            InvalidKeyException {
        OutputStream outputStream = null;
        try {
            boolean compressFlag = inputStream instanceof ZipInputStream;
            if (!(inputStream instanceof BufferedInputStream)) {
                inputStream = new BufferedInputStream(inputStream);
            }
            File outFile = new File(path);
            File parentFile = outFile.getParentFile();
            FileUtils.forceMkdirParent(outFile);
            switch (encryptType) {
                case DtoConstant.ENCRYPT_NO:
                    outputStream = new BufferedOutputStream(Files.newOutputStream(outFile.toPath()));
                    break;
                case DtoConstant.ENCRYPT_AES:
                // AES and SM4 share one path: a fresh 16-byte IV from RandomTools goes to the file
                // unencrypted, followed by the stream from EncryptUtils.getCipherOutputStream. The
                // file therefore holds 16 more bytes than the data written through that stream,
                // and size is compared with plaintext bytes only.
                case DtoConstant.ENCRYPT_SM4:
                    // the random IV is written in front of the encrypted content
                    byte[] iv = new byte[16];
                    SecureRandom secureRandom = RandomTools.getSecureRandom();
                    secureRandom.nextBytes(iv);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                            Files.newOutputStream(outFile.toPath()));
                    bufferedOutputStream.write(iv);
                    bufferedOutputStream.flush();
                    outputStream = EncryptUtils
                            .getCipherOutputStream(bufferedOutputStream, key, iv, encryptMode, encryptType);
                    break;
                default:
                    // No output stream is open yet at this point, so only the input stream is
                    // closed on the way out.
                    throw new UnsupportedOperationException("Not supported");
            }
            int readBytes;
            long totalByte = 0;
            byte[] buff = new byte[1024 * 1024];
            while ((readBytes = inputStream.read(buff)) != -1) {
                if (ruleStatus.getStatus() == DtoConstant.RULE_STATUS_STOP && ruleStatus.getStopReason() == DtoConstant.STOP_REASON_STOP_BY_USER) {
                    break;
                }
                if (parentFile != null && !parentFile.exists()) {
                    break;
                }
                outputStream.write(buff, 0, readBytes);
                totalByte += readBytes;
            }
            if (totalByte != size && !compressFlag) {
                logger.error("File size mismatch! File:{}, Actual size: {}, Src size: {}", path, totalByte, size);
                if (parentFile.exists()) {
                    throw new RuntimeException("File size mismatch");
                } else {
                    throw new AntiTamperException("Unable to find the target path");
                }
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Builds a StorageConfig from ten SyncConfig keys, with "sto_uuid" mapped to the storage id
     * and "destType" mapped to the storage type.
     */
    public static StorageConfig getStorageConfigFromSyncConfig() {
        StorageConfig target = new StorageConfig();
        target.setAccesskey(SyncConfig.getInstance().getConfigByKey("accesskey"));
        target.setSecretkey(SyncConfig.getInstance().getConfigByKey("secretkey"));
        target.setEndpoint(SyncConfig.getInstance().getConfigByKey("endpoint"));
        target.setPartsize(SyncConfig.getInstance().getConfigByKey("partsize"));
        target.setStoUuid(SyncConfig.getInstance().getConfigByKey("sto_uuid"));
        target.setStorageType(SyncConfig.getInstance().getConfigByKey("destType"));
        target.setSinger(SyncConfig.getInstance().getConfigByKey("singer"));
        target.setRegion(SyncConfig.getInstance().getConfigByKey("region"));
        target.setStyle(SyncConfig.getInstance().getConfigByKey("style"));
        target.setSslVerify(SyncConfig.getInstance().getConfigByKey("sslVerify"));
        return target;
    }

    /**
     * Stores aclString in a user-defined extended attribute named "acl", using the platform
     * default charset. Where the file system has no such attributes, Files.getFileAttributeView
     * returns null, and the resulting exception inside the try is logged like any other failure.
     */
    public static void saveAclToLocalFile(String localPath, String aclString) {
        UserDefinedFileAttributeView fileAttributeView = Files.getFileAttributeView(new File(localPath).toPath(),
                UserDefinedFileAttributeView.class);
        try {
            fileAttributeView.write("acl", ByteBuffer.wrap(aclString.getBytes()));
        } catch (Exception e) {
            logger.error("save acl failed, file = {}, acl = {}", localPath, aclString);
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Reads the "acl" attribute written by saveAclToLocalFile only when synchronizeAcl equals
     * SYNCHRONIZE_ACL_ENABLE. Returns null when the feature is off or on any failure, including a
     * missing attribute or no attribute support.
     */
    public static String getAclFromLocalFile(String localPath, int synchronizeAcl) {
        if (synchronizeAcl == DtoConstant.SYNCHRONIZE_ACL_ENABLE) {
            try {
                UserDefinedFileAttributeView fileAttributeView = Files
                        .getFileAttributeView(new File(localPath).toPath(), UserDefinedFileAttributeView.class);
                // The buffer is sized from the attribute's current size, and the whole backing
                // array is decoded with the default charset, matching how it was written.
                int attributeSize = fileAttributeView.size("acl");
                ByteBuffer buffer = ByteBuffer.allocate(attributeSize);
                fileAttributeView.read("acl", buffer);
                buffer.flip();
                return new String(buffer.array());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return null;
            }
        }
        return null;
    }

    /**
     * Counts the entries, files and subdirectories alike, in the rule's retry directory. Returns 0
     * when the directory does not exist.
     */
    public static int getRetryFileCount(String ruleId) {
        File retryDir = new File(MetaUtils.getRetryFilePath(ruleId));
        if (retryDir.exists() && retryDir.isDirectory()) {
            return retryDir.listFiles().length;
        }
        return 0;
    }
}
