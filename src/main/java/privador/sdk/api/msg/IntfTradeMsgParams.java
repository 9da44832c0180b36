/*
 * A wrapper for an IntfTradeParams node with no state of its own. Each accessor delegates directly
 * to the wrapped QDMsgMapObject, so writes appear in any message holding that node. A null node
 * makes every call throw NullPointerException.
 */
package privador.sdk.api.msg;

/**
 * IntfTradeParams 节点的包装
 */
public class IntfTradeMsgParams {

    private QDMsgMapObject msgMapObject;

    public IntfTradeMsgParams(QDMsgMapObject msgMapObject) {
        this.msgMapObject = msgMapObject;
    }

    public QDMsgMapObject getQDMsgMapObject() {
        return msgMapObject;
    }

    public void setString(String fieldName, String fieldValue) {
        msgMapObject.setString(fieldName, fieldValue);
    }

    public String getString(String fieldName) {
        return msgMapObject.getString(fieldName);
    }

    public void setObject(String fieldName, Object fieldValue) {
        msgMapObject.setObject(fieldName, fieldValue);
    }

    public Object getObject(String fieldName) {
        return msgMapObject.getObject(fieldName);
    }
}
