/*
 * Gathers storage performance files from disk, parses them, and deletes what it has consumed.
 * Real-time collection walks each subdirectory of PERF_PATH and filters files by modification age
 * and a name pattern. It deletes the rejected files, then groups the accepted ones into a
 * ParsePerfDataInfo: names containing "_DAE_" go to the ip-node list, and all others are keyed by
 * the time parsed from their name. Trailing time slots that do not hold one file per controller
 * are then dropped. History collection reads day directories under HIS_PERF_PATH without that
 * trimming. ProcessTimeoutCnt carries state across calls, so that repeated processing overruns
 * shorten the collect period.
 */
package com.huawei.sr.module.collect.service.imp;

import com.huawei.framework.annotation.Module;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.collect.service.AbstractPerfCollect;
import com.huawei.sr.module.collect.service.ParsePerfDataInfo;
import com.huawei.sr.module.collect.service.PerfCollect;
import com.huawei.sr.module.communal.query.task.DynamicDataPeriod;
import com.huawei.sr.module.concentration.resource.ResourceGroupHandler;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.utils.MetricDaoHelper;
import com.huawei.sr.utils.MonitorToolUtils;
import com.huawei.sr.utils.ResourceUtil;
import com.huawei.sr.utils.TimeUtils;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.common.util.TarUtils;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.exception.IsmException;
import com.huawei.thirdpart.ism.report.sdk.model.collect.PerfStatHisFileInfo;
import com.huawei.thirdpart.ism.report.sdk.util.collect.PerfStatHisFileProxy;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Module("collect")
public class DoradoPerfCollectService extends AbstractPerfCollect {
    private static final Logger logger = LoggerFactory.getLogger(DoradoPerfCollectService.class);

    /**
     * 默认性能数据目录
     */
    private static final String PERF_PATH = "/OSM/data/omm/pms/data/tempPath/";
    /**
     * History files are read from one subdirectory per day, named by the strings TimeUtils.getDays
     * returns.
     */
    private static final String HIS_PERF_PATH = "/OSM/data/omm/pms/data/historyFile";

    /**
     * 默认性能解压目录
     */
    private static final String EXTRACT_TEMPPATH = "/OSM/data/omm/pms/data/temp/";
    /**
     * Extraction target for history parsing; its contents are removed by cleanHisDirtyData after
     * each getHisData call.
     */
    private static final String HIS_EXTRACT_TEMPPATH = "/OSM/data/omm/pms/data/histemp/";

    /**
     * 5分钟性能文件正则表达式
     */
    private static final String FIVE_MINUTES_PARTTEN =
            "^PerfData_[a-zA-Z0-9_]+_SN_[a-zA-Z0-9]+_[a-zA-Z0-9]+_REAL_TIME_[a-zA-Z0-9]+_[0-9]{10}[0-5]{1}[0,5]{1}00(DST)?.tgz$";
    /**
     * 10分钟性能文件正则表达式
     */
    private static final String TEN_MINUTES_PARTTEN =
            "^PerfData_[a-zA-Z0-9_]+_SN_[a-zA-Z0-9]+_[a-zA-Z0-9]+_REAL_TIME_[a-zA-Z0-9]+_[0-9]{10}[0-5]{1}[0]{1}00(DST)?.tgz$";

    /**
     * Number of consecutive overruns processCollectPeriod accepts before asking DynamicDataPeriod
     * for a shorter collect period.
     */
    private static final int MAX_ADJUST_PERIOD_TIME = 5;

    /**
     * Instance state kept between collection runs; it is reset after any run that finishes within
     * its data span and after each period reduction.
     */
    private int ProcessTimeoutCnt = 0;

    @Override
    public PerfCollect initService() {
        return this;
    }

    @Override
    public long getLastRunningTime() {
        // Returns lastAnalyzeTime, a field inherited from AbstractPerfCollect and not set anywhere
        // in this class.
        return lastAnalyzeTime;
    }

    @Override
    public List<Metric> getSupportMetrics(String objType) {
        return MetricDaoHelper.getSupportMetrics(objType);
    }

    /**
     * 列举指定路径下需要解析的性能文件
     *
     * @param dir 路径
     * @param dirtyFile 收集需要清理的脏文件
     * @return 性能文件列表
     */
    private File[] listFile(File dir, List<File> dirtyFile) {
        // Besides returning the accepted files, the filter inside getFiles appends rejected files
        // to dirtyFile as a side effect.
        return getFiles(dir, dirtyFile);
    }

