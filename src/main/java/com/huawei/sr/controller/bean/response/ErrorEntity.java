package com.huawei.sr.controller.bean.response;

import lombok.Getter;
import lombok.Setter;

/**
 * Error part of a response body: code 0 means success.
 */
@Setter
@Getter
public class ErrorEntity {
    private long code;

    private String description;

    private String suggestion;
}
