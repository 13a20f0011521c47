/*
 * Serves per-user caches of performance file listings, returns the latest metric values for a set
 * of resources, and streams performance files from remote hosts over SFTP. queryPerformanceData
 * fills in blank resource and indicator lists from default sources, then reads one latest point
 * per metric from the newest raw performance table. The download methods share one SFTP client per
 * host in sftpConnClientMap. sftpClientInit opens or reuses the client, downloadFileStream uses it
 * and drops it on a transfer error, and downloadFileStreamRetry repeats the whole cycle. Creation
 * and removal of clients go through sftpLock.
 */
package com.huawei.sr.service;

import com.alibaba.fastjson.JSON;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.controller.bean.response.perf.PerformanceData;
import com.huawei.sr.exception.PerfApiException;
import com.huawei.sr.module.communal.metricload.MetricInfoCache;
import com.huawei.sr.module.communal.query.bean.PerfFileBean;
import com.huawei.sr.module.communal.space.ConnClient;
import com.huawei.sr.module.connection.TLV2CfgConnectionImpl;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.PartitionType;
import com.huawei.sr.module.database.bean.Point;
import com.huawei.sr.module.database.bean.TableInfo;
import com.huawei.sr.module.database.bean.TableType;
import com.huawei.sr.module.database.io.imp.data.BaseQuery;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.utils.ErrorCodeConstant;
import com.huawei.sr.utils.MonitorToolUtils;
import com.huawei.sr.utils.ResourceUtil;
import com.huawei.sr.utils.SftpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.retry.RecoveryCallback;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Component;

/**
 * perfApi service class
 */
@Component
public class PerfApiService {
    /**
     * log
     */
    private static final Logger logger = LoggerFactory.getLogger(PerfApiService.class);

    /**
     * Maps a host to its SFTP client, where an empty Optional means no live client. The key is the
     * host alone, so the port only matters when a new connection is opened. Each connect stores a
     * new Optional object, which lets sftpClientDestroyIfSame tell by reference whether an entry
     * was replaced.
     */
    private Map<String, Optional<ConnClient>> sftpConnClientMap = new ConcurrentHashMap<>();

    /**
     * Serialises opening and closing of clients so two threads never open a connection for the
     * same host at once.
     */
    private final Object sftpLock = new Object();

    /**
     * Passed to SimpleRetryPolicy as the maximum number of attempts. That count includes the first
     * call, so there are at most two retries.
     */
    private static final int RETRY_MAX_TEMP_NUM = 3;

    private static final long RETRY_BACK_OFF_PERIOD = 100L;

    @Autowired
    TLV2CfgConnectionImpl tlv2CfgConnection;

    /**
     * acquire performance files' base information list
     *
     * @param usrToken usrToken
     * @return ConcurrentHashMap
     */
    @Cacheable(value = "RealtimePerfFiles", key = "#usrToken")
    public ConcurrentHashMap<String, PerfFileBean> getRealTimePerfFileMap(String usrToken) {
        // Spring runs this body only on a cache miss, and caches the returned empty map under the
        // token. Later calls with that token get the cached instance, which callers can fill.
        return new ConcurrentHashMap<>();
    }

    /**
     * set performance files' base information to cache
     *
     * @param userToken userToken
     * @param cache cache
     * @return ConcurrentHashMap
     */
    @CachePut(value = "RealtimePerfFiles", key = "#userToken")
    public ConcurrentHashMap<String, PerfFileBean> setRealTimePerfFileMap(String userToken,
        ConcurrentHashMap<String, PerfFileBean> cache) {
        // Replaces the cached map for this token with the given one, which it also returns.
        return cache;
    }

    /**
     * acquire history performance files' base information list
     *
     * @param usrToken usrToken
     * @return ConcurrentHashMap
     */
    @Cacheable(value = "HistoryPerfFiles", key = "#usrToken")
    public ConcurrentHashMap<String, PerfFileBean> getHistoryPerfFileMap(String usrToken) {
        return new ConcurrentHashMap<>();
    }

    /**
     * set history performance files' base information to cache
     *
     * @param userToken userToken
     * @param cache cache
     * @return ConcurrentHashMap
     */
    @CachePut(value = "HistoryPerfFiles", key = "#userToken")
    public ConcurrentHashMap<String, PerfFileBean> setHistoryPerfFileMap(String userToken,
        ConcurrentHashMap<String, PerfFileBean> cache) {
        return cache;
    }

