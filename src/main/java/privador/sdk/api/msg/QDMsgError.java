/*
 * A live view over a head node that copies nothing. Reads see later changes to the head, and
 * writes land in the head at once. setDesc leaves CODE unchanged.
 */
package privador.sdk.api.msg;

/**
 * 错误信息：报文头 CODE / DESC 的视图
 */
public class QDMsgError {

    private QDMsgMapObject head;

    public QDMsgError(QDMsgMapObject head) {
        this.head = head;
    }

    public String getCode() {
        return head.getString("CODE");
    }

    public String getDesc() {
        return head.getString("DESC");
    }

    public void setDesc(String desc) {
        head.setString("DESC", desc);
    }

    public void setError(String code, String desc) {
        head.setString("CODE", code);
        head.setString("DESC", desc);
    }
}
