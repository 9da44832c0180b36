/*
 * Maps between the JSON wire form and a QDMsg: the head sits under the "QDMSG" key and the body
 * under the key named by the head's SPEC value. toQDMsg must run parseHead before parseBody,
 * because parseBody reads SPEC from the head that parseHead has just filled. validate builds no
 * message and reports only the first problem it finds through the QDMsgError.
 */
package privador.sdk.api.msg.convertor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Map;

import privador.sdk.api.msg.QDMsg;
import privador.sdk.api.msg.QDMsgError;
import privador.sdk.api.msg.QDMsgMapObject;

public class QDMsgJson {
	
	public static JSONObject toJSONObject(QDMsg msg) {
		return QDMsgObjectJson.toJSONObject(msg);
	}
	
	public static String toJSONString(QDMsg msg) {
		// DisableCircularReferenceDetect makes fastjson write repeated objects in full instead of
		// as "$ref" path markers.
		return JSON.toJSONString(QDMsgObjectJson.toJSONObject(msg), SerializerFeature.DisableCircularReferenceDetect); 
	}
	
	public static QDMsg toQDMsg(JSONObject jobj) {
		QDMsg msg = new QDMsg();
		
		parseHead(jobj, msg);
		
		parseBody(jobj, msg);
		
		return msg;
	}
	
	public static boolean validate(String jstr, QDMsgError errObj) {
		try {
			JSONObject jobj = JSONObject.parseObject(jstr);
			// Malformed JSON, or a null jstr that leaves jobj null, throws here or above and ends
			// in the catch as code 0001.
			if (!jobj.containsKey("QDMSG")) {
				errObj.setError("0002", "缺少声明" + "QDMSG");
				return false;
			}
			
			JSONObject head =jobj.getJSONObject("QDMSG");

			// Checks run in the order SPEC, VER, TYPE, so only the first missing key is reported,
			// all under code 0003.
			if (!head.containsKey("SPEC")) {
				errObj.setError("0003", "缺少参数" + "SPEC");
				return false;
			}
			
			if (!head.containsKey("VER")) {
				errObj.setError("0003", "缺少参数" + "VER");
				return false;
			}
			
			if (!head.containsKey("TYPE")) {
				errObj.setError("0003", "缺少参数" + "TYPE");
				return false;
			}
		} catch (Exception e) {
			errObj.setError("0001", "无效的消息格式");
			return false;
		}
		return true;
	}
	
	public static void parseHead(JSONObject jobj, QDMsg msg) {
		// Without a QDMSG key the head is left untouched, so the message carries no parsed head
		// fields.
		if (!jobj.containsKey("QDMSG")) return;
		
		JSONObject head = jobj.getJSONObject("QDMSG");
		QDMsgMapObject objHead = msg.getHead();
		// Only these ten keys are copied; any other head key in the JSON, such as GM, RANDKEY or
		// SIGNATURE, is dropped.
		objHead.setString("MSGVER", head.getString("MSGVER"));
		objHead.setString("MSGID", head.getString("MSGID"));
		objHead.setString("MSGREF", head.getString("MSGREF"));
		objHead.setString("MSG_IP", head.getString("MSG_IP"));
		objHead.setString("TYPE", head.getString("TYPE"));
		objHead.setString("SPEC", head.getString("SPEC"));
		objHead.setString("VER", head.getString("VER"));
		objHead.setString("CODE", head.getString("CODE"));
		objHead.setString("DESC", head.getString("DESC"));
		objHead.setString("TIMESTAMP", head.getString("TIMESTAMP"));
		return;
	}
	
	public static void parseBody(JSONObject jobj, QDMsg msg) {
		String spec = msg.getHead().getString("SPEC");
		// A null or empty SPEC, or a SPEC that names no key in the JSON, leaves the message
		// without a body child.
		if (spec != null && !"".equals(spec)) {
			if (!jobj.containsKey(spec)) return;
			
			QDMsgMapObject child = msg.createChildMapObject(spec);
			msg.getFieldMap().put(spec, child);
			parseChild(spec, jobj, child);
		}
		return;
	}
	
	public static void parseChild(String childSpec, JSONObject jobj, QDMsgMapObject parent) {
		if (!jobj.containsKey(childSpec)) return;
		
		JSONObject child = jobj.getJSONObject(childSpec);
		Map<String, Object> fieldMap = parent.getFieldMap();
		for (Map.Entry<String,Object> entry : child.entrySet()) {
			String key = entry.getKey();
			Object val = entry.getValue();
			// Nested objects recurse with the same key against the current level; e.g.
			// {"intfBusiMethod":"m","IntfBusiParams":{"a":1}} stores intfBusiMethod as a plain
			// field and fills a child made by createChildMapObject("IntfBusiParams") with a=1.
			// Arrays are not JSONObject, so they are stored raw.
			if (val instanceof JSONObject) {
				QDMsgMapObject obj = parent.createChildMapObject(key);
				parseChild(key, child, obj);
			} else {
				fieldMap.put(key, val);
			}
		}
		return;
	}
}
