package com.huawei.sr.module.export.beans;

/**
 * 邮件发送结果
 *
 */
public class EmailResult {
    // 返回码，0 为成功
    private Integer code;

    // 数据文件绝对路径
    private String resultFile;

    /**
     * 获取 code
     *
     * @return Integer code
     */
    public Integer getCode() {
        // Code 0 means sent, and is also set when the report file was already gone; 1 marks a
        // local copy failure and is retried.
        return code;
    }

    /**
     * 设置 code
     *
     * @param code code
     */
    public void setCode(Integer code) {
        this.code = code;
    }

    /**
     * 获取 resultFile
     *
     * @return String resultFile
     */
    public String getResultFile() {
        return resultFile;
    }

    /**
     * 设置 resultFile
     *
     * @param resultFile resultFile
     */
    public void setResultFile(String resultFile) {
        this.resultFile = resultFile;
    }
}
