/*
 * Sends queued DataReader messages to one URL by polling with HTTP POST on a background thread and
 * hands each reply message to ConnectTask. Enqueued messages get a sequence number and wait in a
 * static pending queue that all instances share. Messages that expect a reply and whose code is
 * not in Codes.knownCodes are recorded in timedOut until a reply with the same sequence arrives.
 * The constructor must pass a GET check before start2 launches run. close turns every
 * still-tracked request into a local error reply and tries to queue one final message for the
 * server.
 */
package com.melmelix.crown.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.ConnectTask;

public final class HttpChannel implements Channel, Runnable {

	/**
	 * @描述 最大缓冲数
	 */
	private static int maxBytes;

	/**
	 * @描述 序列数
	 */
	private static int sequence;

	/**
	 * Static queue of messages waiting for the next POST; run drains it, and the sequence counter
	 * is updated, while synchronized on this vector.
	 */
	private static Vector pending;

	/**
	 * @描述 超时事件
	 */
	private static Hashtable timedOut;

	/**
	 * Four bytes written at the start of every outgoing frame and included in its checksum.
	 */
	private byte[] magic;
	/**
	 * @描述 客户端编号
	 */
	private int clientId;

	/**
	 * Running XOR of one outgoing frame's bytes, reset per frame and written as that frame's last
	 * byte.
	 */
	private byte checksum;
	/**
	 * When nothing is pending, run waits until 3000 ms have passed since this time before polling
	 * again.
	 */
	private long lastPollTime;
	private String url;

	private boolean closed;

	private boolean stopOnIdle;

	static {
		HttpChannel.maxBytes = 80000;
		HttpChannel.sequence = 1;
		HttpChannel.pending = new Vector<Object>();
		HttpChannel.timedOut = new Hashtable<Object, Object>();
	}

	public HttpChannel(String baseUrl) throws IOException {
		this.magic = new byte[] { 72, 79, 71, 80 };
		// -1 means the server has not assigned an id yet; readFrames adopts the first id it
		// receives.
		this.clientId = -1;
		this.checksum = 0;
		this.lastPollTime = System.currentTimeMillis();
		this.url = null;
		this.closed = false;
		this.stopOnIdle = false;
		this.url = baseUrl;
		// timedOut is static, so entries left by an earlier channel are dropped here.
		HttpChannel.timedOut.clear();

		// Any status other than 200 throws IOException, so no channel is built unless the server
		// answers.
		final HttpConnection conn = DataReader.open(baseUrl, ProxyDetector.isProxyEnabled());
		conn.setRequestMethod("GET");
		final int responseCode = conn.getResponseCode();
		if (responseCode != 200) {
			throw new IOException();
		}
	}

	/**
	 * XORs the four big-endian bytes that writeInt emits; for example 0x01020304 adds 1^2^3^4 = 4.
	 */
	private void checksumInt(final int value) {
		this.checksum ^= (byte) (value >> 24);
		this.checksum ^= (byte) (value >> 16);
		this.checksum ^= (byte) (value >> 8);
		this.checksum ^= (byte) value;
	}

	private void checksumBytes(final byte[] data) {
		if (data != null) {
			for (int i = 0; i < data.length; ++i) {
				this.checksum ^= data[i];
			}
		}
	}

	/**
	 * Reads one response frame: it skips 4 bytes, reads a client id and a sequence, skips 4 more,
	 * reads a short count, then reads that many messages each tagged with the frame's sequence,
	 * and skips one trailing byte.
	 */
	private DataReader[] readFrames(final DataInputStream dis)
			throws IOException {
		dis.skipBytes(4);
		final int clientId = dis.readInt();
		if (this.clientId == -1) {
			this.clientId = clientId;
		}
		final int sequence_r = dis.readInt();
		dis.skip(4);
		final int size = dis.readShort();
		final DataReader[] reads = new DataReader[size];

		for (int i = 0; i < size; ++i) {
			reads[i] = new DataReader(dis);
			reads[i].sequenceId = sequence_r;
		}

		dis.skip(1);
		return reads;
	}

	/**
	 * Returns Integer.MAX_VALUE and leaves msg unqueued when 30 or more messages are already
	 * pending.
	 */
	private static int assignId(final DataReader msg) {
		int result = Integer.MAX_VALUE;
		if (HttpChannel.pending.size() < 30) {

			synchronized (HttpChannel.pending) {
				// On overflow the counter wraps to 0 rather than going negative: MAX_VALUE + 1
				// becomes 0.
				if (++HttpChannel.sequence < 0) {
					HttpChannel.sequence = 0;
				}

				msg.sequenceId = HttpChannel.sequence;
			}

			if (msg.expectsReply) {
				final Integer seq = new Integer(msg.sequenceId);
				final int[] timeOutInfo = { msg.major & 0xFF, msg.minor & 0xFF,
						ConnectTask.getElapsedTime() };
				// For example major 0x15 and minor 0x5C give 0x155C, which is listed in Codes, so
				// that request is not tracked.
				final int code = (msg.major << 8) | msg.minor;
				boolean isSpecialCode = true;

				for (int i = 0; i < Codes.knownCodes.length; ++i) {
					if (code == Codes.knownCodes[i]) {
						isSpecialCode = false;
						break;
					}
				}

				if (isSpecialCode) {
					HttpChannel.timedOut.put(seq, timeOutInfo);
				}
			}

			HttpChannel.pending.addElement(msg);
			result = HttpChannel.sequence;
		}

		return result;
	}

	@Override
	public final int enqueue(final DataReader msg) {
		return assignId(msg);
	}

