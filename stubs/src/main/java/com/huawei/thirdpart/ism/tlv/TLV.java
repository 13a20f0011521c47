// Replaces the storage array's SDK: TLV field tables of the managed objects.
package com.huawei.thirdpart.ism.tlv;

import com.huawei.thirdpart.ism.tlv.docoder.ParamType;

/**
 * Field tags per object type; every ID is index 1 (= TlvMoMsg.ID), every NAME index 2.
 * The declared type is the Java type of the value in replies (ParamType.of).
 */
public final class TLV {
    private TLV() {
    }

    /** The system object. */
    public enum SYSTEM implements TLVTag {
        ID(1, ParamType.STRING), NAME(2, ParamType.STRING), LOCATION(3, ParamType.STRING), PRODUCTMODE(4, ParamType.SIGN_INT);

        private final int index;
        private final ParamType type;

        SYSTEM(int index, ParamType type) { this.index = index; this.type = type; }

        @Override public int getParamIndex() { return index; }

        @Override public ParamType getParamType() { return type; }
    }

    /** FC link (String fields, LINKUSAGE Integer). */
    public enum FcLink implements TLVTag {
        ID(1, ParamType.STRING), ARRAYTYPE(4, ParamType.UNSIGN_INT), LINKUSAGE(5, ParamType.SIGN_INT), LOCALPORTLOCATION(6, ParamType.STRING), REMOTEPORTID(7, ParamType.STRING);

        private final int index;
        private final ParamType type;

        FcLink(int index, ParamType type) { this.index = index; this.type = type; }

        @Override public int getParamIndex() { return index; }

        @Override public ParamType getParamType() { return type; }
    }

    /** iSCSI link. */
    public enum IscsiLink implements TLVTag {
        ID(1, ParamType.STRING), ARRAYTYPE(4, ParamType.UNSIGN_INT), LINKUSAGE(5, ParamType.SIGN_INT), LOCALPORTID(6, ParamType.STRING), REMOTEPORTID(7, ParamType.STRING);

        private final int index;
        private final ParamType type;

        IscsiLink(int index, ParamType type) { this.index = index; this.type = type; }

        @Override public int getParamIndex() { return index; }

        @Override public ParamType getParamType() { return type; }
    }

    /** IP link (LINKUSAGE Boolean). */
    public enum IpLink implements TLVTag {
        ID(1, ParamType.STRING), LINKUSAGE(4, ParamType.BOOL), LOACLENAME(5, ParamType.STRING), REMOTENAME(6, ParamType.STRING);

        private final int index;
        private final ParamType type;

        IpLink(int index, ParamType type) { this.index = index; this.type = type; }

        @Override public int getParamIndex() { return index; }

        @Override public ParamType getParamType() { return type; }
    }

    /** Remote device. */
    public enum RemoteDevice implements TLVTag {
        ID(1, ParamType.STRING), NAME(2, ParamType.STRING), SN(4, ParamType.STRING);

        private final int index;
        private final ParamType type;

        RemoteDevice(int index, ParamType type) { this.index = index; this.type = type; }

        @Override public int getParamIndex() { return index; }

        @Override public ParamType getParamType() { return type; }
    }

    /** LUN migration. */
    public enum LunMigration implements TLVTag {
        ID(1, ParamType.STRING), PARENTNAME(4, ParamType.STRING), TARGETLUNNAME(5, ParamType.STRING);

        private final int index;
        private final ParamType type;

        LunMigration(int index, ParamType type) { this.index = index; this.type = type; }

        @Override public int getParamIndex() { return index; }

        @Override public ParamType getParamType() { return type; }
    }

    /** LUN group (ASSOCIATELUNIDLIST "[1,2]"). */
    public enum LunGroup implements TLVTag {
        ID(1, ParamType.STRING), NAME(2, ParamType.STRING), ASSOCIATELUNIDLIST(4, ParamType.STRING);

        private final int index;
        private final ParamType type;

        LunGroup(int index, ParamType type) { this.index = index; this.type = type; }

        @Override public int getParamIndex() { return index; }

        @Override public ParamType getParamType() { return type; }
    }

    /** LUN group, capacity view. */
    public enum LUNGROUP implements TLVTag {
        ID(1, ParamType.STRING);

        private final int index;
        private final ParamType type;

        LUNGROUP(int index, ParamType type) { this.index = index; this.type = type; }

        @Override public int getParamIndex() { return index; }

        @Override public ParamType getParamType() { return type; }
    }

    /** Host group. */
    public enum HostGroup implements TLVTag {
        ID(1, ParamType.STRING), NAME(2, ParamType.STRING);

