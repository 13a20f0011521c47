/*
 * Produces one zip archive per task run from the task's content and format list. A per-run working
 * folder is created under the export base folder. PDF, HTML and XLS output is generated through
 * the chart export service from one combined JSON batch, and CSV/XML output through
 * CSVExportHandler only when none of those three is requested. The files are zipped into the base
 * folder under a timestamped, counter-suffixed name, and the working folder is then deleted. Path
 * or compression failures return null, and unexpected exceptions are wrapped in ReportException.
 */
package com.huawei.sr.module.export.exportdata.exporter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.sr.exception.ReportException;
import com.huawei.sr.exception.TopSupportException;
import com.huawei.sr.module.export.beans.ReportContent;
import com.huawei.sr.module.export.beans.ReportTask;
import com.huawei.sr.module.export.beans.StatData;
import com.huawei.sr.module.export.beans.TaskExportFileEnum;
import com.huawei.sr.module.export.utils.DateUtil;
import com.huawei.sr.module.export.utils.FileUtil;
import com.huawei.sr.module.export.utils.ZipUtil;
import com.huawei.sr.utils.ErrorCodeConstant;
import com.huawei.thirdpart.common.IsmReportConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Export combined task and zip all of files, in the same time, limit parallel
 * execution in {@link CombinedTaskMainThread}
 */
@Component
public class CombinedTaskManager
{
    private static final Logger logger = LoggerFactory.getLogger(CombinedTaskManager.class);
    /**
     * Shared by all calls in the process, so two runs of one task in the same second still get
     * distinct zip names.
     */
    private static final AtomicLong UNIQUE_SEQ = new AtomicLong();

    @Autowired
    CombinedExportDataService combinedExportDataService;

    private CombinedTaskManager()
    {
    }

    /**
     * In this implementation, continue the generating if last exportion is
     * failed, and only zip exists files.
     * 
     * @param t
     * @return
     * @throws ReportException
     */
    public String executeTask(ReportTask t) throws ReportException
    {
        if (t == null)
        {
            logger.error("task is null.");
            return null;
        }

        String basePath = IsmReportConstants.COMBINED_TASK_EXPORT_BASEDIR;
        // System.nanoTime is appended directly to the task name, giving each run its own working
        // folder.
        String exportDestPath = basePath + File.separator + t.getName() + System.nanoTime();
        FileUtil.mkdirs(basePath + File.separator);
        File baseFolder = new File(basePath + File.separator);
        // The task name becomes part of the path, so its canonical form must stay strictly inside
        // the base folder. A name with '..' or separators that leaves the folder makes the method
        // return null.
        if (!isInsideFolder(baseFolder, exportDestPath))
        {
            logger.error("Invalid export dir for task.");
            return null;
        }

        boolean mkdirSuc = FileUtil.mkdirs(exportDestPath);
        if (!mkdirSuc)
        {
            logger.error("Error when mkdir");
            return null;
        }

        try
        {
            File exportDir = new File(exportDestPath);

            logger.info("Export dir");
            List<TaskExportFileEnum> exportEnums = TaskExportFileEnum.getSpecifiedTypes(t.getFormat());
            List<List<TaskExportFileEnum>> grouped = groupFileEnum(exportEnums);
            // Index 0 holds PDF, HTML and XLS, and index 1 holds every other format, as built by
            // groupFileEnum.
            List<TaskExportFileEnum> pdfHtmlXls = grouped.get(0);
            List<TaskExportFileEnum> xmlCsv = grouped.get(1);

            List<String> files = null;
            // When both groups are present only this branch runs, and the CSV/XML formats produce
            // no file.
            if (!CollectionUtils.isEmpty(pdfHtmlXls))
            {
                files = processPdfHtmlXls(t, exportDir, pdfHtmlXls);
            }
            else if (!CollectionUtils.isEmpty(xmlCsv))
            {
                // only xml or csv formats
                files = new ArrayList<>();
                String csvFile = processCsvXml(t, exportDestPath);
                files.add(csvFile);
            }

            // The name is the task name, '_', the 14-digit yyyyMMddHHmmss timestamp, then the
            // counter with no separator, then .zip. A counter of 7 makes the name end in the
            // timestamp followed by 7.zip.
            String resultFileName = baseFolder.getCanonicalPath() + File.separator + t.getName() + "_"
                + DateUtil.getDateTime("yyyyMMddHHmmss", new Date())
                + UNIQUE_SEQ.incrementAndGet() + ".zip";
            if (!isInsideFolder(baseFolder, resultFileName))
            {
                logger.error("Invalid result file for task.");
                return null;
            }
            // files stays null when no format was requested, which falls through to the all-failed
            // return.
            if (CollectionUtils.isNotEmpty(files))
            {
                // The zip is written directly in the base folder, outside the working folder, so
                // it survives the cleanup in finally.
                boolean compressSuc = ZipUtil.zip(files, resultFileName);
                if (!compressSuc)
                {
                    logger.error("compress failed." + t.getName() + " result:" + resultFileName
                        + " ");
                    return null;
                }

                return resultFileName;
            }

            logger.error("all failed for task." + t.getName());
            return null;
        }
        catch (Exception e)
        {
            logger.error("error when execute task:" + t.getName(), e);
            // Checked and runtime exceptions alike are wrapped with the internal error code, and
            // the cleanup in finally still runs.
            throw new ReportException("ex " + t.getName(),
                ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR, e);
        }
        finally
        {
            // Deletes the working folder and its contents on every path after the first path
            // check, including early null returns.
            FileUtils.deleteQuietly(new File(exportDestPath));
        }
    }

