/*
 * Copies the audio of each Order event to a file in the background. When accept receives an Order,
 * it takes the event's source channel and, on the main audio stream executor, waits one second,
 * then reads the channel in chunks and writes each chunk to a ToFileWriter. Copying stops when the
 * channel closes, a read reports end of stream, or a write returns a negative count. Events that
 * are not Orders are ignored.
 */
package com.samsung.android.bixby.wakeup.debug;

import com.samsung.android.audio.AudioStreamEvent;
import com.samsung.android.audio.Order;
import com.samsung.android.voicewakeup.util.ToFileWriter;
import com.samsung.phoebus.utils.LogDog;
import com.samsung.phoebus.utils.concurrent.ThreadFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class DebugAutoSaver implements Consumer<AudioStreamEvent> {
    private static final String TAG = DebugAutoSaver.class.getSimpleName();

    @Override
    public void accept(AudioStreamEvent audioStreamEvent) {
        if (audioStreamEvent instanceof Order) {
            ReadableByteChannel src = audioStreamEvent.getSource();
            // The copy runs asynchronously, so accept returns at once. Try-with-resources closes
            // the writer whether the loop ends normally or by an exception, and the finally block
            // logs the end in both cases.
            CompletableFuture.runAsync(() -> {
                LogDog.v(TAG, "start recording ");
                try (ToFileWriter test =
                             new ToFileWriter("AutoSaver", 480000);
                ) {
                    TimeUnit.SECONDS.sleep(1);
                    ByteBuffer buf = ByteBuffer.allocate(5032);
                    while (src.isOpen()) {
                        buf.clear();
                        // A read of zero bytes means no data yet, so the loop sleeps one second
                        // and polls again. A negative count ends the copy.
                        int read = src.read(buf);
                        if (read > 0) {
                            // flip sets the limit to the bytes just read and the position to zero,
                            // so write consumes exactly this chunk. clear at the top of the loop
                            // resets the buffer for the next read.
                            buf.flip();
                            if (test.write(buf) < 0) break;
                        } else if (read < 0) break;
                        else TimeUnit.SECONDS.sleep(1);
                    }
                    LogDog.v(TAG, "save to ", test);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    LogDog.v(TAG, "finish");
                }
            }, ThreadFactory.mainAudioStreamExecutor);
        }
    }
}
