package com.huawei.sr.controller.permission.shiro;

import lombok.Getter;
import lombok.Setter;

/**
 * Shiro principal of a request: the user the token belongs to and its permissions.
 */
@Getter
@Setter
public class UserInfo {
    private String userName;

    private String token;

    /** comma-separated permission strings, e.g. "performance_R,performance_W" */
    private String permitList;
}
