/*
 * Pairs a resource id with its display name. The no-arg constructor and setters allow bean-style
 * JSON binding of each array element.
 */
package com.huawei.sr.module.database.bean;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 资源定义(资源id和名称)，按资源类型以JSON数组存于default表
 */
@Getter
@Setter
@NoArgsConstructor
public class ResDefinition {
    private String resId;

    private String resName;

    public ResDefinition(String resId, String resName) {
        this.resId = resId;
        this.resName = resName;
    }
}
