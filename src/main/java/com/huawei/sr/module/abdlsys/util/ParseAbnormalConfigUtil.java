/*
 * Turns an XML resource into a list of AbnormalConfig, one per metricInfo element under each
 * resTypeInfo child of the root, in document order. loadXMLAbnormalConfig guards the resource and
 * catches IO and parse errors. analysisXMLElement builds a restricted reader and walks the
 * resTypeInfo elements. initAdDLSysBean then converts each metricInfo's attributes into fields,
 * taking resType from its parent's id attribute.
 */
package com.huawei.sr.module.abdlsys.util;

import com.huawei.sr.module.abdlsys.bean.AbnormalConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.xml.sax.SAXException;

/**
 * 异常检测配置文件解析工具
 *
 */
public class ParseAbnormalConfigUtil {
    private static final Logger logger = LoggerFactory.getLogger(ParseAbnormalConfigUtil.class);

    /**
     * load xml config file
     * @param resource xml resource
     * @return List
     */
    public static List<AbnormalConfig> loadXMLAbnormalConfig(Resource resource) {
        // A null, missing or unreadable resource yields an empty list; an IO or parse failure is
        // logged and the list is returned as it stands.
        List<AbnormalConfig> abConfigList = new ArrayList<>();

        if (resource == null || !resource.exists() || !resource.isReadable()) {
            return abConfigList;
        }

        try {
            analysisXMLElement(resource, abConfigList);
        } catch (IOException | DocumentException e) {
            logger.error("[SystemReporter] load threshold config file failed, filename: {}. error info {}", resource.getFilename(), e);
        }
        return abConfigList;
    }

    private static void analysisXMLElement(Resource resource, List<AbnormalConfig> abConfigList) throws IOException, DocumentException {
        // dom 解析 xml, 创建解析器，禁掉一些扩展
        final SAXReader saxReader = SAXReader.createDefault();
        try {
            saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            logger.error(e.getMessage());
        }
        // try-with-resources closes the stream even when reading fails.
        try (InputStream inputStream = resource.getInputStream()) {
            final Document document = saxReader.read(inputStream);
            final Element rootInfo = document.getRootElement();
            // 对象类型
            final List<Element> childList = rootInfo.elements("resTypeInfo");
            childList.forEach(child -> initAdDLSysBean(child, abConfigList));
        }
    }

    /**
     * Numbers are parsed strictly: Integer.parseInt throws NumberFormatException for a missing or
     * non-numeric indicator, unit, opsId or minIops, Double.parseDouble throws on a missing or bad
     * limitValue, and the loader catches neither. Boolean attributes are lenient, so a missing or
     * misspelled isAlarm simply becomes false.
     */
    private static void initAdDLSysBean(Element element, List<AbnormalConfig> abConfigList) {
        String resType = element.attributeValue("id");
        final List<Element> childList = element.elements("metricInfo");
        // 对象指标及默认阈值信息
        for (Element child : childList) {
            AbnormalConfig abnormalConfig = new AbnormalConfig();
            // 对象类型
            abnormalConfig.setResType(resType);
            String indicator = child.attributeValue("indicator");
            abnormalConfig.setIndicator(Integer.parseInt(indicator));
            String limitValue = child.attributeValue("limitValue");
            abnormalConfig.setLimitValue(Double.parseDouble(limitValue));
            String unit = child.attributeValue("unit");
            abnormalConfig.setUnit(Integer.parseInt(unit));
            String isDetection = child.attributeValue("isDetection");
            abnormalConfig.setDetection(Boolean.parseBoolean(isDetection));
            String isAlarm = child.attributeValue("isAlarm");
            abnormalConfig.setAlarm(Boolean.parseBoolean(isAlarm));
            String opsId = child.attributeValue("opsId");
            abnormalConfig.setOpsId(Integer.parseInt(opsId));
            String minIops = child.attributeValue("minIops");
            abnormalConfig.setMinIops(Integer.parseInt(minIops));
            String modified = child.attributeValue("modified");
            abnormalConfig.setModified(Boolean.parseBoolean(modified));
            abConfigList.add(abnormalConfig);
        }
    }
}
