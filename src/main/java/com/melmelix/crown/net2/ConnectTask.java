/*
 * Runs one network job on its own thread and reports the outcome to a script callback. In mode 0
 * it does an HTTP GET and keeps the body in responseBytes. In mode 1 it opens the shared
 * activeHandler channel if none is open yet. Other modes do nothing but wait. The same class holds
 * static client state used elsewhere: key-input bitmasks, a capped list of charge records stored
 * in a record store, text wrapping and splitting helpers, and the reset back to the login page.
 */
package com.melmelix.crown.net2;

import com.melmelix.crown.actor.Npc;
import com.melmelix.crown.actor.Player;
import com.melmelix.crown.battle.BattleManager;
import com.melmelix.crown.battle.EntityList;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.Point;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.model.ScriptVm;
import com.melmelix.crown.net.Channel;
import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.net.HttpChannel;
import com.melmelix.crown.net.LocalRequest;
import com.melmelix.crown.net.ProxyDetector;
import com.melmelix.crown.sprite.ImageCache;
import com.melmelix.crown.ui3.UiManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

public final class ConnectTask implements Runnable {
	/**
	 * Body of the last successful mode-0 request; it is replaced only when the answer contains
	 * neither "xml" nor "wml".
	 */
	public static byte[] responseBytes;
	public static String baseUrl;
	private static String loginUrl;
	public static boolean reloginFlag;
	public static int lastStatus;
	public static int lastResult;
	public static String portalUrl;
	public static String siteLabel;
	public static String fallbackUrl;
	public static String siteListText;
	private String requestUrl;
	private int mode;
	private ScriptVm callback;
	public static boolean ready;
	private static long startTime;
	/**
	 * URL of the last mode-1 request; a mode-1 task built with a null URL reuses it.
	 */
	private static String currentUrl;
	private static Random random;
	public static boolean initialized;
	/**
	 * Points kept oldest first; addChargeRecord caps the list at maxRecords, while
	 * loadChargeRecords appends every stored record.
	 */
	public static Vector chargeRecords;
	/**
	 * Set by addChargeRecord; saveChargeRecords rewrites the store only while this is set.
	 */
	private static boolean chargeDirty;
	private static int maxRecords;
	public static boolean enabled;
	/**
	 * Open channel for queued requests; when it is null, executeTask completes the request locally
	 * instead.
	 */
	public static Channel activeHandler;
	public static boolean reloginPending;
	/**
	 * Guarded by its own monitor in addTask.
	 */
	public static Vector pendingTasks;
	private static int lastKey;
	private static int keyPressCount;
	/**
	 * Two bits per key slot, set only when setKey is asked to save the key; checkKey clears them
	 * when the key is consumed.
	 */
	public static long savedMask;
	/**
	 * Two bits per key slot for every key that setKey accepted since the last clearMasks.
	 */
	public static long usedMask;
	public static final javax.microedition.ui.TextMetrics fontMetrics;
	public static int fontHeight;
	public static int charWidth;
	public static int offset;
	public static int lineHeight;
	/**
	 * Scratch buffer that every readAll call reads through, 256 bytes at a time.
	 */
	private static byte[] readBuffer;
	public static javax.microedition.ui.Graphics sessionConnection;

