/*
 * Provides file and buffer helpers for storage tests. The directory, create, delete, write and
 * read methods build on each other: mkFile calls mkDir for the parent, writeFile calls mkFile when
 * the target is missing, and rmDir calls rmFile and itself. The static helpers build test buffers,
 * draw random sizes, compare buffers and compute an XOR check byte. createRemoveFile, writeTest
 * and fileTest run these steps on a fileTest folder under the SD card path and report one boolean.
 */
package com.landicorp.file;

import android.content.Context;

import com.landicorp.poslog.Log;
import com.landicorp.sdcard.SDCard;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class FileCfg {
	public static final int DATA_BUF_FF = 1;
	public static final int DATA_BUF_00_TO_FF = 2;
	public static final int DATA_BUF_00 = 3;
	public static final int DATA_BUF_RADON = 4;
	private static final String TAG = "landi_tag_andcomlib_FileCfg";

	/**
	 * Walks the tree depth first and adds only regular files to the caller's list. Directories
	 * that cannot be listed return null and are skipped silently.
	 */
	public static void getDirectoryFile(String toCheck,
			ArrayList<File> fileArrayList) {
		File file = new File(toCheck);
		File[] files = file.listFiles();
		if (files == null) {
			return;
		}

		for (File f : files) {
			if (f.isDirectory()) {
				getDirectoryFile(f.getAbsolutePath(), fileArrayList);
			} else {
				fileArrayList.add(f);
			}
		}

	}

	/**
	 * Copies the list into an array and sorts it in place by ascending file length, using pairwise
	 * swaps. For example, lengths 30, 10 and 20 become 10, 20, 30. Each file is logged after the
	 * sort.
	 */
	public static File[] maxFileList(ArrayList<File> files) {

		int count = files.size();
		File[] file = new File[count];
		for (int i = 0; i < count; i++) {
			file[i] = files.get(i);
		}
		File tempFile;
		for (int i = 0; i < count - 1; i++) {

			for (int j = i + 1; j < count; j++) {
				if (file[i].length() > file[j].length()) {
					tempFile = file[i];
					file[i] = file[j];
					file[j] = tempFile;
				}
			}
		}
		for (int i = 0; i < count; i++) {
			Log.i(TAG,
					"file: " + file[i].getAbsolutePath() + " ;length:"
							+ file[i].length());
		}

		return file;
	}

	/**
	 * 创建buf
	 * 
	 * @param lenth
	 * @param bufType
	 */
	public static byte[] createBuf(final int lenth, final int bufType) {
		byte[] data = new byte[lenth];
		switch (bufType) {
		case DATA_BUF_00_TO_FF:
			for (int i = 0; i < lenth; i++) {
				// Counts up and wraps, so index 256 holds 0 again and index 257 holds 1.
				data[i] = (byte) (i % 256);
			}
			break;
		case DATA_BUF_FF:
			for (int i = 0; i < lenth; i++) {
				data[i] = (byte) 0xFF;
			}
			break;
		case DATA_BUF_00:
			for (int i = 0; i < lenth; i++) {
				data[i] = 0x00;
			}
			break;
		case DATA_BUF_RADON:
			for (int i = 0; i < lenth; i++) {
				double myRandom = Math.random() * 10;
				// Math.random() times 10 gives a value in [0, 10); multiplied by 256 and reduced
				// mod 256, it is cast to a byte. For example, 0.5 gives 1280 % 256 = 0.
				data[i] = (byte) ((256 * myRandom) % 256);
			}
			break;
		default:
			break;
		}

		return data;
	}

	/**
	 * 随机数
	 * 
	 * @param multiple
	 *            上限(不含)
	 */
	public static int randomInt(int multiple) {
		// A new generator is seeded from the current millisecond on each call. The bound must be
		// positive, or nextInt throws IllegalArgumentException.
		Random rand = new Random(System.currentTimeMillis());
		return rand.nextInt(multiple);
	}

	public static int range(int min, int max) {
		// Returns a value from min up to max, not including max. For example, range(5, 8) gives 5,
		// 6 or 7. max must be greater than min.
		return randomInt(max - min) + min;
	}

	public static boolean cmpBuf(final byte[] expData, final byte[] actData) {
		return Arrays.equals(expData, actData);
	}

	/**
	 * When exverCmp is true, actData must equal the bitwise complement of expData. For example,
	 * expected 0x0F matches actual 0xF0.
	 */
	public static boolean cmpBuf(final byte[] expData, final byte[] actData,
			final boolean exverCmp) {
		int length = expData.length;
		byte[] reverse = new byte[length];
		for (int i = 0; i < length; i++) {
			reverse[i] = (byte) (~expData[i]);
		}
		boolean ret;
		if (exverCmp) {
			ret = cmpBuf(reverse, actData);
		} else {
			ret = cmpBuf(expData, actData);
		}
		return ret;
	}

	public static byte getLRC(byte[] data) {
		// XOR of all bytes; for {0x01, 0x03} the result is 0x02. An empty array gives 0.
		byte lrc = 0;
		for (byte d : data) {
			lrc ^= d;
		}

		return lrc;
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param filepath
	 *            文件路径
	 */
	public boolean isExists(String filepath) {
		File file = new File(filepath);
		return isExists(file);
	}

	/**
	 * 判断文件夹是否存在
	 * 
	 * @param file
	 *            文件
	 */
	public boolean isExists(File file) {
		return file.exists();
	}

	/**
	 * 创建文件夹
	 * 
	 * @param path
	 *            文件路径
	 */
	public boolean mkDir(String path) {
		boolean ret = false;
		// A null path returns false. An existing path returns true even if it is a regular file.
		if (path != null) {
			File file = new File(path);

			ret = file.exists();
			if (!ret) {
				// 不存在,创建
				ret = file.mkdirs();
			} else {
				// 存在则返回true
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * 删除文件夹
	 * 
	 * @param path
	 *            文件路径
	 */
	public boolean rmDir(String path) {
		boolean ret = false;

		// The trailing separator is added only to normalize the path; File drops it when it builds
		// the object.
		if (!path.endsWith(File.separator)) {
			path = path + File.separator;
		}

		File file = new File(path);
		ret = file.exists();

		if (!ret || !file.isDirectory()) {
			return false;
		}
		File[] files = file.listFiles();
		if (files == null) {
			return false;
		}
		// Deletion is depth first, and it stops at the first child that fails. The directory
		// itself is deleted only if every child was removed.
		for (File f : files) {
			if (f.isFile()) {
				ret = rmFile(f.getAbsolutePath());
				if (!ret) {
					break;
				}
			} else {
				ret = rmDir(f.getAbsolutePath());
				if (!ret) {
					break;
				}
			}
		}
		if (ret) {
			ret = file.delete();
		}
		return ret;
	}

	/**
	 * 创建文件
	 * 
	 * @param path
	 *            文件路径
	 * @return 是否成功
	 */
	public boolean mkFile(String path) {
		File file = new File(path);
		return mkFile(file);
	}

	/**
	 * 创建文件
	 * 
	 * @param file
	 *            文件
	 * @return 是否成功
	 */
	public boolean mkFile(File file) {
		boolean ret = false;
		try {
			// A bare file name has no parent, so mkDir receives null and returns false, and
			// creation fails.
			String parent = file.getParent();
			boolean re = mkDir(parent);
			if (re) {
				if (!file.exists()) {
					ret = file.createNewFile();
				} else {
					ret = true;
				}
			} else {
				Log.i(TAG, "make parent dir :" + parent + " error");
			}
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 删除文件
	 * 
	 * @param filepath
	 *            文件路径
	 */
	public boolean rmFile(String filepath) {
		File file = new File(filepath);
		return rmFile(file);
	}

	/**
	 * 删除文件
	 * 
	 * @param file
	 *            文件
	 */
	public boolean rmFile(File file) {
		boolean ret = false;

		// Returns false for directories and missing paths, because only existing regular files are
		// deleted.
		if (file.isFile() && file.exists()) {
			ret = file.delete();
		}
		Log.i(TAG, "rmFile " + file.getAbsolutePath() + " " + ret);
		return ret;
	}

	/**
	 * 写入文件
	 * 
	 * @param filepath
	 *            文件路径
	 * @param data
	 *            内容
	 * @param isAppend
	 *            是否追加
	 */
	public boolean writeFile(String filepath, String data, boolean isAppend) {
		return writeFile(filepath, data, isAppend, "utf-8");
	}

	/**
	 * 写入文件
	 * 
	 * @param filepath
	 *            文件路径
	 * @param data
	 *            内容
	 * @param isAppend
	 *            是否追加
	 * @param charsetName
	 *            字符集
	 */
	public boolean writeFile(String filepath, String data, boolean isAppend,
			String charsetName) {
		boolean ret = false;
		// The file is created first so that missing parent directories exist before the stream
		// opens.
		ret = isExists(filepath);
		if (!ret) {
			// 文件不存在先创建文件夹
			Log.i(TAG, "when write " + filepath + " .the file is not exists");
			ret = mkFile(filepath);
			if (!ret) {
				Log.i(TAG, "mkFile " + filepath + " error");
				return ret;
			}

		}
		FileOutputStream out = null;
		OutputStreamWriter outw = null;
		ret = false;
		try {
			// With isAppend false, any earlier content is replaced.
			out = new FileOutputStream(filepath, isAppend);
			outw = new OutputStreamWriter(out, charsetName);
			outw.write(data);
			outw.flush();
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the writer also closes the stream below it. An IOException during close
				// turns a successful write into false.
				if (outw != null)
					outw.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				ret = false;
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * 写入文件
	 * 
	 * @param filepath
	 *            文件路径
	 * @param data
	 *            内容
	 * @param isAppend
	 *            是否追加
	 */
	public boolean writeFile(String filepath, byte[] data,
			boolean isAppend) {
		boolean ret = false;
		ret = isExists(filepath);
		if (!ret) {
			// 文件不存在先创建文件夹
			Log.i(TAG, "when write " + filepath + " .the file is not exists");
			ret = mkFile(filepath);
			if (!ret) {
				Log.i(TAG, "mkFile " + filepath + " error");
				return ret;				
			}
			
		}
		FileOutputStream out = null;
		ret = false;
		try {
			// Raw bytes are written without charset conversion.
			out = new FileOutputStream(filepath, isAppend);
			out.write(data);
			out.flush();
			ret = true;			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				ret = false;
				e.printStackTrace();
			}
		}		
		
		return ret;
	}

	/**
	 * 获取文件长度
	 * 
	 * @param path
	 *            文件路径
	 * @return 长度
	 */
	public long getFileLength(String path) {
		File file = new File(path);
		return file.length();
	}
	
	/**
	 * 读取文件内容
	 * 
	 * @param filepath
	 *            文件路径
	 * @param[out] data
	 *            内容
	 * @param expechedLen
	 *            预期长度
	 * @return 实际读取长度
	 */
	public int readFile(String filepath, byte[] data, int expechedLen) {
		FileInputStream in = null;
		int length = 0;
		try {
			in = new FileInputStream(filepath);
			// Only one read call is made, so fewer bytes than expected may come back. An empty
			// file gives -1, and expechedLen larger than data.length throws
			// IndexOutOfBoundsException, which is caught here and returns 0.
			int len = in.read(data, 0, expechedLen);
			length = len;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				length = 0;
				e.printStackTrace();
			}
		}
		return length;
	}
	/**
	 * 测试文件的创建与删除
	 */
	public boolean createRemoveFile(Context context) {
		boolean ret = false;
		String abPath = new SDCard().getSDCardPath();
		
		String path = abPath + "fileTest/";
		ret = mkDir(path);
		Log.i(TAG,"mkDir:" + ret);
		if (!ret) {
			return ret;
		}
		String testfile = path + "test.txt";
		ret = mkFile(testfile);
		Log.i(TAG,"mkFile:" + ret);
		if (!ret) {
			return ret;
		}
		
		
		// Removes the folder together with the new test file. mkFile then rebuilds both, which
		// checks that a fresh parent directory is created.
		ret = rmDir(path);
		if (!ret) {
			return ret;
		}
		ret = mkFile(testfile);
		Log.i(TAG,"mkFile:" + ret);
		if (!ret) {
			return ret;
		}
		return ret;
	}
	
	/**
	 * 循环写入文件 count 次, 累计失败3次时提前结束
	 */
	public void writeTest(int count) {
		boolean ret;
		int i = 0;
		int j = 0;
		int time = 3;
		// The loop runs at least once even if count is zero or less. It stops after count writes,
		// or when a write fails and this is the third failure. For example, with count 10 and
		// failures at writes 2, 5 and 7, it ends after write 7.
		do {
			i++;
			ret = writeFile(new SDCard().getSDCardPath() + "fileTest/debug.txt", "#########excuseTime:" + i + "#############", true);
			Log.i(TAG,"writeTest " + i + ":" +ret);
			if (!ret) {
				j++;
			}
		} while ((ret || j != time) && i < count);
	}
	/**
	 * 写入文件
	 * 
	 * @param context
	 */
	public boolean fileTest(Context context) {
		boolean ret = true;

		SDCard sd = new SDCard();

		String abPath = sd.getSDCardPath();
		
		String path0 = abPath + "fileTest/";
		abPath = path0;
		abPath = abPath + "log.txt";

		Log.i(TAG, "file test name:" + abPath);

		// The length falls in 0..1023. A length of zero still passes, because reading zero bytes
		// returns 0 and both empty arrays compare equal.
		int lenth = randomInt(1024);
		byte[] actData = new byte[lenth];

		ret = mkDir(path0);

		if (!ret) {
			Log.e(TAG, "mkDir:" + path0 + " error!!!");
			return ret;
		} else {
			ret = mkFile(abPath);
			if (!ret) {
				Log.e(TAG, "mkFile " + abPath + " err!");
				return ret;
			} else {
				byte[] exData = createBuf(lenth, DATA_BUF_FF);

				ret = writeFile(abPath, exData, false);

				if (!ret) {
					Log.e(TAG, "writeFile:" + lenth + " err!");
				}

				// The read-back buffer has exactly the written length, so cmpBuf compares the
				// whole contents.
				int len = readFile(abPath, actData, lenth);

				if (len != lenth) {
					ret = false;
					Log.e(TAG, "readFile err!" + " exp" + lenth + " act:" + len);
				}

				if (!cmpBuf(exData, actData)) {
					Log.e(TAG, "cmp err!");
					ret = false;
				}

			}
		}

		return ret;
	}
	
	public void replaceTest(String getFileName, String oldStr, String newStr) throws IOException {
		File file=new File(getFileName);
		
		Log.i(TAG, "EXISTS:" + file.exists() + " ; length :" + file.length());
		
		StringBuffer sb=new StringBuffer();
		String line;
		// FileReader decodes with the platform default charset.
		BufferedReader br=new BufferedReader(new FileReader(getFileName));
		try {
		Log.i(TAG, "TEST:" + file.length());	
		while((line=br.readLine())!=null){
			Log.i(TAG, line);
			// A line containing oldStr is replaced in full by newStr, not just the matched part.
			// Every line is written back ending in CRLF.
			if (line.contains(oldStr)) {
				//文件中包含该行
				Log.i(TAG, "contains the source buf");
				sb.append(newStr+"\r\n");
			} else {
				Log.i(TAG, "dis contains the source buf");
				sb.append(line+"\r\n");
			}
		}
		} finally {
			br.close();
		}
		// The whole rewritten text is held in memory and then overwrites the same file.
		BufferedWriter bw=new BufferedWriter(new FileWriter(getFileName));
		try {
			bw.write(sb.toString());
		} finally {
			bw.close();
		}
		
	} 

}
