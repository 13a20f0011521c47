package com.huawei.sr.module.communal.query.deal.inf;

/**
 * Define perform query capacity on some special device rules
 *
 */
public interface IQueryDeviceDealStrategy extends IDeviceDealStrategy
{
}