        private final int index;
        private final ParamType type;

        HostGroup(int index, ParamType type) { this.index = index; this.type = type; }

        @Override public int getParamIndex() { return index; }

        @Override public ParamType getParamType() { return type; }
    }

    /** Host. */
    public enum HOST implements TLVTag {
        ID(1, ParamType.STRING);

        private final int index;
        private final ParamType type;

        HOST(int index, ParamType type) { this.index = index; this.type = type; }

        @Override public int getParamIndex() { return index; }

        @Override public ParamType getParamType() { return type; }
    }

    /** Remote replication pair (ISPRIMARY Integer; filters compare by value). */
    public enum REMOTEREPLICATION implements TLVTag {
        ID(1, ParamType.STRING), ISPRIMARY(4, ParamType.SIGN_INT), LOCALRESNAME(5, ParamType.STRING), REMOTERESNAME(6, ParamType.STRING);

        private final int index;
        private final ParamType type;

        REMOTEREPLICATION(int index, ParamType type) { this.index = index; this.type = type; }

        @Override public int getParamIndex() { return index; }

        @Override public ParamType getParamType() { return type; }
    }

    /** Controller. */
    public enum Controller implements TLVTag {
        ID(1, ParamType.STRING);

        private final int index;
        private final ParamType type;

        Controller(int index, ParamType type) { this.index = index; this.type = type; }

        @Override public int getParamIndex() { return index; }

        @Override public ParamType getParamType() { return type; }
    }

    /** LUN (USAGE_TYPE IsmInteger, capacities Double in sectors, SECTORSIZE Integer). */
    public enum LUN implements TLVTag {
        ID(1, ParamType.STRING), USAGE_TYPE(4, ParamType.UNSIGN_INT), CAPACITY(5, ParamType.DOUBLE), ALLOCCAPACITY(6, ParamType.DOUBLE), SECTORSIZE(7, ParamType.SIGN_INT);

        private final int index;
        private final ParamType type;

        LUN(int index, ParamType type) { this.index = index; this.type = type; }

        @Override public int getParamIndex() { return index; }

        @Override public ParamType getParamType() { return type; }
    }

    /** Storage pool (capacities Double in sectors, HEALTHSTATUS and percentage Integer). */
    public enum StoragePool implements TLVTag {
        ID(1, ParamType.STRING), NAME(2, ParamType.STRING), HEALTHSTATUS(4, ParamType.SIGN_INT), USERTOTALCAPACITY(5, ParamType.DOUBLE), USERCONSUMEDCAPACITY(6, ParamType.DOUBLE), USERLUNMAPPEDCAPACITY(7, ParamType.DOUBLE), USERCONSUMEDCAPACITYPERCENTAGE(8, ParamType.SIGN_INT);

        private final int index;
        private final ParamType type;

        StoragePool(int index, ParamType type) { this.index = index; this.type = type; }

        @Override public int getParamIndex() { return index; }

        @Override public ParamType getParamType() { return type; }
    }

    /** System capacity (Double, sectors). */
    public enum SystemCapacityInfo implements TLVTag {
        USER_TOTAL_CAPACITY(4, ParamType.DOUBLE), USER_COMSUME_CAPACITY(5, ParamType.DOUBLE);

        private final int index;
        private final ParamType type;

        SystemCapacityInfo(int index, ParamType type) { this.index = index; this.type = type; }

        @Override public int getParamIndex() { return index; }

        @Override public ParamType getParamType() { return type; }
    }

    /** Available capacity (Double, sectors). */
    public enum AvailableCapacityInfo implements TLVTag {
        TOTAL_AVAILABLE_CAPACITY(4, ParamType.DOUBLE), USED_AVAILABLE_CAPACITY(5, ParamType.DOUBLE);

        private final int index;
        private final ParamType type;

        AvailableCapacityInfo(int index, ParamType type) { this.index = index; this.type = type; }

        @Override public int getParamIndex() { return index; }

        @Override public ParamType getParamType() { return type; }
    }

    /** Array totals (Double). */
    public enum ARRAY implements TLVTag {
        TOTAL_IOPS(4, ParamType.DOUBLE), AVG_IO_RESPONSE_TIME(5, ParamType.DOUBLE), BLOCK_BANDWIDTH(6, ParamType.DOUBLE);

        private final int index;
        private final ParamType type;

        ARRAY(int index, ParamType type) { this.index = index; this.type = type; }

        @Override public int getParamIndex() { return index; }

        @Override public ParamType getParamType() { return type; }
    }
}