	static {
		ConnectTask.baseUrl = "http://203.0.113.10:8350/";
		// The written address is never contacted: the shipped setting points the client at its server.
		final java.util.Properties setting = new java.util.Properties();
		try {
			setting.load(com.melmelix.crown.CrownMIDlet.openAsset("server.properties"));
		} catch (final Exception e) {
			e.printStackTrace();
		}
		// If the asset can't be loaded, the Properties stay empty and baseUrl becomes null.
		ConnectTask.baseUrl = setting.getProperty("baseUrl");
		ConnectTask.loginUrl = "http://203.0.113.20:9088/gameinterface/LoginClientGame?netElementId=NET_ELEMENT_ID&cpId=CP_ID&cpProductId=CP_PRODUCT_ID&channelId=CHANNEL_ID";
		ConnectTask.lastStatus = -1;
		ConnectTask.lastResult = -1;
		ConnectTask.portalUrl = "http://portal.example/400?pfk=PARTNER_KEY";
		ConnectTask.siteLabel = "\u8bbf\u95ee\u7f51\u7ad9";
		ConnectTask.fallbackUrl = "http://portal.example/400?pfk=PARTNER_KEY";
		ConnectTask.siteListText = "\u6e38\u620f\u7f51\u7ad9\uff1a\nhttp://m.game-site.example:1030/game\nwap\u7f51\u7ad9\uff1a\nhttp://m.game-site.example:1030/game\n \n";
		ConnectTask.ready = false;
		ConnectTask.startTime = System.currentTimeMillis();
		ConnectTask.currentUrl = "";
		ConnectTask.random = new Random();
		ConnectTask.initialized = false;
		ConnectTask.chargeRecords = new Vector();
		ConnectTask.chargeDirty = false;
		ConnectTask.maxRecords = 10;
		ConnectTask.enabled = true;
		ConnectTask.activeHandler = null;
		ConnectTask.reloginPending = false;
		ConnectTask.pendingTasks = new Vector();
		ConnectTask.lastKey = -1;
		ConnectTask.keyPressCount = 0;
		fontMetrics = javax.microedition.ui.TextMetrics.create();
		ConnectTask.fontHeight = ConnectTask.fontMetrics.getHeight();
		// Width of one sample wide character, used as the per-character width.
		ConnectTask.charWidth = ConnectTask.fontMetrics.stringWidth("\u554a");
		ConnectTask.offset = 0;
		// Font height plus two pixels of spacing between lines.
		ConnectTask.lineHeight = ConnectTask.fontHeight + 2;
		ConnectTask.readBuffer = new byte[256];
	}

	public ConnectTask(final String requestUrl, final int mode, final ScriptVm callback) {
		this.requestUrl = requestUrl;
		this.mode = mode;
		this.callback = callback;
	}

	/**
	 * Returns a value in n..n2 inclusive: the remainder lies between -(span-1) and span-1, and
	 * negating a negative one folds it into 0..span-1. Example: n=3, n2=5 gives span 3; a
	 * remainder of -2 becomes 2, and the result is 5.
	 */
	public static int randomInRange(final int n, final int n2) {
		int abs = ConnectTask.random.nextInt() % (n2 - n + 1);
		if (abs < 0) {
			abs = -abs;
		}
		return abs + n;
	}

	/**
	 * s is the text to find, s2 its replacement and s3 the source; the result is null if any of
	 * them is null. Example: replaceAll("a", "bb", "cat") copies "c" plus "bb", then the rest "t",
	 * giving "cbbt".
	 */
	public static String replaceAll(final String s, final String s2, final String s3) {
		if (s3 == null || s == null || s2 == null) {
			return null;
		}
		final StringBuffer sb = new StringBuffer();
		String s4 = s3;
		while (true) {
			final int index = s4.indexOf(s);
			if (index == -1) {
				return sb.append(s4).toString();
			}
			sb.append(String.valueOf(s4.substring(0, index)) + s2);
			s4 = s4.substring(index + s.length());
		}
	}

	public static void clearMasks() {
		ConnectTask.usedMask = 0L;
		ConnectTask.savedMask = 0L;
	}

	/**
	 * Consumes key n: reports whether it was saved and clears its bits in both masks.
	 */
	public static final void releaseKey(final int n) {
		checkKey(n, true);
	}

	public static void addChargeRecord(final Point point) {
		// At the cap the oldest record is evicted first, so with ten records an eleventh removes
		// index 0.
		if (ConnectTask.chargeRecords.size() >= ConnectTask.maxRecords) {
			ConnectTask.chargeRecords.removeElementAt(0);
		}
		ConnectTask.chargeRecords.addElement(point);
		ConnectTask.chargeDirty = true;
	}

	public static void addTask(final DataReader dataReader) {
		synchronized (ConnectTask.pendingTasks) {
			ConnectTask.pendingTasks.addElement(dataReader);
		}
	}

	/**
	 * Hides the UI layers, marks the player as logged out, and clears map, battle and image state.
	 * It then replaces the quest list and flags with fresh objects and opens the login page.
	 */
	public static void resetToLogin(final boolean reloginFlag) {
		UiManager.setLayersHidden(true);
		MapManager.mapLoaded = false;
		MapManager.drawEnabled = false;
		GameConfig.setProperty("PLAYERLOGIN", "false");
		MapManager.clearMap();
		MapManager.reset();
		BattleManager.reset();
		GameCanvas.initialized = false;
		ImageCache.clear();
		ConnectTask.reloginFlag = reloginFlag;
		GameConfig.questList = null;
		GameConfig.questList = new EntityList();
		GameConfig.flags = null;
		GameConfig.flags = new Player();
		UiManager.openPage("login");
	}

