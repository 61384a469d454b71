/*
 * Supplies a TaskAssistant to code that needs one.
 */
package com.lenovo.leos.cloud.lcp.transfer.segment;

public interface TaskAssistantProvider {
    TaskAssistant getAssistant();
}
