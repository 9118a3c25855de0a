/*
 * Delegates to the v2 SourceDateDao singleton, named in full because its simple name matches this
 * class.
 */
package com.i2.dto.dao;

import com.i2.dto.model.SourceDate;

import java.util.List;

/**
 * The years that have archive or revert history (the v2 SourceDateDao).
 */
public class SourceDateDao
{
    SourceDateDao()
    {
    }

    public List<SourceDate> getSourceDate()
    {
        return com.i2.dtov2.data.dao.SourceDateDao.getInstance().getSourceDate();
    }
}
