/*
 * Keeps one DaoFactory, made at class load, and returns that same instance on every call.
 */
package com.i2.dto.dao;

/**
 * Hands out the v1 DAO factory (the name of the getter is spelt as its callers call it).
 */
public final class DtoDaoProvider
{
    private static final DaoFactory FACTORY = new DaoFactory();

    private DtoDaoProvider()
    {
    }

    public static DaoFactory getInstnace()
    {
        return FACTORY;
    }
}
