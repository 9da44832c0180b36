/*
 * Creates IntfBusi messages with fixed company and app values and sets the head TYPE to REQUEST or
 * RESPONSE. Responses start with IntfError.SUCCESS already set.
 */
package privador.sdk.api.msg.factory;

import privador.sdk.api.error.IntfError;
import privador.sdk.api.msg.IntfBusiMsg;
import privador.sdk.api.msg.QDMsgMapObject;

/**
 * IntfBusi 请求/应答消息工厂
 */
public class IntfBusiMsgFactory {

    private static final String COMPANY = "qd";
    private static final String APP = "emalls";

    public static IntfBusiMsg getRequestMsg() {
        IntfBusiMsg msg = new IntfBusiMsg(COMPANY, APP);
        msg.getQDMsg().getHead().setString("TYPE", "REQUEST");
        return msg;
    }

    /**
     * 应答消息，错误码初始为成功
     */
    public static IntfBusiMsg getResponseMsg() {
        IntfBusiMsg msg = new IntfBusiMsg(COMPANY, APP);
        msg.getQDMsg().getHead().setString("TYPE", "RESPONSE");
        msg.setError(IntfError.SUCCESS);
        return msg;
    }

    /**
     * 对应请求的应答消息：带回接口方法、服务名，MSGREF为请求的MSGID
     */
    public static IntfBusiMsg getResponseMsg(IntfBusiMsg requestMsg) {
        IntfBusiMsg msg = getResponseMsg();
        // A null request gives a plain success response with no MSGREF, method or service.
        if (requestMsg != null) {
            QDMsgMapObject reqHead = requestMsg.getQDMsg().getHead();
            // MSGREF ties the response to its request. For example, a request whose MSGID is abc
            // gets a response whose head MSGREF is abc.
            msg.getQDMsg().getHead().setString("MSGREF", reqHead.getString("MSGID"));
            msg.setIntfMethod(requestMsg.getIntfMethod());
            msg.setIntfService(requestMsg.getIntfService());
        }
        return msg;
    }
}
