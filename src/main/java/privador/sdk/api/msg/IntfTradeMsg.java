/*
 * Wraps a QDMsg around a child map tagged IntfTrade, which holds the service, method and device
 * fields, and a params map nested inside it. Received messages are read through the one-argument
 * constructor, and new ones are built from company and app. The head carries the IP and message
 * id, and errors are stored on the QDMsg. signData turns both maps into one ordered key=value
 * string.
 */
package privador.sdk.api.msg;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import privador.sdk.api.error.IntfError;
import privador.sdk.api.msg.convertor.QDMsgJson;

public class IntfTradeMsg {
	/**
	 * Root child tag and QDMsg spec for trade messages. IntfTradeParams tags the params map inside
	 * that child.
	 */
	public static final String IntfTradeSpec = "IntfTrade";
	public static final String IntfTradeParams = "IntfTradeParams";

	protected QDMsg qdMsg;
	protected QDMsgMapObject apsMsg;

	protected IntfTradeMsgParams apsMsgParams;

	/**
	 * Requires an IntfTrade child in the given message; if it is absent, the params lookup below
	 * throws NullPointerException.
	 */
	public IntfTradeMsg(QDMsg qdMsg) {
		this.qdMsg = qdMsg;
		this.apsMsg = qdMsg.getChildMapObject(IntfTradeSpec);
		QDMsgMapObject paramsMsgObject = apsMsg
				.getChildMapObject(IntfTradeParams);
		this.apsMsgParams = new IntfTradeMsgParams(paramsMsgObject);
	}

	/**
	 * A new QDMsg gets the IntfTrade child and its params child, which repeated creates reuse
	 * instead of replacing.
	 */
	public IntfTradeMsg(String company, String app) {
		this.qdMsg = new QDMsg(IntfTradeSpec, company, app);
		this.apsMsg = qdMsg.createChildMapObject(IntfTradeSpec);
		QDMsgMapObject paramsMsgObject = this.apsMsg
				.createChildMapObject(IntfTradeParams);
		this.apsMsgParams = new IntfTradeMsgParams(paramsMsgObject);
	}

	public String getIntfService() {
		return apsMsg.getString("intfTradeService");
	}

	public void setIntfService(String service) {
		apsMsg.setString("intfTradeService", service);
	}

	/**
	 * Head fields such as MSG_IP and MSGID are outside both signed maps.
	 */
	public String getMsgIp() {
		return qdMsg.getHead().getString("MSG_IP");
	}

	public void setMsgIp(String ip) {
		qdMsg.getHead().setString("MSG_IP", ip);
	}

	public void setIntfMethod(String method) {
		apsMsg.setString("intfTradeMethod", method);
	}

	public String getIntfMethod() {
		return apsMsg.getString("intfTradeMethod");
	}

	/**
	 * deviceInfo sits in the same map as service and method, so it is part of the signed string.
	 */
	public void setDeviceInfo(String deviceInfo) {
		apsMsg.setString("deviceInfo", deviceInfo);
	}

	public String getDeviceInfo() {
		return apsMsg.getString("deviceInfo");
	}

	public QDMsg getQDMsg() {
		return qdMsg;
	}

	/**
	 * Only the code and description strings are copied into the QDMsg error.
	 */
	public void setError(IntfError error) {
		qdMsg.setQDMsgError(error.getCode(), error.getDesc());
	}

	public void setError(String errorCode, String errorMsg) {
		qdMsg.setQDMsgError(errorCode, errorMsg);
	}

	public QDMsgError getError() {
		return qdMsg.getQDMsgError();
	}

	public IntfTradeMsgParams getParams() {
		return this.apsMsgParams;
	}

	public String getMsgId() {
		return qdMsg.getHead().getString("MSGID");
	}

	@Override
	public String toString() {
		return QDMsgJson.toJSONString(this.getQDMsg());
	}

	/**
	 * Signs the top-level trade fields first and the params fields second. The params child itself
	 * is skipped because it is not a String.
	 */
	public String signData() {
		return buildString(apsMsg.getFieldMap(), apsMsgParams.getQDMsgMapObject()
				.getFieldMap());
	}

	/**
	 * Strings and enum names are collected per map into a TreeMap, and strings wrapped in {} or []
	 * are dropped along with any other type. Example: map1 {intfTradeService=refund,
	 * deviceInfo=D1, intfTradeMethod=apply} and map2 {amount=100, items=[1]} give
	 * deviceInfo=D1&intfTradeMethod=apply&intfTradeService=refund&amount=100.
	 */
	public static String buildString(Map<String, Object> map1,
			Map<String, Object> map2) {
		StringBuffer signStr = new StringBuffer();
		Iterator it = map1.entrySet().iterator();
		Map m = new TreeMap();
		String theKey;

		Object value;
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			theKey = (String) entry.getKey();
			value = map1.get(theKey);
			if (value instanceof Enum) {
				Enum valueEnum = (Enum) value;
				m.put(theKey, valueEnum.name());
			} else if (value != null && value instanceof String) {
				String valueStr = (String) value;

				if ((valueStr.startsWith("{")) && (valueStr.endsWith("}")))
					continue;
				if ((valueStr.startsWith("[")) && (valueStr.endsWith("]")))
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
		// Reset so that the params block is sorted on its own and appended after the top-level
		// block.
		m = new TreeMap();

		while (it2.hasNext()) {
			Map.Entry entry = (Map.Entry) it2.next();
			theKey = (String) entry.getKey();
			value = map2.get(theKey);
			if (value instanceof Enum) {
				Enum valueEnum = (Enum) value;
				m.put(theKey, valueEnum.name());
			} else if (value != null && value instanceof String) {
				String valueStr = (String) value;

				if ((valueStr.startsWith("{")) && (valueStr.endsWith("}")))
					continue;
				if ((valueStr.startsWith("[")) && (valueStr.endsWith("]")))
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
		// Drops the & that leads the first pair; empty input maps yield an empty string.
		if (signStrRet.startsWith("&")) {
			signStrRet = signStrRet.substring(1);
		}
		return signStrRet;
	}
}
