/*
 * Holds one channel and, when executed, writes a close frame and closes the channel once that
 * write completes, whether it succeeded or not.
 */
package com.jaltatia.clientservices.network.websocket;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;

/**
 * Closes a websocket channel: sends a close frame, then closes the channel.
 */
/* package */class CloseConnectionTask {

	private final Channel mChannel;

	CloseConnectionTask(Channel channel) {
		mChannel = channel;
	}

	void executeTask() {
		mChannel.writeAndFlush(new CloseWebSocketFrame()).addListener(ChannelFutureListener.CLOSE);
	}
}
