// Replaces the storage array's SDK: check on the records of a reply.
package com.huawei.thirdpart.ism.connection;

import com.huawei.thirdpart.ism.tlv.bean.Record;

import java.util.List;

/**
 * Checks received records; may throw IsmException.
 */
@FunctionalInterface
public interface IRecordValidator {
    void validate(List<Record> records);
}
