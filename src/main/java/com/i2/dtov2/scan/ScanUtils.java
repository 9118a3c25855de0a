/*
 * Decides, for each file a scan finds, whether the rule keeps it: a path exclusion check, a suffix
 * include or exclude filter, a modify-time window and an archive-age test. It also reads a local
 * file's create and modify times. All methods are static. The only shared state is DATE_BOUNDS, a
 * process-wide cache of parsed date bounds used by every rule and thread. isArchiveFile and
 * getFileTimes read attributes from the local disk; the other filters use only the rule and the
 * path or time passed in.
 */
package com.i2.dtov2.scan;

import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.SyncRule;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scan helpers: local file times and the rule's file filters (exclusion list, suffix filter, date
 * filter, archive selection).
 */
public class ScanUtils implements DtoConstant {
    private static final Logger logger = LoggerFactory.getLogger(ScanUtils.class);

    /**
     * Tried in this order, so a text with a time part is read in full first; the first pattern
     * that parses wins.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
    /** Date filter bounds already parsed, by their text: the filter is checked for every file. */
    private static final Map<String, Long> DATE_BOUNDS = new ConcurrentHashMap<>();

    private ScanUtils() {
    }

    /**
     * Fills the create and modify times (ms) of a local file; a file that cannot be read is left
     * as it is.
     */
    public static void getFileTimes(I2DtoFileStatus fileStatus) {
        // Both times come from one attribute read. On any failure, such as a missing or unreadable
        // path, both fields keep their earlier values and the error goes only to the debug log.
        try {
            BasicFileAttributes attrs = Files.readAttributes(new File(fileStatus.getPath()).toPath(), BasicFileAttributes.class);
            fileStatus.setCreateTime(attrs.creationTime().toMillis());
            fileStatus.setModifyTime(attrs.lastModifiedTime().toMillis());
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
        }
    }

