package com.cylalix.smartpos.tysmartposapi.inner.model;

/**
 * 证书请求的主体名称
 */
public class X500Principal {
}