    /**
     * query performance data
     *
     * @param resType resType
     * @param resIds resIds
     * @param indicators indicators
     * @return performanceData
     */
    public List<PerformanceData> queryPerformanceData(String resType, String resIds, String indicators) {
        // Resource type "201" is queried with the single id "0", whatever ids were passed in.
        if (resType.equalsIgnoreCase("201")) {
            resIds = "0";
        }
        if (StringUtils.isBlank(resIds)) {
            BaseQuery baseQuery = AppContext.getBean(BaseQuery.class);
            List<String> resIdsList = baseQuery.queryResourceIdsByResType(resType);
            // Builds a JSON-style list so that the bracket stripping below handles both cases
            // alike. For example, ids a and b give "[a,b]".
            resIds = "[" + String.join(",", resIdsList) + "]";
        }
        if (StringUtils.isBlank(indicators)) {
            MetricInfoCache cache = AppContext.getBean(MetricInfoCache.class);
            List<Metric> metricList = cache.getDefaultIndicators().get(resType).getMetricList();
            String tempStr = "";
            for (Metric metric : metricList) {
                tempStr = tempStr + metric.getCode() + ",";
            }

            // Drops the trailing comma. For example, codes 10 and 20 give "10,20," and then
            // "[10,20]".
            indicators = "[" + tempStr.substring(0, tempStr.length() - 1) + "]";
        }
        List<PerformanceData> result = new ArrayList<>();
        indicators = indicators.trim();
        // The same array is parsed twice. The string form is used to query and look up points, and
        // the integer form is returned as the indicator ids, so each code must be numeric.
        List<String> metricList = JSON.parseArray(indicators).toJavaList(String.class);
        Integer[] metricArray = JSON.parseArray(indicators).toJavaList(Integer.class).toArray(new Integer[0]);
        String[] resources = resIds.replace("[", "").replace("]", "").split(",");
        Map<String, String> idMap = new HashMap<>();
        // Fills idMap for the given resources. An entry found there replaces the raw id as the
        // objectId in the result.
        ResourceUtil.changeReplicationId(resType, resources, idMap);
        IQueryData queryDao = AppContext.getBean(IQueryData.class);
        TableInfo latestTableInfo = queryDao.findLatestTableInfo(resType, TableType.PERFORMANCE, PartitionType.RAW_TABLE);
        if (null == latestTableInfo) {
            // With no raw performance table for this type, there is nothing to read, so an empty
            // list is returned.
            return  result;
        }
        for (String resId : resources) {
            resId = resId.trim();
            Map<String, Point> resultMap = queryDao.queryLatestData(latestTableInfo, resType, resId, metricList);
            // Resources without data are left out, so the result can be shorter than the id list.
            if (!MapUtils.isEmpty(resultMap)) {
                Double[] array = new Double[metricList.size()];
                long time = 0L;
                for (int i = 0; i < metricList.size(); i++) {
                    String metric = metricList.get(i);
                    Point point = resultMap.get(metric);
                    String value = point.getValue();
                    array[i] = Double.parseDouble(value);
                    // The timestamp is that of the last metric's point divided by 1000. For
                    // example, 1234567 becomes 1234.
                    time = point.getTime() / 1000L;
                }
                PerformanceData performanceData = new PerformanceData();
                performanceData.setTimestamp(time);
                performanceData.setObjectId(null == idMap.get(resId) ? resId : idMap.get(resId));
                performanceData.setIndicators(metricArray);
                performanceData.setIndicatorValues(array);
                result.add(performanceData);
            }
        }
        return result;
    }

    /**
     * Download a performance file over sftp
     *
     * @param host host IP
     * @param path Performance file path
     * @param outputStream output stream
     * @param port sftp port
     * @throws PerfApiException exception
     */
    public void downloadFileStream(String host, String path, OutputStream outputStream, int port)
            throws PerfApiException {
        // Opens or reuses the host's client before it is read from the map. This also makes sure
        // the key exists, so get does not return null.
        sftpClientInit(host, port);
        Optional<ConnClient> client = sftpConnClientMap.get(host);
        if (client.isPresent()) {
            try (InputStream in = client.get().getSftpClient().read(path)) {
                // Reads the whole remote file into memory and then writes it to the caller's
                // stream.
                outputStream.write(IOUtils.toByteArray(in));
                return;
            } catch (IOException e) {
                logger.error("[PerfApiService] ip {} , port {} ,get file failed，{}", host, port, e.getMessage());
                if (StringUtils.isNotBlank(e.getMessage()) && e.getMessage().contains("No such file")) {
                    // A missing remote file ends quietly, without writing or throwing, so the
                    // retry wrapper does not repeat it.
                    return;
                }
                // Any other read error drops the client, but only if no other thread has already
                // replaced it. The next attempt then reconnects.
                sftpClientDestroyIfSame(host, client);
            }
        } else {
            logger.error("[PerfApiService] ip {} , port {} ,open client failed", host, port);
        }
        throw new PerfApiException(ErrorCodeConstant.SFTP_TRANSFER_FAIL, "SFTP_TRANSFER_FAIL");
    }

