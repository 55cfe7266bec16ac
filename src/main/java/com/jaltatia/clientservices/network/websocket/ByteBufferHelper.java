/*
 * Grows and drains the heap buffer that gathers the frames of one message.
 */
package com.jaltatia.clientservices.network.websocket;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * Helpers for the buffer that collects the frames of a message.
 */
/* package */class ByteBufferHelper {

	private ByteBufferHelper() {
		// Avoid instantiation
	}

	/**
	 * Copies a full buffer into one of twice its capacity, at most maxSize bytes. The position
	 * is kept.
	 *
	 * @param buffer the buffer, written up to its position
	 * @param maxSize the largest capacity allowed
	 * @return the new buffer
	 * @throws BufferOverflowException if the buffer already has maxSize bytes
	 */
	static ByteBuffer createResizedByteBuffer(ByteBuffer buffer, int maxSize) {
		if (buffer.capacity() >= maxSize) {
			throw new BufferOverflowException();
		}
		// Doubling is done in long so a large capacity cannot overflow int, and is capped at
		// maxSize: capacity 3 MiB with maxSize 4 MiB gives 4 MiB, not 6.
		ByteBuffer resized = ByteBuffer.allocate((int)Math.min(2L * buffer.capacity(), maxSize));
		// flip sets the limit to the written length and the position to zero, so put copies only
		// the written bytes and leaves the new buffer's position right after them.
		buffer.flip();
		resized.put(buffer);
		return resized;
	}

	/**
	 * @return the bytes between the buffer's position and limit
	 */
	static byte[] toByteArray(ByteBuffer buffer) {
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		return data;
	}
}
