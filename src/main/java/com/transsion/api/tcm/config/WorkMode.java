package com.transsion.api.tcm.config;

/**
 * The gateway environment. The ordinal picks the hosts: 0 test, 1 pre, 2 production.
 */
public enum WorkMode {
    MODE_TEST,
    MODE_PRE,
    MODE_PRODUCTION
}
