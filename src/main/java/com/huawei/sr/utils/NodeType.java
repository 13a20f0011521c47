package com.huawei.sr.utils;

/**
 * Distinguishes controller nodes from IP nodes.
 */
public enum NodeType
{
    /**
     * Controller node.
     */
    CONTROLLER_NODE,
    /**
     * IP node.
     */
    IP_NODE;
}
