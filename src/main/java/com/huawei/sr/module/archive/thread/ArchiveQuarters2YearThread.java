/*
 * Archives quarter-level data into years. Ids are fetched by the table's resource type, and
 * ArchiveUtils.getArchiveResult reduces the records to per-metric results. Prototype scope gives a
 * new instance for every lookup.
 */
package com.huawei.sr.module.archive.thread;

import com.huawei.framework.annotation.Module;
import com.huawei.sr.module.archive.abs.AbstractArchiveThread;
import com.huawei.sr.module.archive.utils.ArchiveUtils;
import com.huawei.sr.module.database.bean.ArchiveResult;
import com.huawei.sr.module.database.bean.TableInfo;

import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;

/**
 * 归档类
 *
 */
@Module("archive")
@Scope("prototype")
public class ArchiveQuarters2YearThread extends AbstractArchiveThread {
    @Override
    protected List<String> getResourceIds(TableInfo info) {
        return queryDao.queryResourceIdsByResType(info.getRestype());
    }

    @Override
    protected List<ArchiveResult> calculateAverage(Map<String, String> result, int metricNum) {
        return ArchiveUtils.getArchiveResult(result, metricNum);
    }
}
