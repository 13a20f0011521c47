// Replaces the storage array's SDK: reader of the controllers' names and IPs (innerIpInformation.conf).
package com.huawei.thirdpart.ism.util.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the JSON file (names are informative) {"localNodeId":"0","masterNodeId":"0","controllers":[{"nodeId":"0","name":"CTE0.A",
 * "ips":["127.0.0.1"]}],"ipNodes":[{"nodeId":"8","ips":[...]}]}. A missing or bad file leaves empty
 * maps and local node "0".
 */
public class ControllerInfoParser {
    /**
     * Default location; the system property "ism.innerIpInfoFile" overrides it.
     */
    public static final String CONF_FILE = "/OSM/conf/innerIpInformation.conf";

    private static final Logger logger = LoggerFactory.getLogger(ControllerInfoParser.class);

    private final Map<String, List<String>> remoteNodeInfo = new LinkedHashMap<>();

    private final Map<String, List<String>> ipNodeInfo = new LinkedHashMap<>();

    private String localNodeId = "0";

    private String masterNodeId = "0";

    public ControllerInfoParser() {
    }

    public void parseJson() {
        String file = System.getProperty("ism.innerIpInfoFile", CONF_FILE);
        try {
            JSONObject conf = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            if (conf == null) {
                return;
            }
            localNodeId = conf.getString("localNodeId") == null ? localNodeId : conf.getString("localNodeId");
            masterNodeId = conf.getString("masterNodeId") == null ? masterNodeId : conf.getString("masterNodeId");
            readNodes(conf.getJSONArray("controllers"), remoteNodeInfo);
            readNodes(conf.getJSONArray("ipNodes"), ipNodeInfo);
        } catch (IOException | RuntimeException e) {
            logger.warn("cannot read {}: {}", file, e.getMessage());
        }
    }

    private void readNodes(JSONArray nodes, Map<String, List<String>> target) {
        for (int i = 0; nodes != null && i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            JSONArray ips = node.getJSONArray("ips");
            target.put(node.getString("nodeId"), ips == null ? new ArrayList<>() : ips.toJavaList(String.class));
        }
    }

    public Map<String, List<String>> getRemoteNodeInfo() {
        return remoteNodeInfo;
    }

    public Map<String, List<String>> getIpNodeInfo() {
        return ipNodeInfo;
    }

    public String getLocalNodeId() {
        return localNodeId;
    }

    public List<String> getMasterIps() {
        return remoteNodeInfo.getOrDefault(masterNodeId, new ArrayList<>());
    }
}