	// Each key occupies two bits of the masks; a saved key is cleared when consumed.
	public static final boolean checkKey(final int n, final boolean b) {
		// n << 1 is the bit offset of the slot's pair of bits; slot 3 gives mask 3L << 6, which is
		// 0xC0.
		final long n2 = 3L << (n << 1);
		final boolean b2 = (ConnectTask.savedMask & n2) != 0x0L;
		// The bits are cleared only when consuming is asked for and the key was saved; the return
		// value always tells whether it was saved.
		if (b && b2) {
			ConnectTask.usedMask &= ~n2;
			ConnectTask.savedMask &= ~n2;
		}
		return b2;
	}

	/**
	 * Reads until end of stream and returns every byte read.
	 */
	public static byte[] readAll(final InputStream inputStream) throws IOException {
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		while (true) {
			final int read = inputStream.read(ConnectTask.readBuffer);
			if (read == -1) {
				break;
			}
			byteArrayOutputStream.write(ConnectTask.readBuffer, 0, read);
		}
		final byte[] byteArray = byteArrayOutputStream.toByteArray();
		byteArrayOutputStream.close();
		return byteArray;
	}

	/**
	 * Greedy wrap to pixel width n. A newline ends a line and a carriage return right before it is
	 * dropped. A line always takes at least one character, even one wider than n. Example:
	 * characters 10 px wide and n=25 turn "abcd" into "ab" and "cd".
	 */
	public static String[] wrapText(final String s, final int n, final javax.microedition.ui.TextMetrics textMetrics) {
		final Vector<String> vector;
		int n2 = 0;
		int n3 = 0;
		final int length;
		vector = new Vector<String>();
		length = s.length();
		for (int i = 0; i < length; ++i) {
			final char ch = s.charAt(i);
			if (ch == '\n') {
				if (i > 0 && s.charAt(i - 1) == '\r') {
					vector.addElement(s.substring(n2, i - 1));
				} else {
					vector.addElement(s.substring(n2, i));
				}
				n2 = i + 1;
				n3 = 0;
			} else {
				final int charWidth = textMetrics.charWidth(ch);
				if (n3 == 0 || n3 + charWidth <= n) {
					n3 += charWidth;
				} else {
					vector.addElement(s.substring(n2, i));
					n2 = i;
					n3 = charWidth;
				}
			}
		}
		// Nothing is added for an empty tail, so text ending in a newline yields no final empty
		// line.
		if (n3 > 0) {
			vector.addElement(s.substring(n2));
		}
		final String[] array = new String[vector.size()];
		vector.copyInto(array);
		return array;
	}

	/**
	 * An empty input gives an empty array, and a missing delimiter gives a one-element array.
	 * Example: "a,,b" split on "," gives "a", "", "b"; "a," gives "a" and "".
	 */
	public static String[] splitString(final String s, final String s2) {
		String[] array;
		if (s.equals("")) {
			array = new String[0];
		} else {
			final Vector<String> vector = new Vector<String>();
			int n = 0;
			int n2;
			do {
				n2 = s.indexOf(s2, n);
				if (n2 == -1) {
					if (n == 0) {
						vector.addElement(s);
					} else {
						vector.addElement(s.substring(n));
					}
				} else {
					final String substring = s.substring(n, n2);
					n = s2.length() + n2;
					vector.addElement(substring);
				}
			} while (n2 != -1);
			final String[] array2 = new String[vector.size()];
			vector.copyInto(array2);
			array = array2;
		}
		return array;
	}

	/**
	 * With an open channel, returns whatever its enqueue returns. Otherwise it completes the
	 * request locally with Integer.MAX_VALUE and returns that value.
	 */
	public static int executeTask(final DataReader dataReader) {
		int enqueue;
		if (ConnectTask.activeHandler != null) {
			enqueue = ConnectTask.activeHandler.enqueue(dataReader);
		} else {
			LocalRequest.complete(dataReader.major, dataReader.minor, Integer.MAX_VALUE);
			enqueue = Integer.MAX_VALUE;
		}
		return enqueue;
	}