    /**
     * 解析性能文件并返回性能数据
     *
     * @return 存储性能数据VO
     */
    @Override
    public ParsePerfDataInfo getData() {
        List<File> result = new ArrayList<>(); // 需要解析的性能文件
        List<File> dirtyFile = new ArrayList<>();
        File downloadDir = new File(PERF_PATH); // 构造当前下载目录文件
        // listFiles returns null when PERF_PATH is missing or unreadable; isNotEmpty treats null
        // as empty, so the result is then an empty ParsePerfDataInfo and no cleanup runs.
        File[] dirs = downloadDir.listFiles(File::isDirectory); // 列举路径下所有的目录
        if (ArrayUtils.isNotEmpty(dirs)) {
            for (File dir : dirs) {
                File[] files = listFile(dir, dirtyFile);
                if (ArrayUtils.isNotEmpty(files)) {
                    List<File> fileList = new ArrayList<>();
                    CollectionUtils.addAll(fileList, files);
                    // Sorting is by name within each directory only; directories are visited in
                    // listFiles order, which affects the order of ip-node files but not the
                    // time-keyed grouping.
                    fileList = fileList.stream().sorted(Comparator.comparing(File::getName)).collect(Collectors.toList());
                    result.addAll(fileList);
                }
            }
            // Dirty source files and leftover extraction output are deleted before parsing starts,
            // so nothing stale is picked up by this or later runs.
            cleanDirtyData(dirtyFile);
        }
        return getParsingPerfData(result);
    }

    /**
     * 历史数据文件过滤器
     */
    private class HistoryFileFilter implements FileFilter {
        private final long startTime;
        private final long endTime;

        HistoryFileFilter(long startTime, long endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        @Override
        public boolean accept(File pathName) {
            long fileTime = TimeUtils.getFileTime(pathName.getName());
            // Accepts files whose name time lies after start minus 15 minutes and strictly before
            // end. Example with start 12:00 and end 13:00: a file at 11:50 is accepted, while
            // 11:45 (exactly 900000 ms earlier) and 13:00 are rejected.
            return startTime - fileTime < 900000 && fileTime - endTime < 0;
        }
    }

    /**
     * 解析性能文件并返回性能数据
     *
     * @param timeRange 待收集时间段
     * @return 存储性能数据VO
     */
    @Override
    public ParsePerfDataInfo getHisData(TimeRange timeRange) {
        // 重复利用默认历史性能文件目录，列出所有时间段的日期
        List<String> days = TimeUtils.getDays(
                TimeUtils.formatUTCTimeString(timeRange.getStartTime() - 15 * 60 * 1000),
                TimeUtils.formatUTCTimeString(timeRange.getEndTime() + 15 * 60 * 1000));

        // The day list is padded by 15 minutes on each side, so a range near a day boundary also
        // visits the neighbouring day directory that the filter below may need.
        ParsePerfDataInfo parsePerfDataInfoList = new ParsePerfDataInfo();   // 需要解析的性能文件
        for (String day : days) {
            File historyFile = new File(HIS_PERF_PATH + File.separator + day);
            // A missing day directory is skipped; if listFiles fails, dealParsePerfFile receives
            // null and ignores it.
            if (historyFile.exists()) {
                File[] files = historyFile.listFiles(new HistoryFileFilter(timeRange.getStartTime(), timeRange.getEndTime()));
                dealParsePerfFile(files, parsePerfDataInfoList);
            }
        }
        // Only the history extraction directory is emptied; history source files are left in
        // place, and processLastData is not applied to history results.
        cleanHisDirtyData();
        return parsePerfDataInfoList;
    }


    /**
     * Sorts the files by name, then groups them the same way as getParsingPerfData, appending into
     * the caller's object across days so equal times from different days share one list.
     */
    private void dealParsePerfFile(File[] files, ParsePerfDataInfo parsePerfDataInfo) {
        if (ArrayUtils.isNotEmpty(files)) {
            List<File> fileList = new ArrayList<>();
            CollectionUtils.addAll(fileList, files);
            fileList = fileList.stream().sorted(Comparator.comparing(File::getName)).collect(Collectors.toList());
            fileList.stream().forEach(tempFile -> {
                if (tempFile.getName().contains("_DAE_")) {
                    parsePerfDataInfo.getIpNodeFiles().add(tempFile);
                } else {
                    long time = TimeUtils.getFileTime(tempFile.getName());
                    // putIfAbsent followed by get creates each time's list once, so files with the
                    // same timestamp (one per controller) accumulate in a single list.
                    parsePerfDataInfo.getControllerFiles().putIfAbsent(time, new ArrayList<>());
                    parsePerfDataInfo.getControllerFiles().get(time).add(tempFile);
                }
            });
        }
    }

