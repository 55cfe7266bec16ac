/*
 * A package-private ByteBufInputStream under this name; it adds no behavior and reads the wrapped
 * frame content as is.
 */
package com.jaltatia.clientservices.network.websocket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;

/**
 * Reads the content of a frame: read(byte[], int, int) gives -1 once all bytes are read.
 */
/* package */class ChannelByteBuffer extends ByteBufInputStream {

	ChannelByteBuffer(ByteBuf buffer) {
		super(buffer);
	}
}
