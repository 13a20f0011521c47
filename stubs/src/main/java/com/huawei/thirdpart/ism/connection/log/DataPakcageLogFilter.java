// Replaces the storage array's SDK: text dump of a TLV package.
package com.huawei.thirdpart.ism.connection.log;

import com.huawei.thirdpart.ism.tlv.bean.DataPackage;
import com.huawei.thirdpart.ism.tlv.bean.Record;

/**
 * One line for the head and one per record.
 */
public class DataPakcageLogFilter implements ILogFilter {
    private final DataPackage dataPackage;

    public DataPakcageLogFilter(DataPackage dataPackage) {
        this.dataPackage = dataPackage;
    }

    @Override
    public String log() {
        if (dataPackage == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder().append("cmd=").append(dataPackage.getHead().getCmdWord())
                .append(" serial=").append(dataPackage.getHead().getSerial())
                .append(" records=").append(dataPackage.getRecordset().size());
        for (Record record : dataPackage.getRecordset()) {
            sb.append(System.lineSeparator()).append("  ").append(record);
        }
        return sb.toString();
    }
}
