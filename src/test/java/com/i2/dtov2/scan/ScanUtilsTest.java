/*
 * Checks the per-file filters a source scan applies, all driven by one SyncRule: suffix include
 * and exclude, modify-time windows, excluded paths, and archive selection by age, type and name.
 * Each test builds a fresh rule and changes one setting at a time, so every assertion depends on
 * the settings made just before it. The ScanUtils checks are static and take the rule plus the
 * file's name, time, paths or status.
 */
package com.i2.dtov2.scan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.rule.SyncRule;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The filters a source scan applies to every file. */
class ScanUtilsTest {

    @Test
    void suffixFilterIncludesOrExcludesIgnoringCase() {
        SyncRule rule = new SyncRule();
        // The entries are split on both ';' and '|', with a space, a leading dot and upper case
        // mixed in, and all three must still match the names below.
        rule.setFilterStr("txt; .LOG|csv");
        // Type 1 keeps only listed suffixes. c.txt.bak fails because only its last suffix, bak, is
        // compared.
        rule.setFilterType(1);
        assertTrue(ScanUtils.passSuffixFilter(rule, "a.TXT"));
        assertTrue(ScanUtils.passSuffixFilter(rule, "b.log"));
        assertFalse(ScanUtils.passSuffixFilter(rule, "c.txt.bak"));
        // Type 2 inverts the list: a listed suffix is dropped. xcsv passes because it has no dot,
        // so csv is not its suffix.
        rule.setFilterType(2);
        assertFalse(ScanUtils.passSuffixFilter(rule, "x.csv"));
        assertTrue(ScanUtils.passSuffixFilter(rule, "xcsv"));
        // Type 0 switches the filter off, so any name passes.
        rule.setFilterType(0);
        assertTrue(ScanUtils.passSuffixFilter(rule, "x.csv"));
    }

    @Test
    void dateFilterKeepsAfterBeforeOrWithin() {
        SyncRule rule = new SyncRule();
        long start = ScanUtils.parseTime("2024-01-01");
        // The two bounds come in different forms: a formatted time equal to start, then a plain
        // millisecond count 1000 ms later, separated by a comma and a space.
        rule.setDateFilterStr("2024-01-01 00:00:00, " + (start + 1000));
        // Type 1 keeps times at or after the first bound, so start passes and start - 1 fails.
        rule.setDateFilterType(1);
        assertTrue(ScanUtils.passDateFilter(rule, start));
        assertFalse(ScanUtils.passDateFilter(rule, start - 1));
        // Type 2 keeps times strictly before the first bound, the reverse of type 1 at the same
        // edge.
        rule.setDateFilterType(2);
        assertTrue(ScanUtils.passDateFilter(rule, start - 1));
        assertFalse(ScanUtils.passDateFilter(rule, start));
        // Type 3 is the half-open window from start to start + 1000: start + 999 passes and start
        // + 1000 fails.
        rule.setDateFilterType(3);
        assertTrue(ScanUtils.passDateFilter(rule, start + 999));
        assertFalse(ScanUtils.passDateFilter(rule, start + 1000));
        // A bound that can't be parsed throws rather than letting the file pass or fail.
        rule.setDateFilterStr("yesterday");
        assertThrows(IllegalArgumentException.class, () -> ScanUtils.passDateFilter(rule, start));
    }

    @Test
    void exclusionCoversAFolderAndItsContentOnly() {
        SyncRule rule = new SyncRule();
        // Three forms of entry: an absolute folder with a trailing slash, a bucket-qualified path,
        // and a bare relative name.
        rule.setExList(List.of("/data/a/tmp/", "bkt:/logs", "cache"));
        // The folder itself matches even without the trailing slash, and so does everything under
        // it.
        assertTrue(ScanUtils.isExcluded(rule, "/data/a/tmp", "tmp"));
        assertTrue(ScanUtils.isExcluded(rule, "/data/a/tmp/x/y.txt", "tmp/x/y.txt"));
        // tmpfile shares the prefix /data/a/tmp but not the folder boundary, so it is kept.
        assertFalse(ScanUtils.isExcluded(rule, "/data/a/tmpfile", "tmpfile"));
        assertTrue(ScanUtils.isExcluded(rule, "bkt:/logs/1.log", "logs/1.log"));
        // A bare name matches a relative path that starts with that folder (cache/z) but not one
        // where it sits deeper (sub/cache).
        assertTrue(ScanUtils.isExcluded(rule, "/data/a/cache/z", "cache/z"));
        assertFalse(ScanUtils.isExcluded(rule, "/data/a/sub/cache", "sub/cache"));
    }

    @Test
    void archiveSelectionByAgeTypeAndName() {
        SyncRule rule = new SyncRule();
        I2DtoFileStatus fs = new I2DtoFileStatus();
        fs.setName("report_2020.pdf");
        // Modified ten days ago, so its age lies between the thresholds of 5 and 30 days used
        // below.
        fs.setModifyTime(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
        // With the default archive flag nothing is selected, whatever the age.
        assertFalse(ScanUtils.isArchiveFile(rule, fs, false));
        rule.setArchiveFlag(1);
        // Age alone decides here: ten days passes a 5-day threshold and fails a 30-day one.
        rule.setArchiveDays(5);
        assertTrue(ScanUtils.isArchiveFile(rule, fs, false));
        rule.setArchiveDays(30);
        assertFalse(ScanUtils.isArchiveFile(rule, fs, false));
        rule.setArchiveDays(5);
        // Type and name narrow the age rule, and both must match: pdf is in the list and the name
        // has report in it.
        rule.setFileType("doc,pdf");
        rule.setNameFeature("report");
        assertTrue(ScanUtils.isArchiveFile(rule, fs, false));
        rule.setNameFeature("invoice");
        assertFalse(ScanUtils.isArchiveFile(rule, fs, false));
        rule.setNameFeature(null);
        // With no name feature, a type list without pdf still rejects the file.
        rule.setFileType("txt");
        assertFalse(ScanUtils.isArchiveFile(rule, fs, false));
    }
}
