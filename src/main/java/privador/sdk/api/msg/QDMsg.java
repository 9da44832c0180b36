/*
 * A message is itself the body node, tagged QDMSG, and it owns a separate head node under the same
 * tag. The four-argument constructor fills the head and keeps company and app only as properties.
 * The no-argument constructor leaves the head empty.
 */
package privador.sdk.api.msg;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 消息：报文头(QDMSG) + 报文体（报文体各节点存放在本对象的fieldMap中）
 * 错误码、错误描述放在报文头的 CODE / DESC
 */
public class QDMsg extends QDMsgMapObject {

    public static final String HEAD = "QDMSG";

    private QDMsgMapObject head;

    public QDMsg() {
        super(HEAD);
        head = new QDMsgMapObject(HEAD);
    }

    public QDMsg(String spec, String company, String app) {
        this();
        propMap.put("company", company);
        propMap.put("app", app);
        head.setString("SPEC", spec);
        head.setString("VER", "1.0");
        // A random UUID string has 36 characters; removing its four dashes leaves a 32-character
        // hex id.
        head.setString("MSGID", UUID.randomUUID().toString().replace("-", ""));
        // Locale.US keeps the digits ASCII; the time follows the device's default time zone.
        head.setString("TIMESTAMP", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
    }

    public QDMsgMapObject getHead() {
        return head;
    }

    public void setQDMsgError(String code, String desc) {
        head.setString("CODE", code);
        head.setString("DESC", desc);
    }

    /**
     * 返回报文头错误信息的视图，修改会直接写入报文头
     */
    public QDMsgError getQDMsgError() {
        return new QDMsgError(head);
    }
}
