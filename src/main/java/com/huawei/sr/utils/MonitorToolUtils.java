/*
 * Static helpers for monitoring tasks: maps from TopN object type codes to cache key names, UUID
 * creation, stack-trace formatting, recursive file listing, and SSH/SFTP port lookup. The port
 * lookups read the SSH port from the GlobalInfo bean through AppContext, so they need the Spring
 * context to be running. The class can't be instantiated.
 */
package com.huawei.sr.utils;

import com.google.common.collect.ImmutableMap;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.config.system.GlobalInfo;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.util.parser.ControllerInfoParser;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能描述: 监控告警工具类
 *
 */
public class MonitorToolUtils {
    // TopN监控数值分别映射关系
    public static final Map<String, String> DYNAMIC_TOP_MAP = ImmutableMap.of(
            PerfStatObjectType.ObjectTypeEnum.LUN.getValue() + "", "CACHE_TOPN_LUN",
            PerfStatObjectType.ObjectTypeEnum.LUN_GROUP.getValue() + "", "CACHE_TOPN_LUNGROUP",
            PerfStatObjectType.ObjectTypeEnum.HOST.getValue() + "", "CACHE_TOPN_HOST",
            PerfStatObjectType.ObjectTypeEnum.HOSTGROUP.getValue() + "", "CACHE_TOPN_HOSTGROUP"
    );

    /**
     * Keyed the same way as DYNAMIC_TOP_MAP, by the object type value as a decimal string, but
     * holds only the file-system entry, apart from the SAN object types.
     */
    public static final Map<String, String> DYNAMIC_NAS_TOP_MAP = ImmutableMap.of(
            PerfStatObjectType.ObjectTypeEnum.FILE_SYSTEM.getValue() + "", "CACHE_TOPN_FILESYSTEM"
    );

    public static final String FILE_DOWNLOAD_PATH_KEY = "pms.download.path";

    private static final String SSH_PRIVATE_KEY = "/home/ibc_os_hs/.ssh/id_rsa";
    private static final Logger logger = LoggerFactory.getLogger(MonitorToolUtils.class);
    private static final int DEFAULT_CFG_PORT = 8777;

    private MonitorToolUtils() {
    }

    /**
     * 创建uuid
     *
     * @return uuid
     */
    public static String generateUUID() {
        String uuid = UUID.randomUUID().toString();
        // Removing the four hyphens leaves 32 hex characters.
        return uuid.replaceAll("-", "");
    }

    /**
     * 获取ssh端口
     */
    public static int getSSHPort() {
        GlobalInfo globalInfo = AppContext.getBean(GlobalInfo.class);
        return globalInfo.getSshPort();
    }

    /**
     * 获取异常信息
     *
     * @param ex 异常
     */
    public static String getErrorStackInfoString(Exception ex) {
        // StringWriter.close is declared to throw IOException, which forces this catch. Closing a
        // StringWriter has no effect, so the empty-string branch is not expected to run.
        try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw)) {
            ex.printStackTrace(pw);
            return sw.toString();
        } catch (IOException ioException) {
            logger.error("error detected: {}", ioException.getMessage());
            return "";
        }
    }


    /**
     * 列举目录下和子目录下所有文件
     *
     * @param files 待展示的文档目录
     * @return 所有文档列表
     */
    public static Map<String, File> listAllFileInMap(File[] files) {
        Map<String, File> map = new HashMap<>();
        // Each key is a file's path relative to the parent of the given entry, using the platform
        // separator. A directory "logs" holding "a.txt" gives key "logs/a.txt". A top-level file
        // gives just its name. If two inputs yield the same key, the later one overwrites the
        // earlier.
        Arrays.stream(files).forEach(file -> listFile(file, null, map));
        return map;
    }

    // 列出目录下的文件,把结果保存在map集合中
    private static void listFile(File file, String parent, Map<String, File> map) {
        String name = file.getName();
        // listFiles returns null for a regular file or when a directory can't be read. The null
        // check below makes an unreadable directory add nothing. Directories are never keys
        // themselves, so an empty directory adds nothing either.
        File[] files = file.listFiles();
        if (parent != null) {
            name = parent + File.separator + name;
        }
        if (file.isFile()) {
            map.put(name, file);
        } else if (files != null && file.isDirectory()) {
            for (File target : files) {
                listFile(target, name, map);
            }
        }
    }

    /**
     * 获取sftp登录所需的端口
     *
     * @param nodeType 待获取端口的节点类型
     * @return 所需登录的端口号
     */
    public static int getSftpPort(NodeType nodeType) {
        // A controller node uses the configured SSH port, and every other node type gets 22. A
        // null nodeType throws NullPointerException at the switch.
        switch (nodeType) {
            case CONTROLLER_NODE:
                return getSSHPort();
            case IP_NODE:
                return 22;
            default:
                return 22;
        }
    }

    /**
     * 获取私钥路径
     */
    public static String getSshPrivateKey() {
        return SSH_PRIVATE_KEY;
    }

    /**
     * 获取配置文件默认端口
     *
     * @return 默认端口号
     */
    public static int getDefaultCfgPort() {
        return DEFAULT_CFG_PORT;
    }

    /**
     * 根据config端口-节点关系获取要登录的sftp端口
     *
     * @param nodeId 要登录的节点id
     * @return 要登录节点的sftp端口
     */
    public static int getSftpPortByNodeId(String nodeId) {
        int port = getSSHPort();
        ControllerInfoParser parse = new ControllerInfoParser();
        // A new parser is built and parsed on every call, so nothing is cached between lookups.
        parse.parseJson();

        Map<String, List<String>> controllerNodeMap = parse.getRemoteNodeInfo();
        // A node id that is missing from the map, or that maps to an empty list, gets port 22. A
        // listed node keeps the configured SSH port.
        if (CollectionUtils.isEmpty(controllerNodeMap.get(nodeId))) {
            port = MonitorToolUtils.getSftpPort(NodeType.IP_NODE);
        }
        return port;
    }
}
