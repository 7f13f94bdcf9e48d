/*
 * Measures and deletes directory contents on Android and reports progress through a Handler.
 * getFileSize resets a shared static byte counter and adds up file lengths recursively. deleteFile
 * parses a formatted size string back into bytes, then deletes recursively. For each file it
 * subtracts the length and posts the reformatted remainder as an update message, and at the end it
 * posts a final message with "0 B". byte2String and string2Byte convert between byte counts and
 * strings such as "1.50 MB" using 1024-based units.
 */
package com.talranix.utils;

import android.os.Handler;
import android.os.Message;

import java.io.File;

public class FileUtils
{
    private static FileUtils instance;
    /**
     * 文件大小进制基数
     * */
    private final long BASE=1024;
    /**
     * 太字节文件大小进制标准
     * */
    private final double TB=1024l*BASE*BASE*BASE;
    /**
     * 千兆字节文件大小进制标准
     * */
    private final double GB=1024*BASE*BASE;
    /**
     * 兆字节文件大小进制标准
     * */
    private final double MB=1024*BASE;
    /**
     * 千字节文件大小进制标准
     * */
    private final double KB=1024;
    /**
     * Static running total, shared by every caller; getInstance and getFileSize both reset it to
     * zero before use.
     */
    private static long size=0;
    private Handler handler;
    private int updateMsgWhat;
    /**
     * Remaining-bytes estimate seeded from the caller's size string. It can drop below zero if
     * that string understated the real size, and byte2String then shows "0 B".
     */
    private long oldSize;
    private boolean isAlive;

    private FileUtils(){
    }

    public static synchronized FileUtils getInstance(){
        if(instance==null){
            instance=new FileUtils();
        }
        size=0;
        return instance;
    }

    /**
     * 获取文件夹大小
     * @param file 文件夹
     * @return 格式化后的大小
     */
    public synchronized String getFileSize(File file){
        isAlive=true;
        size=0;
        getFilesSize(file);
        isAlive=false;
        return byte2String(size);
    }

    /**
     * 删除文件夹内容，并通过 handler 发送剩余大小
     */
    public synchronized void deleteFile(File file, boolean isDeleteRoot, String fileSize, Handler handler, int updateMsgWhat, int OKMsgWhat){
        isAlive=true;
        this.handler=handler;
        this.updateMsgWhat=updateMsgWhat;
        oldSize=string2Byte(fileSize);
        deleteFiles(file,isDeleteRoot);
        sendHandler(OKMsgWhat,"0 B");
        isAlive=false;

    }

    public boolean isAlive(){
        return isAlive;
    }

    /**
     * 遍历文件夹大小
     * @param file 文件夹
     */
    private synchronized void getFilesSize(File file){
        if (file != null && file.exists()) {
            File[] files=file.listFiles();
            if(files!=null) {
                for (File f : files) {
                    // Directories add no length of their own; only the files inside them count.
                    if (f.isFile()) {
                        size += f.length();
                    } else {
                        getFilesSize(f);
                    }
                }
            }
        }
    }

    private synchronized void deleteFiles(File file, boolean isDeleteRoot){
        if (file != null && file.exists()) {
            File[] files=file.listFiles();
            if(files!=null) {
                for (File f : files) {
                    if (f.isFile()) {
                        // The update is posted before the delete is attempted, so the reported
                        // size drops even if delete fails.
                        oldSize -= f.length();
                        sendHandler(updateMsgWhat,byte2String(oldSize));
                        f.delete();
                    } else {
                        // Nested directories are always removed once emptied; isDeleteRoot only
                        // controls whether the top-level directory survives.
                        deleteFiles(f,true);
                    }
                }
                // This is reached only when listFiles returns an array, so a plain file passed as
                // the root is neither counted nor deleted.
                if(isDeleteRoot)
                    file.delete();
            }
        }
    }
    /**
     *<b>功能描述:文件大小转换</b>
     *<p>
     * 空间大小转换
     *</p>
     *
     * @param size
     * 文件大小
     *
     * @return 格式化后的大小
     */
    public synchronized String byte2String(long size) {
        double number;
        String unit;
        // Thresholds are checked from largest to smallest. For example, 1536 fails TB, GB and MB,
        // so it gives 1536/1024 = 1.5, shown as "1.50 KB".
        if (size >= TB) {
            number = size / TB;
            unit = "%.2f TB";
        } else if (size >= GB) {
            number = size / GB;
            unit = "%.2f GB";
        } else if (size >= MB) {
            number = size / MB;
            unit = "%.2f MB";
        } else if (size >= KB) {
            number = size / KB;
            unit = "%.2f KB";
        } else {
            if (size < 0) {
                size = 0;
            }
            number = size ;
            unit = "%.0f B";
        }
        return String.format(unit, number);

    }

    /**
     *<b>功能描述:</b>
     *<p>
     *  转 字节
     *</p>
     *
     * @param size 带单位的大小字符串
     *
     * @return 字节数
     */
    public synchronized long string2Byte(String size) {
        long longSize=0;
        if(size!=null) {
            // The "B" branch must stay last because every larger unit also contains "B". For
            // example, "1.50 KB" becomes "1.50", and 1.5 × 1024 = 1536. A null or unrecognised
            // string yields 0.
            if (size.contains("TB")) {
                size = size.replace(" TB", "");
                longSize = (long) (Parse.getInstance().parseDouble(size) * TB);
            } else if (size.contains("GB")) {
                size = size.replace(" GB", "");
                longSize = (long) (Parse.getInstance().parseDouble(size) * GB);
            } else if (size.contains("MB")) {
                size = size.replace(" MB", "");
                longSize = (long) (Parse.getInstance().parseDouble(size) * MB);
            } else if (size.contains("KB")) {
                size = size.replace(" KB", "");
                longSize = (long) (Parse.getInstance().parseDouble(size) * KB);
            } else if (size.contains("B")) {
                size = size.replace(" B", "");
                longSize = (long) (Parse.getInstance().parseDouble(size) * 1);
            }
        }
        return longSize;
    }


    protected void sendHandler(int what,Object obj){
        if(handler!=null){
            Message msg=handler.obtainMessage();
            msg.what=what;
            msg.obj=obj;
            // A what of -1 suppresses sending, so that message is obtained but never dispatched.
            if(handler!=null&&what!=-1) {
                handler.sendMessage(msg);
            }
        }
    }
}
