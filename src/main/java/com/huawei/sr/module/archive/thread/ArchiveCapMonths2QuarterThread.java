/*
 * Archives capacity months into quarters by keeping each metric's value from the newest record,
 * without averaging. getResourceIds lists resources by the table's resource type. calculateAverage
 * uses getLastRecord to pick the record with the greatest key, then parses its values.
 */
package com.huawei.sr.module.archive.thread;

import com.huawei.framework.annotation.Module;
import com.huawei.sr.module.archive.abs.AbstractArchiveThread;
import com.huawei.sr.module.database.bean.ArchiveResult;
import com.huawei.sr.module.database.bean.TableInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;

/**
 * 归档类
 *
 */
@Module("archive")
@Scope("prototype")
public class ArchiveCapMonths2QuarterThread extends AbstractArchiveThread {
    @Override
    protected List<String> getResourceIds(TableInfo info) {
        return queryDao.queryResourceIdsByResType(info.getRestype());
    }

    @Override
    protected List<ArchiveResult> calculateAverage(Map<String, String> result, int metricNum) {
        double[] avg = new double[metricNum];

        String value = getLastRecord(result);
        // The chosen value must hold at least metricNum comma-separated numbers, because each
        // metric is parsed by its index.
        String[] metricValues = value.split(",");

        for (int index = 0; index < metricNum; index++) {
            double metricValue = Double.parseDouble(metricValues[index]);
            avg[index] = metricValue;
        }

        // One result per metric, in index order, each holding the parsed value as it is.
        List<ArchiveResult> list = new ArrayList<>();
        for (int i = 0; i < metricNum; i++) {
            ArchiveResult rs = new ArchiveResult(avg[i]);
            list.add(rs);
        }

        return list;
    }

    private String getLastRecord(Map<String, String> result) {
        String maxKey = "";
        // Keys compare as strings, so "k2" beats "k1" but "9" also beats "10".
        for (String key : result.keySet()) {
            if (maxKey.equals("")) {
                maxKey = key;
            } else if (key.compareTo(maxKey) > 0) {
                maxKey = key;
            }
        }

        return result.get(maxKey);
    }
}
