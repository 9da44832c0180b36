/*
 * Base settings for an interface call: the endpoint URL, the gm algorithm switch, and two
 * protected flags that default to encrypted messages and no SSL channel. Only requestUrl and gm
 * have setters; subclasses change the flags directly.
 */
package privador.sdk.api;

/**
 * 接口服务基类：请求地址、国密开关、报文是否加密、是否走SSL通道
 */
public class IntfService {

    /** 报文是否加密（打包：签名、压缩、加密），默认加密 */
    protected boolean isEncryption = true;

    /** 是否走单向验证的SSL通道，默认不走 */
    protected boolean enableSSL = false;

    /** 接口地址 */
    private String requestUrl;

    /** 是否国密："1"国密(SM2/SM3/SM4)，其它为RSA/3DES */
    private String gm;

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getGm() {
        return gm;
    }

    public void setGm(String gm) {
        this.gm = gm;
    }

    public boolean isEnableSSL() {
        return enableSSL;
    }
}
