/*
 * Decides whether connections use the proxy flag by racing probe threads against
 * ConnectTask.baseUrl; the first probe whose request returns a response code sets proxyEnabled and
 * detected. The state is static, and isProxyEnabled runs detection on first use.
 */
package com.melmelix.crown.net;

import javax.microedition.io.HttpConnection;

import com.melmelix.crown.net2.ConnectTask;

public final class ProxyDetector extends Thread {

	private static boolean detected;
	private static boolean proxyEnabled;
	private boolean useProxy;
	static {
		// Default kept when no probe succeeds.
		proxyEnabled = true;
	}

	private ProxyDetector(boolean useProxy) {
		this.useProxy = useProxy;
	}

	/**
	 * Starts one probe whose mode depends on ConnectTask.enabled, then a no-proxy probe 500 ms
	 * later, then waits up to 600 × 50 ms = 30 s; it returns false if none succeeded.
	 */
	public static boolean detect() {
		if (!detected) {
			if (ConnectTask.enabled)
				new ProxyDetector((boolean) false).start();
			else
				new ProxyDetector((boolean) true).start();
			try {
				Thread.sleep(500);
			} catch (Exception ee) {
			}
			new ProxyDetector(false).start();
			for (int idx = 0; idx < 600 && (!detected); idx++) {
				try {
					Thread.sleep((long) 50);
					if (detected) {
						break;
					}
				} catch (Exception ee) {
				}
			}
		}
		return detected;
	}

	public static boolean isProxyEnabled() {
		if (!detected) {
			detect();
		}
		return proxyEnabled;
	}

	@Override
	public final void run() {
		HttpConnection conn = null;

		try {
			System.out.println("proxy trying: " + this.useProxy);
			conn = DataReader.open(ConnectTask.baseUrl, this.useProxy);
			conn.getResponseCode();

			// Only the first successful probe records its setting; later ones change nothing.
			if (!detected) {
				proxyEnabled = this.useProxy;
				detected = true;
				System.out.println("proxy detected: " + proxyEnabled);
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}

		finally {
			try {

				if (conn != null) {
					conn.close();
				}
			} catch (final Exception ex) {
			}
		}
	}
}
