/*
 * Records security events in two places: the local syslog, through a JNA binding to the C
 * library's syslog function, and the device manager's security-log forwarding REST endpoint. Both
 * copies share a body built from the caller's message, the client IP taken from the request and
 * the JVM process id, which is computed on first use and then reused. writeSyslog catches every
 * failure and only logs it, so callers never see an exception. getPoolName separately reads a
 * storage pool's name over a TLV configuration connection and falls back to "--".
 */
package com.huawei.sr.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.collect.service.ConnectionFactory;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.exception.IsmException;
import com.huawei.thirdpart.ism.model.MOType;
import com.huawei.thirdpart.ism.rest.util.RestTemplateUtils;
import com.huawei.thirdpart.ism.tlv.TlvMoMsg;
import com.huawei.thirdpart.ism.tlv.bean.Record;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * The syslog utils
 *
 */
public class SyslogUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(SyslogUtil.class);

    /**
     * Syslog priority
     */
    private static final int SYSLOG_PRIORITY = 10;

    /**
     * Added only to the local syslog prefix; the forwarded copy leaves it out.
     */
    private static final String SYSLOG_CODE = "[15000]";

    private static final String SYSLOG_MODULE = "[PMS]";

    /**
     * Syslog label
     */
    private static final String SYSLOG_LABEL = "SECURE_LOG: ";

    /**
     * Filled lazily by constructLogContent and then reused for every later message.
     */
    private static String processId = null;

    private static final String SEND_SYSLOG_MESSAGES =
            "http://127.0.0.1:5555/deviceManager/rest/xxx/securitylog_forward_syslog";

    private static final String SECURITY_LOG_CONTENT = "SECURITY_LOG_CONTENT";

    /**
     * JNASyslog instance
     */
    private static JNASyslog instance = Native.load("c", JNASyslog.class);

    private interface JNASyslog extends Library {
        void syslog(int level, String msg);
    }

    /**
     * Posts a JSON body with the single key SECURITY_LOG_CONTENT and returns the raw response text
     * for writeSyslog to inspect.
     */
    private static String sendSecureLog2Alarm(String logContent) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Accept", "application/json");
        Map<String, Object> params = new HashMap<>();
        params.put(SECURITY_LOG_CONTENT, logContent);

        HttpEntity httpEntity = new HttpEntity(params, headers);

        RestTemplate template = RestTemplateUtils.getDefaultTemplate();
        ResponseEntity<String> resultEntity = template
                .exchange(SEND_SYSLOG_MESSAGES, HttpMethod.POST, httpEntity,
                        String.class);

        return resultEntity.getBody();
    }

    private static String getProcessPid() {
        String pidStr = "";
        try {
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            // get name is like 'pid@hostname'. eg: 1234@localhost
            String name = runtime.getName();
            // Keeps the text before the '@', so "1234@localhost" gives "1234".
            pidStr = name.substring(0, name.indexOf('@'));
        } catch (IsmException e) {
            LOGGER.error("get processid error.");
        }
        return pidStr;
    }

    private static String constructLogContent(String prefix, String message,
            HttpServletRequest request) {
        String clientIp = ResponseUtils.getRemoteClientIp(request);
        String clientInfo = "Client ip is (" + clientIp + ").";

        StringBuffer sbf = new StringBuffer();

        if (processId == null) {
            processId = getProcessPid();
        }

        sbf.append(prefix);
        // With prefix P and message M the result is P[MClient ip is (ip).][pid:N]; no separator is
        // placed between the message and the client text.
        sbf.append("[" + message);
        sbf.append(clientInfo + "]");
        sbf.append("[pid:" + processId + "]");

        return sbf.toString();
    }

    /**
     * Write syslog
     *
     * @param level   level
     * @param message message
     * @param request request
     */
    public static void writeSyslog(String level, String message,
            HttpServletRequest request) {
        try {
            // The syslog copy gets the code and module prefix; the forwarded copy below gets only
            // the module prefix.
            String messagesPrefix =
                    SYSLOG_CODE + SYSLOG_MODULE + "[" + level + "]"
                            + SYSLOG_LABEL;
            String syslogPrefix =
                    SYSLOG_MODULE + "[" + level + "]" + SYSLOG_LABEL;
            // The content is built twice with different prefixes, so the client IP lookup also
            // runs twice.
            String msgContent = constructLogContent(messagesPrefix, message, request);
            String logContent = constructLogContent(syslogPrefix, message, request);

            // write syslog
            instance.syslog(SYSLOG_PRIORITY, msgContent);

            // send syslog to alarm
            String responseBody = sendSecureLog2Alarm(logContent);
            // A reply without an "error" object counts as success; only a nonzero error code is
            // logged.
            JSONObject obj = JSON.parseObject(responseBody);
            Optional<JSONObject> errObj = Optional.ofNullable(obj.getJSONObject("error"));
            if (!errObj.isPresent()) {
                return;
            }

            long errCode = errObj.get().getLongValue("code");
            if (errCode != 0L) {
                LOGGER.error("send security log to alarm failed.");
            }
        } catch (Exception e) { // using Exception for all
            LOGGER.error("send security log to alarm failed.");
        }
    }

    /**
     * Get Pool Name
     *
     * @param poolId pool id
     * @return pool name
     */
    public static String getPoolName(String poolId) {
        ConnectionFactory connectionFactory = AppContext
                .getBean(ConnectionFactory.class);
        // The connection is fetched before the blank-id check, so it is obtained even when the
        // method then returns "--".
        BaseConnection conn = connectionFactory.getTlv2CfgConnection();
        String poolName = "--";
        if (StringUtils.isBlank(poolId)) {
            return poolName;
        }
        try {
            // Returns "--" for a blank id, a null name or any failure of the lookup.
            Record record = conn.pmGet(MOType.STORAGEPOOL.getValue(), poolId);
            poolName = record.getParamStrValue(TlvMoMsg.NAME.getParamIndex());
            if (poolName == null) {
                poolName = "--";
            }
        } catch (Exception e) {
            LOGGER.error("get storage pool error");
            poolName = "--";
        }
        return poolName;
    }

}
