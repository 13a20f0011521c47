/*
 * Shiro realm that accepts only IbaseToken logins and turns each one into a UserInfo principal,
 * whose comma-separated permit list later becomes string permissions. Internal requests skip every
 * check and get a fixed permit list. Other requests are looked up through
 * PermissionUtils.getPermission and are rejected when the token is blank or unknown, the client
 * address is blank or too long, the address changed in an address-checked session, the status is
 * 0, or the user name is "--". Both paths return the token itself as the credential, so it matches
 * the token's own getCredentials.
 */
package com.huawei.sr.controller.permission.shiro;

import com.huawei.souththrift.aa.TokenInfo;
import com.huawei.sr.controller.permission.WhiteList;
import com.huawei.sr.utils.PermissionUtils;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class ShiroRealm extends AuthorizingRealm {

    /**
     * Client addresses longer than this, or blank ones, are rejected before any comparison.
     */
    private static final int MAX_LOGIN_IP_LENGTH = 512;

    /**
     * When a token's session key equals this value, the request address must contain the address
     * recorded for the token.
     */
    private static final int IP_CHECK_CODE = 538513668;

    @Override
    public boolean supports(AuthenticationToken token) {
        return token instanceof IbaseToken;
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principalCollection) {
        SimpleAuthorizationInfo simpleAuthorizationInfo = new SimpleAuthorizationInfo();

        // The primary principal is the UserInfo built during authentication. For example,
        // "performance_R,storage_pool_R" yields two permissions; entries are not trimmed, so a
        // space after a comma becomes part of the permission.
        UserInfo info = (UserInfo) principalCollection.getPrimaryPrincipal();
        String permitStr = info.getPermitList();
        if (StringUtils.isNotBlank(permitStr)) {
            List<String> permissions = Arrays.asList(permitStr.split(","));
            simpleAuthorizationInfo.addStringPermissions(permissions);
        }
        return simpleAuthorizationInfo;
    }

    @Override
    public AuthorizationInfo getAuthorizationInfo(PrincipalCollection principals) {
        return super.getAuthorizationInfo(principals);
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken auth) throws AuthenticationException {
        // The cast holds because supports admits only IbaseToken.
        IbaseToken tokenInfo = (IbaseToken) auth;
        String loginIp = tokenInfo.getHost();
        String reqUrl = tokenInfo.getReqUrl();
        String token = (String) tokenInfo.getPrincipal();
        boolean internalRequest = tokenInfo.isInternalRequest();
        if (internalRequest) {
            UserInfo userInfo = new UserInfo();
            userInfo.setUserName("INTERNAL_USER");
            userInfo.setToken(token);

            // Internal requests get a fixed set of permissions
            userInfo.setPermitList("performance_R,performance_W,storage_pool_R");
            return new SimpleAuthenticationInfo(userInfo, token, "pms_realm");
        } else {
            // The lookup runs before the blank check, so a blank token is still passed to
            // getPermission.
            TokenInfo info = PermissionUtils.getPermission(token);

            if (StringUtils.isBlank(token) || null == info) {
                throw new AuthenticationException("token invalid");
            }

            int sessionKey = info.getSessionKey();

            if (StringUtils.isBlank(loginIp) || loginIp.length() > MAX_LOGIN_IP_LENGTH) {
                throw new AuthenticationException("loginIp is error");
            }

            // For whitelisted URLs the request address is replaced with the recorded one, so the
            // address comparison below compares that value with itself.
            if (WhiteList.AUTH_URL_WHITE_LIST.contains(reqUrl)) {
                loginIp = info.getLoginIp();
            }

            // 校验登录ip与token中的值是否一致
            if (sessionKey == IP_CHECK_CODE && !loginIp.contains(info.getLoginIp())) {
                throw new AuthenticationException("User loginIp changed");
            }

            if (0 == info.getStatus()) {
                throw new AuthenticationException("User Login expired, need to login again.");
            }

            if (StringUtils.equals(info.getUserName(), "--")) {
                throw new AuthenticationException("Username cannot be loaded.");
            }

            UserInfo userInfo = new UserInfo();
            // Copies same-named bean properties from TokenInfo. The token is set afterwards so the
            // principal carries the request's token whatever the copy did.
            BeanUtils.copyProperties(info, userInfo);
            userInfo.setToken(token);
            return new SimpleAuthenticationInfo(userInfo, token, "pms_realm");
        }

    }
}
