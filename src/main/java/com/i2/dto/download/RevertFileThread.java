/*
 * Parses the comma-separated id string into a list of longs and runs the v2 revert for the year on
 * the calling thread; the object holds nothing but its two inputs.
 */
package com.i2.dto.download;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Brings archived files back for the v1 service: the comma-separated archive record ids of one
 * year go to the v2 revert, which does the work.
 */
public class RevertFileThread implements Runnable
{
    private final String year;

    private final String ids;

    public RevertFileThread(String year, String ids)
    {
        this.year = year;
        this.ids = ids;
    }

    @Override
    public void run()
    {
        List<Long> idList = new ArrayList<>();
        // A null string becomes empty and blank pieces are skipped, so "3, ,7" gives [3, 7]; a
        // piece that is not a number throws NumberFormatException out of run.
        for (String id : StringUtils.split(StringUtils.defaultString(ids), ','))
        {
            if (StringUtils.isNotBlank(id))
            {
                idList.add(Long.parseLong(id.trim()));
            }
        }
        // The v2 run is called directly, not started on a new thread, so it works on whichever
        // thread runs this one.
        new com.i2.dtov2.tran.RevertFileThread(year, idList).run();
    }
}
