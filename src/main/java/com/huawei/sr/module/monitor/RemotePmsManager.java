package com.huawei.sr.module.monitor;

import com.alibaba.fastjson.JSONObject;
import com.huawei.thirdpart.ism.rest.connction.LocalRESTConnection;

import java.util.List;

public class RemotePmsManager implements PmsManager{
    private String startPmsUrl = "/pms/start";

    private String stopPmsUrl = "/pms/stop";

    private String getPmsStatusUrl = "/pms/status";

    private List<String> ips;

    /**
     * Only the first address is ever used. An empty list makes every call throw
     * IndexOutOfBoundsException.
     */
    public RemotePmsManager(List<String> ips) {
        this.ips = ips;
    }

    /**
     * start remote pms process
     *
     * @return true
     */
    public boolean startPms() {
        // Returns true whatever the remote side answers, and the response is not read.
        LocalRESTConnection restConn = new LocalRESTConnection(ips.get(0));
        restConn.post(startPmsUrl);
        restConn.close();
        return true;
    }

    /**
     * stop remote pms process
     *
     * @return true
     */
    public boolean stopPms() {
        LocalRESTConnection restConn = new LocalRESTConnection(ips.get(0));
        restConn.post(stopPmsUrl);
        restConn.close();
        return true;
    }

    /**
     * Get remote pms status
     *
     * @return Running, Stopped or Unknown
     */
    public PmsStatus getStatus() {
        LocalRESTConnection restConn = new LocalRESTConnection(ips.get(0));
        JSONObject json = restConn.get(getPmsStatusUrl);
        restConn.close();
        // A null response maps to Unknown rather than Stopped.
        if (null == json) {
            return PmsStatus.Unknown;
        }
        // The match is exact and case-sensitive. A response without a status field makes getString
        // return null, which maps to Unknown.
        if ("Stopped".equals(json.getString("status"))) {
            return PmsStatus.Stopped;
        } else if ("Running".equals(json.getString("status"))) {
            return PmsStatus.Running;
        } else {
            return PmsStatus.Unknown;
        }
    }
}
