/*
 * Defines the fixed set of interface error results, each pairing a six-character code string with
 * a description. IntfBusiMsg and IntfTradeMsg copy both values into a message's error through
 * setError.
 */
package privador.sdk.api.error;

import com.qd.common.commonutils.ResourceUtil;

/**
 * 错误码
 * 
 * 写死，最大6位
 */
public enum IntfError {
    SUCCESS("000000", "成功"),
    FAIL("00F000", "失败"),
    NO_RESPONSE("00F001", "调用无响应"),
    NOT_IMPLEMENTS("00F002", "调用未实现"),
    NOT_SUPPORTS("00F003", "调用不支持"),
    /**
     * Descriptions built with ResourceUtil.getStringById are looked up once, when the enum class
     * initializes, so later resource changes do not reach these constants.
     */
    INVALID_URL("00F004", ResourceUtil.getStringById("invalid_url")),
    EXCEPTION("00FFFF", ResourceUtil.getStringById("exception")),
    // 报文异常
    MSG_CONTENT_EMPTY("001000", "报文内容为空"),
    MSG_FOMAT_ERROR("001001", ResourceUtil.getStringById("message_format_error")),
    // 报文错误
    DATA_DECRYPT_FAIL("002001", "数据解密失败"),

    // 交易相关错误
    PAY_CHANNEL_INVAILD("003000", "无效的支付通道"),
    PAY_CHANNEL_METHOD_INVAILD("004000", "支付能力不支持的方法"),
    PAY_CHANNEL_METHOD_EXCEPTION("004001", "支付能力方法调用异常"),
    API_METHOD_INVAILD("004002", "不持的API方法"),
    API_METHOD_EXCEPTION("004003", ResourceUtil.getStringById("api_call_exception")),

    // 其他错误
    PARAM_IS_BLANK("005001", "参数为空"),
    KEY_NOT_EXISTS("000102", "未找到解密密钥"),
    UNKNOW_MESSAGE_TYPE("004444", "未知报文消息类型"),
    DATA_SIGNCHECK_FAIL("000104", "报文验签失败"),
    NETWORK_TIMEOUT("000103", ResourceUtil.getStringById("network_timeout")),
    NETWORK_EXCEPTION("000105", ResourceUtil.getStringById("net_error")),
    /**
     * Uses the same resource text as PACKET_PARSE_EXCEPTION, so only the codes 000106 and 000107
     * tell the two apart.
     */
    PACKET_PARSE_ERROR("000106", ResourceUtil.getStringById("message_parsing_exception")),
    PACKET_PARSE_EXCEPTION("000107", ResourceUtil.getStringById("message_parsing_exception")),
    SERVER_BUSY("000108", "服务器忙,请稍后再试"),
    NO_KEY_STORE("000109", "没有加载SSL证书"),
    EXCHANGEKEY_REQUEST_EXCEPTION("000201", "交换秘钥请求异常"),
    EXCHANGEKEY_RESPONSE_NULL("000202", "交换秘钥返回空"),
    EXCHANGEKEY_UNPACK_FAIL("000203", "交换秘钥解包失败"),
    EXCHANGEKEY_EXCEPTION("000204", "交换秘钥异常"),
    KEY_EXPIRE("000205", "秘钥过期"),
    EXCHANGEKEY_FAIL("000206", "秘钥交换失败"),
    /**
     * Shares code 000206 and its text with EXCHANGEKEY_FAIL, so a receiver that reads only the
     * code or the description sees the same result for both.
     */
    EXCHANGEKEY_DIFFERENT("000206", "秘钥交换失败"),
    EXCHANGEKEY_ING("000207", "正在响应，请稍等"),
    RESPONSE_MSG_ERROR("000300", ResourceUtil.getStringById("return_message_format_error")),
    RESPONSE_MSG_NULL("000301", "请求返回报文为空"),
    SESSION_ID_NULL("000400","会话ID为空"),
    
    /**
     * The lone semicolon closes the constant list so the fields and constructor can follow; new
     * constants go above it.
     */
    ;

    /**
     * Set only by the constructor and never changed afterwards, so each constant's code and
     * description stay fixed for the life of the program.
     */
    private String code;
    private String desc;

    private IntfError(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
    
}
