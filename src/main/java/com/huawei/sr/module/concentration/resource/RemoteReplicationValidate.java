/*
 * Rejects a record list longer than 65536 entries by logging an error and throwing IsmException
 * with the internal-error code; a null or empty list passes.
 */
package com.huawei.sr.module.concentration.resource;

import com.huawei.sr.utils.ErrorCodeConstant;
import com.huawei.thirdpart.ism.common.util.VerifyUtil;
import com.huawei.thirdpart.ism.connection.IRecordValidator;
import com.huawei.thirdpart.ism.exception.IsmException;
import com.huawei.thirdpart.ism.tlv.bean.Record;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteReplicationValidate implements IRecordValidator {
    private static final Logger logger = LoggerFactory.getLogger(RemoteReplicationValidate.class);
    /**
     * Largest record count that validate accepts.
     */
    private static final int MAX_REMOTE_REPLICATION = 65536;

    @Override
    public void validate(List<Record> record) {
        if (VerifyUtil.isEmpty(record)) {
            return;
        }
        // 查询的对象模型大小
        int size = record.size();
        // The limit is inclusive: exactly 65536 records pass, and 65537 throw.
        if (size > MAX_REMOTE_REPLICATION) {
            logger.error("Exceed max remote replication.");
            throw new IsmException(ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR);
        }
    }
}
