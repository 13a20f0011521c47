package com.huawei.sr.controller.bean.request;

import lombok.Getter;
import lombok.Setter;

/**
 * Where a performance file lies: node, host and path on that host.
 */
@Setter
@Getter
public class PerfFileInfoBean {
    private String nodeId;

    private String host;

    private String path;

    private String absolutePath;

    private String fileName;
}
