/*
 * A wrapper for an IntfBusiParams node that keeps no state of its own. Every get and set goes
 * straight to the wrapped QDMsgMapObject, so changes show up wherever that node is held. Built
 * with null, each accessor throws NullPointerException.
 */
package privador.sdk.api.msg;

/**
 * IntfBusiParams 节点的包装
 */
public class IntfBusiMsgParams {

    private QDMsgMapObject msgMapObject;

    public IntfBusiMsgParams(QDMsgMapObject msgMapObject) {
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