    /**
     * Does not sort; it keeps the order built by getData, which matters for the ip-node list.
     */
    public ParsePerfDataInfo getParsingPerfData(List<File> files) {
        ParsePerfDataInfo parsePerfDataInfo = new ParsePerfDataInfo();
        for (File file : files) {
            if (file.getName().contains("_DAE_")) {
                parsePerfDataInfo.getIpNodeFiles().add(file);
            } else {
                long time = TimeUtils.getFileTime(file.getName());
                parsePerfDataInfo.getControllerFiles().putIfAbsent(time, new ArrayList<>());
                parsePerfDataInfo.getControllerFiles().get(time).add(file);
            }
        }

        // The controller count comes from the device and the database at call time, so a failed
        // query lowers it and can cause trailing slots to be dropped.
        processLastData(parsePerfDataInfo, getControllerSize());

        return parsePerfDataInfo;
    }


    /**
     * 处理末尾数据
     *
     * @param parsePerfDataInfo 待处理的性能数据
     * @param controllerSize 控制器数量
     */
    private void processLastData(ParsePerfDataInfo parsePerfDataInfo, int controllerSize) {
        Map<Long, List<File>> controllerFiles = parsePerfDataInfo.getControllerFiles();
        if (MapUtils.isEmpty(controllerFiles)) {
            return;
        }
        List<Long> times = new ArrayList<>(controllerFiles.keySet());
        // Ascending order puts the newest times last, which is where incomplete uploads are
        // expected.
        List<Long> sortedTimes = times.stream().sorted(Long::compareTo).collect(Collectors.toList());
        // 标记需要删除的key
        List<Long> deleteTimes = new ArrayList<>();
        // 如果时间少于2个，只需要检测最后一个即可，匹配包含控制器的数量
        if (sortedTimes.size() >= 2) {
            // 如果倒数第二个包含控制器的数量不匹配，删除最后2个
            if (controllerFiles.get(sortedTimes.get(sortedTimes.size() - 2)).size() != controllerSize) {
                // Example with controllerSize 2 and counts 2, 1, 2 for t1, t2, t3: t2 mismatches,
                // so t2 and t3 are dropped. With counts 2, 2, 1, only t3 goes. Slots before the
                // last two are never checked.
                deleteTimes.add(sortedTimes.get(sortedTimes.size() - 2));
                deleteTimes.add(sortedTimes.get(sortedTimes.size() - 1));
            } else if (controllerFiles.get(sortedTimes.get(sortedTimes.size() - 1)).size() != controllerSize) {
                // 如果倒数第二个个包含控制器的数量匹配，最后一个不匹配，删除最后一个
                deleteTimes.add(sortedTimes.get(sortedTimes.size() - 1));
            }
        } else if (sortedTimes.size() >= 1) {
            if (controllerFiles.get(sortedTimes.get(sortedTimes.size() - 1)).size() != controllerSize) {
                deleteTimes.add(sortedTimes.get(sortedTimes.size() - 1));
            }
        }
        deleteTimes.forEach(time -> {
            // Only map entries are removed; the files stay on disk and are picked up again by the
            // next listing if still in range.
            List<File> remove = controllerFiles.remove(time);
        });
    }

