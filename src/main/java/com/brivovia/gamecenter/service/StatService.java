/*
 * Buffers statistics items in memory and runs as a background thread that wakes every ten seconds,
 * or sooner when interrupted. On each pass it appends the pending items to the .stat5 file as one
 * encoded block and, when the network is up, uploads the file. Items from any thread enter
 * mStatArray under lock, and flushStat drains them. The file starts with a 4-byte total used
 * length, followed by blocks that each carry a length prefix. For upload, .stat5 is renamed to
 * .stat5.sdi, and a TaskExecutor task decodes every block, posts the keys gzip-compressed and
 * encoded, and deletes the file on HTTP 200.
 */
package com.brivovia.gamecenter.service;

import android.content.Context;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.network.HttpClientWrapper;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.network.NetworkUtil;
import com.brivovia.gamecenter.util.BusinessUtil;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpProtocolParams;

/**
 * 统计服务类
 */
public class StatService extends Thread {

    /** 自动发送统计的时间间隔 */
    private static final int SLEEP_TIMEOUT = 10000;

    /**
     * Static and never reset, so only the first StatService in the process to run enters the loop;
     * later instances return at once.
     */
    private static boolean mRunning = false;

    /**
     * Upper bound on one block's length; a larger prefix ends parsing and is sent to the error
     * reporter.
     */
    private static final int ONE_MEGABYTE = 1024 * 1024;

    /** 应用上下文对象 */
    private Context mContext;

    /**
     * Volatile because the upload task clears it on a TaskExecutor thread while the loop thread
     * reads it.
     */
    private volatile boolean mSending;

    /**
     * Opened lazily by flushStat; it is closed and nulled after the rename, so the next flush
     * opens a fresh .stat5.
     */
    private RandomAccessFile mStatRaf;

    /**
     * Reused for each batch and reset at the start of every flush; only the loop thread writes to
     * it.
     */
    private ByteArrayOutputStream mTmpByteArrayOutputStream = new ByteArrayOutputStream();

    private DataOutputStream mTmpDataOutputStream = new DataOutputStream(mTmpByteArrayOutputStream);

    // 统计数据文件
    private File mStatFile;
    // 用于发送的统计文件
    private File mStatFileSending;

    /**
     * Items not yet written to the file, guarded by lock in addStat and flushStat.
     */
    private List<String> mStatArray = new ArrayList<String>();

    final ReentrantLock lock = new ReentrantLock();

    /**
     * Size of the file header and of each block's length prefix.
     */
    private static final int INTEGER_SIZE = 4;

    /**
     * The thread is started only when the files directory exists; otherwise it never runs and both
     * file fields stay null.
     */
    public StatService(Context context) {
        super("StatService");
        mContext = context;
        File filesdir = mContext.getFilesDir();
        if (filesdir != null) {
            mStatFile = new File(context.getFilesDir(), ".stat5");
            mStatFileSending = new File(context.getFilesDir(), ".stat5.sdi");
            start();
        }

    }

    /**
     * 增加统计
     * 
     * @param item 统计项，注意：key中不允许出现=和特殊字符，例如：\n，\r
     */
    public void addStat(String item) {
        addStat(item, false);
    }

    /**
     * 增加统计
     * 
     * @param values 统计项，
     */
    public void addStat(String... values) {
        // Values are joined with no separator, so ("a","b") records "ab". A null or empty array
        // adds nothing.
        if (values != null && values.length > 0) {
            StringBuilder sBuilder = Util.getThreadSafeStringBuilder();
            for (String item : values) {
                sBuilder.append(item);
            }
            String item = sBuilder.toString();
            addStat(item);
        }
    }

    /**
     * 增加统计
     * 
     * @param item 统计项，注意：key中不允许出现=和特殊字符，例如：\n，\r
     * @param flush 该项是否立即保存到文件中
     */
    public void addStat(String item, boolean flush) {
        lock.lock();
        mStatArray.add(item);
        lock.unlock();
        // interrupt cuts the current sleep short, so the loop flushes, and possibly sends, right
        // away.
        if (flush) {
            interrupt();
        }
    }

