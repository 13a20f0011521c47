/*
 * Exposes three endpoints under /pms, each requiring the performance_W permission, that start
 * packaging history files for a time range, report packaging progress and download the resulting
 * package. Each endpoint hands its work to the injected toolkit service.
 */
package com.huawei.sr.controller;

import com.huawei.sr.controller.bean.request.toolkit.HistoryFileReqBean;
import com.huawei.sr.controller.bean.response.MonitorResponseBean;
import com.huawei.sr.exception.ParamErrorException;
import com.huawei.sr.exception.ToolkitServiceException;
import com.huawei.sr.service.ToolkitApiSerivce;

import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/pms")
public class ToolkitAPIController {
    @Autowired
    private ToolkitApiSerivce service;

    @ResponseBody
    @PostMapping(value = "/package_files")
    @RequiresPermissions("performance_W")
    public MonitorResponseBean executedHistoryFilesZip(@RequestBody HistoryFileReqBean bean)
        throws ToolkitServiceException, ParamErrorException {
        // Rejects only a reversed range, so equal start and end times pass. Example: start 100 and
        // end 50 throw ParamErrorException before the service is called.
        if (bean.getEndTime() < bean.getStartTime()) {
            throw new ParamErrorException("Time param error");
        }
        // Returns an empty success response once the service call returns; no package data is
        // included.
        service.commandHistoryFilePackage(bean.getStartTime(), bean.getEndTime());
        return new MonitorResponseBean();
    }

    @ResponseBody
    @GetMapping(value = "/package_status")
    @RequiresPermissions("performance_W")
    public MonitorResponseBean queryHistoryFilesTgzProgress() {
        // Whatever the service returns as progress is passed through unchanged as the response
        // data.
        Object data = service.queryPackageProgress();
        return new MonitorResponseBean(data);
    }

    /**
     * 下载历史文件压缩包
     *
     * @param response response
     * @throws ToolkitServiceException 下载异常
     */
    @GetMapping(value = "/download")
    @RequiresPermissions("performance_W")
    public void downloadHistoryFilesPackage(HttpServletResponse response) throws ToolkitServiceException {
        // The service writes the package directly into the servlet response, so this method
        // returns nothing.
        service.downloadHistoryPackage(response);
    }
}