    /**
     * 获取文件，根据资源数进行过滤
     *
     * @param dir 路径
     * @param dirtyFile 收集需要清理的脏文件
     * @return 需要解析的性能文件
     */
    private File[] getFiles(File dir, List<File> dirtyFile) {
        // Below 20000 resources, files up to 15 minutes old are accepted without a name check.
        // Below 40000, the window is 30 minutes and the five-minute pattern applies. At 40000 or
        // more, the window is 30 minutes and the ten-minute pattern applies.
        int allResourceAmount = getAllResourceAmount();
        if (allResourceAmount < 20000) {
            return dir.listFiles(file -> {
                long currentTime = System.currentTimeMillis();
                // A modification time in the future also counts as out of range; lastModified
                // yields 0 for a vanished file, which falls out of range too.
                boolean dataOutOfRange = file.lastModified() > currentTime || file.lastModified() < currentTime - 15 * 60 * 1000;
                if (dataOutOfRange && file.isFile()) {
                    // Only regular files are marked dirty here; an unreadable in-range file is
                    // rejected but not deleted, so it stays.
                    dirtyFile.add(file);
                }
                return !dataOutOfRange && file.isFile() && file.canRead();
            });
        } else if (allResourceAmount < 40000) {
            return dir.listFiles(file -> {
                long currentTime = System.currentTimeMillis();
                boolean dataOutOfRange = file.lastModified() > currentTime || file.lastModified() < currentTime - 30 * 60 * 1000;
                if (dataOutOfRange && file.isFile()) {
                    dirtyFile.add(file);
                }
                // Any name that fails the pattern is marked for deletion even when in range. For
                // example, a timestamp ending in minute 35 and seconds 00 passes the five-minute
                // pattern, but one ending in minute 37 does not.
                boolean matches = file.getName().matches(FIVE_MINUTES_PARTTEN);
                if (!matches) {
                    dirtyFile.add(file);
                }
                return matches && !dataOutOfRange && file.isFile() && file.canRead();
            });
        } else {
            // 这个地方最后列举的文件为所有的文件包含控制器和磁盘域节点等
            return dir.listFiles(file -> {
                long currentTime = System.currentTimeMillis();
                boolean dataOutOfRange = file.lastModified() > currentTime || file.lastModified() < currentTime - 30 * 60 * 1000;
                if (dataOutOfRange && file.isFile()) {
                    dirtyFile.add(file);
                }
                // The ten-minute pattern requires a minute ending in 0, so the minute-35 file
                // accepted in the middle tier is deleted here. A file both out of range and
                // mismatched is added to dirtyFile twice.
                boolean matches = file.getName().matches(TEN_MINUTES_PARTTEN);
                if (!matches) {
                    dirtyFile.add(file);
                }
                return matches && !dataOutOfRange && file.isFile() && file.canRead();
            });
        }
    }

    /**
     * 获取所有的资源量，优先取性能资源量，为0时计算资源数
     *
     * @return 资源量
     */
    private int getAllResourceAmount() {
        DynamicDataPeriod bean = AppContext.getBean(DynamicDataPeriod.class);
        int amount = bean.getResourceAmount();
        // A zero amount from DynamicDataPeriod is treated as unknown, and the count is computed
        // from resources instead.
        if (amount == 0) {
            amount = ResourceUtil.computeResourceNum();
        }
        return amount;
    }

    /**
     * 解析性能文件
     *
     * @param file 性能文件
     * @return DPE解析出来的性能对象
     */
    @Override
    protected PerfStatHisFileInfo parseFile(File file) {
        String extractName = null;
        PerfStatHisFileInfo perfFileInfo = null;
        try {
            // TarUtils.extract returns the extracted path, which the finally block removes whether
            // or not parsing succeeds.
            extractName = TarUtils.extract(file, EXTRACT_TEMPPATH);
            perfFileInfo = PerfStatHisFileProxy.queryPerfStatHisFileInfo(extractName, true);
        } catch (IOException e) {
            // On an extraction or read failure the source archive itself is deleted so it is not
            // retried, and null is returned.
            FileUtils.deleteQuietly(file);
            logger.error("[pms] extract file {} failed!, reason: {}", file.getName(),
                    MonitorToolUtils.getErrorStackInfoString(e));
        } finally {
            if (extractName != null) {
                FileUtils.deleteQuietly(new File(extractName));
            }
        }
        return perfFileInfo;
    }


