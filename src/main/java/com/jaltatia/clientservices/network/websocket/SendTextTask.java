/*
 * Sends one string as a text websocket frame and releases a CPU wake lock once Netty completes the
 * write. The constructor binds the channel and the lock handle; executeTask returns at once, and
 * the listener later logs any failure and releases the lock.
 */
package com.jaltatia.clientservices.network.websocket;

import com.jaltatia.clientservices.base.CpuWakeLock;
import com.jaltatia.clientservices.client.Log;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

/**
 * Sends a text message on a websocket channel and releases the sender's wake lock when the write
 * has finished.
 */
/* package */class SendTextTask {

	private static final String TAG = "SendTextTask.";
	private final Channel mChannel;
	private final long mWakeLockHandle;

	SendTextTask(Channel channel, long wakeLockHandle) {
		mChannel = channel;
		mWakeLockHandle = wakeLockHandle;
	}

	void executeTask(String msg) {
		mChannel.writeAndFlush(new TextWebSocketFrame(msg)).addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) {
				if (!future.isSuccess()) {
					Log.e(TAG + "executeTask() Sending text message failed: " + future.cause());
				}
				// Runs on success and on failure alike, so a failed write still gives back the
				// lock.
				CpuWakeLock.releaseWakeLock(mWakeLockHandle);
			}
		});
	}
}