    @Override
    public void run() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        // Each pass sleeps, flushes pending items, then sends if no upload is running, the network
        // is available and .stat5 holds data; an interrupt only wakes the thread early.
        while (true) {
            try {
                sleep(SLEEP_TIMEOUT);
            } catch (InterruptedException e) {
            }
            // 将统计数据存到文件中
            if (mStatArray.size() > 0) {
                flushStat();
            }
            // 发送已有的统计文件，只有有网络的时候才发送
            if (!mSending && NetworkUtil.getNetworkState(mContext) != NetworkState.UNAVAILABLE
                    && mStatFile.length() > 0) {
                // 如果待发送的文件不存在，将要发送的统计文件重命名
                if (!mStatFileSending.exists()) {
                    // An .sdi left by an earlier upload that did not succeed is resent as it is,
                    // while new items keep collecting in .stat5 until that send deletes it.
                    prepareFileForSending();
                }
                sendStat();
            }
        }
    }

    /**
     * The open handle follows the renamed file, so closing and nulling it makes the next flushStat
     * create a new .stat5 instead of appending to .sdi.
     */
    private void prepareFileForSending() {
        Util.rename(mStatFile.getAbsolutePath(), mStatFileSending.getAbsolutePath());
        if (mStatRaf != null) {
            try {
                mStatRaf.close();
                mStatRaf = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendStat() {
        // Set before the task is submitted so the loop starts no second upload; the finally block
        // clears it whatever the outcome.
        mSending = true;
        TaskExecutor.executeTask(new Runnable() {

            @Override
            public void run() {
                DataInputStream dis = null;
                try {
                    dis = new DataInputStream(new FileInputStream(mStatFileSending));
                    // The header counts itself, so subtracting 4 leaves the block bytes; a header
                    // of 4 means no blocks, and the file is deleted.
                    int statFileLength = dis.readInt();
                    statFileLength = statFileLength - INTEGER_SIZE;
                    if (statFileLength <= 0) {
                        mStatFileSending.delete();
                        return;
                    }

                    String key;
                    List<String> tempArray = new ArrayList<String>();
                    while (true) {
                        if (statFileLength <= 0) {
                            break;
                        }
                        // A null block (length -1 or over 1 MB) ends parsing; a stream ending
                        // inside a length prefix throws, and the file is kept.
                        byte[] blockBuffer = readNextBlock(dis);
                        if (blockBuffer == null) {
                            break;
                        }
                        // m9Decode gives the offset and length of the payload within blockBuffer,
                        // and the stream below reads only that range.
                        int[] offsetAndLen = BusinessUtil.m9Decode(blockBuffer);
                        DataInputStream blockDis = new DataInputStream(new ByteArrayInputStream(blockBuffer,
                                offsetAndLen[0], offsetAndLen[1]));
                        // The payload holds writeUTF key and int count pairs written by flushStat;
                        // the count is read and discarded, and readUTF returns null at the block's
                        // end.
                        while ((key = readUTF(blockDis)) != null) {
                            blockDis.readInt();
                            tempArray.add(key);
                        }
                        // Example: header 92 leaves 88; blocks of 30 and 50 bytes leave 88-30-4 =
                        // 54, then 54-50-4 = 0, and the loop ends.
                        statFileLength = statFileLength - blockBuffer.length - INTEGER_SIZE;
                    }
                    int pv = 0;
                    if (tempArray.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (String statItem : tempArray) {
                            // Each item becomes one "key=1" line and duplicates stay separate, so
                            // ["a","a","b"] gives "a=1\na=1\nb=1\n" with pv 3.
                            sb.append(statItem).append('=').append(1).append('\n');
                            pv++;
                        }
                        ByteArrayOutputStream tmpBaos = new ByteArrayOutputStream();
                        GZIPOutputStream tmpGos = new GZIPOutputStream(tmpBaos);
                        tmpGos.write(sb.toString().getBytes("utf-8"));
                        LogUtils.v("Send ->" + sb.toString());
                        // Closing the gzip stream writes its trailer before the bytes are taken.
                        tmpGos.close();
                        byte[] postData = tmpBaos.toByteArray();
                        postData = BusinessUtil.m9Encode(postData);

                        // 发送统计数据
                        StringBuilder urlBuffer = NetService.buildUrl(mContext, "/stat.html");
                        urlBuffer.append("&sv=" + 3);
                        urlBuffer.append("&app_form=pro");
                        String ch_sub = Prefs.getSharedPreferences().getString(
                                "pref_key_googleplay_referrer", "");
                        urlBuffer.append("&ch_sub=" + ch_sub);
                        urlBuffer.append("&pv=" + pv);
                        urlBuffer.append("&entrance=").append(
                                BrivoViaApplication.getInstance().getAppEntrance());
                        urlBuffer.append("&lang=").append(Util.getLanguage());

                        LogUtils.v("urlBuffer ->" + urlBuffer.toString());
                        HttpPost httpPost = new HttpPost(urlBuffer.toString());
                        ByteArrayEntity byteArrayEntity = new ByteArrayEntity(postData);
                        httpPost.setEntity(byteArrayEntity);
                        HttpProtocolParams.setVersion(httpPost.getParams(), HttpVersion.HTTP_1_0);
                        HttpClient httpClient = HttpClientWrapper.getHttpClient();
                        HttpResponse response = httpClient.execute(httpPost);
                        // Only HTTP 200 deletes .sdi; any other status or exception keeps it for
                        // the next pass.
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            mStatFileSending.delete();
                        }
                        Util.closeHttpEntity(response.getEntity());

                    } else {
                        // 没有读取到统计项，删除丢弃该次统计
                        mStatFileSending.delete();
                    }
                } catch (Exception e) {

                } finally {
                    // The finally block always closes the stream and lets the loop start the next
                    // upload.
                    Util.closeCloseable(dis);
                    mSending = false;
                }
            }

        });

    }

    /**
     * Appends one block. The header's used length (4 for a new or empty file) is read, serialised
     * items are encoded, and the block's length and data are written there before the header is
     * rewritten. Example: with header 4 and a 30-byte encoded batch, the prefix goes at 4, the
     * data at 8 to 37, and the header becomes 38.
     */
    private void flushStat() {
        try {
            if (mStatRaf == null) {
                mStatRaf = new RandomAccessFile(mStatFile, "rw");
            }
            int curFileLength = 4;
            if (mStatRaf.length() > 4) {
                mStatRaf.seek(0);
                curFileLength = mStatRaf.readInt();
            }
            if (curFileLength > 4) {
                mStatRaf.seek(curFileLength);
            } else {
                mStatRaf.seek(4);
            }
            mTmpByteArrayOutputStream.reset();
            // The lock covers only draining the list into the buffer, so addStat callers wait
            // briefly while the file I/O runs outside it.
            lock.lock();
            try {
                for (int i = 0; i < mStatArray.size(); i++) {
                    String key = mStatArray.get(i);
                    mTmpDataOutputStream.writeUTF(key);
                    mTmpDataOutputStream.writeInt(1);
                }
                mStatArray.clear();
            } finally {
                lock.unlock();
            }
            mTmpDataOutputStream.flush();
            byte[] encryptedData = BusinessUtil.m9Encode(mTmpByteArrayOutputStream.toByteArray());
            mStatRaf.writeInt(encryptedData.length);
            mStatRaf.write(encryptedData);
            mStatRaf.seek(0);
            // The header is rewritten only after the block, so if writing stops midway the header
            // still marks the old end, and the next flush writes over the partial block.
            mStatRaf.writeInt(curFileLength + 4 + encryptedData.length);
            // sync forces the block and header to disk before the flush returns.
            mStatRaf.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * End of stream becomes null so the caller's loop stops; other read errors propagate.
     */
    private String readUTF(DataInputStream dis) throws Exception {
        String key = null;
        try {
            key = dis.readUTF();
        } catch (EOFException e) {
        }
        return key;
    }

    /**
     * Loops because read may return fewer bytes than asked; at end of stream it stops, and the
     * rest of the buffer stays zero.
     */
    private void readBlockFully(InputStream dis, byte[] blockBuffer) throws Exception {
        int blockLen = blockBuffer.length;
        int offset = 0;
        do {
            int lenRead = dis.read(blockBuffer, offset, blockLen - offset);
            if (lenRead == -1) {
                break;
            }
            offset += lenRead;
        } while (offset != blockLen);
    }

    /**
     * A length of -1 or over 1 MB returns null; an oversized length is also reported together with
     * the .sdi file size.
     */
    private byte[] readNextBlock(DataInputStream dis) throws Exception {
        byte[] blockBuffer = null;
        int len = dis.readInt();
        if (len == -1 || len > ONE_MEGABYTE) {
            try {
                if (len > ONE_MEGABYTE) {
                    BrivoViaApplication.getInstance().getErrorReporter()
                            .postInstantErrorLog("stat5_error: read_len=" + len + ", file_len=" + (mStatFileSending != null ? mStatFileSending.length() : "null"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            blockBuffer = new byte[len];
            readBlockFully(dis, blockBuffer);
        }
        return blockBuffer;
    }

}
