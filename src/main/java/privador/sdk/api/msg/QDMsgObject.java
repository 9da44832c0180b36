/*
 * The base of all message nodes. Both argument constructors run the no-argument one first, so
 * propMap is never null. The Tag constructor leaves parent null, and the parent constructor leaves
 * Tag null.
 */
package privador.sdk.api.msg;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息节点基类：标签、属性（不上送）、父节点
 */
public class QDMsgObject {

    protected String Tag;

    protected Map<String, Object> propMap;

    protected QDMsgObject parent;

    public QDMsgObject() {
        propMap = new HashMap<String, Object>();
    }

    public QDMsgObject(String Tag) {
        this();
        this.Tag = Tag;
    }

    public QDMsgObject(QDMsgObject parent) {
        this();
        this.parent = parent;
    }
}
