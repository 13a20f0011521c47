package com.huawei.sr.module.communal.space.exception;

/**
 * Create PMS lun exception
 *
 */
public class CreatePMSLunException
    extends Exception {
    /**
     * constructor
     *
     * @param msg
     *            message
     */
    public CreatePMSLunException(String msg) {
        // Only the message is kept; no cause is chained.
        super(msg);
    }
}
