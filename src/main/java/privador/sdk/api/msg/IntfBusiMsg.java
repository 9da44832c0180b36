/*
 * Wraps a QDMsg around a child map tagged IntfBusi, which holds the service and method fields, and
 * a params map nested inside it. One constructor reads these maps from a received message and the
 * other creates them in a new message. The message IP and id are kept in the QDMsg head, while
 * errors go to the QDMsg error. signData flattens the two maps into a sorted key=value string.
 */
package privador.sdk.api.msg;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import privador.sdk.api.error.IntfError;
import privador.sdk.api.msg.convertor.QDMsgJson;

/**
 *	全渠道统一消息
 */
public class IntfBusiMsg{

    /**
     * Tag of the child map under the QDMsg root, also passed as the spec of a new QDMsg.
     * IntfBusiParams tags the params map nested inside that child.
     */
    public static final String IntfBusiSpec = "IntfBusi";
    public static final String IntfBusiParams = "IntfBusiParams";

    protected QDMsg qdMsg;
    protected QDMsgMapObject apsMsg;

    protected IntfBusiMsgParams apsMsgParams;

    /**
     * The message must already hold an IntfBusi child; without one, apsMsg is null and the next
     * line throws NullPointerException.
     */
    public IntfBusiMsg(QDMsg qdMsg) {

        this.qdMsg = qdMsg;
        this.apsMsg = qdMsg.getChildMapObject(IntfBusiSpec);
        QDMsgMapObject paramsMsgObject = apsMsg.getChildMapObject(IntfBusiParams);
        this.apsMsgParams = new IntfBusiMsgParams(paramsMsgObject);
    }

    /**
     * createChildMapObject reuses a child that already exists under the tag, so each level is
     * created at most once.
     */
    public IntfBusiMsg(String company, String app) {
        this.qdMsg = new QDMsg(IntfBusiSpec, company, app);
        this.apsMsg = qdMsg.createChildMapObject(IntfBusiSpec);

        QDMsgMapObject paramsMsgObject = this.apsMsg.createChildMapObject(IntfBusiParams);
        this.apsMsgParams = new IntfBusiMsgParams(paramsMsgObject);

    }

    public String getIntfService() {
        return apsMsg.getString("intfBusiService");
    }

    public void setIntfService(String service) {
        apsMsg.setString("intfBusiService", service);
    }


    /**
     * MSG_IP and MSGID live in the QDMsg head, not in the IntfBusi map, so they never enter
     * signData.
     */
    public String getMsgIp() {
        return qdMsg.getHead().getString("MSG_IP");
    }

    public void setMsgIp(String ip) {
        qdMsg.getHead().setString("MSG_IP", ip);
    }

	public void setIntfMethod(String method){
    	apsMsg.setString("intfBusiMethod", method);
    }

	public String getIntfMethod(){
        return apsMsg.getString("intfBusiMethod");
    }

    public QDMsg getQDMsg() {
        return qdMsg;
    }

    /**
     * Copies the enum's code and description into the QDMsg error; no reference to the enum itself
     * is kept.
     */
    public void setError(IntfError error) {
        qdMsg.setQDMsgError(error.getCode(),error.getDesc());
    }

    public void setError(String errorCode, String errorMsg) {
        qdMsg.setQDMsgError(errorCode, errorMsg);
    }

    public QDMsgError getError() {
        return qdMsg.getQDMsgError();
    }

    public IntfBusiMsgParams getParams() {
        return this.apsMsgParams;
    }

    public String getMsgId(){
        return qdMsg.getHead().getString("MSGID");
    }

    @Override
    public String toString() {
        return QDMsgJson.toJSONString(this.getQDMsg());
    }

    /**
     * The nested params object is neither a String nor an enum, so it drops out of the first map,
     * and its fields come in through the second map.
     */
    public String signData() {
		return buildString(apsMsg.getFieldMap(), apsMsgParams.getQDMsgMapObject()
				.getFieldMap());
	}

    /**
     * Each map is sorted separately by a TreeMap, and map1's pairs always come before map2's. Only
     * enum values (written by name) and strings are kept; nulls, numbers, lists and strings
     * wrapped in {} or [] are skipped. Example: map1 {intfBusiService=pay, intfBusiMethod=query}
     * and map2 {b=2, a=1, c={x}} give intfBusiMethod=query&intfBusiService=pay&a=1&b=2.
     */
    public static String buildString(Map<String, Object> map1,
			Map<String, Object> map2) {
		StringBuffer signStr = new StringBuffer();
		Iterator it = map1.entrySet().iterator();
		Map m = new TreeMap();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String theKey = (String) entry.getKey();
			Object value = map1.get(theKey);
			if (value instanceof Enum) {
				Enum valueEnum = (Enum) value;
				m.put(theKey, valueEnum.name());
			} else if (value != null && value instanceof String) {
				String valueStr = (String) value;
				if (valueStr.startsWith("{") && valueStr.endsWith("}"))
					continue;
				if (valueStr.startsWith("[") && valueStr.endsWith("]"))
					continue;
				m.put(theKey, valueStr);
			}
		}
		for (Iterator localIterator = m.entrySet().iterator(); localIterator
				.hasNext();) {
			Map.Entry entry = (Map.Entry) localIterator.next();
			signStr.append("&" + (String) entry.getKey() + "="
					+ (String) entry.getValue());
		}
		Iterator it2 = map2.entrySet().iterator();
		// A fresh TreeMap keeps map1's pairs out of the second block, so a key found in both maps
		// is written twice.
		m = new TreeMap();
		while (it2.hasNext()) {
			Map.Entry entry = (Map.Entry) it2.next();
			String theKey = (String) entry.getKey();
			Object value = map2.get(theKey);
			if (value instanceof Enum) {
				Enum valueEnum = (Enum) value;
				m.put(theKey, valueEnum.name());
			} else if (value != null && value instanceof String) {
				String valueStr = (String) value;
				if (valueStr.startsWith("{") && valueStr.endsWith("}"))
					continue;
				if (valueStr.startsWith("[") && valueStr.endsWith("]"))
					continue;
				m.put(theKey, valueStr);
			}
		}
		for (Iterator localIterator = m.entrySet().iterator(); localIterator
				.hasNext();) {
			Map.Entry entry = (Map.Entry) localIterator.next();
			signStr.append("&" + (String) entry.getKey() + "="
					+ (String) entry.getValue());
		}
		String signStrRet = signStr.toString();
		// Every pair is prefixed with &, so the leading one is removed; when no pairs are kept the
		// result is an empty string.
		if (signStrRet.startsWith("&"))
			signStrRet = signStrRet.substring(1);
		return signStrRet;
	}
}
