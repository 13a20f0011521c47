/*
 * Keeps device information and host settings current through background tasks scheduled after
 * construction. One pool refreshes device info from a SYSTEM record every 15 minutes and, every 30
 * seconds, rereads the sshd config when it has changed. A separate pool checks the wall clock and
 * the OS time zone every minute, publishing a TimeChangeEvent on a clock jump or a zone mismatch
 * and resetting the JVM default zone on a mismatch. Callers read the cached values through the
 * getters and can force a refresh on their own thread with queryDeviceInfo or retryGetDeviceInfo.
 */
package com.huawei.sr.config.system;

import com.huawei.framework.utils.AppContext;
import com.huawei.framework.utils.RuntimeUtils;
import com.huawei.sr.event.TimeChangeEvent;
import com.huawei.sr.module.connection.ConnectUtils;
import com.huawei.sr.module.connection.TLV2CfgConnectionImpl;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.tlv.TLV;
import com.huawei.thirdpart.ism.tlv.bean.Record;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.TimeZone;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class GlobalInfo {
    private static final String SSHD_CONFIG_FILE = "/etc/ssh/sshd_config";

    /**
     * The same instance for the bean's lifetime; queryDeviceInfo updates its fields in place, so a
     * reference returned by getDeviceInfo sees later refreshes.
     */
    private DeviceInfo deviceInfo;

    private TLV2CfgConnectionImpl conn;

    private static final Logger logger = LoggerFactory.getLogger(GlobalInfo.class);

    private static final long FIXED_INIT_DELAY = 10 * 1000L;

    private static final String TIME_ZONE_FILE = "/etc/sysconfig/clock";

    /**
     * Wall-clock reading from the previous checkTime run; 0 means there has been no run yet.
     */
    private long lastTime = 0L;

    /**
     * Default SSH port, kept until a port line is found in the sshd config.
     */
    private int port = 22;

    /**
     * Last seen modification time of the sshd config; starting at 0 makes the first check read the
     * file if it exists.
     */
    private long sshdConfigUpdateTime = 0L;

    @Autowired
    @Qualifier("SR-SchedulePool")
    private ThreadPoolTaskScheduler pool;

    @Autowired
    @Qualifier("SR-TimeCheckPool")
    private ThreadPoolTaskScheduler timeCheckPool;

    /**
     * GlobalInfo constructor
     * Initialize the device information
     *
     * @param conn the TLV configuration connection
     */
    @Autowired
    public GlobalInfo(TLV2CfgConnectionImpl conn) {
        this.conn = conn;
        deviceInfo = new DeviceInfo();
    }

    /**
     * Start schedule task
     * Must be called after class initialized
     */
    @PostConstruct
    public void scheduleTask() {
        // The field-injected pools are only set by the time PostConstruct runs, so scheduling
        // cannot happen in the constructor. All three tasks first run 10 s after startup, and
        // 900000 ms is 15 minutes.
        pool.scheduleAtFixedRate(this::queryDeviceInfo, new Date(System.currentTimeMillis() + FIXED_INIT_DELAY),
                900000L);
        timeCheckPool.scheduleAtFixedRate(this::checkTimeAndTimeZone,
                new Date(System.currentTimeMillis() + FIXED_INIT_DELAY), 60 * 1000L);
        pool.scheduleAtFixedRate(this::checkSshPort, new Date(System.currentTimeMillis() + FIXED_INIT_DELAY),
                30000L);
    }

    /**
     * Get device type
     *
     * @return device type
     */
    public String getDevType() {
        return deviceInfo.getDevType();
    }

    /**
     * Query device information
     */
    public void queryDeviceInfo() {
        try {
            // A null record returns early and keeps the values stored before.
            Record record = conn.pmGet(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue(), StringUtils.EMPTY);
            if (null == record) {
                return;
            }
            // set device type
            String devType = String.valueOf(record
                    .getParamIntValue(TLV.SYSTEM.PRODUCTMODE.getParamIndex()));
            // set device name
            String deviceName = record.getParamStrValue(TLV.SYSTEM.NAME.getParamIndex());
            // set device Sn
            String deviceSn = record.getParamStrValue(TLV.SYSTEM.ID.getParamIndex());
            // set location
            String location = record.getParamStrValue(TLV.SYSTEM.LOCATION.getParamIndex());
            // The setters run only after every read has returned, so a read that throws leaves all
            // four earlier values in place.
            deviceInfo.setDeviceName(deviceName);
            deviceInfo.setDevSn(deviceSn);
            deviceInfo.setDevType(devType);
            deviceInfo.setLocation(location);
        } catch (Error e) {
            RuntimeUtils.exitSystem(logger, e);
        }
    }

    /**
     * Retry get device information after failed in first check
     *
     * @return deviceInfo
     */
    public DeviceInfo retryGetDeviceInfo() {
        // An empty or null serial number means the earlier query did not fill the holder. One
        // query is retried on this thread, and the holder is returned whatever the result.
        if (StringUtils.isEmpty(deviceInfo.getDevSn())) {
            logger.warn("query device info failed, try again.");
            queryDeviceInfo();
        }
        return deviceInfo;
    }

    /**
     * Get device information entity
     *
     * @return deviceInfo
     */
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * A null OS zone, from a missing clock file or one with no DEFAULT_TIMEZONE line, counts as no
     * change.
     */
    private boolean checkTimeZone() {
        //get default timezone from os
        String osTimeZone = getDefaultTimeZoneFromOS();
        //get default timezone from jvm
        String jvmTimeZone = TimeZone.getDefault().getID();
        if (null != osTimeZone && !StringUtils.equals(osTimeZone, jvmTimeZone)) {
            logger.error("time zone changed,os timezone:{}, current jvm timezone:{}",
                    osTimeZone, jvmTimeZone);
            //reset jvm timezone
            TimeZone.setDefault(TimeZone.getTimeZone(osTimeZone));
            return true;
        }
        return false;
    }

    /**
     * Returns the zone from the first DEFAULT_TIMEZONE= line, or null when the file cannot be
     * opened or read or has no such line; the streams are closed in every case.
     */
    private String getDefaultTimeZoneFromOS() {
        File timeZoneFile = new File(TIME_ZONE_FILE);
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(timeZoneFile);
            inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            bufferedReader = new BufferedReader(inputStreamReader);
            String str;
            while ((str = bufferedReader.readLine()) != null) {
                if (str.startsWith("DEFAULT_TIMEZONE=")) {
                    return getTimeZoneId(str);
                }
            }
        } catch (FileNotFoundException e) {
            logger.error(" file does not exist");
        } catch (IOException e) {
            logger.error(e.getMessage());
        } finally {
            closeStream(bufferedReader, inputStreamReader, inputStream);
        }
        return null;
    }

    /**
     * Closes each layer on its own, so a failure on one is logged and the rest are still closed;
     * null arguments are skipped.
     */
    private void closeStream(BufferedReader bufferedReader, InputStreamReader inputStreamReader,
                             FileInputStream inputStream) {
        if (null != bufferedReader) {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }
        if (null != inputStreamReader) {
            try {
                inputStreamReader.close();
            } catch (IOException e) {
                logger.error("inputStreamReader close error");
            }
        }
        if (null != inputStream) {
            try {
                inputStream.close();
            } catch (IOException e) {
                logger.error("inputStream close error");
            }
        }
    }

    private String getTimeZoneId(String str) {
        // Example: DEFAULT_TIMEZONE="Asia/Beijing" gives "Asia/Beijing" after cutting at the first
        // = and removing every double quote, and the mapping below then turns it into
        // Asia/Shanghai.
        String tzInfoId = str.substring(str.indexOf("=") + 1);
        tzInfoId = StringUtils.remove(tzInfoId, '"');
        // 东八区，Asia/Beijing被jvm映射为Asia/Shanghai
        if (tzInfoId.equals("Asia/Beijing")) {
            tzInfoId = "Asia/Shanghai";
        }
        return tzInfoId;
    }

    /**
     * The clock is checked before the zone, and each change publishes its own TimeChangeEvent, so
     * one run can publish both.
     */
    private void checkTimeAndTimeZone() {
        try {
            if (checkTime()) {
                AppContext.publishEvent(new TimeChangeEvent("time"));
            }
            if (checkTimeZone()) {
                AppContext.publishEvent(new TimeChangeEvent("timezone"));
            }
        } catch (Error e) {
            RuntimeUtils.exitSystem(logger, e);
        }
    }

    private void checkSshPort() {
        try {
            File file = new File(SSHD_CONFIG_FILE);
            // Rereads only when the modification time differs from the one last seen. The time is
            // stored before parsing, so the file is read again only after its next change.
            if (file.exists() && sshdConfigUpdateTime != file.lastModified()) {
                sshdConfigUpdateTime = file.lastModified();
                updateSshPort(file);
            }
        } catch (Error e) {
            RuntimeUtils.exitSystem(logger, e);
        }
    }

    /**
     * Stops at the first line for which ConnectUtils.getPortStr returns text and stores its
     * integer value; if no line matches, port keeps its previous value.
     */
    private void updateSshPort(File file) {
        BufferedReader reader = null;
        InputStreamReader inputStreamReader = null;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            reader = new BufferedReader(inputStreamReader);
            String lineStr;
            while (null != (lineStr = reader.readLine())) {
                String portStr = ConnectUtils.getPortStr(lineStr);
                if (StringUtils.isNotEmpty(portStr)) {
                    // 此行为含ssh端口配置信息的行
                    port = Integer.parseInt(portStr);
                    return;
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
        } finally {
            // The stream is typed InputStream rather than FileInputStream, so null goes to
            // closeStream and the stream is closed here instead.
            closeStream(reader, inputStreamReader, null);
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error("inputStream close error");
                }
            }
        }
    }

    /**
     * The first call only records the time. Later calls report a change when the clock went
     * backwards or moved ahead more than 120000 ms since the previous run, which normally comes
     * about 60000 ms earlier. For example, last 1000000 and now 1200000 differ by 200000, so the
     * result is true; lastTime is updated in every case.
     */
    private boolean checkTime() {
        long curTime = System.currentTimeMillis();
        if (lastTime == 0) {
            lastTime = curTime;
            return false;
        }
        // 时间改变超过2分钟，上报event
        if ((lastTime - curTime) > 0 || (curTime - lastTime) > (1000 * 60 * 2)) {
            logger.error("time changed, lastTime:{}, current time:{}", lastTime, curTime);
            lastTime = curTime;
            return true;
        }
        lastTime = curTime;
        return false;
    }

    /**
     * Returns the cached port, which is 22 until a port line has been read.
     */
    public int getSshPort() {
        return port;
    }
}
