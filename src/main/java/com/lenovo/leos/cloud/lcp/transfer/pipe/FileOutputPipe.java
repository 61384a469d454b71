/*
 * Assembles a download in "<filename>.tmp", pre-sized to the full length, from writes made at
 * various offsets by several threads. Each thread gets its own 512 KiB ByteBuffer and next file
 * offset through ThreadLocals. write appends to that buffer, and flushData writes the buffer to
 * the shared channel at the thread's offset, forces it to disk, marks the span finished in the
 * ReadOdometer and saves the odometer. initSegments must run before any flush, because flushData
 * updates segments; it loads a saved odometer only while the temp file exists. Listener progress
 * is counted separately in UnfinishedRanges, and finishDownload renames the temp file to filename
 * once segments are done.
 */
package com.lenovo.leos.cloud.lcp.transfer.pipe;

import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.transfer.segment.OdometerStore;
import com.lenovo.leos.cloud.lcp.transfer.segment.ReadOdometer;
import com.lenovo.leos.cloud.lcp.transfer.segment.UnfinishedRanges;
import com.lenovo.leos.cloud.lcp.util.IoUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileOutputPipe implements OutputPipe {
    private RandomAccessFile randomAccessFile;
    private final File tempFile;
    private FileChannel fileChannel;
    private final SyncListener progressListener;
    private UnfinishedRanges progressCounter;
    private final String filename;
    private long fileLength;
    private String downloadTarget;
    private int bufferSize = 512 * 1024;
    private ThreadLocal<ByteBuffer> threadBuffers;
    /**
     * Per thread, the file offset of the first buffered byte; each flush advances it by the bytes
     * written, so a thread's writes land one after another from the offset of its first write.
     */
    private ThreadLocal<Long> threadOffsets;
    /**
     * -1 means nothing reported yet, which both triggers onStart and lets the first progress check
     * pass.
     */
    private volatile long lastReportedProgress = -1;
    private OdometerStore<Serializable> breakpointSupport;

    @Override
    public Object getTarget() {
        return getDownloadTarget();
    }

    public FileOutputPipe(String downloadTarget, long fileLength, String filename, OdometerStore<Serializable> breakpointSupport,
            SyncListener progressListener) {
        this.downloadTarget = downloadTarget;
        this.fileLength = fileLength;
        this.filename = filename;

        tempFile = new File(filename + ".tmp");
        this.breakpointSupport = breakpointSupport;

        this.progressListener = progressListener;
    }

    private void getAssistant() throws IOException {
        if (progressCounter == null)
            this.progressCounter = new UnfinishedRanges(fileLength);
        if (randomAccessFile == null) {
            // "rwd" writes file content to the device synchronously, and setLength lets a thread
            // position past regions other threads haven't written yet.
            randomAccessFile = new RandomAccessFile(tempFile, "rwd");
            randomAccessFile.setLength(fileLength);
            fileChannel = randomAccessFile.getChannel();
        }
        // These are recreated here after closeFiles drops them, so after an error every thread
        // starts again with a fresh buffer.
        if (threadBuffers == null) {
            threadBuffers = new ThreadLocal<ByteBuffer>();
            threadOffsets = new ThreadLocal<Long>();
        }
    }

    @Override
    synchronized public void write(byte[] buffer, long offsetInPipe, int size) throws IOException {
        try {
            getAssistant();
            // Progress is read before this write is counted, so the reported value trails by one
            // write.
            notifyProgress();
            writeToBuffer(buffer, offsetInPipe, size);
            progressCounter.addSegment(offsetInPipe, size);
        } catch (IOException ioe) {
            // Dropping the per-thread buffers discards unflushed bytes; their spans were never
            // passed to finishPart, so segments still shows them as unfinished.
            closeFiles();
            throw ioe;
        } finally {
            notifyIfFinished();
        }
    }

    private void writeToBuffer(byte[] buffer, long offsetInPipe, int size) throws IOException {
        ByteBuffer bb = getBuffer(offsetInPipe);
        // Requires size to be at most bufferSize, since the flushed buffer then has exactly that
        // much room.
        if (size > bb.remaining()) {
            flushData();
        }
        bb.put(buffer, 0, size);
    }

    /**
     * Flushes only the calling thread's buffer because the buffers are ThreadLocal, and it logs
     * errors instead of throwing them.
     */
    @Override
    synchronized public void flush() {
        try {
            flushData();
        } catch (IOException e1) {
            Log.w("FileOutputPipe", "Unexcepted Exception in the flushData", e1);
        }
    }

    private void flushData() throws IOException {
        if (threadBuffers == null || threadOffsets == null) {
            return;
        }
        ByteBuffer bb = threadBuffers.get();
        Long offset = threadOffsets.get();
        if (bb != null && offset != null) {
            ((Buffer) bb).flip();
            int remaining = bb.remaining();
            if (remaining == 0) {
                // With nothing buffered, compact just restores write mode with position 0 and
                // limit at capacity.
                bb.compact();
            } else {
                try {
                    // The channel position is shared, and synchronized callers keep another thread
                    // from moving it between this positioning and the writes.
                    if (fileChannel.position() != offset) {
                        fileChannel.position(offset);
                    }
                    while (bb.hasRemaining()) {
                        fileChannel.write(bb);
                    }
                    // Forcing before finishPart and save means the saved odometer never marks
                    // bytes that have not yet reached the disk.
                    fileChannel.force(true);
                } catch (IOException e) {
                    // Puts the buffer back as it was before the flip, keeping all its bytes.
                    ((Buffer) bb).position(bb.limit());
                    ((Buffer) bb).limit(bb.capacity());
                    throw e;
                }
                bb.compact();
                // E.g. offset 1,048,576 with 300 bytes finishes that span, and this thread's next
                // flush starts at 1,048,876.
                segments.finishPart(offset, remaining);
                threadOffsets.set(offset + remaining);
                if (breakpointSupport != null) {
                    breakpointSupport.save(segments);
                }
            }
        }
    }

    private ByteBuffer getBuffer(long offsetInPipe) {
        ByteBuffer bb = threadBuffers.get();
        if (bb == null) {
            bb = ByteBuffer.allocate(bufferSize);
            threadBuffers.set(bb);
            // The offset is taken only when this thread's buffer is first created; later writes
            // from the thread are placed after it.
            threadOffsets.set(offsetInPipe);
        }
        return bb;
    }

    private void closeFiles() {
        IoUtil.closeQuietly(fileChannel, randomAccessFile);
        randomAccessFile = null;
        fileChannel = null;
        threadBuffers = null;
        threadOffsets = null;
    }

    private void removeThreadBuffers() {
        if (threadBuffers == null || threadOffsets == null) {
            return;
        }
        // remove clears only the calling thread's entries.
        threadBuffers.remove();
        threadOffsets.remove();
    }

    private void notifyIfFinished() {
        if (progressCounter != null && progressCounter.isComplete()) {
            try {
                Bundle bundle = new Bundle();
                progressListener.onFinish(bundle);
            } catch (Exception e) {
                Log.w("FileOutputPipe", "Unexcepted Exception in the progressListener", e);
            }
        }
    }

    private void notifyProgress() {
        if (progressListener != null) {
            try {
                Bundle bundle = new Bundle();
                long progress = progressCounter.getDoneLength();
                if (progress == 0 && lastReportedProgress == -1) {
                    progressListener.onStart(bundle);
                }
                // E.g. fileLength 1,000,000 reports once done bytes pass the last report by
                // 10,000, or reach the full length; under 100 bytes the step is 0, so every write
                // reports.
                if (progress == fileLength || progress - lastReportedProgress >= fileLength / 100) {
                    lastReportedProgress = progress;
                    progressListener.onProgress(progress, fileLength, bundle);
                }
            } catch (Exception e) {
                Log.w("FileOutputPipe", "Unexcepted Exception in the progressListener", e);
            }
        }
    }

    private ReadOdometer segments = null;

    /**
     * Returns the first odometer on every later call, whatever threadCount is then passed.
     */
    synchronized public ReadOdometer initSegments(int threadCount) {
        if (this.segments != null)
            return this.segments;
        if (breakpointSupport != null) {
            // A saved odometer is used only while the temp file it describes exists; otherwise the
            // stale record is deleted and a fresh one is created.
            if (tempFile.exists()) {
                this.segments = (ReadOdometer) breakpointSupport.load();
                if (this.segments != null)
                    progressCounter = new UnfinishedRanges(this.segments);
            } else
                breakpointSupport.delete();
        }
        if (this.segments == null)
            this.segments = ReadOdometer.create(threadCount, fileLength);
        return this.segments;
    }
    
    @Override
    synchronized public boolean finishDownload() {
        flush();
        // Only this thread's buffer is flushed here, so other writer threads must have flushed
        // already for isDone to be true.
        removeThreadBuffers();
        if (segments.isDone()) {
            // The handle is closed before the rename so the temp file is no longer held open.
            closeFiles();
            File realFileName = new File(filename);
            // If a file with the final name already exists or the rename fails, the ".tmp" file
            // and the breakpoint stay.
            if (realFileName.exists() || !tempFile.renameTo(realFileName)) {
                return false;
            }
            if (breakpointSupport != null)
                breakpointSupport.delete();
            return true;
        } else
            return false;
    }

    public Serializable getDownloadTarget() {
        return downloadTarget;
    }
}
