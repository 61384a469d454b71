package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream;

/**
 * One contact portrait of a portrait diff step; the steps keep a list of them and read none of
 * their members.
 */
public class PortraitInfo {
}
