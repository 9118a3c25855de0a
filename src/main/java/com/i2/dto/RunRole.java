/*
 * Keeps the process role in a volatile static, so a value written at start is seen by every
 * thread.
 */
package com.i2.dto;

/**
 * Which program this process is: 0 the agent, 1 the UpperPath command-line tool. Set once at start,
 * before the install path is set.
 */
public final class RunRole {
    private static volatile int role = 0;

    private RunRole() {
    }

    public static void updateRole(int newRole) {
        role = newRole;
    }
}
