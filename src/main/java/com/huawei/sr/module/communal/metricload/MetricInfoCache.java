/*
 * Reads three classpath XML files of metrics per resource type into maps keyed by the element's
 * id, reconciles the collect and concentration maps with the database's stored metric lists, and
 * exposes the results through getters. initMetricConfig drives everything: loadXMLConfig parses
 * each file through analysisXMLElement, and mergeDbMetric then writes to or reads from the
 * database for each resource type. Default indicators are loaded but never merged and are not part
 * of allMetrics. concentrationRuleMap is filled as a side effect of parsing every file, including
 * the defaults, and is never cleared. The getters return the live maps, which are null until
 * initMetricConfig has run.
 */
package com.huawei.sr.module.communal.metricload;

import com.huawei.framework.utils.AppContext;
import com.huawei.sr.exception.ConfigLoadFailedException;
import com.huawei.sr.module.database.Database;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.MetricConfigInfo;
import com.huawei.sr.module.database.utils.MetricDaoHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;
import org.xml.sax.SAXException;

/**
 * 读取指标配置文件初步过滤配置文件中存在的指标，封装成指标实体对象，并且按集中器和采集节点分别存储为两个map
 *
 */
@Component
public class MetricInfoCache {
    /**
     * Used only by loadXMLConfig to resolve the classpath locations; the setter lets it be
     * supplied without Spring injection.
     */
    @Autowired
    private ResourceLoader resourceLoader;

    // 采集节点指标
    private Map<String, MetricConfigInfo> collectMetrics;

    // 集中器指标
    private Map<String, MetricConfigInfo> concentrationMetrics;

    // 默认指标配置
    private Map<String, MetricConfigInfo> defaultIndicators;

    // 包括集中器指标和采集节点指标的总和
    private Map<String, MetricConfigInfo> allMetrics;

    /**
     * Overwritten from AppContext on every mergeDbMetric call, so a value passed to setDb is
     * replaced at the next merge.
     */
    private Database db;

    /**
     * Maps a vsnInfo sourceId attribute value to that element's resource type id; a repeated
     * sourceId keeps the last id read.
     */
    private Map<String, String> concentrationRuleMap = new HashMap<>();

    private static final String COLLECT_FILE_PATH = "classpath:metrics/metricinfo_collect.xml";

    private static final String CONCENTRATION_FILE_PATH = "classpath:metrics/metricinfo_concentration.xml";

    private static final String DEFAULT_INDICATE_FILE_PATH = "classpath:metrics/metricinfo_default.xml";

    private static final Logger logger = LoggerFactory.getLogger(MetricInfoCache.class);

    /**
     * 加载所有的指标配置
     *
     * @throws ConfigLoadFailedException {@link ConfigLoadFailedException}
     * <br>文件中配置的资源类型和指标与DB数据做比较，缺少的补充入库，多余的设置成不支持，类型不变更
     */
    public void initMetricConfig() throws ConfigLoadFailedException {
        // 加载采集点指标文件
        collectMetrics = loadXMLConfig(COLLECT_FILE_PATH);
        // Must follow the load, since merging may replace each entry's metric list with the
        // database list.
        mergeDbMetric(collectMetrics);
        // 加载集中器指标文件
        concentrationMetrics = loadXMLConfig(CONCENTRATION_FILE_PATH);
        mergeDbMetric(concentrationMetrics);
        // 加载默认指标
        defaultIndicators = loadXMLConfig(DEFAULT_INDICATE_FILE_PATH);
        allMetrics = new HashMap<>();
        // Concentration entries are added second, so a resource type present in both files keeps
        // its concentration info.
        allMetrics.putAll(collectMetrics);
        allMetrics.putAll(concentrationMetrics);
        logger.debug("collect metrics size: {}, concentration metrics size: {}",
                collectMetrics.size(),
                concentrationMetrics.size());
    }

    /**
     * 将xml文件中指定的资源类型的指标增加到map中
     * 将资源类型和指标与DB数据做比较，缺少的补充入库，多余的设置成不支持，类型不变更
     *
     * @param xmlMetricInfo xml文件中按资源类型配置的指标
     */
    private void mergeDbMetric(Map<String, MetricConfigInfo> xmlMetricInfo) {
        // Looked up on each call rather than injected.
        db = AppContext.getBean(Database.class);
        for (Map.Entry<String, MetricConfigInfo> entry : xmlMetricInfo.entrySet()) {
            String resType = entry.getKey();
            List<Metric> metricsInDB = db.getSupportMetricFromDB(resType);
            MetricConfigInfo metricConfigInfo = entry.getValue();
            List<Metric> metricsInXml = metricConfigInfo.getMetricList();
            // The first time a resource type is seen, the XML list is stored unchanged and the
            // entry keeps the XML list.
            if (metricsInDB.isEmpty()) {
                db.setSupportMetric2DB(resType, metricsInXml);
            } else {
                // The entry now holds the database list object, which comparMetric changes in
                // place, so the entry sees every addition and flag change.
                metricConfigInfo.setMetricList(metricsInDB);
                // Example: XML [a, b] and database [b, c] give [b, c, a] with c marked
                // unsupported, and that list is written back.
                if (comparMetric(metricsInXml, metricsInDB)) {
                    db.setSupportMetric2DB(resType, metricsInDB);
                    metricConfigInfo.setMetricList(metricsInDB);
                }
            }
        }
    }

