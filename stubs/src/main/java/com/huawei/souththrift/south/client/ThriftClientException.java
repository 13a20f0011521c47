// Stands in for the storage array's thrift client: failure to open a thrift connection.
package com.huawei.souththrift.south.client;

/**
 * Raised when the connection or the client cannot be set up. Not related to TException.
 */
public class ThriftClientException extends Exception {
    private static final long serialVersionUID = 1L;

    public ThriftClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
