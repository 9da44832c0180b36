/*
 * Builds a fastjson tree from a message: the head goes first under QDMSG, then each body field.
 * toJSONValue recurses through nested nodes, maps and lists.
 */
package privador.sdk.api.msg.convertor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import privador.sdk.api.msg.QDMsg;
import privador.sdk.api.msg.QDMsgMapObject;

/**
 * 消息对象转JSON：{"QDMSG":{报文头}, "<SPEC>":{报文体}}，子节点逐层展开（不含父节点引用）
 */
public class QDMsgObjectJson {

    public static JSONObject toJSONObject(QDMsg msg) {
        // JSONObject(true) keeps insertion order, so the head comes first and the body fields
        // follow in the field map's own iteration order.
        JSONObject jobj = new JSONObject(true);
        jobj.put(QDMsg.HEAD, toJSONObject(msg.getHead().getFieldMap()));
        for (Map.Entry<String, Object> entry : msg.getFieldMap().entrySet()) {
            jobj.put(entry.getKey(), toJSONValue(entry.getValue()));
        }
        return jobj;
    }

    private static JSONObject toJSONObject(Map<?, ?> map) {
        JSONObject jobj = new JSONObject(true);
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys become strings through String.valueOf, so a null key is written as "null".
            jobj.put(String.valueOf(entry.getKey()), toJSONValue(entry.getValue()));
        }
        return jobj;
    }

    private static Object toJSONValue(Object value) {
        // For a node, only its field map is walked, so its parent link and properties are not
        // output. Other plain values pass through for fastjson to write.
        if (value instanceof QDMsgMapObject) {
            return toJSONObject(((QDMsgMapObject) value).getFieldMap());
        }
        if (value instanceof Map) {
            return toJSONObject((Map<?, ?>) value);
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.add(toJSONValue(item));
            }
            return array;
        }
        return value;
    }
}
