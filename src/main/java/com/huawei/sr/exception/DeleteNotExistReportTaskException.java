package com.huawei.sr.exception;

/**
 * Checked exception with a single message constructor and nothing else.
 */
public class DeleteNotExistReportTaskException extends Exception {
	public DeleteNotExistReportTaskException(String message) {
		super(message);
	}
}
