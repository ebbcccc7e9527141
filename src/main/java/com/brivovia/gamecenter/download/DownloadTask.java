/*
 * Downloads an app's package file and any OBB expansion files one after another over HTTP. Each
 * file is split into byte ranges that up to three workers fetch in parallel. Progress is stored in
 * a memory-mapped "<dest>.cfg" file of longs, so an interrupted download can resume from the
 * recorded offsets. runTask starts worker 0; its first 206 response gives the file length, sets
 * the thread count and launches the other workers, and each worker then requests and writes chunks
 * until none remain. Once every worker has reported, onComplete either queues the next OBB or the
 * package file on the DownloadManager queue, or marks the task done.
 */
package com.brivovia.gamecenter.download;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.text.TextUtils;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.model.ObbRecord;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gpndbooster.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Implements OnCompletionListener only to release the MediaPlayer that plays the finish sound.
 */
public class DownloadTask implements MediaPlayer.OnCompletionListener {
    public static final int THREAD_COUNT_PER_TASK = 3;
    private static final int INITIAL_REQUEST_CHUNK_SIZE = 100 * 1024;
    private static final int REQUEST_CHUNK_SIZE = 300 * 1024;

    /**
     * Config layout in longs: slot 0 is the thread count, 1 the file length, and 2 the next
     * unassigned byte offset. Then each thread i has a start/end pair at 3+2*i and 4+2*i. With
     * three threads that is nine longs, 72 bytes.
     */
    private static final int CONFIG_META_SIZE = 3;
    private static final int CONFIG_THREAD_COUNT_INDEX = 0;
    private static final int CONFIG_FILE_LENGTH_INDEX = 1;
    private static final int CONFIG_CHUNK_OFFSET_INDEX = 2;
    private static final int CONFIG_BYTE_OFFSET_SLOT = 2;

    private File mDestFile;
    /**
     * Stays -1 until a Content-Range or Content-Length header has been parsed.
     */
    private long mFileLength = -1;
    private URI mUri;
    private String mDestFilePath;
    private int obbRecordSize;
    /**
     * One past the index of the OBB being downloaded. onComplete compares it with obbRecordSize to
     * tell whether the current OBB is the last.
     */
    private int obbRecordIndex;
    private List<ObbRecord> obbList;
    private DownloadRecord downLoadRecord;
    private String obbSignature;
    /**
     * Lengths of files already finished in this task, plus the current file's length once it is
     * read. initConfig uses it to count earlier files in totalDownloadedBytes.
     */
    private long eachAddFileLength;

    long tss;
    private DownloadManager mDownloadManager;
    private File mConfigFile;
    private FileChannel mConfigFileChannel;
    private LongBuffer mConfigFileBuffer;
    private long mCurChunkOffset;
    private DownloadStateChangeNotifier mNotifier;
    private List<DownloadWorker> mWorkerList = new ArrayList<DownloadWorker>();
    private volatile boolean mStopped;
    private long mLastUpdateTime;
    private long totalDownloadedBytes;
    private long fileDownloadedBytes;
    /**
     * Counts onComplete calls so the completion work runs only after every worker has reported.
     */
    private int countOfThreadCall;
    private boolean mDone;
    private int downloadType;
    private long totalFileLength;
    private boolean hasObb=false;
    /**
     * Set by stop. The next readContentLength then removes the length it just added, because this
     * file's length was already counted before the stop.
     */
    private boolean showCutFilelength;
    private static int BUFFER_SIZE = 32 * 1024;

