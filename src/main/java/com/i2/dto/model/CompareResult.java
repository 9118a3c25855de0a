package com.i2.dto.model;

import com.i2.dtov2.mode.ExecResult;

/**
 * The v1 name of one compare run's result: the same row as the v2 ExecResult.
 */
public class CompareResult extends ExecResult {
}
