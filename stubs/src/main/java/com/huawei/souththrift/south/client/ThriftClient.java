// Stands in for the storage array's thrift client: one blocking socket (binary protocol) per instance.
package com.huawei.souththrift.south.client;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

/**
 * Opens a TSocket to ip:port and builds the given generated client on it.
 */
public class ThriftClient {
    private static final int TIMEOUT_MS = 10000;

    private final String ip;

    private final int port;

    private final Class<? extends TServiceClient> clientClass;

    private TTransport transport;

    public ThriftClient(String ip, int port, Class<? extends TServiceClient> clientClass) {
        this.ip = ip;
        this.port = port;
        this.clientClass = clientClass;
    }

    /**
     * Connects and returns a client of the class given to the constructor.
     *
     * @param <T> client type
     * @return the client
     * @throws ThriftClientException if the socket cannot be opened or the client not built
     */
    @SuppressWarnings("unchecked")
    public <T extends TServiceClient> T open() throws ThriftClientException {
        close();
        try {
            transport = new TSocket(ip, port, TIMEOUT_MS);
            transport.open();
            return (T) clientClass.getConstructor(TProtocol.class).newInstance(new TBinaryProtocol(transport));
        } catch (TException | ReflectiveOperationException e) {
            close();
            throw new ThriftClientException("thrift connect to " + ip + ":" + port + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Closes the connection, if open.
     */
    public void close() {
        if (transport != null) {
            transport.close();
            transport = null;
        }
    }
}
