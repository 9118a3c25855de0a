/*
 * Holds no state and no methods; the private constructor keeps it from being instantiated.
 */
package com.i2.dto.dao;

/**
 * Data sources of the application databases a sync rule may update after a run (appDBType, appDBUpSql). Only
 * its name is used: as the logger category of some HTTP and file helpers.
 */
public final class AppDBDataSourceFactory
{
    private AppDBDataSourceFactory()
    {
    }
}