    /**
     * 下载文件，带重试
     *
     * @param host String
     * @param path String
     * @param outputStream OutputStream
     * @param port int
     * @throws PerfApiException 业务异常
     */
    public void downloadFileStreamRetry(String host, String path, OutputStream outputStream, int port)
            throws PerfApiException {
        RetryTemplate retryTemplate = getRetryTemplate();
        // Up to three attempts, 100 ms apart; each attempt reopens a client dropped by a failed
        // one. Once attempts are used up, the recovery logs and the caller gets the exception.
        retryTemplate.execute((RetryCallback<Integer, PerfApiException>) retryContext -> {
            // The Integer result is not used. Only whether the call throws decides between
            // retrying and recovery.
            downloadFileStream(host, path, outputStream, port);
                return 0;
        }, (RecoveryCallback<Integer>) retryContext -> {
            logger.error("[PerfApiService] ip {} , port {} ,open client finally failed", host, port);
            throw new PerfApiException(ErrorCodeConstant.SFTP_TRANSFER_FAIL, "SFTP_TRANSFER_FAIL");
        });
    }

    private RetryTemplate getRetryTemplate() {
        RetryTemplate retryTemplate = new RetryTemplate();

        SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy();
        retryPolicy.setMaxAttempts(RETRY_MAX_TEMP_NUM);
        retryTemplate.setRetryPolicy(retryPolicy);
        FixedBackOffPolicy fixedBackOffPolicy = new FixedBackOffPolicy();
        fixedBackOffPolicy.setBackOffPeriod(RETRY_BACK_OFF_PERIOD);
        retryTemplate.setBackOffPolicy(fixedBackOffPolicy);
        return retryTemplate;
    }

    /**
     * 初始化
     *
     * @param host 集群IP
     */
    private void sftpClientInit(String host, int port) {
        sftpConnClientMap.putIfAbsent(host, Optional.empty());
        Optional<ConnClient> current = sftpConnClientMap.get(host);
        // Fast path without the lock. An open client is reused, and a closed one is removed so
        // that a new one gets opened below.
        if (current.isPresent()) {
            if (current.get().getSftpClient().isOpen()) {
                return;
            } else {
                sftpClientDestroyIfSame(host, current);
            }
        }
        synchronized (sftpLock) {
            // Checked again under the lock, because another thread may have connected between the
            // check above and this point.
            if (sftpConnClientMap.get(host).isPresent()) {
                return;
            }
            Optional<ConnClient> sftpConnClient =
                SftpUtils.getSSHClientConn("ibc_os_hs", host , port, MonitorToolUtils.getSshPrivateKey(), 60000L);
            // A failed connect is stored as an empty Optional, so the next call tries again.
            sftpConnClientMap.put(host, sftpConnClient);
        }
    }

    /**
     * 销毁全部sftpClient
     *
     */
    public void sftpClientDestroy() {
        // Closes every host's client and marks each entry empty, leaving the keys in place.
        // ConcurrentHashMap allows these puts while forEach is running.
        sftpConnClientMap.forEach((key, value) -> sftpClientDestroy(key));
    }

    /**
     * 销毁资源
     *
     * @param host 集群IP
     */
    private void sftpClientDestroy(String host) {
        synchronized (sftpLock) {
            sftpConnClientMap.get(host).ifPresent(client -> client.close(getClass().getName()));
            sftpConnClientMap.put(host, Optional.empty());
        }
    }

    private void sftpClientDestroyIfSame(String host, Optional<ConnClient> seen) {
        synchronized (sftpLock) {
            // Compares by reference, so the client is closed only if it is still the one the
            // caller saw. The lock is reentrant, so the nested call below can take it again.
            if (sftpConnClientMap.get(host) == seen) {
                sftpClientDestroy(host);
            }
        }
    }

    /**
     * 生成随机数
     *
     * @return result
     */
    public String getRandomStr() {
        // The result is the current epoch milliseconds followed by seven random decimal digits.
        long time = System.currentTimeMillis();
        SecureRandom generater = new SecureRandom();
        byte[] randomBytes = new byte[7]; // 定义一个字节数组
        generater.nextBytes(randomBytes);
        StringBuilder sb = new StringBuilder(7);
        for (byte b : randomBytes) {
            // Each byte is masked to 0..255 and then reduced modulo 10. For example, 42 gives 2
            // and 255 gives 5.
            sb.append(Math.abs(b & 0xff) % 10);
        }
        return time + sb.toString();
    }
}
