/*
 * Shared base for the query strategies that gives each subclass the injected IBaseQuery, which
 * supplies a table's supported metrics.
 */
package com.huawei.sr.module.database.io.imp.data.strategy;

import com.huawei.sr.module.database.io.inf.data.IBaseQuery;
import com.huawei.sr.module.database.io.inf.data.IStrategyQuery;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class StrategyQuery implements IStrategyQuery {

    @Autowired
    protected IBaseQuery baseQuery;
}
