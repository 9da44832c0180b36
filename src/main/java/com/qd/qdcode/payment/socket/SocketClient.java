/*
 * Keeps a single TCP connection to a server through a lazily created shared instance.
 * createConnect starts a background thread that retries the connection, then reads the stream in
 * chunks, hex-encodes each chunk and posts it through mHandler so onReceiveData runs on the
 * handler's thread. send writes a hex-decoded body on a fresh thread and, if writing fails, drops
 * the socket and reconnects to the stored address; disconnect shuts the socket down. The
 * connection and its thread are shared across threads through volatile fields, and comparing
 * mClient with a local copy decides which thread clears them.
 */
package com.qd.qdcode.payment.socket;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.qd.common.commonutils.LogUtils;
import com.qd.qdcode.utils.SecurityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * 描述：客户端socket对象
 */
public class SocketClient {
    /**
     * Every callback except onReceiveData is called directly on the connect, send or caller
     * thread, not through the handler.
     */
    public interface ConnectListener {

        void onConnectionLoading(int retryCount);

        void onConnectionSucceeded();

        void onConnectError(int code, String desc);

        void onDisconnect();

        //Socket管道断开
        void onBrokenPipe();

        void onReceiveData(String msg);

    }

    private String mSerIP = null;
    private int mSerPort = 0;
    private ConnectListener mListener;
    /**
     * Handler built without a Looper is bound to the looper of the thread that creates this
     * object; only messages with what = 100 are handled.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                String data = msg.getData().getString("data");
                //返回给接收数据的监听
                if (mListener != null) {
                    mListener.onReceiveData(data);
                }
            }
        }
    };
    private volatile Thread mConnectThread;
    private volatile Socket mClient;
    private static SocketClient socketClient;

    public void setOnConnectListener(ConnectListener listener) {
        this.mListener = listener;
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static SocketClient getInstance() {
        if (socketClient == null) {
            socketClient = new SocketClient();
        }
        return socketClient;
    }

    //连接
    public void createConnect(final String ip, final int port) {
        mSerIP = ip;
        mSerPort = port;
        // While a connect thread exists a further call only updates the stored IP and port, which
        // send later uses for reconnecting.
        if (mConnectThread == null) {
            mConnectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    connect(ip, port);
                }
            });
            mConnectThread.start();
        }

    }

    private void connect(String ip, int port) {
        int mTry = 0;
        //没连接上服务，每次重试间隔 3s钟，最多尝试 2次
        while (mClient == null) {
            mTry++;
            if (mListener != null) {
                mListener.onConnectionLoading(mTry);
            }
            try {

                //直接通过 IP 和端口建立 socket 连接
                mClient = new Socket(ip, port);

                //超时回调
                mClient.setSoTimeout(200 * 100);
                if (mListener != null) {
                    mListener.onConnectionSucceeded();
                }

            } catch (IOException e) {
                e.printStackTrace();

                //连续2次失败就没必要再去连了
                if (mTry == 2) {
                    //通知服务连接失败
                    if (mListener != null) {
                        mListener.onConnectError(1, "服务连接失败");
                    }
                    mConnectThread = null;
                    return;
                }
                SystemClock.sleep(3000);
            }
        }

        //接收消息
        Socket client = mClient;
        try {
            InputStream inputStream = client.getInputStream();
            byte[] buffer = new byte[1024];
            int length;
            // Each read is posted separately, so one server message split across reads reaches the
            // listener as several hex strings, and chunks are at most 1024 bytes.
            while ((length = inputStream.read(buffer)) != -1) {
                Message msg = new Message();
                msg.what = 100;
                Bundle bundle = new Bundle();
                bundle.putString("data", SecurityUtil.hexEncode(Arrays.copyOf(buffer, length)));
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        } catch (IOException e) {
            if (e instanceof SocketTimeoutException) {
                LogUtils.logd("服务端响应超时");
                if (mListener != null) {
                    mListener.onConnectError(2, "服务连接超时");
                }
            }
            e.printStackTrace();
        } finally {
            closeQuietly(client);
            // State is cleared and onBrokenPipe reported only when mClient is still this socket;
            // after disconnect or a failed send has already cleared it, this step is skipped.
            if (mClient == client) {
                mClient = null;
                mConnectThread = null;
                if (mListener != null) {
                    mListener.onBrokenPipe();
                }
            }
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //发送
    public void send(final String body) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket client = mClient;
                // With no connection the body is dropped and only onBrokenPipe is reported.
                if (client == null) {
                    if (mListener != null) {
                        mListener.onBrokenPipe();
                    }
                    return;
                }
                try {
                    client.getOutputStream().write(SecurityUtil.hexDecode(body));
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mListener != null) {
                        mListener.onBrokenPipe();
                    }
                    //重连
                    mClient = null;
                    mConnectThread = null;
                    closeQuietly(client);
                    if (mSerIP != null && mSerPort != 0) {
                        createConnect(mSerIP, mSerPort);
                    }
                }
            }
        }).start();

    }

    //断开
    public void disconnect() {
        // References are cleared before closing so the read thread's finally block sees a
        // different mClient and does not report onBrokenPipe; the listener gets onDisconnect
        // instead.
        Socket client = mClient;
        if (client != null) {
            mClient = null;
            mConnectThread = null;
            try {
                // The references are always cleared and the socket closed. An IOException
                // during shutdown is only logged.
                client.shutdownInput();
                client.shutdownOutput();
            } catch (IOException e) {
                LogUtils.logd("断开连接", e.getMessage());
            } finally {
                closeQuietly(client);
            }
            mListener.onDisconnect();

        }
    }
}
