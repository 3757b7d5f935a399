package com.transsion.api.tcm.config;

/**
 * The gateway environment. Each mode has its own hosts.
 */
public enum WorkMode {
    MODE_TEST,
    MODE_PRE,
    MODE_PRODUCTION
}