    /**
     * 配置文件中的指标与数据库中的指标做比对
     *
     * @param metricsInXml 配置文件中的指标
     * @param metricsInDB 数据库中的指标
     *
     * @return 两类指标存在差异，需要处理
     */
    private boolean comparMetric(List<Metric> metricsInXml, List<Metric> metricsInDB) {
        // 存在差异，修改数据库指标
        boolean diffMetric = false;
        // Appends XML metrics missing from the database list, using Metric's equals; the appended
        // ones are in the XML, so the second loop leaves them alone.
        for (Metric metric : metricsInXml) {
            if (!metricsInDB.contains(metric)) {
                metricsInDB.add(metric);
                diffMetric = true;
            }
        }
        // Only ever clears support; a metric present in both keeps its stored flag, and a metric
        // absent from the XML counts as a difference on every call, whatever flag it already has.
        for (Metric metric : metricsInDB) {
            if (!metricsInXml.contains(metric)) {
                metric.setSupport(false);
                diffMetric = true;
            }
        }
        return diffMetric;
    }

    // 加载xml文件中的指标配置信息
    private Map<String, MetricConfigInfo> loadXMLConfig(String filepath) throws ConfigLoadFailedException {
        Map<String, MetricConfigInfo> resultMap = new HashMap<>();
        Resource resource = resourceLoader.getResource(filepath);
        // A missing or unreadable resource skips parsing and is caught by the empty-map check
        // below.
        if (resource.exists() && resource.isReadable()) {
            try {
                analysisXMLElement(resource, resultMap);
            } catch (IOException | DocumentException e) {
                logger.error("[SystemReporter] load metric config file failed, filename: {}", resource.getFilename());
                logger.error("[SystemReporter] load metric config file failed, error info: {}", e);
                // Read and parse errors become ConfigLoadFailedException, which stops
                // initMetricConfig before any later file loads.
                throw new ConfigLoadFailedException("Loading metric config file failed, filename: "
                        + resource.getFilename());
            }
        }
        // Also throws when the file parsed but held no vsnInfo element with both name and id set.
        if (MapUtils.isEmpty(resultMap)) {
            throw new ConfigLoadFailedException("Loading metric config file failed, no config file can be found in classpath");
        }
        return resultMap;
    }

    // 分析xml文档并且将有意义的元素属性以MetricConfigInfo形式封装到map中
    private void analysisXMLElement(Resource resource, Map<String, MetricConfigInfo> resultMap) throws IOException, DocumentException {
        SAXReader saxReader = SAXReader.createDefault();
        try {
            // The first feature the parser rejects stops the remaining setFeature calls; the error
            // is only logged and reading continues.
            saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // 防止XML外部实体注入，以及DTD加载
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            logger.error(e.getMessage());
        }
        Document document;
        // try-with-resources closes the stream once the document is built, before the elements are
        // walked.
        try (InputStream inputStream = resource.getInputStream()) {
            document = saxReader.read(inputStream);
        }
        Element rootInfo = document.getRootElement();
        // Only direct vsnInfo children of the root are read; deeper or differently named elements
        // are ignored.
        List<?> childList = rootInfo.elements("vsnInfo");
        childList.forEach(child -> {
            Element element = (Element) child;
            String resTypeName = element.attributeValue("name");
            String resType = element.attributeValue("id");
            // Elements whose name or id is blank or absent are skipped silently.
            if (!StringUtils.isNoneBlank(resTypeName, resType)) {
                return;
            }
            MetricConfigInfo info = new MetricConfigInfo();
            info.setResType(resType);
            info.setResTypeName(resTypeName);
            // StringUtils.split drops empty tokens, so text "a,,b" yields two metric names.
            info.setMetricList(MetricDaoHelper.formatStringAsMetric(StringUtils.split(element.getText(), ",")));
            Attribute attribute = element.attribute("sourceId");
            // Any sourceId attribute present, even with an empty value, is recorded on the info
            // and in concentrationRuleMap.
            if (!ObjectUtils.isEmpty(attribute)) {
                info.setSourceMetricId(attribute.getValue());
                concentrationRuleMap.put(attribute.getValue(), resType);
            }
            // A repeated id replaces the earlier element's info.
            resultMap.put(resType, info);
        });
    }

    public Map<String, MetricConfigInfo> getCollectMetrics() {
        return collectMetrics;
    }

    public Map<String, MetricConfigInfo> getConcentrationMetrics() {
        return concentrationMetrics;
    }

    public Map<String, String> getConcentrationRuleMap() {
        return concentrationRuleMap;
    }

    public Map<String, MetricConfigInfo> getAllMetrics() {
        return allMetrics;
    }

    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    public void setDb(Database db) {
        this.db = db;
    }

    public Map<String, MetricConfigInfo> getDefaultIndicators() {
        return defaultIndicators;
    }

    public void setDefaultIndicators(Map<String, MetricConfigInfo> defaultIndicators) {
        this.defaultIndicators = defaultIndicators;
    }
}
