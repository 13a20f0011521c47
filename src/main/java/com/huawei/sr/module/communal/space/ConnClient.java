/*
 * Holds an SSH client, its session and an optional SFTP client so they can be shut down together.
 * close releases the SFTP channel, then the session, then stops the client, skipping any that are
 * null.
 */
package com.huawei.sr.module.communal.space;

import java.io.IOException;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.subsystem.sftp.SftpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TLV连接客户端
 */
public class ConnClient {
    private static final Logger logger = LoggerFactory.getLogger(ConnClient.class);

    /**
     * sshClient
     */
    private SshClient sshClient;

    /**
     * sftpClient
     */
    private SftpClient sftpClient;

    /**
     * session
     */
    private ClientSession session;

    public ConnClient(SshClient sshClient, ClientSession session, SftpClient sftpClient) {
        this.sshClient = sshClient;
        this.session = session;
        this.sftpClient = sftpClient;
    }

    /**
     * Leaves sftpClient null, and close then skips it.
     */
    public ConnClient(SshClient sshClient, ClientSession session) {
        this.sshClient = sshClient;
        this.session = session;
    }

    public SshClient getSshClient() {
        return sshClient;
    }

    public void setSshClient(SshClient sshClient) {
        this.sshClient = sshClient;
    }

    public SftpClient getSftpClient() {
        return sftpClient;
    }

    public void setSftpClient(SftpClient sftpClient) {
        this.sftpClient = sftpClient;
    }

    public void close(String className) {
        // Each step has its own try block, so an IOException while closing one part is logged with
        // the caller's className and does not stop the later steps.
        try {
            if (sftpClient != null) {
                sftpClient.close();
            }
        } catch (IOException e) {
            logger.error("[{}] sftpClient close error, error:{}", className, e.getMessage());
        }
        try {
            if (session != null) {
                session.close();
            }
        } catch (IOException e) {
            logger.error("[{}] sshClient close error, error:{}", className, e.getMessage());
        }
        // The client is stopped last, after the session opened on it has been closed.
        if (sshClient != null) {
            sshClient.stop();
        }


    }

    public ClientSession getSession() {
        return session;
    }

    public void setSession(ClientSession session) {
        this.session = session;
    }
}
