// Replaces the storage array's SDK: reader and writer of performance statistics files (own text format).
package com.huawei.thirdpart.ism.report.sdk.util.collect;

import com.huawei.thirdpart.ism.report.sdk.model.collect.PerfStatHisFileInfo;
import com.huawei.thirdpart.ism.report.sdk.model.collect.PerfStatHisObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * UTF-8 text, tab separated, one record per line:
 * "PERFSTAT\t1", "H\tstartMs\tperiodMs", then per object "O\ttype\tid\tname\tmetricId,..." followed by
 * its samples "D\ttimeMs\tvalue,..." (values aligned with the metric ids). Each D line is read as one
 * PerfStatHisObject with one data row.
 */
public final class PerfStatHisFileProxy {
    private static final String MAGIC = "PERFSTAT";

    private PerfStatHisFileProxy() {
    }

    /**
     * Reads a file, or every regular file under a directory (the earliest start time wins). Real-time
     * and history files share the format.
     */
    public static PerfStatHisFileInfo queryPerfStatHisFileInfo(String path, boolean isRealTime) throws IOException {
        PerfStatHisFileInfo info = new PerfStatHisFileInfo();
        info.setStartTime(Long.MAX_VALUE);
        List<Path> files;
        try (Stream<Path> walk = Files.walk(new File(path).toPath())) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path file : files) {
            read(file, info);
        }
        if (info.getStartTime() == Long.MAX_VALUE) {
            throw new IOException("no performance statistics file in " + path);
        }
        return info;
    }

    private static void read(Path file, PerfStatHisFileInfo info) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line = reader.readLine();
            if (line == null || !line.startsWith(MAGIC + "\t")) {
                throw new IOException("not a performance statistics file: " + file);
            }
            String[] object = null;
            List<Integer> dataTypes = null;
            while ((line = reader.readLine()) != null) {
                String[] cols = line.split("\t", -1);
                if ("H".equals(cols[0])) {
                    info.setStartTime(Math.min(info.getStartTime(), Long.parseLong(cols[1])));
                    info.setPeriod(info.getPeriod() == 0 ? Long.parseLong(cols[2]) : info.getPeriod());
                } else if ("O".equals(cols[0])) {
                    object = cols;
                    dataTypes = cols[4].isEmpty() ? new ArrayList<>()
                            : Arrays.stream(cols[4].split(",")).map(Integer::valueOf).collect(Collectors.toList());
                } else if ("D".equals(cols[0]) && object != null) {
                    PerfStatHisObject obj = new PerfStatHisObject();
                    obj.setObjectType(Integer.parseInt(object[1]));
                    obj.setResId(object[2]);
                    obj.setResName(object[3]);
                    obj.setStartTime(Long.parseLong(cols[1]));
                    obj.setPeriod(info.getPeriod());
                    obj.setDataTypes(dataTypes);
                    obj.getData().add(cols[2].isEmpty() ? new long[0]
                            : Arrays.stream(cols[2].split(",")).mapToLong(Long::parseLong).toArray());
                    info.getObjectTypeToDatasMapping().computeIfAbsent(obj.getObjectType(), k -> new ArrayList<>())
                            .add(obj);
                } else if (!line.isEmpty()) {
                    throw new IOException("bad line in " + file + ": " + line);
                }
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            throw new IOException("bad performance statistics file " + file, e);
        }
    }

    /**
     * Writes the info in the format above; row i of an object is at startTime + i * period.
     */
    public static void write(File file, PerfStatHisFileInfo info) throws IOException {
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            out.write(MAGIC + "\t1\nH\t" + info.getStartTime() + "\t" + info.getPeriod() + "\n");
            for (List<PerfStatHisObject> objects : info.getObjectTypeToDatasMapping().values()) {
                for (PerfStatHisObject obj : objects) {
                    String name = obj.getResName() == null ? "" : obj.getResName().replaceAll("[\t\r\n]", " ");
                    out.write("O\t" + obj.getObjectType() + "\t" + obj.getResId() + "\t" + name + "\t"
                            + obj.getDataTypes().stream().map(String::valueOf).collect(Collectors.joining(",")) + "\n");
                    long period = obj.getPeriod() > 0 ? obj.getPeriod() : info.getPeriod();
                    for (int i = 0; i < obj.getData().size(); i++) {
                        out.write("D\t" + (obj.getStartTime() + i * period) + "\t" + Arrays.stream(obj.getData().get(i))
                                .mapToObj(String::valueOf).collect(Collectors.joining(",")) + "\n");
                    }
                }
            }
        }
    }
}
