package com.ralnevia.android.host;

import com.facebook.imagepipeline.memory.NativeMemoryChunk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.TreeMap;

/**
 * The phone host's libimagepipeline, the native library that a phone's app ships for Fresco: the memory of a
 * NativeMemoryChunk. Robolectric runs no Android native library, so each chunk is a byte array here, at an address
 * of its own (a chunk's address plus an offset reaches into it, as a pointer does).
 */
@Implements(NativeMemoryChunk.class)
public class PhoneImageMemory {
    /**
     * Keyed by start address, so floorKey finds the chunk that holds any address inside it.
     */
    private static final TreeMap<Long, byte[]> chunks = new TreeMap<>();
    /**
     * Starting above zero means no chunk ever has address 0.
     */
    private static long next = 0x10000;

    /** The library is the phone's: nothing to load. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized long nativeAllocate(int size) {
        long address = next;
        // The 0x1000 gap keeps an address past one chunk's end from falling into the next chunk.
        // For example, 100 bytes at 0x10000 make the next chunk start at 0x11064.
        next += size + 0x1000;
        chunks.put(address, new byte[size]);
        return address;
    }

    @Implementation
    protected static synchronized void nativeFree(long address) {
        // Freeing an unknown address does nothing.
        chunks.remove(address);
    }

    @Implementation
    protected static void nativeCopyToByteArray(long address, byte[] array, int offset, int count) {
        // The offset into the array is the distance from the chunk's base. For example, address
        // 0x10010 in the chunk at 0x10000 reads index 16. A range past the chunk's end throws
        // rather than running into another chunk.
        System.arraycopy(chunk(address), (int) (address - base(address)), array, offset, count);
    }

    @Implementation
    protected static void nativeCopyFromByteArray(long address, byte[] array, int offset, int count) {
        System.arraycopy(array, offset, chunk(address), (int) (address - base(address)), count);
    }

    @Implementation
    protected static void nativeMemcpy(long destination, long source, int count) {
        System.arraycopy(chunk(source), (int) (source - base(source)), chunk(destination),
                (int) (destination - base(destination)), count);
    }

    @Implementation
    protected static byte nativeReadByte(long address) {
        return chunk(address)[(int) (address - base(address))];
    }

    private static synchronized long base(long address) {
        return chunks.floorKey(address);
    }

    private static synchronized byte[] chunk(long address) {
        return chunks.get(base(address));
    }
}
