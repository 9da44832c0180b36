package com.qd.qdcode.entity;

import java.io.Serializable;

/**
 * 文件21 (B2C T5 data); OrderInfo only holds it, so it must stay Serializable.
 */
public class DocNo21 implements Serializable {
}
