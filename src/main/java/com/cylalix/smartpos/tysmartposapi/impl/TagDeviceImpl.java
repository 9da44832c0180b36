/*
 * Wraps TagHelper for reading and writing tag pages and for verifying a tag, from one lazily
 * created instance. Each helper call runs inside a lock on the class object, so reads, writes and
 * verification never overlap. readTagData turns the helper's response into an OperationResult:
 * 0x9000 becomes 0 with the data, other codes pass through unchanged, no response becomes 1, and a
 * negative length becomes 2 without calling the helper.
 */
package com.cylalix.smartpos.tysmartposapi.impl;

import com.cylalix.smartpos.tysmartposapi.OperationResult;
import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.inner.helper.TagHelper;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.modules.tag.TagDevice;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

/**
 * 新NFC接口实现类
 */
public class TagDeviceImpl extends BasePos implements TagDevice {
    private final String TAG = "TagDeviceImpl";
    private final TagHelper mTagHelper;
    private static TagDeviceImpl tagDevice;

    public static TagDeviceImpl getInstance() {
        if (tagDevice == null) {
            synchronized (TagDeviceImpl.class) {
                if (tagDevice == null) {
                	tagDevice = new TagDeviceImpl();
                }
            }
        }
        return tagDevice;
    }

    private TagDeviceImpl() {
    	// The helper is built from the BasePos context and device API.
    	mTagHelper = TagHelper.getInstance(getContext(), getDeviceApi());
    }
    
    @Override
    public boolean writeTagData(int pageIndex, byte[] pageData) {
    	// Locks on the same class object as the other two methods and getInstance, so this write
    	// waits for any call already in progress.
    	synchronized(TagDeviceImpl.class) {
    		boolean ret = false;
    		if(mTagHelper != null) {
    			ret = mTagHelper.writeTagData(pageIndex, pageData);
    		}
    		return ret;
    	}
    }

    @Override
    public OperationResult readTagData(int pageAdress, int len) {
    	OperationResult operationResult = new OperationResult();
    	// Only negative lengths are rejected here, before taking the lock; a length of 0 goes to
    	// the helper.
    	if (len < 0) {
    		TYLog.e(TAG, "参数有误");
    		operationResult.setStatusCode(2);
    		return operationResult;
    	}
    	synchronized(TagDeviceImpl.class) {
    		CommandResponseData commandResponseData = null;
    		if (mTagHelper != null) {
    			commandResponseData = mTagHelper.readTagData(pageAdress, len);
    		}
    		if (commandResponseData != null) {
        		int responseCode = commandResponseData.getStatusCode();
    			String data = (String) commandResponseData.getData();
    			// 0x9000 (36864) is the only code mapped to success; any other code, for example
    			// 0x6300, comes back unchanged as 25344.
    			if (responseCode == 0x9000) {
    				operationResult.setStatusCode(0);
    				// Null or empty data leaves the result's data unset even though the status is
    				// 0.
    				if (data != null && data.length() > 0) {
    					operationResult.setData(data);
    				}
    			} else {

                    operationResult.setStatusCode(responseCode);
    			}
    		} else {
    			// Also reached when the helper is null, because commandResponseData then stays
    			// null.
    			operationResult.setStatusCode(1);
    		}
    	}

    	return operationResult;
    }

    @Override
    public boolean verifyTag() {
    	synchronized(TagDeviceImpl.class) {
    		boolean ret = false;
    		if(mTagHelper != null) {
    			ret = mTagHelper.verifyTag();
    		}
    		return ret;
    	}
    }
    
}
