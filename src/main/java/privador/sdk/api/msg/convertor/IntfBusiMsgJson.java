/*
 * Converts between JSON and IntfBusiMsg through QDMsgJson, then accepts the parsed message only
 * when its head SPEC equals "IntfBusi" in any letter case, its IntfBusi child has a non-empty
 * intfBusiMethod and an IntfBusiParams child exists; each failed check returns null.
 */
package privador.sdk.api.msg.convertor;

import com.alibaba.fastjson.JSONObject;

import privador.sdk.api.msg.IntfBusiMsg;
import privador.sdk.api.msg.QDMsg;
import privador.sdk.api.msg.QDMsgMapObject;

public class IntfBusiMsgJson {

	public static String toJSONString(IntfBusiMsg msg) {
		return QDMsgJson.toJSONString(msg.getQDMsg());
	}
	
	public static IntfBusiMsg toApiBusiMsg(JSONObject jmsg) {
		if (jmsg == null) return null;
		
		QDMsg qdmsg = QDMsgJson.toQDMsg(jmsg);
		if (qdmsg == null) return null;
		
		if (!"IntfBusi".equalsIgnoreCase(qdmsg.getHead().getString("SPEC")))
			return null;
		
		QDMsgMapObject obj = qdmsg.getChildMapObject("IntfBusi");
		if (obj == null) return null;
		
		String method = obj.getString("intfBusiMethod");
		if (method == null || "".equals(method)) return null;
		
		QDMsgMapObject params = obj.getChildMapObject("IntfBusiParams");
		if (params == null) return null;
		
		return new IntfBusiMsg(qdmsg);
	}
	
	/**
	 * A null string makes fastjson return null, which the overload above turns into a null result.
	 */
	public static IntfBusiMsg toApiBusiMsg(String jstr) {
		return toApiBusiMsg(JSONObject.parseObject(jstr));
	}
}
