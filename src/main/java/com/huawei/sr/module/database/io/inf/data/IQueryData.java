package com.huawei.sr.module.database.io.inf.data;

/**
 * 数据查询接口
 */
public interface IQueryData extends IBaseQuery, IStrategyQuery, IMultiStrategyQuery {

}
