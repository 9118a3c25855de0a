/*
 * Static helpers used across the program: paths under an install directory, directory and file
 * creation with POSIX permissions, properties load and save, string escaping and hashing, version
 * checks, object compression, two decryption formats, write-parameter selection and running
 * external commands. setInstallPath must run first, because every path getter appends to
 * INSTALL_PATH, which stays empty until then and leaves those paths relative to the working
 * directory. Directory helpers go through createDirAndSetPermissions and file helpers through
 * setFilePermission; both skip permission changes when isWindows is true. Most failures are logged
 * and returned as empty strings, empty collections, null or -1 instead of being thrown.
 */
package com.i2.util;

import com.alibaba.fastjson.JSONArray;
import com.i2.dto.security.AESTools;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.BaseRule;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.Base64;

public class Utils {
    private static final Logger logger = LogManager.getLogger(Utils.class.getName());
	/**
	 * Holds the install directory with a trailing separator once setInstallPath has run; until
	 * then it is empty.
	 */
	private static String INSTALL_PATH = "";
	/**
	 * Lower-cased os.name, filled on the first isWindows call and reused afterwards.
	 */
	private static String OSNAME = null;
	/**
	 * Set after the first getTestFile call so the temp directory permissions are applied only once
	 * per process.
	 */
	private static boolean tmpDirCreated = false;

