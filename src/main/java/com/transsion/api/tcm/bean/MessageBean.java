package com.transsion.api.tcm.bean;

/**
 * A pushed frame, filled by Gson.
 */
public class MessageBean {
    public String id;
    public long msgId;
    public String data;
}