	/**
	 * Each tracked request becomes a synthetic reply with status 1, code 0 and a network-error
	 * message, keeping the original sequence so it can be matched to its request.
	 */
	@Override
	public final void close() {
		this.closed = true;

		if (HttpChannel.timedOut.size() > 0) {
			final Enumeration keys = HttpChannel.timedOut.keys();

			while (keys.hasMoreElements()) {
				final Integer seq = (Integer) keys.nextElement();
				final int[] timeOutInfo = (int[]) HttpChannel.timedOut
						.get(seq);
				HttpChannel.timedOut.remove(seq);
				final byte major = (byte) timeOutInfo[0];
				final byte minor = (byte) timeOutInfo[1];
				final int seqr = seq.intValue();

				try {
					final DataReader bye = new DataReader(major, minor);

					bye.status = 1;
					bye.setCode(0);
					System.out.println("服务器超时: " + major + "." + minor + " , "
							+ seqr);
					bye.setMessage("网络不给力，请稍后重试");
					bye.encode();
					bye.sequenceId = seqr;
					ConnectTask.addTask(bye);
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}

		// A (80, 3) message is queued so that the running loop sends it before it exits.
		final DataReader bye = new DataReader((byte) 80, (byte) 3);
		assignId(bye);
	}

	@Override
	public final void start2() {
		new Thread(this).start();
	}

	/**
	 * Each cycle sleeps 500 ms and, if the queue is empty and fewer than 3000 ms have passed,
	 * skips polling, or returns once closed.
	 */
	@Override
	public final void run() {
		while (true) {
			boolean connected = false;
			HttpConnection conn = null;
			DataOutputStream dos = null;
			DataInputStream dis = null;
			try {
				Thread.sleep(500);
				if (HttpChannel.pending.size() == 0) {
					final long timeSinceLastPoll = System
							.currentTimeMillis()
							- this.lastPollTime;
					if (timeSinceLastPoll < 3000) {
						if (this.closed) {
							return;
						}
						continue;
					}
				}
				this.lastPollTime = System.currentTimeMillis();
				conn = DataReader.open(this.url, ProxyDetector.isProxyEnabled());
				conn.setRequestMethod("POST");
				connected = true;
				dos = new DataOutputStream(conn.openOutputStream());

				final DataReader[] todos;
				synchronized (HttpChannel.pending) {
					// An empty queue gets a (80, 1) message so each poll carries at least one
					// frame and the server can return replies.
					if (HttpChannel.pending.size() == 0) {
						final DataReader ping = new DataReader((byte) 80,
								(byte) 1);
						assignId(ping);
					}

					todos = new DataReader[HttpChannel.pending
							.size()];
					HttpChannel.pending.copyInto(todos);
					HttpChannel.pending.setSize(0);
				}

				for (int i = 0; i < todos.length; ++i) {
					final DataReader todo = todos[i];
					todo.encode();
					// 18 header bytes: 4 magic, 4 client id, 4 sequence, 4 length and 2 count; a
					// 10-byte payload gives 28.
					final int dataLength = todo.data.length + 18;
					this.checksum = 0;
					dos.write(this.magic);
					this.checksumBytes(this.magic);
					dos.writeInt(this.clientId);
					this.checksumInt(this.clientId);
					dos.writeInt(todo.sequenceId);
					this.checksumInt(todo.sequenceId);
					dos.writeInt(dataLength);
					this.checksumInt(dataLength);
					dos.writeShort(1);
					// The short 1 is written as bytes 0 and 1, so both are folded into the
					// checksum.
					this.checksum ^= 0;
					this.checksum ^= 1;
					dos.write(todo.data);
					this.checksumBytes(todo.data);
					dos.write(this.checksum);
				}

				dos.close();
				dos = null;

				final int statusCode = conn.getResponseCode();

				if (statusCode != 200) {
					throw new IOException();
				}

				dis = new DataInputStream(conn.openInputStream());

				// Frames are read until readFrames throws at the end of the stream, which ends
				// this poll.
				try {
					while (true) {
						final DataReader[] reads = this.readFrames(dis);

						for (int i2 = 0; i2 < reads.length; ++i2) {
							try {
								final DataReader read = reads[i2];
								// While the canvas is suspended only messages with minor -1 are
								// delivered; others are dropped and stay tracked in timedOut.
								if (!GameCanvas.suspended || read.minor == -1) {
									final Integer seq2 = new Integer(read.sequenceId);
									HttpChannel.timedOut.remove(seq2);
									ConnectTask.addTask(read);
									continue;
								}
								continue;
							} catch (final Exception ex) {
							}
						}
					}
				} catch (final Exception ex) {
					// 响应读完或读取失败，结束本次轮询
				}
			} catch (final Throwable t) {
				// An IOException on an open channel cancels the handler, starts a re-login and
				// ends this thread; other errors just retry next cycle.
				t.printStackTrace();
				if (t instanceof IOException) {
					try {
						if (!this.closed) {
							ConnectTask.cancelHandler();
							ConnectTask.relogin();
							return;
						}
					} catch (final Exception e2) {
						e2.printStackTrace();
					}
				}
			} finally {
				try {
					if (dos != null) {
						dos.close();
					}

					if (dis != null) {
						dis.close();
					}

					if (conn != null) {
						conn.close();
					}

					// A closed channel stops here only if no connection was opened this cycle or
					// stopOnIdle is set; otherwise the next cycle sends any final queued message.
					if (this.closed && (!connected || this.stopOnIdle)) {
						return;
					}
				} catch (final Throwable t2) {
				}
			}
		}
	}
}
