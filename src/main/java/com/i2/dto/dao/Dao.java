/*
 * Chooses by type which v2 query backs a count or a page: OrphanFileSqlDao for "orphan", the
 * failed-file queries of ScanResultDao for "fail", and ScanResultDao by type for "miss" and
 * "diff". getDtoDirList folds a page of rows into DtoDir groups keyed by directory, in first-seen
 * order. Only DaoFactory builds it, and only with a type from TYPES and a non-null rule id.
 */
package com.i2.dto.dao;

import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dtov2.data.dao.OrphanFileDao;
import com.i2.dtov2.data.dao.ScanResultDao;
import com.i2.dtov2.data.sql.dao.OrphanFileSqlDao;
import com.i2.dtov2.mode.OrphanFile;
import com.i2.dtov2.mode.ScanResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One list of files of a rule's last run, as the v2 result tables keep it: the files missing from or different
 * at the target ("miss", "diff"), those whose transfer failed ("fail"), or the orphans found at the target
 * ("orphan").
 */
public class Dao
{
    /**
     * DaoFactory checks names against this list, so a type outside it never reaches the switches
     * below.
     */
    static final List<String> TYPES = Arrays.asList("miss", "diff", "fail", "orphan");

    private final String type;

    private final String ruleId;

    Dao(String type, String ruleId)
    {
        this.type = type;
        this.ruleId = ruleId;
    }

    public Integer getCount() throws IOException
    {
        switch (type)
        {
            case "orphan":
                return orphanDao().countByLastExecId(ruleId);
            case "fail":
                return ScanResultDao.getInstance().countFailFile(ruleId, null);
            default:
                // Serves "miss" and "diff", passing the type string straight through to
                // countByType.
                return ScanResultDao.getInstance().countByType(type, ruleId, null);
        }
    }

    /** The files from offset (at most limit), grouped by directory in the order they come. */
    public List<DtoDir> getDtoDirList(int offset, int limit) throws IOException
    {
        Map<String, DtoDir> dirs = new LinkedHashMap<>();
        if ("orphan".equals(type))
        {
            for (OrphanFile file : orphanDao().pageSelectByLastExecId(ruleId, offset, limit))
            {
                // Orphans carry only a name: their DtoFile has no size or mtime.
                dirs.computeIfAbsent(file.getDir(), DtoDir::new).getFileList().add(new DtoFile(file.getFileName()));
            }
            return new ArrayList<>(dirs.values());
        }
        List<ScanResult> rows = "fail".equals(type)
                ? ScanResultDao.getInstance().pageSelectFailFile(offset, limit, ruleId, null)
                : ScanResultDao.getInstance().pageSelectByType(type, offset, limit, ruleId, null);
        for (ScanResult row : rows)
        {
            DtoFile file = new DtoFile(row.getFileName());
            file.setSize(row.getSrcSize());
            file.setMtime(row.getSrcModifyTime());
            // offset and limit count files, not directories. Rows of one directory that are not
            // adjacent still land in one group: a/x, b/y, a/z gives a:[x, z], then b:[y].
            dirs.computeIfAbsent(row.getSrcDir(), DtoDir::new).getFileList().add(file);
        }
        return new ArrayList<>(dirs.values());
    }

    private static OrphanFileDao orphanDao()
    {
        return OrphanFileSqlDao.getInstance();
    }
}
