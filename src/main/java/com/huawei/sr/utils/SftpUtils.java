/*
 * Opens key-authenticated SSH connections with Apache SSHD and returns them wrapped in a
 * ConnClient inside an Optional, which is empty when a step fails. getSSHClientConn also creates
 * an SFTP client on the session, while getSSHSession stops at the authenticated session. Both use
 * the caller's key path when that file exists. Otherwise getPrivateKey runs a sudo script that
 * writes a key to a temporary path built from the host, and that path is deleted once connecting
 * ends. The caller owns a returned ConnClient and releases it through close.
 */
package com.huawei.sr.utils;

import com.huawei.framework.utils.RuntimeUtils;
import com.huawei.sr.module.collect.bean.SFTPTransfer;
import com.huawei.sr.module.communal.space.ConnClient;
import com.huawei.sr.module.export.utils.FileUtil;
import com.huawei.sr.threadpool.StreamGobbler;
import com.huawei.thirdpart.ism.connection.socks.factory.VrfIoServiceFactoryFactory;
import com.huawei.thirdpart.ism.constant.SignConstant;
import com.huawei.thirdpart.ism.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.subsystem.sftp.SftpClient;
import org.apache.sshd.client.subsystem.sftp.impl.DefaultSftpClientFactory;
import org.apache.sshd.common.PropertyResolverUtils;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.common.util.security.eddsa.EdDSASecurityProviderRegistrar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SftpUtils
 */
public class SftpUtils {

    /**
     * Log lines appear under SFTPTransfer's logger name, not this class's.
     */
    private static final Logger logger = LoggerFactory.getLogger(SFTPTransfer.class);

    // 获取私钥和证书的脚本
    private static final String GET_PRIVATE_KEY_CMD = "/OSM/script/pms_get_private_key.sh";

    // 临时私钥名称
    private static final String TEMP_PRIVATE_KEY = "/OSM/coffer_bin/pmsdata/temp/private_default";

    public static Optional<ConnClient> getSSHClientConn(String userName, String host, int port, String privateKey) {
        // Uses a 5000 ms timeout for the connect step and again for the authentication step.
        return getSSHClientConn(userName, host, port, privateKey, 5000);
    }

    /**
     * get ssh client conn
     *
     * @param userName userName
     * @param host host
     * @param port port
     * @param privateKey privateKey
     * @param connectTime connectTime
     * @return Optional<ConnClient>
     */
    public static Optional<ConnClient> getSSHClientConn(String userName, String host, int port, String privateKey,
        long connectTime) {
        ConnClient connFactory = null;
        SshClient client = SshClient.setUpDefaultClient();
        SecurityUtils.registerSecurityProvider(new EdDSASecurityProviderRegistrar());
        PropertyResolverUtils.updateProperty(client, "heartbeat-interval", 5000);
        PropertyResolverUtils.updateProperty(client, "SSH_AUTH_SOCK", System.getenv("SSH_AUTH_SOCK"));
        // The host is checked before any key file is written, so an invalid host returns empty
        // without creating a temporary file.
        if (!ParamUtils.checkValidIp(host)) {
            logger.error("host is error");
            return Optional.empty();
        }

        // 对于并发同时调用sftp文件的情况，需要区分临时文件名称，此处用ip区分临时文件，避免互相覆盖
        String tempPrivateKey = new StringBuilder(TEMP_PRIVATE_KEY).append(SignConstant.UNDER_LINE)
            .append(host).append(SignConstant.UNDER_LINE).append("sftp").toString();
        // The sftp suffix keeps this temporary path apart from getSSHSession's ssh path for the
        // same host.
        FileKeyPairProvider fileKeyPairProvider;
        if (new File(privateKey).exists()) {
            fileKeyPairProvider = new FileKeyPairProvider(Paths.get(privateKey));
        } else {
            // getPrivateKey only logs when the script cannot run, so the provider may point to a
            // file that was never written.
            getPrivateKey(tempPrivateKey);
            fileKeyPairProvider = new FileKeyPairProvider(Paths.get(tempPrivateKey));
        }

        client.setKeyIdentityProvider(fileKeyPairProvider);
        client.setIoServiceFactoryFactory(new VrfIoServiceFactoryFactory());
        client.start();
        ClientSession session = null;
        SftpClient sftpClient = null;
        try {
            // Each verify waits up to connectTime milliseconds, and a timeout or failure surfaces
            // as an IOException.
            session = client.connect(userName, host, port).verify(connectTime).getSession();
            session.auth().verify(connectTime);
            sftpClient = DefaultSftpClientFactory.INSTANCE.createSftpClient(session);
            // On success the ConnClient holds the client, the session and the SFTP client, which
            // stay open until close is called.
            connFactory = new ConnClient(client, session, sftpClient);
        } catch (IOException e) {
            // Everything opened so far is closed and the started client is stopped, leaving
            // connFactory null so the Optional is empty.
            IOUtils.closeQuietly(sftpClient);
            IOUtils.closeQuietly(session);
            client.stop();
            logger.error(e.getMessage());
        } finally {
            // Runs on both paths. deleteQuietly ignores a file that does not exist, as when the
            // caller's key was used.
            FileUtils.deleteQuietly(new File(tempPrivateKey));
        }
        return Optional.ofNullable(connFactory);
    }

