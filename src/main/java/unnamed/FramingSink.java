/*
 * Write side of a multiplexed stream. Bytes collect in sendBuffer and go to the connection in
 * frames, each no larger than the stream's remaining write allowance, writeLimit minus
 * writtenBytes. Waiting and reserving the allowance happen while holding the stream's lock. The
 * actual connection write happens outside that lock, under writeTimeout. Closing drains the buffer
 * with the end-of-stream flag, then flushes the connection and lets the stream cancel itself if
 * needed.
 */
package unnamed;

public final class FramingSink implements WritableSink {
    public boolean closed;
    public final boolean finished;
    public final SegmentBuffer sendBuffer;
    public final MultiplexedStream stream;

    public FramingSink(MultiplexedStream multiplexedStream, boolean z) {
        this.stream = multiplexedStream;
        this.finished = z;
        this.sendBuffer = new SegmentBuffer();
    }

    /**
     * The end flag is sent only when z is set and the whole buffer fits in this frame. For
     * example, with writeLimit 100, writtenBytes 60 and 50 buffered bytes, 40 bytes go out without
     * the flag, and the next call carries the rest.
     */
    public final void emitFrame(boolean z) {
        long min;
        boolean z2;
        MultiplexedStream currentStream = this.stream;
        synchronized (currentStream) {
            currentStream.writeTimeout.enter();
            try {
                // Block while the write limit is used up and the stream is still open and healthy
                while (currentStream.writtenBytes >= currentStream.writeLimit && !this.finished && !this.closed && currentStream.errorCode() == null) {
                    currentStream.awaitIo();
                }
            } finally {
                currentStream.writeTimeout.exitChecked();
            }
            currentStream.checkWritable();
            min = Math.min(currentStream.writeLimit - currentStream.writtenBytes, this.sendBuffer.size);
            // The bytes are reserved while the lock is still held, so concurrent emitters cannot
            // both spend the same allowance.
            currentStream.writtenBytes += min;
            z2 = z && min == this.sendBuffer.size;
        }
        this.stream.writeTimeout.enter();
        try {
            MultiplexedStream currentStream2 = this.stream;
            currentStream2.connection.writeData(currentStream2.streamId, z2, this.sendBuffer, min);
        } finally {
            this.stream.writeTimeout.exitChecked();
        }
    }

    @Override
    public final void close() {
        boolean z;
        MultiplexedStream currentStream = this.stream;
        byte[] bArr = InternalUtil.SHARED_BYTES;
        synchronized (currentStream) {
            if (this.closed) {
                return;
            }
            z = currentStream.errorCode() == null;
        }
        // When there is nothing buffered, a zero-length frame carrying the end flag is still
        // written, but only if the stream had no error code when checked under the lock.
        if (!this.stream.sink.finished) {
            if (this.sendBuffer.size > 0) {
                // Each emitFrame call may send only part of the buffer, so the loop repeats until
                // the buffer is empty.
                while (this.sendBuffer.size > 0) {
                    emitFrame(true);
                }
            } else if (z) {
                this.stream.connection.writeData(this.stream.streamId, true, null, 0L);
            }
        }
        synchronized (this.stream) {
            // closed is set under the stream lock because emitFrame reads it while holding that
            // lock.
            this.closed = true;
        }
        this.stream.connection.flush();
        this.stream.cancelIfNecessary();
    }

    @Override
    public final TimeoutPolicy timeout() {
        return this.stream.writeTimeout;
    }

    @Override
    public final void flush() {
        MultiplexedStream currentStream = this.stream;
        byte[] bArr = InternalUtil.SHARED_BYTES;
        synchronized (currentStream) {
            currentStream.checkWritable();
        }
        // The connection is flushed after each frame, not once at the end.
        while (this.sendBuffer.size > 0) {
            emitFrame(false);
            this.stream.connection.flush();
        }
    }

    @Override
    public final void write(SegmentBuffer source, long j) {
        NullChecks.checkParameter(source, "source");
        byte[] bArr = InternalUtil.SHARED_BYTES;
        this.sendBuffer.write(source, j);
        // Bytes are sent whenever at least 16384 are buffered; a smaller tail stays in the buffer
        // until the next flush or close.
        while (this.sendBuffer.size >= 16384) {
            emitFrame(false);
        }
    }
}
