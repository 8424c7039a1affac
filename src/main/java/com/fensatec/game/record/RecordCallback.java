/*
 * Success carries the whole RecordResult; errors carry only a code and text.
 */
package com.fensatec.game.record;

/**
 * Result of RecordHelp.getRecord / setRecord, called on the thread that made the request.
 */
public interface RecordCallback {
    void onSuccess(RecordResult result);

    void onError(int code, String msg);
}