    private static boolean isInsideFolder(File folder, String path)
    {
        try
        {
            File base = folder.getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            // Path.startsWith compares whole name elements, so /base2/x is not inside /base. The
            // base folder itself is rejected by the equals check.
            return !base.equals(target) && target.toPath().startsWith(base.toPath());
        }
        catch (IOException e)
        {
            logger.error("Error when resolve path", e);
            // A path that cannot be resolved is treated as outside the folder.
            return false;
        }
    }

    private static String processCsvXml(ReportTask t, String exportDir)
    {
        return new CSVExportHandler().exportCsvFile(t, exportDir);
    }

    private List<String> processPdfHtmlXls(ReportTask t, File exportDir,
        List<TaskExportFileEnum> pdfHtmlXls) throws ReportException, TopSupportException
    {
        List<String> files = new ArrayList<>();
        JSONObject combineallJSON = new JSONObject();
        JSONArray batch = new JSONArray();
        // Each content item becomes one JSON element of the batch. An item whose JSON conversion
        // fails is left out, and the rest still export.
        for (ReportContent p : t.getContent())
        {
            List<String> topRes = new ArrayList<>();
            Map<Integer, List<StatData>> statDatas =
                FileExporterDataFetcher.getStatData(t, p, topRes);

            JSONObject jsonData;
            try
            {
                jsonData = FileExporterDataFetcher.json(t, p, statDatas, topRes);
            }
            catch (JSONException e)
            {
                logger.error("Error when stats -> json, taskname " + t.getName() + " paraid:"
                    + p.getId(), e);
                continue;
            }

            batch.add(jsonData);
        }

        try
        {
            combineallJSON.put("batch", batch);
            combineallJSON.put("isRealTime", false);

            for (TaskExportFileEnum type : pdfHtmlXls)
            {
                // The same JSON object is reused, and only its export type changes before each
                // call. One output path is collected for each requested type.
                FileExporterDataFetcher.setExportType(combineallJSON, type);
                String typeResult = combinedExportDataService.exportChartImgs(combineallJSON,
                    t.getName(),
                    t.getLanguage(),
                    exportDir.getCanonicalPath());
                files.add(typeResult);
            }
            return files;
        }
        catch (JSONException | IOException e)
        {
            logger.error("Cann't to json", e);
            // The IOException comes from resolving the working folder's canonical path.
            throw new ReportException("invalid json", e);
        }
    }

    private static List<List<TaskExportFileEnum>> groupFileEnum(List<TaskExportFileEnum> enums)
    {
        // Duplicates in the input are kept in their group.
        List<List<TaskExportFileEnum>> grouped = new ArrayList<>(2);

        List<TaskExportFileEnum> pdfHtmlXls = new ArrayList<>(3);
        List<TaskExportFileEnum> xmlCsv = new ArrayList<>(2);

        for (TaskExportFileEnum e : enums)
        {
            // Any format other than these three, including CSV and XML, goes into the second list.
            if (e == TaskExportFileEnum.PDF || e == TaskExportFileEnum.XLS
                || e == TaskExportFileEnum.HTML)
            {
                pdfHtmlXls.add(e);
            }
            else
            {
                xmlCsv.add(e);
            }
        }

        grouped.add(pdfHtmlXls);
        grouped.add(xmlCsv);
        return grouped;
    }
}
