/*
 * Helpers for checking requests. They look up a token's details from a local Thrift permission
 * service and check that a device serial number matches the current device. They also reject work
 * while the performance database is repairing, not detected or not yet launched. The checks return
 * normally or throw.
 */
package com.huawei.sr.utils;

import com.huawei.framework.utils.AppContext;
import com.huawei.souththrift.aa.PermissionService;
import com.huawei.souththrift.aa.TokenInfo;
import com.huawei.souththrift.south.client.ThriftClient;
import com.huawei.souththrift.south.client.ThriftClientException;
import com.huawei.sr.config.system.GlobalInfo;
import com.huawei.sr.exception.RestUnAuthException;
import com.huawei.sr.listener.SystemStatus;
import com.huawei.sr.module.communal.space.exception.PmsLunException;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * Permission Check utils.
 *
 */
public class PermissionUtils
{
    private static final Logger logger = LoggerFactory.getLogger(PermissionUtils.class);
    /**
     * Local Thrift endpoint of the permission service; getPermission opens and closes a new
     * connection for every lookup.
     */
    private static final String PERMISSION_THIRIFT_IP = "127.0.0.1";
    private static final int PERMISSION_THIRIFT_PORT = 31600;

    /**
     * Get TokenInfo.
     *
     * @param token token
     * @return TokenInfo
     */
    public static TokenInfo getPermission(String token)
    {
        TokenInfo info = null;
        ThriftClient thriftClient = new ThriftClient(PERMISSION_THIRIFT_IP, PERMISSION_THIRIFT_PORT,
                PermissionService.Client.class);
        // Any Thrift or connection failure is only logged and null is returned, so callers must
        // handle a null result; the client is closed in finally on every path.
        try
        {
            PermissionService.Client client = (PermissionService.Client) thriftClient.open();
            info = client.getTokenInfoFromAA(token);
        }
        catch (TException | ThriftClientException e)
        {
            logger.error(e.getMessage());
        }
        finally
        {
            thriftClient.close();
        }
        return info;
    }

    /**
     * Check whether the device sn in GlobalInfo is the same as the input sn.
     *
     * @param devSn device sn
     * @throws RestUnAuthException the sn does not match the one in GlobalInfo
     */
    public static void checkDeviceId(String devSn) throws RestUnAuthException
    {
        GlobalInfo info = AppContext.getBean(GlobalInfo.class);
        // Device info is re-queried before each comparison so a changed serial number is seen; the
        // match is exact and case-sensitive, and a null devSn always fails.
        info.queryDeviceInfo();
        if (devSn == null || !devSn.equals(info.getDeviceInfo().getDevSn()))
        {
            throw new RestUnAuthException();
        }
    }

    /**
     * Check if system status contains LUN exceptions.
     *
     * @throws PmsLunException if lun not launch
     */
    public static void checkSystemStatus() throws PmsLunException
    {
        // Checks run in a fixed order, so a repairing database is reported as an internal error
        // before the detection check (HTTP 503) and the launch check (system busy) are reached.
        if (SystemStatus.isDatabaseRepairing())
        {
            throw new PmsLunException(ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR, "PMS_LUN_REPAIRING");
        }
        if (!SystemStatus.getDatabaseDetectedStatus())
        {
            throw new PmsLunException(HttpStatus.SERVICE_UNAVAILABLE.value(), "PMS_LUN_NOT_CREATE");
        }
        if (!SystemStatus.getDatabaseLaunchedStatus())
        {
            throw new PmsLunException(ErrorCodeConstant.SYSTEM_BUSY, "REQUEST_BUSY");
        }
    }
}
