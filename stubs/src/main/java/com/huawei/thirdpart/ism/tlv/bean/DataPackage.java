// Replaces the storage array's SDK: a TLV package (head and records).
package com.huawei.thirdpart.ism.tlv.bean;

import com.huawei.thirdpart.ism.connection.IRecordValidator;
import com.huawei.thirdpart.ism.tlv.TLVUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Package of records; the byte form is written by {@link TLVUtils}.
 */
public class DataPackage {
    private final Head head = new Head();

    private String sessionKey = "";

    private final List<Record> recordset = new ArrayList<>();

    private IRecordValidator recordValidator;

    public Head getHead() {
        return head;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey == null ? "" : sessionKey;
    }

    public List<Record> getRecordset() {
        return recordset;
    }

    public IRecordValidator getRecordValidator() {
        return recordValidator;
    }

    public void setRecordValidator(IRecordValidator recordValidator) {
        this.recordValidator = recordValidator;
    }

    public byte[] toByteArray() {
        return TLVUtils.toByteArray(this);
    }

    @Override
    public String toString() {
        return "DataPackage{cmd=" + head.cmdWord + ", serial=" + head.serial + ", ret=" + head.retCode
                + ", records=" + recordset + "}";
    }

    /**
     * Head fields; bit 0x8000 of the serial marks an unsolicited notification.
     */
    public static class Head {
        private short serial;

        private int retCode;

        private long cmdWord;

        public short getSerial() {
            return serial;
        }

        public void setSerial(short serial) {
            this.serial = serial;
        }

        public int getRetCode() {
            return retCode;
        }

        public void setRetCode(int retCode) {
            this.retCode = retCode;
        }

        public long getCmdWord() {
            return cmdWord;
        }

        public void setCmdWord(long cmdWord) {
            this.cmdWord = cmdWord;
        }
    }
}
