/*
 * Carries one request's token, client address and servlet path into a Shiro login, along with a
 * flag that marks the request as internal. The token string serves as both principal and
 * credentials. The client address is exposed as the host, which the realm compares against the
 * address recorded for the token.
 */
package com.huawei.sr.controller.permission.shiro;

import org.apache.shiro.authc.HostAuthenticationToken;

public class IbaseToken implements HostAuthenticationToken {
    private String token;

    private String loginIp;

    private String reqUrl;

    private boolean internalRequest;

    /**
     * This form always sets the internal flag to false; the filter uses it for cookie-token
     * requests.
     */
    IbaseToken(String token, String loginIp, String reqUrl) {
        this.token = token;
        this.loginIp = loginIp;
        this.reqUrl = reqUrl;
        this.internalRequest = false;
    }

    IbaseToken(String token, String loginIp, String reqUrl, boolean internalRequest) {
        this.token = token;
        this.loginIp = loginIp;
        this.reqUrl = reqUrl;
        this.internalRequest = internalRequest;
    }

    @Override
    public Object getPrincipal() {
        return token;
    }

    @Override
    public Object getCredentials() {
        return token;
    }

    public boolean isInternalRequest() {
        return this.internalRequest;
    }

    public String getReqUrl() {
        return reqUrl;
    }

    @Override
    public String getHost() {
        return loginIp;
    }
}