	/**
	 * Returns the lower-case hex MD5 of the UTF-8 bytes, always 32 characters; a null argument
	 * throws NullPointerException, and a missing algorithm gives "".
	 */
	public static String md5(final String string) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("md5");
			final byte[] result = digest.digest(string.getBytes(StandardCharsets.UTF_8));
			final StringBuilder buffer = new StringBuilder();
			int number;
			for (final byte b : result) {
				// Masking turns the signed byte into 0..255 so toHexString never yields a negative
				// value's long form; e.g. byte 0x0a gives "a", which the next check pads to "0a".
				number = b & 0xff;
				final String str = Integer.toHexString(number);
				if (str.length() == 1) {
					buffer.append("0");
				}
				buffer.append(str);
			}
			// 标准的md5加密后的结果
			return buffer.toString();
		} catch (final NoSuchAlgorithmException e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, Utils.class.getName()));
			return "";
		}
	}

	public static void setInstallPath() throws UnsupportedEncodingException {
		// Takes the location of the jar or class directory this class was loaded from.
		URL location = Utils.class.getProtectionDomain().getCodeSource().getLocation();
		// URL paths are percent-encoded, so a space arrives as %20 and must be decoded before
		// building a File.
		String path = URLDecoder.decode(location.getPath(), StandardCharsets.UTF_8.displayName());
		File jarFile = new File(path);
		// 安装目录为jar包所在目录的上一级目录
		path = jarFile.getParentFile().getParentFile().getAbsolutePath() + File.separator;
		INSTALL_PATH = path;
	}

	public static String getInstallPath() {
		return INSTALL_PATH;
	}

	public static String getConfPath() {
		return INSTALL_PATH + "conf" + File.separator;
	}

	public static String getSecurityPath(){
		return INSTALL_PATH + "security" + File.separator;
	}

	public static String getLogPath() {
		return INSTALL_PATH + "logs" + File.separator;
	}

	public static String getTempPath() {
		// mkdir creates only the last level and sets no permissions; createTmpDir is the method
		// that applies 750.
		final String tempPath = INSTALL_PATH + "temp" + File.separator;
		final File theFile = new File(tempPath);
		if (!theFile.exists()) {
			theFile.mkdir();
		}
		return tempPath;
	}

	@Deprecated
	public static String getDataPath() {
		final String dataPath = INSTALL_PATH + "data" + File.separator;
		final File theFile = new File(dataPath);
		try {
			// Creates the data directory with its parents on every call and sets 750 unless
			// already matching, so the db, meta and checkpoint getters also trigger this.
			createDirAndSetPermissions(theFile, getPermissions750());
		} catch (IOException e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, Utils.class.getName()));
		}
		return dataPath;
	}


	public static String getDataDbPath() {
		return getDataPath() + "db" + File.separator;
	}

	public static String getMetaPath() {
		return getDataPath() + "meta" + File.separator;
	}

	public static String getCheckpointPath() {
		return getDataPath() + "checkpoint" + File.separator;
	}

	public static String getTestFile() {
		if(!tmpDirCreated){
			createTmpDir();
			tmpDirCreated=true;
		}

		// The file is written once and reused while it exists; later calls only check for it.
		final String testFilePath = getTempPath() + "i2dtotestfile.txt";
		final File testFile = new File(testFilePath);
		if (!testFile.exists()) {
			try {
			    String testdata = "i2dtotestdatai2dtotestdatai2dtotestdatai2dtotestdatai2dtotestdatai2dtotestdata";
				try (FileOutputStream out = new FileOutputStream(testFile)) {
					out.write(testdata.getBytes(StandardCharsets.UTF_8));
				}
                // The four calls leave owner read and write only: write for owner, execute off for
                // all, read off for all, then read back on for the owner.
                testFile.setWritable(true, true);
                testFile.setExecutable(false, false);
                testFile.setReadable(false, false);
                testFile.setReadable(true);
			} catch (Exception e) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, Utils.class.getName()));
			}
		}

		if (testFile.exists()) {
			return testFilePath;
		} else {
			// Null means the file could neither be found nor written.
			return null;
		}
	}

	public static void createTmpDir(){
		File tmpDir = new File(getTempPath());
		try {
			createDirAndSetPermissions(tmpDir,getPermissions750());
		} catch (IOException e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, Utils.class.getName()));
		}
	}
	/**
	 * 把字符串按照json格式处理，便于json类转换。 使用StringBuffer代替String。
	 *
	 * @param s
	 * @return
	 */
	public static String string2Json(final String s) {
		// Null and empty both give "", so callers cannot tell them apart.
		if (s == null || s.isEmpty()) {
			return "";
		}

		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
			case '\"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			// Slashes are escaped too; for example a/b"c becomes a\/b\"c. Control characters other
			// than the six listed pass through unchanged.
			case '/':
				sb.append("\\/");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 加载properties文件
	 * 
	 * @param confFile
	 * @return
	 */
	public static Properties loadConf(final String confFile) {
		final Properties pps = new Properties();

		// Any failure, including a missing file, is logged and an empty or partially loaded
		// Properties is returned.
		try (InputStream ins = Files.newInputStream(new File(confFile).toPath())) {
			pps.load(ins);
		} catch (final Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, Utils.class.getName()));
		}
		return pps;
	}

	/**
	 * 保存properties文件
	 * 
	 * @param confFile
	 * @param map
	 * @return
	 */
	public static int saveConf(final String confFile, final Map<String, String> map) {
		// Returns 0 on success and -1 if building, writing or closing failed. The file is
		// rewritten with only the entries from map, so keys not in map are lost.
		int ret = 0;
		final File file = new File(confFile);
		OutputStream fos = null;
		try {
			final Properties pps = new Properties();
			for (Map.Entry<String, String> entry : map.entrySet()) {
				// Entries with null or empty values are left out of the file entirely.
				if (entry.getValue() == null || entry.getValue().isEmpty()) {
					continue;
				}
				if (entry.getKey().equals("secretkey")) {
					//如果发送下来的数据已加密过，就判断是否同自己的密钥生成，如果是则不再加密。
					byte[] sk = AESTools.decryptAES256(entry.getValue());
					if(sk.length == 0){
						pps.setProperty("secretkey",AESTools.encryptAES256(entry.getValue()));
						continue;
					}else{
						Arrays.fill(sk,(byte) 0);
					}
				}
				pps.setProperty(entry.getKey(), entry.getValue());
			}
			fos = new FileOutputStream(file);
			pps.store(fos, "");
			// Same sequence as for the test file: leaves owner read and write, no execute, nothing
			// for others.
			file.setWritable(true, true);
			file.setExecutable(false, false);
			file.setReadable(false, false);
			file.setReadable(true);
		} catch (final Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, Utils.class.getName()));
			ret = -1;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (final IOException e) {
					logger.error(I2ExceptionUtils.filterExceptionMsg(e, Utils.class.getName()));
					ret = -1;
				}
			}
		}

		return ret;
	}

	public static String getConfFileContent(final String filePath) {

		final StringBuilder builder = new StringBuilder();

		try (BufferedReader br = Files.newBufferedReader(new File(filePath).toPath(), StandardCharsets.UTF_8)) {

			String s;
			while ((s = br.readLine()) != null) {
				// The newline goes before each line, so lines "a" and "b" give "\na\nb"; a read
				// error returns whatever was collected so far.
				builder.append("\n").append(s);
			}
		} catch (final Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, Utils.class.getName()));
		}

		return builder.toString();
	}

	public static boolean writeConfFileContent(final String filePath, final String content) {

		// newBufferedWriter truncates an existing file, so content replaces it completely; false
		// means the write failed and was logged.
		try (BufferedWriter bw = Files.newBufferedWriter(new File(filePath).toPath(), StandardCharsets.UTF_8)) {
			bw.write(content);
			return true;
		} catch (final Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, Utils.class.getName()));
			return false;
		}
	}

	public static boolean isWindows() {
		if (OSNAME == null) {
			final Properties prop = System.getProperties();

			OSNAME = prop.getProperty("os.name").toLowerCase();
		}

		// Any os.name starting with "win" counts, for example "windows server".
		return OSNAME.startsWith("win");
	}

	public static byte[] zipObject(Object object) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bos);
		// Objects go through Java serialization and then gzip; the object must be Serializable or
		// writeObject throws.
		ObjectOutputStream oos = new ObjectOutputStream(gz);
		oos.writeObject(object);
		oos.flush();
		// Closing the object stream also finishes the gzip stream and writes its trailer, which
		// must happen before toByteArray or unzipObject would see a truncated stream.
		oos.close();
		byte[] data = bos.toByteArray();
		bos.close();

		return data;
	}

	/**
	 * Reverses zipObject; the bytes must come from it or from an equivalent gzip of serialized
	 * data, otherwise IOException or ClassNotFoundException is thrown.
	 */
	public static Object unzipObject(byte[] data) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		GZIPInputStream gs = new GZIPInputStream(bis);
		ObjectInputStream ois = new ObjectInputStream(gs);
		Object obj = ois.readObject();
		ois.close();
		bis.close();
		return obj;
	}

	public static String path2String(final String path) {
		// Example: C:\data/x becomes C_data_x, giving a flat name with no separators or drive
		// colon.
		String temp = path.replace('/', '_');
		temp = temp.replaceAll(":", "");
		temp = temp.replace('\\', '_');
		return temp;
	}

	/**
	 * Returns 8890 when version is null or holds characters other than digits, dots and dashes, 0
	 * when version is at least the fixed reference version with the same number of segments, and
	 * 8889 otherwise.
	 */
	public static int validVersion(String version) {
		if (version == null || !checkStrIsNum(version)) {
			return 8890;
		}
		if (versionCompare("9.1.2-2502280124", version)) {
			return 0;
		} else {
			return 8889;
		}
	}

	public static boolean versionCompare(String currentVersion, String version) {
		// Splitting on dots and dashes turns "9.1.2-2502280124" into four numeric segments; an
		// empty segment, as in "9..2", makes Long.parseLong throw NumberFormatException from this
		// method.
		final String[] versionStrs = version.split("[.-]");
		final String[] currentVersionStrs = currentVersion.split("[.-]");

		// Returns true when version is greater than or equal to currentVersion; e.g. "9.1.3-1"
		// against "9.1.2-2502280124" returns true at the third segment because 3 > 2.
		if (versionStrs.length == currentVersionStrs.length) { // 如果位数不相同，则直接不通过
			for (int i = 0; i < versionStrs.length; i++) {
				// 从高位到低位比较，第一位不同的决定新旧
				if (Long.parseLong(versionStrs[i]) != Long.parseLong(currentVersionStrs[i])) {
					return Long.parseLong(versionStrs[i]) > Long.parseLong(currentVersionStrs[i]);
				}
			}
			// All segments equal means the versions match, which counts as passing.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * On Windows "C:\data" splits into "C" and "\data" and counts as local, while "data" does not;
	 * elsewhere only paths starting with "/" count.
	 */
	public static boolean isLocalPath(final String path) {
		if (isWindows()) {
			final String[] dirs = path.split(":");
			return dirs.length > 1 && dirs[1].startsWith(File.separator);
		} else {
			return path.startsWith(File.separator);
		}
	}

	/**
	 * An empty string passes, since the loop never runs; "9.1-2" passes while "9.1a" does not.
	 */
	public static boolean checkStrIsNum(final String str) {
		for (int i = 0; i < str.length(); i++) {
			if (!".".equals(String.valueOf(str.charAt(i))) && !"-".equals(String.valueOf(str.charAt(i))) && !Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	@Deprecated
	private static char[] convert(byte[] bytes) {
		Charset data = StandardCharsets.UTF_8;
		ByteBuffer bb = ByteBuffer.allocate(bytes.length);
		bb.put(bytes);
		bb.flip();
		CharBuffer cb = data.decode(bb);
		char[] cc = new char[cb.limit()];
		cb.get(cc);
		return cc;
	}

	/**
	 * Works as set equality: same size plus every element of permissions2 present in permissions1.
	 */
	public static boolean checkPermissionSame(Set<PosixFilePermission> permissions1, Set<PosixFilePermission> permissions2) {
		if (permissions1.size() != permissions2.size()) {
			return false;
		}
		for (PosixFilePermission posixFilePermission : permissions2) {
			if (!permissions1.contains(posixFilePermission)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Unlike the other directories, this one gets owner-only access.
	 */
	public static void createSecurityDir() throws IOException {
		File securityDir = new File(getSecurityPath());
		// 设置目录权限为700
		Set<PosixFilePermission> posixFilePermissions = new HashSet<>(3);
		posixFilePermissions.add(PosixFilePermission.OWNER_READ);
		posixFilePermissions.add(PosixFilePermission.OWNER_WRITE);
		posixFilePermissions.add(PosixFilePermission.OWNER_EXECUTE);
		createDirAndSetPermissions(securityDir, posixFilePermissions);
	}

	public static void createLogsDir() throws IOException {
		File logsDir = new File(getLogPath());
		createDirAndSetPermissions(logsDir, getPermissions750());
	}

	public static void createCompressDir() throws IOException {
		File compressDir = new File(Utils.getInstallPath() + "compress");
		createDirAndSetPermissions(compressDir, getPermissions750());
	}

	/**
	 * 目录不存在时创建目录，非Windows系统下设置目录权限
	 *
	 * @param dir
	 * @param permissions
	 * @throws IOException
	 */
	private static void createDirAndSetPermissions(File dir, Set<PosixFilePermission> permissions) throws IOException {
		// forceMkdir also creates missing parent directories and throws IOException if it cannot.
		if (!dir.exists()) {
			FileUtils.forceMkdir(dir);
		}
		// A path that exists but is a regular file ends in the RuntimeException below instead of
		// being replaced.
		if (dir.exists() && dir.isDirectory()) {
			if (isWindows()) {
				return;
			} else {
				final PosixFileAttributeView fileAttributeView = Files.getFileAttributeView(dir.toPath(), PosixFileAttributeView.class);
				// Permissions are written only when they differ, so an already correct directory
				// is not touched.
				if (!Utils.checkPermissionSame(fileAttributeView.readAttributes().permissions(), permissions)) {
					fileAttributeView.setPermissions(permissions);
				}
			}
		} else {
			// Thrown unchecked, so callers that only catch IOException do not catch it.
			throw new RuntimeException("Failed to create dir: " + dir.getAbsolutePath());
		}
	}

    public static void setKeyFilePermission(File key) throws IOException {
        //设置文件权限为600
        Set<PosixFilePermission> posixFilePermissions = new HashSet<>(2);
        posixFilePermissions.add(PosixFilePermission.OWNER_READ);
        posixFilePermissions.add(PosixFilePermission.OWNER_WRITE);
		setFilePermission(key, posixFilePermissions);
    }
	/**
	 * Owner read and write plus group read, the 640 pattern.
	 */
	public static void setConfFilePermission(File conf) throws IOException {
		//设置文件权限为640
        Set<PosixFilePermission> posixFilePermissions = new HashSet<>(3);
        posixFilePermissions.add(PosixFilePermission.OWNER_READ);
        posixFilePermissions.add(PosixFilePermission.OWNER_WRITE);
        posixFilePermissions.add(PosixFilePermission.GROUP_READ);
		setFilePermission(conf, posixFilePermissions);
    }

	/**
	 * Sets the file to owner and group read only, then the containing directory to 750 when it
	 * exists.
	 */
	public static void setArchiveLogPermission(File archiveLogFile) throws IOException {
		//设置文件权限
		Set<PosixFilePermission> posixFilePermissions = new HashSet<>(2);
		posixFilePermissions.add(PosixFilePermission.OWNER_READ);
		posixFilePermissions.add(PosixFilePermission.GROUP_READ);
		setFilePermission(archiveLogFile, posixFilePermissions);

		File parentFile = archiveLogFile.getParentFile();
		if (parentFile!=null&&parentFile.exists()&&parentFile.isDirectory()){
			//设置文件夹权限
			createDirAndSetPermissions(parentFile, getPermissions750());
		}
	}

	public static void setFilePermission(File file,Set<PosixFilePermission> permissions) throws IOException {
		// A missing file is ignored silently, as is any call on Windows.
		if (file.exists()) {
			if (!isWindows()){
				PosixFileAttributeView fileAttributeView = Files.getFileAttributeView(file.toPath(), PosixFileAttributeView.class);
				if (!Utils.checkPermissionSame(fileAttributeView.readAttributes().permissions(),permissions)){
					fileAttributeView.setPermissions(permissions);
				}
			}
		}
	}

	/**
	 * Returns a new mutable set on each call, so callers may change it without affecting others.
	 */
	public static Set<PosixFilePermission> getPermissions750() {
		Set<PosixFilePermission> posixFilePermissions = new HashSet<>(5);
		posixFilePermissions.add(PosixFilePermission.OWNER_READ);
		posixFilePermissions.add(PosixFilePermission.OWNER_WRITE);
		posixFilePermissions.add(PosixFilePermission.OWNER_EXECUTE);
		posixFilePermissions.add(PosixFilePermission.GROUP_READ);
		posixFilePermissions.add(PosixFilePermission.GROUP_EXECUTE);
		return posixFilePermissions;
	}

	/**
	 * Copies length bytes starting at srcArray[srcIndex] into destArray from destIndex and returns
	 * destArray itself; e.g. srcIndex 2, length 3 fills destArray[destIndex..destIndex+2] with
	 * src[2..4]. Out-of-range indices throw ArrayIndexOutOfBoundsException.
	 */
	public static byte[] arrayCopy(byte[] srcArray, int srcIndex, byte[] destArray, int destIndex, int length) {
		for (int k = srcIndex; k < (srcIndex + length); k++) {
			destArray[destIndex] = srcArray[k];
			destIndex++;
		}
		return destArray;
	}

	/**
	 * Synchronized on the class, so only calls through this method in this JVM are serialized;
	 * true means the directory exists afterwards.
	 */
	public synchronized static boolean createDir(final File destDir) {
		if (!destDir.exists() && !destDir.mkdirs()) {
			// handle the case where the dir was created by another thread in the meantime
			return destDir.exists();
		}
		return true;
	}

	/**
	 * Input layout: the first 16 characters take part in the key, the rest is MIME Base64. Strings
	 * shorter than 16 characters, bad Base64 or a result shorter than 26 characters are caught and
	 * give "".
	 */
	public static String i2DecryptString(final String string, final String ckey) {
		if (string == null || string.isEmpty()) {
			return "";
		}
		String decryptStr = "";
		try {
			final int ckey_length = 16;
			// 密匙
			final String key = md5(ckey != null && !ckey.isEmpty() ? ckey : "<default-license-key>");
			// 密匙
			final String keya = md5(key.substring(0, ckey_length));
			final String keyc = string.substring(0, ckey_length);
			// The stream key is a 64-character hex string: the MD5 of the first 16 hex characters
			// of the key hash, followed by the MD5 of that plus the input prefix.
			final String cryptkey = keya + md5(keya + keyc);
			final int key_length = cryptkey.length();
			// 解密内容
			final Base64.Decoder decoder = Base64.getMimeDecoder();
			final byte[] temp = decoder.decode(string.substring(ckey_length));
			final int string_length = temp.length;
			int[] box = new int[256];
			final int[] rndkey = new int[256];
			final List<Character> r = new ArrayList<>();

			// This loop and the next form RC4-style key scheduling, repeating the 64-character key
			// across the 256 entries of rndkey.
			for (int i = 0; i <= 255; i++) {
				box[i] = i;
				rndkey[i] = cryptkey.charAt(i % key_length);
			}

			int j = 0;
			int a, i = 0;
			while (i < 256) {
				j = (j + box[i] + rndkey[i]) % 256;
				final int tmp = box[i];
				box[i] = box[j];
				box[j] = tmp;
				i++;
			}

			i = 0;
			j = 0;
			a = 0;
			// RC4-style output: each decoded byte is XORed with the next keystream byte and stored
			// as a char in 0..255, so multi-byte UTF-8 text is not reassembled.
			while (i < string_length) {
				a = (a + 1) % 256;
				j = (j + box[a]) % 256;
				final int tmp = box[a];
				box[a] = box[j];
				box[j] = tmp;
				final char temp1 = (char) (temp[i] & 0xff);
				final int temp2 = box[(box[a] + box[j]) % 256];

				final int temp3 = temp1 ^ temp2;
				r.add(new Character((char) temp3));
				i++;
			}
			final StringBuilder builder = new StringBuilder();
			for (i = 0; i < r.size(); i++) {
				builder.append(r.get(i));
			}
			// Only the text after the first 26 decrypted characters is returned.
			decryptStr = builder.toString().substring(26);
		} catch (final Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, Utils.class.getName()));
		}
		return decryptStr;
	}

	private static final int SHA_256_DIGEST_LEN = 32;
	private static final int RANDOM_SALT_LEN = 8;

	/**
	 * Layout of the decoded data: 8 salt bytes, then an AES area holding 32 bytes followed by the
	 * text, padded with zero bytes. The AES key is SHA-256 of the UTF-8 key followed by the salt.
	 */
	public static String decryptSHA256(String key, String cipher) {
		try {
			byte[] data = DatatypeConverter.parseBase64Binary(cipher);
			Charset utf8 = Charset.forName("UTF-8");
			byte[] keyUTF8 = key.getBytes(utf8);
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			sha256.update(keyUTF8);
			sha256.update(data, 0, RANDOM_SALT_LEN);
			byte[] keyaes = sha256.digest();
			SecretKeySpec keySpec = new SecretKeySpec(keyaes, "AES");
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.DECRYPT_MODE, keySpec);
			// Decrypts in place from offset 8; with NoPadding the part after the salt must be a
			// multiple of 16 bytes, or an exception leads to "".
			aes.doFinal(data, RANDOM_SALT_LEN, data.length - RANDOM_SALT_LEN, data, RANDOM_SALT_LEN);
			sha256.reset();
			sha256.update(data, RANDOM_SALT_LEN + SHA_256_DIGEST_LEN, data.length - RANDOM_SALT_LEN - SHA_256_DIGEST_LEN);
			int index;
			// The text ends at the first zero byte or the end of data; e.g. with 72 bytes and text
			// "abc", index stops at 43 and three bytes from offset 40 are decoded.
			for (index = RANDOM_SALT_LEN + SHA_256_DIGEST_LEN; index < data.length; ++index) {
				int b = data[index];
				if (b == 0) {
					break;
				}
			}

			return new String(data, RANDOM_SALT_LEN + SHA_256_DIGEST_LEN, index - RANDOM_SALT_LEN - SHA_256_DIGEST_LEN, utf8);
		} catch (Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, Utils.class.getName()));
			return "";
		}
	}

	public static boolean isCluster() {
		// Cluster mode is decided only by whether regdto.conf exists in the conf directory.
		File etcdFile = new File(getConfPath() + "regdto.conf");
		return etcdFile.exists();
	}

	public static WriteParams createWriteParams(BaseRule rule, String checkpointPath, String aclString, String etag) {
			int srcEncrypt = rule.getSrcEncrypt();
			int targetEncrypt = rule.getTargetEncrypt();
			int encryptMode = 0;
			int encryptType = 0;

			// Plain source to AES or SM4 target gives mode 1 with the target's type; encrypted
			// source to plain target gives mode 2 with the source's type.
			if (srcEncrypt == DtoConstant.ENCRYPT_NO &&
					(targetEncrypt == DtoConstant.ENCRYPT_AES || targetEncrypt == DtoConstant.ENCRYPT_SM4)) {
				// 明文 -> 密文, 需要加密
				encryptMode = 1;
				encryptType = rule.getTargetEncrypt();
			} else if ((srcEncrypt == DtoConstant.ENCRYPT_AES || srcEncrypt == DtoConstant.ENCRYPT_SM4) &&
					targetEncrypt == DtoConstant.ENCRYPT_NO) {
				// 密文 -> 明文, 需要解密
				encryptMode = 2;
				encryptType = rule.getSrcEncrypt();
			} else if (srcEncrypt > 0 && targetEncrypt > 0) {
				//密文-密文, 暂不支持
				throw new UnsupportedOperationException("Not supported");
			}

			return new WriteParams(checkpointPath, aclString, encryptMode, encryptType, rule.getEncryptPass(), etag);

	}

	public static JSONArray execCmd(String[] command) {
		JSONArray jsonArray = new JSONArray();
		try {
			// The command runs directly from its argument array without a shell, so each element
			// is passed as one argument.
			ProcessBuilder processBuilder = new ProcessBuilder(Arrays.asList(command));
			// 错误输出不读取，丢弃以免写满管道阻塞命令
			processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
			Process process = processBuilder.start();

			// 获取命令的输出流
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			// 读取输出流，非空行加入结果
			String line;
			while ((line = reader.readLine()) != null) {
				if (StringUtils.isNotBlank(line)) {
					jsonArray.add(line);
				}
			}
			reader.close();
			// Waiting happens after stdout reaches end of stream; the exit status does not change
			// the result.
			process.waitFor();
		} catch (Exception e) {
			// On any exception the lines read so far are still returned.
			logger.error(e.getMessage(), e);
		}
		return jsonArray;
	}
}
