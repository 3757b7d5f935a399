package com.transsion.api.tcm.bean;

/**
 * The acknowledgement of a pushed message, written by Gson.
 */
public class AckBean {
    public String id;
    public long msgId;
}