    public static Optional<ConnClient> getSSHSession(String userName, String host, int port, String privateKey) {
        return getSSHSession(userName, host, port, privateKey, 5000);
    }

    /**
     * get SSH session
     *
     * @param userName userName
     * @param host host
     * @param port port
     * @param privateKey privateKey
     * @param connectTimeout connectTimeout
     * @return Optional<ConnClient>
     */
    public static Optional<ConnClient> getSSHSession(String userName, String host, int port, String privateKey, int connectTimeout) {
        ConnClient connFactory = null;
        SshClient client = SshClient.setUpDefaultClient();
        SecurityUtils.registerSecurityProvider(new EdDSASecurityProviderRegistrar());
        PropertyResolverUtils.updateProperty(client, "heartbeat-interval", 5000);
        PropertyResolverUtils.updateProperty(client, "SSH_AUTH_SOCK", System.getenv("SSH_AUTH_SOCK"));

        // 对于并发同时调用sftp文件的情况，需要区分临时文件名称，此处用ip区分临时文件，避免互相覆盖
        String tempPrivateKey = new StringBuilder(TEMP_PRIVATE_KEY).append(SignConstant.UNDER_LINE)
            .append(host).append(SignConstant.UNDER_LINE).append("ssh").toString();
        FileKeyPairProvider fileKeyPairProvider;
        if (new File(privateKey).exists()) {
            fileKeyPairProvider = new FileKeyPairProvider(Paths.get(privateKey));
        } else {
            getPrivateKey(tempPrivateKey);
            fileKeyPairProvider = new FileKeyPairProvider(Paths.get(tempPrivateKey));
        }

        client.setKeyIdentityProvider(fileKeyPairProvider);
        client.setIoServiceFactoryFactory(new VrfIoServiceFactoryFactory());
        client.start();
        ClientSession session = null;
        try {
            session = client.connect(userName, host, port).verify(connectTimeout).getSession();
            session.auth().verify(connectTimeout);
            // Same flow as getSSHClientConn without the SFTP subsystem, so the ConnClient holds
            // only the client and the session.
            connFactory = new ConnClient(client, session);
        } catch (IOException e) {
            IOUtils.closeQuietly(session);
            client.stop();
            logger.error(e.getMessage());
        } finally {
            FileUtils.deleteQuietly(new File(tempPrivateKey));
        }
        return Optional.ofNullable(connFactory);
    }

    /**
     * An empty Optional is ignored, and the class name is passed to ConnClient.close.
     */
    public static void close(Optional<ConnClient> connClient) {
        if (connClient.isPresent()) {
            connClient.get().close(SftpUtils.class.getName());
        }
    }

    private static void getPrivateKey(String privatKey) {
        try {
            // The path is checked before it is handed to the script run under sudo. A rejected
            // path writes no key file.
            if (!FileUtil.verifyFilePath(privatKey)) {
                logger.error("privateKey contain error char");
                return;
            }
            Process process = Runtime.getRuntime().exec(new String[]{"sudo", GET_PRIVATE_KEY_CMD, privatKey});

            // 消费错误流和输出流
            RuntimeUtils.getExecutor().submit(new StreamGobbler(process.getErrorStream()));
            RuntimeUtils.getExecutor().submit(new StreamGobbler(process.getInputStream()));
            // Draining both streams on the executor lets waitFor return instead of stalling when
            // the script fills a pipe buffer.
            process.waitFor();

            // 记录结束时的命令执行结果
            logger.info("bash execute result : {}", process.exitValue());
        } catch (IOException | InterruptedException e) {
            // Failures are only logged, and the caller still goes on with the temporary path.
            logger.error(e.getMessage());
        }
    }
}