    /**
     * exList entries are paths in the source's own form (a local path, or "bucket:/key" for object
     * storage) or paths relative to the source folder. An entry excludes itself and everything
     * under it.
     */
    static boolean isExcluded(BaseRule rule, String fullPath, String relativePath) {
        // No list means nothing is excluded. A null relativePath only skips the relative check.
        if (rule.getExList() == null) {
            return false;
        }
        for (String ex : rule.getExList()) {
            if (StringUtils.isBlank(ex)) {
                continue;
            }
            // Entries are normalised like paths, so "C:\data\tmp\" becomes "C:/data/tmp". An entry
            // that was only "/" becomes empty and is skipped, so it never excludes everything.
            String e = ex.replace("\\", "/");
            if (e.endsWith("/")) {
                e = e.substring(0, e.length() - 1);
            }
            if (e.isEmpty()) {
                continue;
            }
            // The full path is checked first, then the relative path against the entry with a
            // leading "/" removed, so "/logs" excludes relativePath "logs/a.txt".
            if (underPath(fullPath, e) || (relativePath != null && underPath(relativePath, StringUtils.removeStart(e, "/")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches whole segments only: the path must equal the prefix or continue it after a "/". So
     * "C:/data/tmp" excludes "C:\data\tmp\a.txt" but not "C:/data/tmpx/a.txt".
     */
    private static boolean underPath(String path, String prefix) {
        String p = path.replace("\\", "/");
        if (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p.equals(prefix) || p.startsWith(prefix + "/");
    }

    /**
     * Suffix filter: filterStr lists suffixes separated by ',', ';', '|' or blanks ("txt,.log");
     * filterType 1 keeps only files with one of them, 2 drops them. Case is ignored.
     */
    static boolean passSuffixFilter(BaseRule rule, String fileName) {
        // A disabled type or an empty list passes every file, and so does an unrecognised
        // filterType below.
        if (rule.getFilterType() == SUFFIX_FILTER_TYPE_DISABLE || StringUtils.isBlank(rule.getFilterStr())) {
            return true;
        }
        boolean match = matchSuffix(rule.getFilterStr(), fileName);
        if (rule.getFilterType() == SUFFIX_FILTER_TYPE_INCLUDE) {
            return match;
        }
        if (rule.getFilterType() == SUFFIX_FILTER_TYPE_EXCLUDE) {
            return !match;
        }
        return true;
    }

    /**
     * Each suffix is trimmed, lower-cased and given a leading dot, then compared with the end of
     * the lower-cased name. So "txt,.LOG" matches "b.TXT" and "a.log", and "tar.gz" becomes
     * ".tar.gz". A file named just "txt" does not match. The empty piece that split leaves before
     * a leading separator is skipped.
     */
    static boolean matchSuffix(String suffixes, String fileName) {
        String name = fileName.toLowerCase(Locale.ROOT);
        for (String s : suffixes.split("[,;|\\s]+")) {
            if (StringUtils.isBlank(s)) {
                continue;
            }
            String suffix = s.trim().toLowerCase(Locale.ROOT);
            if (!suffix.startsWith(".")) {
                suffix = "." + suffix;
            }
            if (name.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Date filter on the modify time: dateFilterType 1 keeps files modified at or after the time in
     * dateFilterStr, 2 files modified before it, 3 files modified within "start,end" (end
     * excluded). Times are "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or epoch milliseconds. Type 0 keeps
     * everything.
     */
    static boolean passDateFilter(BaseRule rule, long modifyTime) {
        int type = rule.getDateFilterType();
        if (type == 0 || StringUtils.isBlank(rule.getDateFilterStr())) {
            return true;
        }
        String[] parts = rule.getDateFilterStr().split(",");
        // Each distinct bound text is parsed once and cached. A text that fails throws
        // IllegalArgumentException on every call, because computeIfAbsent stores nothing when the
        // function throws.
        long first = DATE_BOUNDS.computeIfAbsent(parts[0], ScanUtils::parseTime);
        switch (type) {
            case 1:
                return modifyTime >= first;
            case 2:
                return modifyTime < first;
            case 3:
                // With no second piece the upper bound is Long.MAX_VALUE, so type 3 with one time
                // acts like type 1.
                long second = parts.length > 1 ? DATE_BOUNDS.computeIfAbsent(parts[1], ScanUtils::parseTime) : Long.MAX_VALUE;
                return modifyTime >= first && modifyTime < second;
            default:
                return true;
        }
    }

    static long parseTime(String text) {
        String t = text.trim();
        // An all-digit text is always taken as epoch milliseconds, so an eight-digit compact day
        // is read as a millisecond count.
        if (t.matches("\\d+")) {
            return Long.parseLong(t);
        }
        for (String pattern : DATE_PATTERNS) {
            try {
                // A new formatter per attempt because SimpleDateFormat is not thread-safe.
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them over. Times use the JVM's default time zone.
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(t).getTime();
            } catch (Exception ignored) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("bad date filter: " + text);
    }

    /**
     * Whether a file is due for archiving: archiveFlag is on, and one of the times named by the
     * timeType bits (create 8, modify 4, access 2; none set means modify) is more than archiveDays
     * days old, and the name passes fileType (suffixes, as the suffix filter) and nameFeature (a
     * part of the name) when they are set.
     */
    static boolean isArchiveFile(SyncRule rule, I2DtoFileStatus fileStatus, boolean local) {
        if (rule.getArchiveFlag() <= 0) {
            return false;
        }
        // The cheap name checks run before any disk read. fileType uses the suffix filter's
        // parsing, and nameFeature is a case-sensitive substring test.
        if (StringUtils.isNotBlank(rule.getFileType()) && !matchSuffix(rule.getFileType(), fileStatus.getName())) {
            return false;
        }
        if (StringUtils.isNotBlank(rule.getNameFeature()) && !fileStatus.getName().contains(rule.getNameFeature())) {
            return false;
        }
        // With archiveDays 7 the limit is now minus 604,800,000 ms, and a time at or before it
        // counts as old. The 24L keeps the product in long arithmetic.
        long limit = System.currentTimeMillis() - rule.getArchiveDays() * 24L * 3600L * 1000L;
        List<Long> times = new ArrayList<>();
        int timeType = rule.getTimeType();
        BasicFileAttributes attrs = null;
        // Only a local file has its create and access times read from disk. For a remote file, or
        // when the read fails, those bits fall back to the listed modify time.
        if (local) {
            try {
                attrs = Files.readAttributes(new File(fileStatus.getPath()).toPath(), BasicFileAttributes.class);
            } catch (Exception e) {
                logger.debug(e.getMessage(), e);
            }
        }
        if ((timeType & ARCHIVE_TIME_TYPE_CREATE) != 0) {
            times.add(attrs != null ? attrs.creationTime().toMillis() : fileStatus.getModifyTime());
        }
        if ((timeType & ARCHIVE_TIME_TYPE_ACCESS) != 0) {
            times.add(attrs != null ? attrs.lastAccessTime().toMillis() : fileStatus.getModifyTime());
        }
        // The modify time is also used when no known bit is set, so timeType 0 tests the modify
        // time. Any single chosen time at or before the limit makes the file due.
        if ((timeType & ARCHIVE_TIME_TYPE_MODIFY) != 0 || times.isEmpty()) {
            times.add(fileStatus.getModifyTime());
        }
        for (long time : times) {
            if (time <= limit) {
                return true;
            }
        }
        return false;
    }
}
