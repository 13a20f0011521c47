// Replaces the storage array's SDK: error of an array request (unchecked).
package com.huawei.thirdpart.ism.exception;

/**
 * Array error with its numeric error id.
 */
public class IsmException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final long errorId;

    public IsmException(long errorId) {
        super("ism error " + errorId);
        this.errorId = errorId;
    }

    public IsmException(long errorId, Throwable cause) {
        super("ism error " + errorId + ": " + (cause == null ? "" : cause.getMessage()), cause);
        this.errorId = errorId;
    }

    public long getErrorId() {
        return errorId;
    }
}
