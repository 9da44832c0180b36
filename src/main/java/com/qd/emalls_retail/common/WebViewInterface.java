/*
 * Declares the native calls the web page can make: network requests, page setup and exit, device
 * info and printing, key-value storage, saving images, permissions and login. Several methods pass
 * results back by invoking a page function, whose name is either passed in or fixed, as the member
 * comments note.
 */
package com.qd.emalls_retail.common;

/**
 * H5调用的本地接口，以 QDPayWebBase 注册到WebView
 */
public interface WebViewInterface {

    /** H5发起网络请求，结果回调给callback */
    void sendRequest(int type, String actionName, String url, String jsonStr, String callback, int showType);

    void beforeInitWebData();

    /** H5初始化完成，显示首页 */
    void afterInitWebData();

    void showExitDialog();

    /** 重新登录 */
    void reLogin();

    /** 终端信息，回调phoneInfo */
    void getPhoneInfo();

    /** 扫码，结果回调codeScannerCS */
    void codeScannerSC();

    /** 版本号，回调getVersionCodeHC */
    void getVersionCode();

    void devicePrint(String data);

    void exitMain();

    void checkUpdate();

    void openUrlByBroswer(String url);

    void openUrlByNewWeb(String url, String title);

    void setItem(String key, String data, String businessId);

    void getItem(String key, String callBack);

    void saveAsQRImage(String qrImg);

    void saveAsImage(String base64Img, String imgUrl);

    void saveImages(String imgUrls);

    /** 权限申请，1 定位，4 录音 */
    void requestPermission(String permissionArray);

    void autoLogin();
}
