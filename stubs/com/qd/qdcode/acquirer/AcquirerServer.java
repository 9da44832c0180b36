/*
 * Stand-in for the GlobeBill acquirer host on TCP: one listening socket on the loopback address.
 * Each request frame is [2-byte length][TPDU 5][header 6][ISO 8583 body]; the reply goes back in
 * the same frame, written at once, with the TPDU's addresses swapped and the header echoed.
 * Start: new AcquirerServer(acquirer, 0).start(), then SocketUtil.getInstance().init("127.0.0.1",
 * server.getPort()). It runs where the app runs (under Robolectric): the project's ISO 8583 codec
 * logs through android.util.Log.
 */
package com.qd.qdcode.acquirer;

import com.qd.qdcode.payment.cardChannel.pos8583.Pos8583;
import com.qd.qdcode.payment.cardChannel.pos8583.PosMsg;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class AcquirerServer {

    private final Acquirer acquirer;
    private final ServerSocket server;

    /** @param port 0 for any free port */
    public AcquirerServer(Acquirer acquirer, int port) throws IOException {
        this.acquirer = acquirer;
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public AcquirerServer start() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket s = server.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(s);
                            }
                        }, "acquirer-conn").start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "acquirer");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket s) {
        try {
            s.setSoTimeout(30000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int len = in.readUnsignedShort();
                byte[] frame = new byte[2 + len];
                frame[0] = (byte) (len >> 8);
                frame[1] = (byte) len;
                in.readFully(frame, 2, len);
                out.write(answer(frame));
                out.flush();
            }
        } catch (EOFException e) {
            // the terminal closed the connection
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** One GlobeBill frame in, one frame out. */
    byte[] answer(byte[] frame) throws Exception {
        PosMsg req = new PosMsg();
        req.parseBytes(frame);
        Pos8583 rsp = acquirer.handle(req.getPos8583(), "0170");
        PosMsg out = new PosMsg(rsp);
        String tpdu = Acquirer.hex(Arrays.copyOfRange(frame, 2, 7));
        out.getTpdu().setTpdu(tpdu.substring(0, 2) + tpdu.substring(6, 10) + tpdu.substring(2, 6));
        out.getHeader().setHeader(Acquirer.hex(Arrays.copyOfRange(frame, 7, 13)));
        return out.getBytes();
    }
}
