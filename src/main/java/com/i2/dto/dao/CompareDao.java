/*
 * Reads a rule's ExecResult rows and turns each one into a v1 CompareResult by a JSON round trip.
 * Fields are therefore matched by name, and any field CompareResult lacks is dropped.
 */
package com.i2.dto.dao;

import com.alibaba.fastjson.JSON;
import com.i2.dto.model.CompareResult;
import com.i2.dtov2.data.dao.ExecResultDao;
import com.i2.dtov2.mode.ExecResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule's run results (the v2 ExecResult rows) under their v1 name.
 */
public class CompareDao
{
    CompareDao()
    {
    }

    /**
     * @param resultId one run, or null for all runs of the rule
     */
    public List<CompareResult> getList(String ruleId, String resultId)
    {
        List<CompareResult> list = new ArrayList<>();
        ExecResultDao dao = ExecResultDao.getInstance();
        // A rule without a result table gives an empty list rather than a query error.
        if (!dao.checkTableExists(ruleId))
        {
            return list;
        }
        List<ExecResult> rows = resultId == null ? dao.getListByRuleId(ruleId) : dao.getListById(resultId, ruleId);
        for (ExecResult row : rows)
        {
            // fastjson serialises the row and parses it back as CompareResult: same-named
            // properties carry over, the rest keep their defaults.
            list.add(JSON.parseObject(JSON.toJSONString(row), CompareResult.class));
        }
        return list;
    }
}