    public DownloadTask(DownloadManager downloadManager, DownloadRecord downloadRecord, DownloadStateChangeNotifier notifier) throws FileNotFoundException {
        downLoadRecord = downloadRecord;
        obbList = downloadRecord.getObbRecordlist();
        mDownloadManager = downloadManager;
        mNotifier = notifier;
        totalFileLength = downLoadRecord.getTotalFileLength();
        boolean subRecordStatus = false;

        // Three cases: OBB only, package plus OBBs, or package alone. For OBB only, the package's
        // own length is taken out of the overall total.
        if (downloadRecord.isObbOnly()) {
            BrivoViaApplication.getInstance().addStat("btn_down`data`" + downloadRecord.gameId + "`");// 游戏中心统计点
        	totalFileLength = totalFileLength - downloadRecord.getFileLength();
            subRecordStatus = initForObb();
        } else if (obbList != null) {
            subRecordStatus = initForObb();
            // initForObb returns true only when no OBB is left to fetch. The package file then
            // becomes the target, and obbList is cleared so onComplete treats the package as the
            // final file.
            if (subRecordStatus) {//apk状态
                // initForObb already added each finished length, so the sum is zeroed and rebuilt
                // once from every record.
                eachAddFileLength = 0;
                for (ObbRecord obbRecord : obbList) {
                    eachAddFileLength +=obbRecord.getFileLength();
                }
                resetForApk();
                obbList = null;
            }
        } else {
            hasObb = false;
            downloadType = 1; // apk
            mUri = URI.create(downloadRecord.appUrl);
            mDestFilePath = downloadRecord.appDestPath;
        }
    }




    /**
     * Picks the first OBB whose state is not 3 and adds the lengths of finished ones before it.
     * Returns true if none is pending, including for an empty list; obbList must be non-null.
     */
    private boolean initForObb() {
        hasObb = true;
        boolean subRecordStatus = true;
        downloadType = 2; // obb
        obbRecordSize = obbList.size();
        for (int index = 0; index < obbRecordSize; index++) {
            ObbRecord obbRecord = obbList.get(index);
            if (obbRecord.getState() == 3) {
                //该obb下载完毕
                eachAddFileLength += obbRecord.getFileLength();
            } else {
                subRecordStatus = false;
                mUri = URI.create(obbRecord.getObbUrl());
                mDestFilePath = obbRecord.getObbDestPath();
                obbSignature = obbRecord.getSignature();
                // Example: with records at 0 (state 3) and 1 (pending), index 1 is chosen and
                // obbRecordIndex becomes 2.
                this.obbRecordIndex = index + 1;
                break;
            }
        }
        return subRecordStatus;
    }

    /**
     * apk 为obb 的任务列表中的一个任务
     * 当obb 下载完毕时调用
     */
    private void resetForApk() {
        countOfThreadCall = 0;
        this.fileDownloadedBytes = 0;
        downloadType = 1; // apk
        mUri = URI.create(downLoadRecord.appUrl);
        mDestFilePath = downLoadRecord.appDestPath;
        mWorkerList.clear();
        mDone = false;
        mStopped = false;
    }