    /**
     * 解析性能文件
     *
     * @param file 性能文件
     * @return DPE解析出来的性能对象
     */
    @Override
    protected PerfStatHisFileInfo parseHisFile(File file, int filterPeriod, TimeRange timeRange) {
        String extractName = null;
        PerfStatHisFileInfo perfFileInfo = null;
        try {
            extractName = TarUtils.extract(file, HIS_EXTRACT_TEMPPATH);
            // Unlike parseFile, a failure here leaves the source archive in place and returns null
            // or the partly filtered result.
            perfFileInfo = PerfStatHisFileProxy.queryPerfStatHisFileInfo(extractName, false);
            // 过滤开始结束时间
            perfFileInfo.getObjectTypeToDatasMapping().forEach((key, value) -> {
                // Keeps only objects whose start time lies within the range, ends included.
                value.removeIf(perfStatHisObject -> perfStatHisObject.getStartTime() < timeRange.getStartTime()
                        || perfStatHisObject.getStartTime() > timeRange.getEndTime());
            });
            // 过滤采集时间分钟精度
            perfFileInfo.getObjectTypeToDatasMapping().forEach((key, value) -> {
                // Keeps samples aligned to the period. With filterPeriod 300, a start of 600000 ms
                // is kept, and 660000 ms is dropped because 660000 % 300000 = 60000.
                value.removeIf(val -> val.getStartTime() % (filterPeriod * 1000) != 0 );
            });
        } catch (IOException | IsmException e) {
            logger.error("[pms] extract file {} failed!, reason: {}", file.getName(),
                    MonitorToolUtils.getErrorStackInfoString(e));
        } finally {
            if (null != extractName) {
                FileUtils.deleteQuietly(new File(extractName));
            }
        }
        return perfFileInfo;
    }

    @Override
    protected void deleteParsedFile(List<File> files) {
        // Removes the consumed archives from disk after the superclass has finished with them.
        files.forEach(file -> FileUtils.deleteQuietly(file));
    }

    @Override
    protected void processCollectPeriod(long dataTimeSpan, long ProcessTime) {
        // An overrun is processing time equal to or above a non-zero data span. Example: a span of
        // 300000 ms and five consecutive runs of 310000 ms trigger one reduction; any in-time run
        // in between restarts the count.
        if ((0 != dataTimeSpan) && (ProcessTime >= dataTimeSpan)) {
            logger.error("process perf data error,data time span is {},and process time is {}", dataTimeSpan,
                    ProcessTime);
            ProcessTimeoutCnt++;
            if (ProcessTimeoutCnt >= MAX_ADJUST_PERIOD_TIME) {
                logger.error("process time out count is {}, now adjust collect period.", ProcessTimeoutCnt);
                DynamicDataPeriod dynamicDataPeriod = AppContext.getBean(DynamicDataPeriod.class);
                dynamicDataPeriod.reduceDataCollectPeriod();
                ProcessTimeoutCnt = 0;
            }
        } else {
            // A zero data span also resets the counter, so only uninterrupted overruns lead to a
            // reduction.
            ProcessTimeoutCnt = 0;
        }
    }

    @Override
    protected void processHisCollectPeriod(long dataTimeSpan, long ProcessTime) {
        // History overruns are only logged; they never touch ProcessTimeoutCnt or the collect
        // period.
        if ((0 != dataTimeSpan) && (ProcessTime >= dataTimeSpan)) {
            logger.error("process perf his data error,data time span is {},and process time is {}", dataTimeSpan,
                    ProcessTime);
        }
    }

    /**
     * 清理脏数据
     */
    private void cleanDirtyData(List<File> dirtyFiles) {
        if (CollectionUtils.isNotEmpty(dirtyFiles)) {
            dirtyFiles.forEach(FileUtils::deleteQuietly);
        }
        // Empties the real-time extraction directory as well, removing output left by earlier
        // parseFile calls.
        File tempDir = new File(EXTRACT_TEMPPATH);

        File[] files = tempDir.listFiles();
        if (ArrayUtils.isNotEmpty(files)) {
            Arrays.stream(files).forEach(FileUtils::deleteQuietly);
        }
    }

    private void cleanHisDirtyData() {
        File tempDir = new File(HIS_EXTRACT_TEMPPATH);

        File[] files = tempDir.listFiles();
        if (ArrayUtils.isNotEmpty(files)) {
            Arrays.stream(files).forEach(FileUtils::deleteQuietly);
        }
    }

    /**
     * Takes the larger of the live controller count and the stored controller resource IDs. If the
     * live query succeeds with 4 and the database query throws, the result is 4. If both fail, the
     * result is 0, so every slot checked in processLastData mismatches.
     */
    public int getControllerSize() {
        BaseConnection connection = ResourceGroupHandler.getConnection();
        int currentControllerCnt = 0;
        int hisControllerCnt = 0;
        try {
            currentControllerCnt = connection.pmCount(PerfStatObjectType.ObjectTypeEnum.CONTROLLER.getValue(), new ArrayList<>());
            hisControllerCnt = queryDao.queryResourceIdsByResType(String.valueOf(PerfStatObjectType.ObjectTypeEnum.CONTROLLER.getValue())).size();
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return Math.max(currentControllerCnt, hisControllerCnt);
    }

}