	public static void cancelHandler() {
		if (ConnectTask.activeHandler != null) {
			try {
				// The field is cleared before close, so other code sees no channel even if close
				// throws.
				final Channel activeHandler = ConnectTask.activeHandler;
				ConnectTask.activeHandler = null;
				activeHandler.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		System.gc();
	}

	/**
	 * Clears all keys, then records only n, without saving it.
	 */
	public static void pressKey(final int n) {
		clearMasks();
		setKey(n, false);
	}

	/**
	 * Every record whose x equals n gets the new y, so duplicates are all updated.
	 */
	public static void updateRecord(final int n, final int y) {
		for (int i = 0; i < ConnectTask.chargeRecords.size(); ++i) {
			final Point point = (Point) ConnectTask.chargeRecords.elementAt(i);
			if (point.x == n) {
				point.y = y;
			}
		}
	}

	public static void setKey(final int n, final boolean b) {
		// Key input is ignored while an NPC is activated and present; the sign of the key code is
		// dropped.
		if (!Npc.activated || Npc.activeNpc == null) {
			final int abs = Math.abs(n);
			try {
				int n3 = -1;
				// Codes 1-5 map to slots 0-4 and code 8 to slot 8. lastKey holds this slot, or -1
				// for codes handled only by the second switch.
				switch (abs) {
				case 1: {
					n3 = 0;
					break;
				}
				case 2: {
					n3 = 1;
					break;
				}
				case 3: {
					n3 = 2;
					break;
				}
				case 4: {
					n3 = 3;
					break;
				}
				case 5: {
					n3 = 4;
					break;
				}
				case 8: {
					n3 = 8;
					break;
				}
				}
				ConnectTask.lastKey = n3;
				++ConnectTask.keyPressCount;
				if (n3 >= 0) {
					ConnectTask.usedMask |= 3L << (n3 << 1);
					if (b) {
						ConnectTask.savedMask |= 3L << (n3 << 1);
					}
				}
				int n4 = -1;
				// Codes 6 and 7 map to slots 9 and 10, and 35 and 42 to slots 21 and 22. The two
				// switches share no code, so one call sets at most one slot.
				switch (abs) {
				case 6: {
					n4 = 9;
					break;
				}
				case 7: {
					n4 = 10;
					break;
				}
				case 35: {
					n4 = 21;
					break;
				}
				case 42: {
					n4 = 22;
					break;
				}
				default: {
					// digit keys '0'..'9' map to slots 11..20
					if (abs >= 48 && abs <= 57) {
						n4 = abs - 48 + 11;
						break;
					}
					break;
				}
				}
				if (n4 >= 0) {
					ConnectTask.usedMask |= 3L << (n4 << 1);
					if (b) {
						ConnectTask.savedMask |= 3L << (n4 << 1);
					}
				}
				// Resets the pointer release and drag positions so that key input takes over from
				// pointer input.
				GameCanvas.releaseX = -1;
				GameCanvas.releaseY = -1;
				GameCanvas.dragX = -1;
				GameCanvas.dragY = -1;
				GameCanvas.selectionChanged = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static int getLastKey() {
		return ConnectTask.lastKey;
	}

	/**
	 * Milliseconds since the class was loaded; if the clock moves backwards, the baseline is reset
	 * and the result is 0.
	 */
	public static int getElapsedTime() {
		final long currentTimeMillis = System.currentTimeMillis();
		if (currentTimeMillis < ConnectTask.startTime) {
			ConnectTask.startTime = currentTimeMillis;
		}
		return (int) (currentTimeMillis - ConnectTask.startTime);
	}

	public static final boolean hasSavedKeys() {
		return ConnectTask.savedMask != 0L;
	}

	/**
	 * Each stored record holds two ints, x then y, and becomes one Point appended to
	 * chargeRecords.
	 */
	public static void loadChargeRecords() {
		try {
			final javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.open("CROWN_CHARGE", true);
			final javax.microedition.rms.RecordEnumeration records = store.enumerateRecords();
			while (records.hasNextElement()) {
				final byte[] record = records.nextElement();
				final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
				final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
				final int x = dataInputStream.readInt();
				final int y = dataInputStream.readInt();
				byteArrayInputStream.close();
				dataInputStream.close();
				final Point point = new Point(x, y);
				ConnectTask.chargeRecords.addElement(point);
			}
			store.close();
		} catch (Exception ex) {
			System.out.println("Not Enough Memory!");
		}
	}

	public static void saveChargeRecords() {
		try {
			if (ConnectTask.chargeDirty) {
				// The store is deleted and rebuilt so that its records match the list in order,
				// each written as x then y.
				javax.microedition.rms.RecordStore.delete("CROWN_CHARGE");
				final javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.open("CROWN_CHARGE", true);
				for (int i = 0; i < ConnectTask.chargeRecords.size(); ++i) {
					final Point point = (Point) ConnectTask.chargeRecords.elementAt(i);
					final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
					dataOutputStream.writeInt(point.x);
					dataOutputStream.writeInt(point.y);
					byteArrayOutputStream.close();
					dataOutputStream.close();
					store.addRecord(byteArrayOutputStream.toByteArray(), 8);
				}
				store.close();
			}
		} catch (Exception ex) {
			System.out.println("Not Enough Memory!");
		}
	}

	/**
	 * Closes the current channel before marking a relogin as pending and opening the relogin page.
	 */
	public static void relogin() {
		cancelHandler();
		ConnectTask.reloginPending = true;
		UiManager.openPage("relogin");
	}

	@Override
	public final void run() {
		boolean succeeded;
		try {
			if (this.mode != 0) {
				if (this.mode == 1) {
					if (this.requestUrl != null) {
						ConnectTask.currentUrl = this.requestUrl;
					}
					// An existing channel is kept; a new one is an HttpChannel for URLs starting
					// with "http" and a LocalRequest otherwise.
					if (ConnectTask.activeHandler == null) {
						System.out.println("url = " + ConnectTask.currentUrl);
						if (ConnectTask.currentUrl.startsWith("http")) {
							ConnectTask.activeHandler = new HttpChannel(ConnectTask.currentUrl);
						} else {
							ConnectTask.activeHandler = new LocalRequest(ConnectTask.currentUrl);
						}
						ConnectTask.activeHandler.start2();
					}
				}
			} else {
				final String requestUrl = (this.requestUrl != null) ? this.requestUrl : ConnectTask.baseUrl;
				System.out.println("request URL: " + requestUrl);
				if (!ProxyDetector.detect()) {
					throw new Exception();
				}
				javax.microedition.io.HttpConnection connection = null;
				boolean received = false;
				String url = requestUrl;
				try {
					// up to two attempts; an xml/wml answer (e.g. a gateway page) is retried
					for (int i = 0; i < 2; ++i) {
						// Trailing tab characters are stripped from the URL before it is opened.
						while (url.endsWith("\t")) {
							url = url.substring(0, url.length() - 1);
						}
						connection = DataReader.open(url, ProxyDetector.isProxyEnabled());
						connection.setRequestMethod("GET");
						int status;
						try {
							status = connection.getResponseCode();
						} catch (Exception ex2) {
							// A failure to read the status becomes 0, which is then rejected like
							// any status other than 200 or 302.
							status = 0;
						}
						if (status != 200 && status != 302) {
							throw new IOException();
						}
						final DataInputStream stream = connection.openDataInputStream();
						final byte[] all = readAll(stream);
						String s;
						try {
							s = new String(all, "UTF-8");
						} catch (Exception ex3) {
							ex3.printStackTrace();
							// A body that can't be decoded counts as "xml", so it is retried
							// rather than stored.
							s = "xml";
						}
						stream.close();
						if (s.indexOf("xml") >= 0 || s.indexOf("wml") >= 0) {
							continue;
						}
						ConnectTask.responseBytes = all;
						received = true;
						break;
					}
					if (!received) {
						throw new IOException();
					}
				} catch (Throwable t) {
					if (connection != null) {
						try {
							connection.close();
						} catch (IOException ex4) {
						}
					}
					throw t;
				}
				if (connection != null) {
					try {
						connection.close();
					} catch (IOException ex5) {
					}
				}
			}
			Thread.sleep(1000L);
			succeeded = true;
		} catch (Throwable t2) {
			succeeded = false;
		}
		if (this.callback != null) {
			this.callback.setResumeSlot(succeeded ? 1 : 0);
		}
	}
}