    private void resetForObb() {
        countOfThreadCall = 0;
        this.fileDownloadedBytes = 0;
        downloadType = 2; // obb
        // With two OBBs and obbRecordIndex 1, this loads obbList.get(1) and leaves the index at 2,
        // which onComplete later sees as the last OBB.
        ObbRecord obbRecord = obbList.get(obbRecordIndex++);
        mUri = URI.create(obbRecord.getObbUrl());
        mDestFilePath = obbRecord.getObbDestPath();
        obbSignature = obbRecord.getSignature();
        mWorkerList.clear();
        mDone = false;
        mStopped = false;
    }
    public void runTask(boolean isResumeTask) {
        if (TextUtils.isEmpty(mDestFilePath)) {
            // nothing to do here
            return;
        }
        mDestFile = new File(mDestFilePath);

        try {
            // When isResumeTask is false, no config is mapped. Worker 0 then sends a plain GET
            // without a Range header and expects a 200, handled by readFullContent.
            if (isResumeTask) {
                // Closes a channel left over from the previous file of this task before mapping
                // the new destination's config.
                if (mConfigFileChannel != null) {
                    mConfigFileChannel.close();
                }
                mConfigFile = new File(mDestFilePath + ".cfg");
                RandomAccessFile raf = new RandomAccessFile(mConfigFile, "rw");
                mConfigFileChannel = raf.getChannel();
                final int CONFIG_FILE_SIZE = (CONFIG_META_SIZE + THREAD_COUNT_PER_TASK * 2) * Long.SIZE / Byte.SIZE;
                // initConfig and executeRequest treat a zero thread count and zero end offsets in
                // this buffer as a fresh download.
                mConfigFileBuffer = mConfigFileChannel.map(FileChannel.MapMode.READ_WRITE, 0, CONFIG_FILE_SIZE).asLongBuffer();
            }
            tss = System.currentTimeMillis();

            DownloadWorker worker = new DownloadWorker(0);
            mWorkerList.add(worker);
            worker.initRequest(true, isResumeTask);
            // The queue thread stays here, polling every 500 ms, until stop, onComplete or
            // reportError sets mStopped. The transfer itself runs on TaskExecutor threads.
            while (!isStopped()) {
                // we will suspend current thread here until the task is stopped.
                Thread.sleep(500);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
        }
    }
    
    /**
     * Called concurrently by several workers. The byte counters always advance, but the notifier
     * is called at most once a second and never while stopped.
     */
    private synchronized void onProgressUpdate(int len) {
        this.totalDownloadedBytes += len;
        this.fileDownloadedBytes += len;
        if (System.currentTimeMillis() - mLastUpdateTime < 1000) {
            return;
        }
        mLastUpdateTime = System.currentTimeMillis();
        if (mStopped) {
            return;
        }
        try {
            if (mNotifier != null) {
                mNotifier.onProgressUpdate(downloadType, fileDownloadedBytes, totalDownloadedBytes, mFileLength,totalFileLength,obbSignature);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playDownloadDoneMusic(Context cx){
        try {
            MediaPlayer mp = new MediaPlayer();
            Util.setDataSourceFromResource(cx.getResources(), mp, R.raw.finish);
            mp.setAudioStreamType(2);
            mp.setOnCompletionListener(this);
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.release();
    }
    private synchronized void onComplete(boolean singleThread) {
    	LogUtils.d("onComplete onComplete " +
                ""+mWorkerList.size() + " countOfThreradCall == " +countOfThreadCall+ " totalDownloadedBytes" + "==" + totalDownloadedBytes+", eachAddFileLength==" + eachAddFileLength);
        // With three workers, the calls seeing counts 0 and 1 return early and the third proceeds.
        // A single worker proceeds on its first call.
        if (countOfThreadCall++ < mWorkerList.size() - 1) {
        	return;
        }
        if (!singleThread && mDone) {
            return;
        }
        // Deleting the config means a later run on the same destination starts from scratch.
        if (mConfigFile != null && mConfigFile.exists()) {
            mConfigFile.delete();
        }
        if (obbList != null) {
            mNotifier.onComplete(downloadType, fileDownloadedBytes, totalDownloadedBytes, mFileLength, totalFileLength, obbSignature);
            // The current OBB was the last. An OBB-only task ends here without the finish sound;
            // otherwise the package file follows.
            if (obbRecordIndex == obbRecordSize) {
                if (downLoadRecord.isObbOnly()) {//仅下载obb
                    countOfThreadCall = 0;
                    mDone = true;
                    mStopped = true;
                    return;
                }
            	resetForApk();
                obbList = null;
            } else {
                resetForObb();
            }

            try {
                // The next file runs as a new runTask(true) on the manager queue. Byte totals
                // carry over, while per-file counters were reset by resetForApk or resetForObb.
                mDownloadManager.getBlockingQueue().put(new Runnable() {

                    @Override
                    public void run() {
                        runTask(true);
                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } else {
            try {
                mNotifier.onComplete(downloadType, fileDownloadedBytes, totalDownloadedBytes, mFileLength, totalFileLength, obbSignature);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Setting mStopped also ends the sleep loop in runTask.
            mDone = true;
            mStopped = true;
        }
        playDownloadDoneMusic(BrivoViaApplication.getInstance());//下载完成后给用户音乐提示
    }

    public File getDestFile() {
        return mDestFile;
    }

    public void cancel() {
        stop();
    }

    /**
     * Each HttpGet is aborted on an executor thread, so the worker's blocked read fails.
     * initRequest then sees isAborted and exits without retrying.
     */
    public synchronized void stop() {
    	showCutFilelength = true;
        mStopped = true;
        try {
            for (final DownloadWorker worker : mWorkerList) {
                TaskExecutor.executeTask(new Runnable() {
                    @Override
                    public void run() {
                        worker.mHttpGet.abort();
                    }
                });
            }
            if (mConfigFileChannel != null) {
                try {
                    mConfigFileChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    
    /**
     * The counters are zeroed because initConfig or readFullContent rebuilds them, from the config
     * or from the start of the file.
     */
    public void resume(final boolean isResumeTask) {
        mStopped = false;
        totalDownloadedBytes = 0;
        fileDownloadedBytes=0;
        mWorkerList.clear();
        try {
            mDownloadManager.getBlockingQueue().put(new Runnable() {
                @Override
                public void run() {
                    runTask(isResumeTask);
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private synchronized void reportError(Exception e) {
        // Only the first error since the last start is reported. stop sets mStopped, so failures
        // from the other workers are then dropped.
        if (mStopped) {
            return;
        }
        stop();
        mNotifier.onError(downloadType, fileDownloadedBytes, totalDownloadedBytes, mFileLength, totalFileLength, e, obbSignature);
    }

    public boolean isStopped() {
        return mStopped;
    }

    public long getFileLength() {
        return mFileLength;
    }

    public long getTotalDownloadedBytes() {
        return totalDownloadedBytes;
    }

    public int getDownloadType() {
        return downloadType;
    }

    public long getTotalFileLength() {
        return totalFileLength;
    }

    public long getFileDownloadedBytes() {
        return fileDownloadedBytes;
    }

    public DownloadStateChangeNotifier getNotifier() {
        return mNotifier;
    }

    /**
     * One 32 KB buffer per executor thread, reused by any worker that runs on that thread.
     */
    private static ThreadLocal<byte[]> mBufferPool = new ThreadLocal<byte[]>();
    private static byte[] getBuffer() {
        byte[] bs = mBufferPool.get();
        if (bs == null) {
            bs = new byte[BUFFER_SIZE];
            mBufferPool.set(bs);
        }
        return bs;
    }

    /**
     * Assigns the next chunk to a thread's slot and persists it. Example: length 1,000,000 and
     * offset 700,000 give iBytes = min(300,000, 307,200) = 300,000, so the slot becomes
     * 700,000-1,000,000. The offset reaches the length, and the next call returns false.
     */
    private synchronized boolean requestNextChunk(int iThread) {
        if (mCurChunkOffset < mFileLength) {
            int iBytes = (int) Math.min(mFileLength - mCurChunkOffset, REQUEST_CHUNK_SIZE);
            int iPos = CONFIG_META_SIZE + CONFIG_BYTE_OFFSET_SLOT * iThread;
            mConfigFileBuffer.put(iPos, mCurChunkOffset);
            mConfigFileBuffer.put(iPos + 1, mCurChunkOffset + iBytes);
            mCurChunkOffset += iBytes;
            mConfigFileBuffer.put(CONFIG_CHUNK_OFFSET_INDEX, mCurChunkOffset);
            return true;
        }
        return false;
    }

    private void setStartOffset(int iThread, long offset) {
        int iPos = CONFIG_META_SIZE + CONFIG_BYTE_OFFSET_SLOT * iThread;
        mConfigFileBuffer.put(iPos, offset);
    }

    private void setEndOffset(int iThread, long offset) {
        int iPos = CONFIG_META_SIZE + CONFIG_BYTE_OFFSET_SLOT * iThread + 1;
        mConfigFileBuffer.put(iPos, offset);
    }

    private long getStartOffset(int iThread) {
        int iPos = CONFIG_META_SIZE + CONFIG_BYTE_OFFSET_SLOT * iThread;
        return mConfigFileBuffer.get(iPos);
    }

    private long getEndOffset(int iThread) {
        int iPos = CONFIG_META_SIZE + CONFIG_BYTE_OFFSET_SLOT * iThread + 1;
        return mConfigFileBuffer.get(iPos);
    }

    class DownloadWorker {
        private static final int MAX_RETRY_COUNT = 10;
        private static final int INITIAL_RETRY_WAIT_TIME = 3000;
        private static final int MAX_RETRY_WAIT_TIME = 45000;
        /**
         * The request uses mUri as it was when the worker was built, so workers for a new file are
         * created only after the reset methods switch mUri.
         */
        private HttpGet mHttpGet = new HttpGet(mUri);
        private int mCurRetryCount;
        private int mRetryWaitMilliseconds = INITIAL_RETRY_WAIT_TIME;
        private RandomAccessFile mDestRandomAccessFile;
        private long mStartByteOffset;
        private long mEndByteOffset;
        private int mThreadIndex;
        private boolean mInitConfig;
        private DownloadWorker(int iThread) throws Exception {
            this.mThreadIndex = iThread;
            // Each worker has its own file handle, so its seeks and writes do not move another
            // worker's position.
            mDestRandomAccessFile = new RandomAccessFile(mDestFilePath, "rw");
        }

        /**
         * isConfigFileExist is true only for worker 0 started by runTask. Its first 206 response
         * then sets up the config and starts the other workers.
         */
        private void initRequest(final boolean isConfigFileExist,final boolean isResumeTask) {
            if (DownloadTask.this.mStopped) {
                Util.closeCloseable(mDestRandomAccessFile);
                return;
            }
            TaskExecutor.executeTask(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            HttpResponse response = executeRequest(isResumeTask);
                            int statusCode = response.getStatusLine().getStatusCode();
                            // A 416 falls through to the normal exit, treated as nothing left to
                            // fetch for this range.
                            if (statusCode == HttpStatus.SC_OK) {
                                readFullContent(response);
                            } else if (statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
                                // After a retry mInitConfig is already true, so a restarted worker
                                // 0 only reads its range and does not start workers again.
                                handlePartialContent(response, isConfigFileExist && !mInitConfig);
                            } else if (statusCode != HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                                // releases the connection to the pool before the retry
                                Util.closeHttpEntity(response.getEntity());
                                throw new IOException(response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (mHttpGet.isAborted()) {
                                Util.closeCloseable(mDestRandomAccessFile);
                                return;
                            }
                            // Waits double from 3 s: 6, 12 and 24 s, then 45 s at most. The
                            // eleventh consecutive failure reports the error. readPartialContent
                            // and readFullContent reset the counter once a body is read.
                            if (++mCurRetryCount > MAX_RETRY_COUNT) {
                                reportError(e);
                                Util.closeCloseable(mDestRandomAccessFile);
                                return;
                            }

                            mRetryWaitMilliseconds = Math.min(MAX_RETRY_WAIT_TIME, mRetryWaitMilliseconds * 2);
                            SystemClock.sleep(mRetryWaitMilliseconds);
                            continue;
                        }
                        Util.closeCloseable(mDestRandomAccessFile);
                        return;
                    }
                }
            });
        }

        private HttpResponse executeRequest(boolean isResumeTask) throws IOException {
            if (isResumeTask) {
                mStartByteOffset = getStartOffset(mThreadIndex);
                mEndByteOffset = getEndOffset(mThreadIndex);
                // An end of zero means the slot was never assigned. On a fresh start worker 0
                // therefore asks for bytes 0-102399, enough to learn the length from
                // Content-Range.
                if (mEndByteOffset == 0) {
                    mEndByteOffset = INITIAL_REQUEST_CHUNK_SIZE;
                }

                // The slot is used up: the worker takes a new chunk, or, if none remains, moves to
                // the next thread's slot and tries again.
                if (mStartByteOffset == mEndByteOffset) {
                    if (requestNextChunk(mThreadIndex)) {
                        mStartByteOffset = getStartOffset(mThreadIndex);
                        mEndByteOffset = getEndOffset(mThreadIndex);
                    } else {
                        ++mThreadIndex;
                        return this.executeRequest(true);
                    }
                }
                LogUtils.w("Range" + "bytes=" + + mStartByteOffset + "-" + (mEndByteOffset - 1));
                //seek to start position in file
                mDestRandomAccessFile.seek(mStartByteOffset);

                //set request header
                mHttpGet.setHeader("Range", "bytes=" + mStartByteOffset + "-" + (mEndByteOffset - 1));
            } else {
                mHttpGet.removeHeaders("Range");
            }
            return mDownloadManager.getHttpClient().execute(mHttpGet);
        }

        private void handlePartialContent(HttpResponse response, boolean isConfigFileExist) throws Exception {
            if (isConfigFileExist) {
                readContentLength(response);
                // Without a usable length from Content-Range, the body is written whole through
                // readFullContent.
                if(mFileLength<=0) {
                    LogUtils.w("Start signel thread  worker . total File Length->" + totalFileLength);
                    readFullContent(response);
                    return;
                }
                // Other running workers are aborted and the list emptied before startWorkers
                // creates new ones from the config.
                if (mWorkerList.size() > 1) {
                    // abort the running workers
                    for (final DownloadWorker worker : mWorkerList) {
                        TaskExecutor.executeTask(new Runnable() {
                            @Override
                            public void run() {
                                worker.mHttpGet.abort();
                            }
                        });
                    }
                    mWorkerList.clear();
                }

                int threadCount = initConfig();
                LogUtils.w("Start " + threadCount + " worker .total File Length->" + totalFileLength);
                mNotifier.onReceiveFileLength(downloadType, fileDownloadedBytes, totalDownloadedBytes, mFileLength, totalFileLength, obbSignature);
                startWorkers(threadCount);
            }
            // After starting the others, this worker reads its own range from the same response.
            if (!mStopped) {
                readPartialContent(response);
            }
        }

        private void readContentLength(HttpResponse response) {
            try {
                Header header = response.getFirstHeader("Content-Range");
                // Example: "bytes 0-102399/5000000" yields 5000000, the text after the last slash.
                mFileLength = Long.parseLong(header.getValue().substring(header.getValue().lastIndexOf('/') + 1));
                eachAddFileLength += mFileLength;
                if (showCutFilelength ) {
                	eachAddFileLength = eachAddFileLength - mFileLength;
                	showCutFilelength=false;
                }
                if (!hasObb) {
                    totalFileLength = mFileLength;
                }
            } catch (Exception e) {
            	 e.printStackTrace();
            }
        }

        private int initConfig() {
            // A nonzero count means the config survived an earlier run, so offsets are restored
            // instead of assigned.
            int threadCount = (int) mConfigFileBuffer.get(CONFIG_THREAD_COUNT_INDEX);
			if (threadCount == 0) {
				threadCount = THREAD_COUNT_PER_TASK;
				// Drops threads while each would get less than 100 KB. Example: 250,000 bytes
				// gives 83,333 per thread with three, too small, then 125,000 with two, so two
				// threads.
				while (threadCount > 1
						&& mFileLength / threadCount < INITIAL_REQUEST_CHUNK_SIZE) {
					--threadCount;
				}
				// For a file shorter than the initial 100 KB request, the first range is cut to
				// the file length.
				if (mEndByteOffset > mFileLength) {//如果下载回来的Endbyte比总文件的长度还要大，那么直接等于文件总长
					mEndByteOffset = mFileLength;
				}

				// set initial end offset
				setEndOffset(mThreadIndex, mEndByteOffset);
				// Everything below this worker's end offset is now assigned, so the next chunk
				// starts there.
				mCurChunkOffset = mEndByteOffset;
				mConfigFileBuffer.put(CONFIG_CHUNK_OFFSET_INDEX,
						mCurChunkOffset);
				mConfigFileBuffer.put(CONFIG_FILE_LENGTH_INDEX, mFileLength);
				mConfigFileBuffer.put(CONFIG_THREAD_COUNT_INDEX, threadCount);
			} else {
				mCurChunkOffset = mConfigFileBuffer
						.get(CONFIG_CHUNK_OFFSET_INDEX);
				// Downloaded bytes equal the assigned offset minus what is left in each slot from
				// this one upward. Example: offset 900,000 with 50,000 and 20,000 left gives
				// 830,000.
				totalDownloadedBytes = mCurChunkOffset;
				fileDownloadedBytes = mCurChunkOffset;
				for (int i = mThreadIndex; i < threadCount; i++) {
					totalDownloadedBytes -= getEndOffset(i)
							- getStartOffset(i);
					fileDownloadedBytes -= getEndOffset(i)
							- getStartOffset(i);
				}
				// Adds files finished earlier in this task. readContentLength already added the
				// current length, so it is subtracted here.
				totalDownloadedBytes += eachAddFileLength-mFileLength;//前面已经加过，减掉这一个
			}
            mInitConfig = true;
            return threadCount;
        }

        /**
         * Only slots above this worker's are started. A slot with bytes left resumes them; an
         * empty one takes a new chunk. On a fresh start every such slot is 0-0, so each takes a
         * new chunk.
         */
        private void startWorkers(int threadCount) throws Exception {
            // Resets the throttle so the first progress report comes about a second after the
            // workers start.
            mLastUpdateTime = System.currentTimeMillis(); // 置时间点
            for (int i = mThreadIndex + 1; i < threadCount; ++i) {
                long start = getStartOffset(i);
                long end = getEndOffset(i);
                if ((start < end)
						|| (start == end && requestNextChunk(i))) {
                    DownloadWorker downloadWorker = new DownloadWorker(i);
                    mWorkerList.add(downloadWorker);
                    // Started with isConfigFileExist false, so these workers never run initConfig.
                    downloadWorker.initRequest(false,true);
                }
            }
        }

        private void readPartialContent(HttpResponse response) throws Exception {

            LogUtils.d("readPartialContent readPartialContent readPartialContent");
            mCurRetryCount = 0;
            mRetryWaitMilliseconds = INITIAL_RETRY_WAIT_TIME;

            HttpEntity entity = null;
            InputStream is = null;
            byte[] buffer = getBuffer();
            boolean downloadedLastChunk = false;
            while (true) {
                int iBytes = 0;
                try {
                    entity = response.getEntity();
                    is = entity.getContent();
                    int len = 1;
                    // Fills the buffer up to 32 KB before each write. A partly full buffer is
                    // written when the stream ends.
                    while (len > 0) {
                        len = is.read(buffer, iBytes, BUFFER_SIZE - iBytes);
                        if (len > 0) {
                            iBytes += len;
                            if (iBytes < BUFFER_SIZE) {
                                continue;
                            }
                        }
                        LogUtils.d("mDestRandomAccessFile.write 1->" + iBytes);
                        mDestRandomAccessFile.write(buffer, 0, iBytes);

                        // The persisted start offset advances with every write to disk, so a
                        // restart's Range begins right after the bytes already written.
                        syncReadBytes(iBytes);
                        onProgressUpdate(iBytes);
                        iBytes = 0;
                    }
                } catch (Exception e) {
                    // Bytes read before a failure are still written and recorded before
                    // rethrowing, so the retry does not fetch them again.
                    if (iBytes > 0) {
                        LogUtils.d("mDestRandomAccessFile.write 2->" + iBytes);
                        mDestRandomAccessFile.write(buffer, 0, iBytes);

                        syncReadBytes(iBytes);
                        onProgressUpdate(iBytes);
                    }
                    iBytes = 0;
                    throw e;
                } finally {
                    if (iBytes > 0) {
                        LogUtils.d("mDestRandomAccessFile.write 3->" + iBytes);
                        mDestRandomAccessFile.write(buffer, 0, iBytes);

                        syncReadBytes(iBytes);
                    }

                    Util.closeCloseable(is);
                    Util.closeHttpEntity(entity);
                }

                // A body that ended early leaves start below end. The next executeRequest then
                // asks for the rest of the same slot.
                if (mStartByteOffset == mEndByteOffset && !requestNextChunk(mThreadIndex)) {
                    downloadedLastChunk = true;
                }
                if (downloadedLastChunk || mStopped) {
                    break;
                }
                response = executeRequest(true);
                int nextStatus = response.getStatusLine().getStatusCode();
                // Follow-up requests must return 206. Anything else throws into the retry loop in
                // initRequest, which resumes from the persisted offsets.
                if (nextStatus != HttpStatus.SC_PARTIAL_CONTENT) {
                    Util.closeHttpEntity(response.getEntity());
                    throw new IOException(nextStatus + " " + response.getStatusLine().getReasonPhrase());
                }
            }
            Util.closeCloseable(mDestRandomAccessFile);
            mDestRandomAccessFile = null;
            // Only a worker that found no chunk left counts toward onComplete. A worker that
            // stopped simply closes its file.
            if(downloadedLastChunk) {
                onComplete(false);
            }
        }

        private void syncReadBytes(int len) throws IOException {
            mStartByteOffset += len;
            setStartOffset(mThreadIndex, mStartByteOffset);
        }
        
        private void readFullContent(HttpResponse response) throws IOException {

            LogUtils.d("readFullContent readFullContent readFullContent");
            mCurRetryCount = 0;
            mRetryWaitMilliseconds = INITIAL_RETRY_WAIT_TIME;
            try{
                // Without a usable Content-Length, mFileLength keeps its previous value.
                mFileLength = Long.parseLong(response.getFirstHeader("Content-Length").getValue());
                eachAddFileLength += mFileLength;
                if (!hasObb) {
                    totalFileLength = mFileLength;
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            mNotifier.onReceiveFileLength(downloadType, fileDownloadedBytes, 0, mFileLength, totalFileLength, obbSignature);
            totalDownloadedBytes = 0;
            fileDownloadedBytes=0;
            // FileOutputStream truncates the destination, so the file is rewritten from byte 0
            // whatever was there before.
            FileOutputStream fos = new FileOutputStream(mDestFile);
            HttpEntity entity = null;
            InputStream is = null;
            byte[] buffer = getBuffer();
            int iBytes = 0;
            try {
                entity = response.getEntity();
                is = entity.getContent();
                int len = 1;
                while (len > 0) {
                    len = is.read(buffer, iBytes, BUFFER_SIZE - iBytes);
                    if (len > 0) {
                        iBytes += len;
                        if (iBytes < BUFFER_SIZE) {
                            continue;
                        }
                    }
                    fos.write(buffer, 0, iBytes);
                    onProgressUpdate(iBytes);
                    iBytes = 0;
                }
                // Passes singleThread true, which skips the mDone check in onComplete.
                onComplete(true);
            } catch (Exception e) {
                if (iBytes > 0) {
                    fos.write(buffer, 0, iBytes);
                }
                // Wrapping the error as an IOException sends it to the retry loop in initRequest.
                // A retry downloads the whole file again.
                throw new IOException(e);
            } finally {
                Util.closeCloseable(is);
                Util.closeCloseable(fos);
                Util.closeHttpEntity(entity);
            }
        }
    }
}
