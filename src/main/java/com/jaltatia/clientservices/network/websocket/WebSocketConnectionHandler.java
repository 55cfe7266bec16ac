package com.jaltatia.clientservices.network.websocket;

import com.jaltatia.clientservices.base.CpuWakeLock;
import com.jaltatia.clientservices.client.Log;
import com.jaltatia.clientservices.network.exceptions.ProxyUnauthenticatedException;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.nio.ByteBuffer;

/* package */class WebSocketConnectionHandler extends ChannelInboundHandlerAdapter {

	/**
	 * Inbound Netty handler. It reassembles fragmented websocket frames into whole messages and
	 * passes them to native code.
	 */
	public static final String CONNECTION_HANDLER_TAG = "WebSocketConnectionHandler.";
	private long websocketSessionPtr;
	private Channel channel;
	private ErrorHandler errorHandler;

	//saved max allowed size of input buffer
	final private int maxPostSize;
	//Buffer collecting inbound frame data until the message is complete
	private ByteBuffer bb = ByteBuffer.allocate(8192);
	/**
	 * Type of the first frame of the message in progress. It is null between messages.
	 */
	private Class<? extends WebSocketFrame> frameType;

	//websocket is waiting to connect after proper Proxy Authorization header
	//is added to next HTTP requests
	private boolean isWaitingForCredentials;
	private long cpuWakeLockHandle = 0;
	//the identifier of the connection described by the connection handler
	private long mConnectionId;

	WebSocketConnectionHandler(long wsPtr, ErrorHandler errorHandler, int maxPostSize,
			long id) {
		Log.d(CONNECTION_HANDLER_TAG + "WebSocketConnectionHandler()");
		websocketSessionPtr = wsPtr;
		this.errorHandler = errorHandler;
		this.maxPostSize = maxPostSize;
		isWaitingForCredentials = false;
		mConnectionId = id;
	}

	void setChannel(Channel channel) {
		this.channel = channel;
	}

	void setWaitingForReconnect(boolean isWaiting) {
		isWaitingForCredentials = isWaiting;
	}

	long getConnectionId() {
		return mConnectionId;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// Every read takes a wake lock. Text and binary messages hand it to native code, and every
		// other path must release it here.
		cpuWakeLockHandle = CpuWakeLock.acquireWakeLock(CONNECTION_HANDLER_TAG + "channelRead");
		Channel ch = ctx.channel();
		WebSocketFrame frame = (WebSocketFrame)msg;

		//first frame of a new message determines the message type
		if (frameType == null) {
			frameType = frame.getClass();
		}
		//if new message frame arrives before previous one has finished
		else if (!(frame instanceof ContinuationWebSocketFrame)) {
			Log.d(CONNECTION_HANDLER_TAG + "ChannelRead() - Didn't receive final fragment of the previous message. " +
					"Message will be skipped: " + frameType);
			bb.clear();
			//setting frameType to the type of the new message
			frameType = frame.getClass();
		}

		ChannelByteBuffer is = new ChannelByteBuffer(frame.content());
		int read = 0;

		//keep reading in data while we can
		while (read > -1) {
			// Advances past the bytes from the previous read. On the first pass read is 0.
			bb.position(bb.position() + read);
			// When the buffer is full it is replaced by a larger one, with maxPostSize passed as
			// the limit.
			if (bb.remaining() == 0) {
				//buffer is full, continue in a resized one
				bb = ByteBufferHelper.createResizedByteBuffer(bb, maxPostSize);
			}

			// read returns -1 if all data is read
			read =  is.read(bb.array(), bb.position(), bb.remaining());
		}
		// The content is copied into bb. This handler is the frame's last reader, so it releases it.
		ReferenceCountUtil.release(msg);

		//every frame has a boolean indicating whether it is the final frame of the message
		if (frame.isFinalFragment()) {
				// Flips the buffer so the bytes collected so far (from 0 to the previous position)
				// are read out.
				bb.flip();
			byte[] data = ByteBufferHelper.toByteArray(bb);

			if (frameType == TextWebSocketFrame.class) {
				String text = new String(data, CharsetUtil.UTF_8);
				onTextMessage(ctx, text, cpuWakeLockHandle);

			} else if (frameType == BinaryWebSocketFrame.class) {
				onBinaryMessage(ctx, data, cpuWakeLockHandle);

			} else if (frameType == PingWebSocketFrame.class) {
				onPing(data);
				CpuWakeLock.releaseWakeLock(cpuWakeLockHandle);

			} else if (frameType == PongWebSocketFrame.class) {
				onPong(data);
				CpuWakeLock.releaseWakeLock(cpuWakeLockHandle);
			}
			else if (frameType == CloseWebSocketFrame.class) {
				// Closing the channel leads to channelInactive, which decides whether to report
				// the close.
				ch.close();
				CpuWakeLock.releaseWakeLock(cpuWakeLockHandle);
			} else {
				Log.d(CONNECTION_HANDLER_TAG + "Unexpected frametype: " + frameType);
				CpuWakeLock.releaseWakeLock(cpuWakeLockHandle);
			}
			// Clears the state so the next frame starts a new message.
			bb.clear();
			frameType = null;
		} else {
			// For a non-final fragment the data stays in bb and the lock is released. The next
			// fragment acquires a new one.
			CpuWakeLock.releaseWakeLock(cpuWakeLockHandle);
		}
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof SslHandshakeCompletionEvent) {
			// Handshake failures are not reported while the connection waits for proxy
			// credentials.
			if (!((SslHandshakeCompletionEvent)evt).isSuccess() && !isWaitingForCredentials) {
				Log.d(CONNECTION_HANDLER_TAG + "userEventTriggered() Websocket connection handshake on channel " + ctx.channel().id() + " failed");
				errorHandler.onError(((SslHandshakeCompletionEvent)evt).cause(), mConnectionId);
			}
		} else if (evt instanceof IdleStateEvent) {
			IdleStateEvent e = (IdleStateEvent)evt;
			// Which idle timeouts fire depends on how the pipeline is configured. An idle writer
			// sends a ping, and an idle reader closes the connection.
			if (e.state() == IdleState.WRITER_IDLE) {
				Log.d(CONNECTION_HANDLER_TAG + "userEventTriggered() Websocket channel idle, sending ping.");
				ctx.channel().writeAndFlush(new PingWebSocketFrame());
			} else if (e.state() == IdleState.READER_IDLE) {
				Log.d(CONNECTION_HANDLER_TAG + "userEventTriggered() Websocket inbound channel idle, closing websocket.");
				ctx.close();
			}
		}

		// Checked separately from the branches above, because the handshake-complete event is not
		// an SSL or idle event.
		if (WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE.equals(evt)) {
			Log.d(CONNECTION_HANDLER_TAG + "userEventTriggered() Connection on channel " + ctx.channel().id() + " successfully established");
			connectionEstablished();
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		Log.d(CONNECTION_HANDLER_TAG + "channelInactive() Connection channel with id " + ctx.channel().id() + " closed");
		// Reports only a normal close. Errors were already reported through onError, and a
		// credentials wait expects a reconnect.
		if (!isWaitingForCredentials && !errorHandler.isErrorState()) {
			connectionClosed(mConnectionId);
		} else {
			Log.d(CONNECTION_HANDLER_TAG + "channelInactive()(isWaitingForCredentials="
					+ isWaitingForCredentials + ", errorHandler.isErrorState()="
					+ errorHandler.isErrorState() + "). connectionClosed() hasn't been raised!");
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, final Throwable cause) throws Exception {
		Log.e(CONNECTION_HANDLER_TAG + "exceptionCaught() Exception on websocket connection channel " + ctx.channel().id() + ", cause: " + cause.getMessage());

		// On a 407 the error handler is swapped for a stub that drops errors and reports error
		// state. That keeps the coming close, and netty's second report of the same 407, from
		// raising connectionClosed or a second error. The 407 goes once to the former handler,
		// which asks for credentials or connects without the proxy.
		if (cause instanceof ProxyUnauthenticatedException) {
			// dump previous errorHandler, waiting for new credentials
			isWaitingForCredentials = true;
			final ErrorHandler connectionErrorHandler = errorHandler;
			errorHandler = new ErrorHandler() {
				@Override
				public void onError(Throwable error, long connId) {
					Log.e(CONNECTION_HANDLER_TAG + "suppressing all errors from dumped handler error: " + cause.getMessage());
				}

				@Override
				public boolean isErrorState() {
					return true;
				}
			};

			connectionErrorHandler.onError(cause, mConnectionId);
		} else {
			// Other exceptions close the channel, and channelInactive then decides what to report.
			ctx.close();
		}
	}

	// forwards a complete binary message to native code
	private void onBinaryMessage(ChannelHandlerContext ctx, byte[] binaryMsg, long cpuWakeLockHandle) {
		onBinaryMessage(binaryMsg, cpuWakeLockHandle);
	}

	// forwards a complete text message to native code
	private void onTextMessage(ChannelHandlerContext ctx, String textMsg, long cpuWakeLockHandle) {
		onTextMessage(textMsg, cpuWakeLockHandle);
	}

	private void onPing(byte[] data) {
		//respond to each ping with a pong
		if (channel != null && channel.isActive()) {
			channel.writeAndFlush(new PongWebSocketFrame());
		}
	}

	public void onPong(byte[] data) {
		//ignore
	}

	private native void connectionEstablished();

	/**
	 *
	 * @param binaryMsg Message as byte array
	 * @param cpuWakeLockHandle Acquired wake lock, about to be released when sending finishes
	 */
	private native void onBinaryMessage(byte[] binaryMsg, long cpuWakeLockHandle);

	/**
	 *
	 * @param textMsg Message as string
	 * @param cpuWakeLockHandle Acquired wake lock, about to be released when sending finishes
	 */
	private native void onTextMessage(String textMsg, long cpuWakeLockHandle);

	/**
	 * Handler for closing
	 *
	 * @param connId connection id to be closed
	 */
	private native void connectionClosed(long connId);

}
