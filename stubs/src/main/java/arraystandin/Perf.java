// Stands in for the storage array: the performance values its objects report (deterministic in time and id).
package arraystandin;

import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType.DataTypeEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * LUNs and hosts follow a daily wave plus a little noise; host 1 has a 10-minute latency spike every
 * 6 hours. Controllers, ports, the pool and the system add up the LUNs below them.
 */
final class Perf {
    /** Port usage (%): bandwidth against the port's speed. */
    static final int USAGE = 18;

    /** Metric ids, in the order of the value arrays (average I/O size in bytes). */
    static final List<Integer> METRICS = Stream.concat(Stream.of(DataTypeEnum.THROUGHPUT, DataTypeEnum.READTHROUGHPUT,
            DataTypeEnum.WIRTETHROUGHPUT, DataTypeEnum.BANDWIDTH, DataTypeEnum.READBANDWIDTH,
            DataTypeEnum.WRITEBANDWIDTH, DataTypeEnum.AVERAGEIORESPONSETIMEUS,
            DataTypeEnum.AVERAGEREADIORESPONSETIMEUS, DataTypeEnum.AVERAGEWRITEIORESPONSETIMEUS,
            DataTypeEnum.MAXIORESPONSETIMEUS, DataTypeEnum.AVERAGEIOSIZE, DataTypeEnum.BANDWIDTHKB,
            DataTypeEnum.READBANDWIDTHKB, DataTypeEnum.WRITEBANDWIDTHKB).map(DataTypeEnum::getValue), Stream.of(USAGE))
            .collect(Collectors.toUnmodifiableList());

    private Perf() {
    }

    /** Values of one object at time t (ms), aligned with METRICS. */
    static long[] values(Model model, int type, String id, long t) {
        if (type == Model.LUN || type == Model.HOST) {
            return leaf(type + ":" + id, type == Model.LUN ? 1500 * (1 + Integer.parseInt(id) % 3) : 2500, t,
                    type == Model.HOST && "1".equals(id) && (t / 60000) % 360 < 10);
        }
        if (type == Model.CONTROLLER || type == Model.FC_PORT || type == Model.ETH_PORT || type == Model.SAS_PORT) {
            String ctrl = type == Model.CONTROLLER ? id : ctrlOfPort(model, id);
            List<long[]> luns = new ArrayList<>();
            for (String lun : model.ids(Model.LUN)) {
                if (owner(model, lun).equals(ctrl)) {
                    luns.add(values(model, Model.LUN, lun, t));
                }
            }
            long[] sum = aggregate(luns);
            long[] v = type == Model.CONTROLLER || type == Model.FC_PORT ? sum : scale(sum, type == Model.ETH_PORT ? 0.3 : 0.9);
            if (type != Model.CONTROLLER) {
                // 16 Gbit/s FC, 10 Gbit/s Ethernet, 12 Gbit/s SAS, in MB/s
                v[14] = Math.round(v[3] * 100.0 / (type == Model.FC_PORT ? 1600 : type == Model.ETH_PORT ? 1000 : 1200));
            }
            return v;
        }
        return sum(model, type, t);
    }

    /** Totals of the pool or the system: all LUNs. */
    static long[] sum(Model model, int type, long t) {
        List<long[]> luns = new ArrayList<>();
        model.ids(Model.LUN).forEach(lun -> luns.add(values(model, Model.LUN, lun, t)));
        return aggregate(luns);
    }

    /** Controller id (e.g. "0A") that owns a LUN. */
    static String owner(Model model, String lunId) {
        return model.nodes.get(Integer.parseInt(lunId) % model.nodes.size()).ctrlId;
    }

    private static String ctrlOfPort(Model model, String portId) {
        return model.nodes.stream().filter(n -> portId.startsWith(n.name + ".")).map(n -> n.ctrlId).findFirst()
                .orElse("");
    }

    private static long[] leaf(String key, double baseIops, long t, boolean spike) {
        int h = key.hashCode() * 0x9E3779B1;
        double phase = (h & 0xffff) / 65536.0;
        double wave = Math.sin(2 * Math.PI * (t / 86400000.0 + phase));
        long mixed = (t / 5000) * 0x5DEECE66DL + h;
        double noise = ((mixed ^ (mixed >>> 17)) & 0xffff) / 65536.0 - 0.5;
        double load = Math.max(0.05, 0.6 + 0.3 * wave + 0.1 * noise);
        double iops = baseIops * load;
        double read = 0.55 + 0.15 * Math.sin(2 * Math.PI * (t / 3600000.0 + phase));
        double sizeKb = 8 + 8 * ((h >>> 4) & 3);
        double lat = (200 + 600 * load * load) * (spike ? 6 : 1);
        long[] v = new long[METRICS.size()];
        v[0] = Math.round(iops);
        v[1] = Math.round(iops * read);
        v[2] = v[0] - v[1];
        v[11] = Math.round(iops * sizeKb);
        v[12] = Math.round(iops * read * sizeKb);
        v[13] = v[11] - v[12];
        v[3] = v[11] / 1024;
        v[4] = v[12] / 1024;
        v[5] = v[13] / 1024;
        v[6] = Math.round(lat);
        v[7] = Math.round(lat * 0.8);
        v[8] = Math.round(lat * 1.3);
        v[9] = Math.round(lat * 3);
        v[10] = Math.round(sizeKb * 1024);
        return v;
    }

    /** Sums rates, weights latencies by IOPS, keeps the largest maximum. */
    private static long[] aggregate(List<long[]> parts) {
        long[] v = new long[METRICS.size()];
        double latSum = 0;
        double readLat = 0;
        double writeLat = 0;
        for (long[] p : parts) {
            for (int i : new int[] {0, 1, 2, 3, 4, 5, 11, 12, 13}) {
                v[i] += p[i];
            }
            latSum += p[6] * (double) p[0];
            readLat += p[7] * (double) p[1];
            writeLat += p[8] * (double) p[2];
            v[9] = Math.max(v[9], p[9]);
        }
        v[6] = v[0] == 0 ? 0 : Math.round(latSum / v[0]);
        v[7] = v[1] == 0 ? 0 : Math.round(readLat / v[1]);
        v[8] = v[2] == 0 ? 0 : Math.round(writeLat / v[2]);
        v[10] = v[0] == 0 ? 0 : v[11] * 1024 / v[0];
        return v;
    }

    private static long[] scale(long[] v, double f) {
        long[] out = v.clone();
        for (int i : new int[] {0, 1, 2, 3, 4, 5, 11, 12, 13}) {
            out[i] = Math.round(v[i] * f);
        }
        return out;
    }
}
