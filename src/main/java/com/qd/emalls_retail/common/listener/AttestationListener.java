/*
 * Two-outcome callback; callers invoke either authSuccess or authFail to report the authentication
 * result.
 */
package com.qd.emalls_retail.common.listener;

/**
 * @ 描述:三方认证登录成功
 */
public interface AttestationListener {
    void authSuccess();

    void authFail();
}
