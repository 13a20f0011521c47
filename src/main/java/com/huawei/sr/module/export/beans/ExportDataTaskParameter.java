package com.huawei.sr.module.export.beans;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

/**
 * A named parameter of an export task.
 */
@Setter
@Getter
public class ExportDataTaskParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;

    private String value;
}
