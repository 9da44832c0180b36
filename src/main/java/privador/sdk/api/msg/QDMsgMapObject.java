/*
 * Stores one message node's fields in a HashMap keyed by name, where a value may be a string, a
 * list, any object or a nested QDMsgMapObject child. IntfBusiMsg and IntfTradeMsg build their node
 * trees with createChildMapObject and read them back with getChildMapObject and getString.
 */
package privador.sdk.api.msg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QDMsgMapObject extends QDMsgObject{

    /**
     * Children and plain fields share this single map, so a child tag and a field name must
     * differ.
     */
    protected HashMap<String,Object> fieldMap;

    public QDMsgMapObject() {
        super();
        fieldMap = new HashMap<String,Object>();

    }

    public QDMsgMapObject(String Tag) {
        super(Tag);
        fieldMap = new HashMap<String,Object>();

    }

    public QDMsgMapObject(QDMsgObject parent){
        super(parent);
        fieldMap = new HashMap<String,Object>();
    }

    /**
     * Returns the live map, so callers such as signData see the current fields and can change
     * them.
     */
    public Map<String,Object> getFieldMap() {
        return this.fieldMap;
    }

    /**
     * Creates a child only when the tag is absent; if the tag already holds a non-map value, the
     * cast throws ClassCastException.
     */
    public QDMsgMapObject createChildMapObject(String tag){
        if(!fieldMap.containsKey(tag)){
            fieldMap.put(tag, new QDMsgMapObject(this));
        }

        QDMsgMapObject childMsgMapObject = (QDMsgMapObject)fieldMap.get(tag);
        return childMsgMapObject;
    }


    /**
     * Returns null for an absent tag.
     */
    public QDMsgMapObject getChildMapObject(String tag){
        return (QDMsgMapObject) fieldMap.get(tag);
    }


    public void setObject(String fieldName,Object fieldValue){
        fieldMap.put(fieldName, fieldValue);
    }

    public void setString(String fieldName, String fieldValue) {
        fieldMap.put(fieldName, fieldValue);
    }

    public void setList(String fieldName, List fieldValue){
        fieldMap.put(fieldName, fieldValue);
    }

    public Object getObject(String fieldName){
        return fieldMap.get(fieldName);
    }

    /**
     * Returns null for a missing field; Integer and Long values become their decimal text, and
     * other values use toString.
     */
    public String getString(String fieldName) {
        Object objectValue = fieldMap.get(fieldName);
        if(objectValue == null)
            return null;

        if( objectValue instanceof Integer || objectValue instanceof Long ){
            return String.valueOf(objectValue);
        }

        return objectValue.toString();
    }

    public List<Object> getList(String fieldName){
        return (List<Object>) fieldMap.get(fieldName);
    }

    @Override
    public String toString() {
        return "QDMsgMapObject [Tag=" + Tag + ",fieldMap=" + fieldMap + ",propMap=" + propMap + "]";
    }





}
