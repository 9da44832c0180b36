/*
 * Thin helpers over java.net sockets for a TCP client and server: connect with a timeout, send,
 * read, accept and close. Each method catches its own exceptions and prints the stack trace, then
 * signals failure through its return value: null for sockets, false for send and close, -1 for
 * reads. Callers therefore check return values rather than catch. Sockets stay owned by the
 * caller, who closes them with closeSocket or serverSocketClose.
 */
package com.landicorp.communication;

import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

public class Tcp
{
	private final static String TAG = "landi_tag_andcomlib_Tcp";

	/**
	 * 连接Socket.
	 *
	 * @param mIP_address
	 *            ip地址
	 * @param mPort
	 *            端口号
	 * @param mTimeout
	 *            连接时长
	 * @return Socket
	 */
	public Socket connectSocket(String mIP_address, int mPort, int mTimeout)
	{
		Socket socket = new Socket();

		SocketAddress remoteAddr = new InetSocketAddress(mIP_address, mPort);
		// Any connect failure, timeout included, discards the socket and returns null. mTimeout is
		// in milliseconds, and 0 waits without limit.
		try
		{
			socket.connect(remoteAddr, mTimeout);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			socket = null;
		}
		Log.i(TAG, "connect ip:" + mIP_address + " port:" + mPort + (socket == null ? " error" : " success"));
		return socket;
	}

	public boolean closeSocket(Socket socket)
	{
		boolean result = true;
		// A null socket counts as already closed, so closing after a failed connect returns true.
		if (socket == null)
		{
			return true;
		}
		try
		{
			socket.close();
		}
		catch (Exception e)
		{
			result = false;
			e.printStackTrace();
		}
		Log.i(TAG, "close socket " + result);
		return result;
	}

	/**
	 * Synchronized on this Tcp instance, so concurrent sends through one helper do not interleave
	 * their bytes; reads are not synchronized.
	 */
	public synchronized boolean sendMsg(Socket socket, byte[] sendData)
	{
		boolean result = true;
		try
		{
			socket.getOutputStream().write(sendData);
			socket.getOutputStream().flush();
		}
		catch (Exception e)
		{
			result = false;
			e.printStackTrace();
		}
		Log.i(TAG, "sendMsg " + result);
		return result;
	}

	public int receiveMsg(Socket socket, byte[] readBuff)
	{
		int length = -1;
		try
		{
			// A single read that returns whatever has arrived, up to readBuff.length bytes. It
			// gives -1 at end of stream, and also -1 when the read throws.
			length = socket.getInputStream().read(readBuff);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return length;
	}

	/**
	 * 从socket接收数据，放到readBuff中
	 * 
	 * @param socket
	 * @param readBuff
	 * @param readLength
	 *            读取数据的长度
	 * @param timeout
	 *            读取数据的超时时间
	 * @return 读取数据的长度，如果为-1则表示读取数据错误
	 */
	public int receiveMsg(Socket socket, byte[] readBuff, int readLength, int timeout)
	{
		int length = -1;
		int tempLength;
		// Fills readBuff from offset 0 until exactly readLength bytes arrive, the stream ends, or
		// a read throws. SocketTimeoutException after timeout ms without data counts as a throw.
		// readBuff must hold at least readLength bytes.
		byte tempByte[] = new byte[readLength];
		try
		{
			// The timeout is set on the socket itself and stays in effect for later reads on it.
			socket.setSoTimeout(timeout);
			length = 0;
			while (true)
			{
				if (length == readLength)
				{
					length = readLength;
					break;
				}
				// Each read asks only for the bytes still missing, so the total never passes
				// readLength; with readLength 10 and 4 bytes read, it asks for 6.
				tempLength = socket.getInputStream().read(tempByte, 0, readLength - length);
				if (tempLength == -1)
				{// 数据读完了
					// End of stream with nothing read gives -1; after a partial read, the partial
					// count is returned.
					if (length == 0)
					{
						length = -1;
					}
					break;
				}
				else if (tempLength == 0)
				{// 这个循环读取太快，当网络速度过慢时，可能出现暂时读不到数据,所以要sleep一下。
					Sleeper.sleep(10);
					continue;
				}
				System.arraycopy(tempByte, 0, readBuff, length, tempLength);
				length += tempLength;
				Sleeper.sleep(10);
			}
		}
		catch (Exception e)
		{

			e.printStackTrace();
			// After an exception a partial count is kept, and only an empty result turns into -1.
			if (length == 0)
			{
				length = -1;
			}
		}
		Log.i(TAG, "receiveMsg end . length = " + length);
		return length;
	}

	/**
	 * 创建服务器端
	 * 
	 * @param port
	 * @return
	 */
	public ServerSocket createServerSocket(int port)
	{
		ServerSocket socket = null;
		try
		{
			// Any bind failure, such as a port already in use, yields null.
			socket = new ServerSocket(port);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		Log.i(TAG, "createServerSocket " + socket);
		return socket;
	}

	/**
	 * 服务器端等待客户端连接并连接
	 * 
	 * @param serverSocket
	 * @param timeout
	 * @return
	 */
	public Socket serverSocketAccept(ServerSocket serverSocket, int timeout)
	{
		Socket socket = null;
		try
		{
			// 设置accept()阻塞时间
			serverSocket.setSoTimeout(timeout);
			// With a non-zero timeout, accept throws SocketTimeoutException when no client
			// arrives, and that is caught so the method returns null; 0 waits without limit.
			socket = serverSocket.accept();
		}
		catch (IOException e)
		{
			// timeout 后会报错，此处一般需要捕获此异常，进行下一次循环
			e.printStackTrace();
		}
		Log.i(TAG, "serverSocketAccept " + socket);

		return socket;
	}

	/**
	 * 服务器端关闭连接
	 * 
	 * @param serverSocket
	 * @return
	 */
	public boolean serverSocketClose(ServerSocket serverSocket)
	{
		boolean result = true;
		try
		{
			serverSocket.close();
		}
		catch (IOException e)
		{
			result = false;
			e.printStackTrace();
		}
		Log.i(TAG, "serverSocketClose " + result);
		return result;
	}

}
