/*
 * Loads threshold indicators from an XML resource into a list. loadXMLConfig checks the resource,
 * analysisXMLElement parses it and walks each resTypeInfo child of the root element, and
 * putResultMap turns each metricInfo child into a ThresholdIndicator appended to the one list they
 * share. Parse or I/O errors are logged rather than thrown, and a bad number drops only the metric
 * that contains it.
 */
package com.huawei.sr.module.warning.utils;

import com.huawei.sr.module.database.bean.ConditionType;
import com.huawei.sr.module.database.bean.LevelType;
import com.huawei.sr.module.database.bean.ThresholdIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.xml.sax.SAXException;

/**
 * 解析配置项
 *
 */
public class PerseThresholdConfigUtils {
    private static final Logger logger = LoggerFactory.getLogger(PerseThresholdConfigUtils.class);

    private static final String THRESHOLD_CONFIG_RES_TYPE_ROOT = "resTypeInfo";

    private static final String THRESHOLD_CONFIG_METRIC_ROOT = "metricInfo";

    /**
     * 读取xml文件初始化配置资源
     *
     * @param resource 阈值配置文件
     * @return 返回阈值指标列表
     */
    public static List<ThresholdIndicator> loadXMLConfig(Resource resource) {
        List<ThresholdIndicator> thresholdIndicators = new ArrayList<>();
        // Returns an empty list, never null, when there is nothing to read.
        if (resource == null || !resource.exists() || !resource.isReadable()) {
            return thresholdIndicators;
        }
        try {
            // The list is filled in place, so on an IOException or DocumentException the error is
            // logged and whatever the list already holds is returned.
            analysisXMLElement(resource, thresholdIndicators);
        } catch (IOException | DocumentException e) {
            logger.error("[SystemReporter] load threshold config file failed, filename: {}. error info {}",
                    resource.getFilename(), e);
        }
        return thresholdIndicators;
    }

    private static void analysisXMLElement(Resource resource, List<ThresholdIndicator> thresholdIndicators)
            throws IOException, DocumentException {
        SAXReader saxReader = SAXReader.createDefault();
        try {
            // Makes the parser reject a DOCTYPE and ignore external entities. If setting one
            // feature throws, the features after it are skipped; the exception is only logged, and
            // parsing goes ahead.
            saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ex) {
            // 捕获异常，不影响主执行流程
            logger.error(ex.getMessage());
        }

        // 解析各资源类型下的阈值指标
        try (InputStream inputStream = resource.getInputStream()) {
            Document document = saxReader.read(inputStream);
            Element rootInfo = document.getRootElement();

            // Only direct children of the root that are named resTypeInfo are read; all other
            // elements are ignored.
            List<Element> childList = rootInfo.elements(THRESHOLD_CONFIG_RES_TYPE_ROOT);
            childList.forEach(child -> putResultMap(child, thresholdIndicators));
        }
    }

    private static void putResultMap(Element element, List<ThresholdIndicator> thresholdIndicators) {
        // A resTypeInfo element with a missing or blank id is skipped together with all of its
        // metrics.
        String resTypeId = element.attributeValue("id");
        if (StringUtils.isBlank(resTypeId)) {
            return;
        }

        List<Element> childList = element.elements(THRESHOLD_CONFIG_METRIC_ROOT);
        for (Element child : childList) {
            // The try block covers one metric at a time, so a NumberFormatException drops only
            // that metric and the loop continues with the next.
            try {
                String indicator = child.attributeValue("indicator");
                String limitType = child.attributeValue("limitType");
                String recoverType = child.attributeValue("recoverType");
                String enable = child.attributeValue("enable");
                String matchTime = child.attributeValue("matchTime");
                String level = child.attributeValue("level");
                String modified = child.attributeValue("modified");
                // These seven attributes are required, and a metric missing any of them is skipped
                // without a log entry. The resId attribute is optional and may be set to null.
                if (StringUtils.isAnyBlank(indicator, limitType, recoverType, enable, matchTime, level, modified)) {
                    continue;
                }

                ThresholdIndicator thresholdIndicator = new ThresholdIndicator();
                thresholdIndicator.setResType(resTypeId);
                thresholdIndicator.setResId(child.attributeValue("resId"));
                // Integer.valueOf only accepts whole numbers; a value such as "1.5" throws and
                // drops the whole metric.
                thresholdIndicator.setIndicator(Integer.valueOf(indicator));
                thresholdIndicator.setLimitType(ConditionType.convert(Integer.valueOf(limitType)));
                thresholdIndicator.setRecoverType(ConditionType.convert(Integer.valueOf(recoverType)));
                // Boolean.valueOf yields true only for "true" in any letter case; any other text,
                // such as "yes" or "1", gives false.
                thresholdIndicator.setEnable(Boolean.valueOf(enable));
                thresholdIndicator.setMatchTime(Integer.valueOf(matchTime));
                thresholdIndicator.setLevel(LevelType.convert(Integer.valueOf(level)));
                thresholdIndicator.setModified(Boolean.valueOf(modified));
                // The optional numeric attributes stay unset when blank; a non-blank but
                // non-numeric value throws and drops the whole metric.
                String recoverValue = child.attributeValue("recoverValue");
                if (StringUtils.isNotBlank(recoverValue)) {
                    thresholdIndicator.setRecoverValue(Double.valueOf(recoverValue));
                }
                String limitValue = child.attributeValue("limitValue");
                if (StringUtils.isNotBlank(limitValue)) {
                    thresholdIndicator.setLimitValue(Double.valueOf(limitValue));
                }
                String valueUnit = child.attributeValue("valueUnit");
                if (StringUtils.isNotBlank(valueUnit)) {
                    thresholdIndicator.setValueUnit(Integer.valueOf(valueUnit));
                }
                thresholdIndicators.add(thresholdIndicator);
            } catch (NumberFormatException e) {
                logger.error("Convert number failed: {}", e);
            }
        }
    }
}
