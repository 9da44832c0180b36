/*
 * Tag module contract: write one page of bytes, read len bytes from a page address into an
 * OperationResult, and verify the tag.
 */
package com.cylalix.smartpos.tysmartposapi.modules.tag;

import com.cylalix.smartpos.tysmartposapi.OperationResult;

/**
 * 标签模块接口
 */
public interface TagDevice {

    boolean writeTagData(int pageIndex, byte[] pageData);

    OperationResult readTagData(int pageAdress, int len);

    boolean verifyTag();
}
