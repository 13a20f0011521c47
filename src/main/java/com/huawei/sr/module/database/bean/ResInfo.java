package com.huawei.sr.module.database.bean;

/**
 * 资源TopN缓存中一个资源的信息(TopNCacheBuffer按资源id以fastjson存取)
 */
public class ResInfo {
}
