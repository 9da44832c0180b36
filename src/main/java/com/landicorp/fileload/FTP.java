/*
 * Wraps one Apache Commons Net FTPClient to log in, move single files and whole directory trees
 * between local storage and an FTP server, and log out. Callers must run ftpLogin first: it
 * connects, checks the greeting reply and logs in, and only after a successful login does it apply
 * passive mode, UTF-8 control encoding, buffer size, data timeout and binary type. Every transfer
 * method uses that one client, so a working directory set by one transfer stays set for the next.
 * The directory methods recurse, handling the plain files of each level before its subdirectories,
 * and ftpLogOut ends the session.
 */
package com.landicorp.fileload;

import com.landicorp.poslog.Log;
import com.landicorp.system.ProductInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.TimeZone;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTP {
    private static final String TAG = "landi_tag_andcomlib_ftp";
    /**
     * The single connection that every method uses; setFtpClient replaces it without attaching the
     * command listener the constructor adds.
     */
    private FTPClient ftpClient;
    private String strIp;
    private int intPort;
    private String user;
    private String password;

    public FTP(String ip, int port, String user, String pwd) {
        this.strIp = ip;
        this.intPort = port;
        this.user = user;
        this.password = pwd;
        //初始化ftpClient
        this.ftpClient = new FTPClient();
        // Echoes each protocol command and reply to standard output; the true flag tells
        // PrintCommandListener to hide the login credentials.
        this.ftpClient.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));
    }

    /**
     * Called only after a successful login, so these settings apply to the live session; passive
     * mode makes the client open the data connections to the server.
     */
    private void setPar(int bufSize, int timeout) {
        this.ftpClient.setBufferSize(bufSize);
        this.ftpClient.setDataTimeout(timeout);
        // 生效编码类型ftp服务支持中文路径
        this.ftpClient.setControlEncoding("UTF-8");
        // 进入被动模式
        this.ftpClient.enterLocalPassiveMode();
    }

    /**
     * 登陆到FTP服务器
     *
     * @return 成功返回true, 否则false
     */
    public boolean ftpLogin(int timeout) {
        // The server time zone is set to the device default, so listing timestamps are read as
        // local time; configure and the connect timeout must come before connect to take effect.
        FTPClientConfig config = new FTPClientConfig();
        config.setServerTimeZoneId(TimeZone.getDefault().getID());
        this.ftpClient.configure(config);
        this.ftpClient.setConnectTimeout(timeout);
        Log.i(TAG, "ip:"+strIp+" ; port:"+intPort+" ; user:"+user+" ; password:******"+" ; timeout:"+timeout);
        boolean bln = false;
        try {
            // A port of zero or less falls back to the client's default FTP port.
            if (intPort > 0) {
                this.ftpClient.connect(strIp, intPort);
            } else {
                this.ftpClient.connect(strIp);
            }
            // A greeting that is not a 2xx reply means the server refused the session, so the
            // socket is closed and false is returned without trying to log in.
            if (!FTPReply.isPositiveCompletion(this.ftpClient.getReplyCode())) {
                this.ftpClient.disconnect();
                Log.i(TAG, "登录FTP服务失败！");
                return bln;
            }
            bln = this.ftpClient.login(user, password);
            if (bln) {
                this.setPar(4096, 30000);
                this.ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
                Log.i(TAG, "恭喜" + user + "成功登陆FTP服务器");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, user + "登录FTP服务失败！");
        }
        return bln;
    }

    /**
     * 退出登录
     */
    public void ftpLogOut() {
        // Does nothing when not connected; disconnect runs in finally so the socket closes even
        // when logout fails or throws.
        if (this.ftpClient != null && this.ftpClient.isConnected()) {
            try {
                if (this.ftpClient.logout()) {
                    Log.i(TAG, "成功退出服务器");
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.i(TAG, "退出FTP服务器异常！");
            } finally {
                try {
                    this.ftpClient.disconnect();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    Log.i(TAG, "关闭FTP服务器的连接异常！");
                }
            }
        }
    }

    public boolean upload(String localpath, String filePath) {
        try {
            boolean result = false;
            Log.i(TAG, "第一次上传文件");
            String ZF = ProductInfo.getModel();
            // The result of makeDirectory is ignored, so a directory that already exists does not
            // stop the upload; the target is the absolute path /model/filename.
            this.ftpClient.makeDirectory(ZF);
            this.ftpClient.changeWorkingDirectory(ZF);
            InputStream in = new FileInputStream(localpath);
            String remoteName = "/" + ZF + "/" + new File(localpath).getName();

            Log.i(TAG, "开始上传文件:" + localpath + " ...");

            // 上传失败时每秒重试，直到成功
            try {
                // Repeats until storeFile returns true. Each failed try, including one that threw,
                // waits one second and reopens the local file so the next try sends it from the
                // first byte. The loop exits only on success, or when the sleep is interrupted or
                // reopening throws; the outer catch turns either of those into false.
                while (true) {
                    try {
                        Log.i(TAG, "store file");
                        result = this.ftpClient.storeFile(remoteName, in);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (result) {
                        break;
                    }
                    Log.i(TAG, "sleep");
                    Thread.sleep(1000);
                    in.close();
                    in = new FileInputStream(localpath);
                }

                Log.i(TAG, "重新上传文件结果:" + result);
            } finally {
                // Closes whichever stream is current, which is the one reopened by the last retry.
                in.close();
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 上传文件
     *
     * @param local  本地文件名称
     * @param remote 远程目录
     * @return 成功返回true，否则返回false
     */
    public boolean uploadFile(String local, String remote) {

        boolean bln = false;
        //上传的本地文件
        File file = new File(local);
        BufferedInputStream bufferedInputStream = null;
        try {
            // Only the file's name is sent to storeFile, so the file lands in whatever directory
            // is current afterwards; the result of changeWorkingDirectory is not checked.
            this.ftpClient.changeWorkingDirectory(remote);
            bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            Log.i(TAG, file.getName() + "开始上传.....");
            long start = System.currentTimeMillis();
            // The timing covers only the transfer; for example, start 1000 and end 1450 logs 450
            // ms.
            if ((bln = this.ftpClient.storeFile(file.getName(), bufferedInputStream))) {
                long end = System.currentTimeMillis();
                Log.i(TAG, file.getName() + "上传成功.上传时间：" + (end - start));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i(TAG, file + "未找到");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            if (null != bufferedInputStream) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bln;
    }

    /**
     * 下载文件
     *
     * @param remote 远程文件路径
     * @param local  本地文件路径
     * @return 成功返回true，否则返回false
     * @throws IOException
     */
    public boolean download(String remote, String local) throws IOException {
        // Resumes a partial download: when local already exists and is shorter than the remote
        // file, the transfer restarts at the local length and appends; otherwise it writes a new
        // file.
        File f = new File(local);
        this.ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
        FTPFile[] files = this.ftpClient.listFiles(remote);
        // Any result other than exactly one listing entry, such as a missing path, returns false
        // before any local file is opened.
        if (files.length != 1) {
            Log.i(TAG, "远程文件不唯一");
            return false;
        }
        long lRemoteSize = files[0].getSize();
        boolean result = false;
        if (f.exists()) {
            OutputStream out = new FileOutputStream(f, true);
            Log.i(TAG, "本地文件大小为:" + f.length());
            // For example, a 500-byte local file and a 500-byte remote file stop the download
            // here, while 200 local bytes against 500 remote bytes resume from byte 200.
            if (f.length() >= lRemoteSize) {
                Log.i(TAG, "本地文件大小大于远程文件大小，下载中止");
                out.close();
                return false;
            }
            // REST with the local length makes the server skip those bytes, and the append-mode
            // stream writes the rest after them.
            this.ftpClient.setRestartOffset(f.length());
            try {
                result = this.ftpClient.retrieveFile(remote, out);
            } finally {
                out.close();
            }
        } else {
            OutputStream out = new FileOutputStream(f);
            try {
                result = this.ftpClient.retrieveFile(remote, out);
            } finally {
                out.close();
            }
        }
        return result;
    }

    /**
     * @param fileName 要下载的文件名
     * @param localDir 本地存储目录
     * @param filePath ftp服务器文件目录
     * @return true:下载成功，false:下载失败
     */
    public boolean downloadFile(String fileName, String localDir, String filePath) {
        boolean flag = false;

        //拼接下载的本地文件路径
        String localPath = localDir + fileName;
        //本地文件输出流
        OutputStream outputStream = null;
        try {
            //指定访问的ftp服务器文件目录
            this.ftpClient.changeWorkingDirectory(filePath);
            outputStream = new BufferedOutputStream(new FileOutputStream(localPath));
            Log.i(TAG, fileName + "开始下载....");
            // fileName is resolved against filePath, which was set as the working directory just
            // above.
            flag = this.ftpClient.retrieveFile(fileName, outputStream);
            if (flag) {
                Log.i(TAG, fileName + "成功下载到" + localPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, fileName + "下载失败");
        } finally {
            if (null != outputStream) {
                try {
                    // flush writes the buffered tail before close; a failure here is only printed
                    // and leaves flag as it is.
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!flag) {
            Log.i(TAG, fileName + "下载失败!!!");
        }
        return flag;
    }

    /**
     * 上传文件夹
     *
     * @param local  本地目录
     * @param remote ftp服务器
     * @return 成功返回true，失败返回false
     */
    public boolean uploadDirectory(String local, String remote) {
        boolean bln = false;

        File file = new File(local);
        try {
            // remote must end with a slash; for example, remote /up/ and local /data/logs give
            // /up/logs/, and a failed mkdir is only logged.
            remote = remote + file.getName() + "/";
            this.ftpClient.makeDirectory(remote);
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, remote + "目录创建失败");
        }

        File[] filesArr = file.listFiles();
        // listFiles returns null when local is not a directory or cannot be read.
        if (filesArr == null) {
            return bln;
        }
        // Files go first, each through uploadFile, whose results are ignored; subdirectories then
        // recurse with the new remote as their parent.
        for (int i = 0; i < filesArr.length; i++) {
            if (!filesArr[i].isDirectory()) {
                uploadFile(filesArr[i].getPath().toString(), remote);
            }
        }

        for (int j = 0; j < filesArr.length; j++) {
            if (filesArr[j].isDirectory()) {
                uploadDirectory(filesArr[j].getPath().toString(), remote);
            }
        }
        // True means the local directory could be listed, not that each upload succeeded.
        bln = true;

        return bln;
    }

    /**
     * 下载  文件夹
     *
     * @param local    本地文件夹
     * @param filePath ftp服务器上的文件夹路径
     * @return 成功返回true，否则返回false
     */
    public boolean downLoadDirectory(String local, String filePath) {
        try {
            //获取ftp服务器上的文件夹名称
            String file = new File(filePath).getName();
            // For example, local /sdcard/ and filePath /pub/docs give /sdcard/docs//, which mkdirs
            // creates together with any missing parents.
            local = local + file + "//";
            new File(local).mkdirs();
            FTPFile[] allFile = this.ftpClient.listFiles(filePath);
            for (int currentFile = 0; currentFile < allFile.length; currentFile++) {
                if (!allFile[currentFile].isDirectory()) {
                    // Names that are empty, dot, dot-dot, or that contain a slash or backslash are
                    // skipped, since joined to local or filePath they would name the same
                    // directory, its parent or another directory.
                    if (!isPlainName(allFile[currentFile].getName())) {
                        Log.i(TAG, "跳过无效文件名:" + allFile[currentFile].getName());
                        continue;
                    }
                    downloadFile(allFile[currentFile].getName(), local, filePath);
                }
            }
            for (int i = 0; i < allFile.length; i++) {
                if (allFile[i].isDirectory()) {
                    if (!isPlainName(allFile[i].getName())) {
                        continue;
                    }
                    downLoadDirectory(local, filePath + "/" + allFile[i].getName());
                }
            }
            // Per-file download results are not checked; only an IOException while listing returns
            // false.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, "下载文件夹失败");
        }
        return false;
    }

    /**
     * For example, a.txt passes, while .., the empty string and x/y fail.
     */
    private static boolean isPlainName(String name) {
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    public FTPClient getFtpClient() {
        return ftpClient;
    }

    public void setFtpClient(FTPClient ftpClient) {
        this.ftpClient = ftpClient;
    }

    /**
     * Creates a separate FTP instance with host and port read from system properties (falling back
     * to defaults when unset), logs in with a 5-second timeout, uploads one fixed file and logs
     * out. The login result is ignored, so a failed login shows up only as a false upload result.
     */
    public boolean main() throws IOException {

        boolean flag = false;
        FTP ftp = new FTP(System.getProperty("landicorp.ftp.host", "192.168.1.101"), Integer.getInteger("landicorp.ftp.port", 8989), "readCharacteristicNotification", "PASSWORD_PLACEHOLDER"); // 新建FTP类实类
        ftp.ftpLogin(5000);
        flag = ftp.uploadFile("/mnt/sdcard/XT320/itmp-record_all.raw", "/readCharacteristicNotification/itmp");
        ftp.ftpLogOut(); // 退出登录
        return flag;

    }
}
