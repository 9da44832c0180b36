/*
 * Converts between JSON and IntfTradeMsg through QDMsgJson, then accepts the parsed message only
 * when its head SPEC equals "IntfTrade" in any letter case, its IntfTrade child has a non-empty
 * intfTradeMethod and an IntfTradeParams child exists; each failed check returns null.
 */
package privador.sdk.api.msg.convertor;

import com.alibaba.fastjson.JSONObject;

import privador.sdk.api.msg.IntfTradeMsg;
import privador.sdk.api.msg.QDMsg;
import privador.sdk.api.msg.QDMsgMapObject;

public class IntfTradeMsgJson {

	public static String toJSONString(IntfTradeMsg msg) {
		return QDMsgJson.toJSONString(msg.getQDMsg());
	}
	
	public static IntfTradeMsg toIntfTradeMsg(JSONObject jmsg) {
		if (jmsg == null) return null;
		
		QDMsg qdmsg = QDMsgJson.toQDMsg(jmsg);
		if (qdmsg == null) return null;
		
		if (!"IntfTrade".equalsIgnoreCase(qdmsg.getHead().getString("SPEC")))
			return null;
		
		QDMsgMapObject obj = qdmsg.getChildMapObject("IntfTrade");
		if (obj == null) return null;
		
		String method = obj.getString("intfTradeMethod");
		if (method == null || "".equals(method)) return null;
		
		QDMsgMapObject params = obj.getChildMapObject("IntfTradeParams");
		if (params == null) return null;
		
		return new IntfTradeMsg(qdmsg);
	}
	
	/**
	 * A null string makes fastjson return null, which the overload above turns into a null result.
	 */
	public static IntfTradeMsg toIntfTradeMsg(String jstr) {
		return toIntfTradeMsg(JSONObject.parseObject(jstr));
	}
}
