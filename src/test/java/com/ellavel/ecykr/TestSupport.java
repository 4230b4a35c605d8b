package com.ellavel.ecykr;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import stubserver.ContentServer;

/** Starts the content-server stand-in and waits for background work to reach the screen. */
public final class TestSupport {
	private TestSupport() {
	}

	public static void server() {
		ContentServer.start();
	}

	/** Runs r while the server answers nothing (its answers lock its class): what r waits for comes from the cache or the screen alone. */
	public static void serverHeld(Runnable r) {
		synchronized (ContentServer.class) {
			r.run();
		}
	}

	/** Runs r with the http proxy at port, then puts the proxy back. */
	public static void proxy(int port, Runnable r) {
		String old = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(port));
		try {
			r.run();
		} finally {
			System.setProperty("http.proxyPort", old);
		}
	}

	/** Runs r with the proxy pointing at a server whose every answer is a page that is not JSON. */
	public static void garbled(Runnable r) throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			Thread t = new Thread(() -> {
				while (true) {
					try (Socket c = s.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
						for (String l = in.readLine(); l != null && !l.isEmpty(); l = in.readLine())
							;
						c.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<html>维护中</html>".getBytes("UTF-8"));
					} catch (IOException e) {
						return;
					}
				}
			});
			t.setDaemon(true);
			t.start();
			proxy(s.getLocalPort(), r);
		}
	}

	/** Runs the main looper until the condition holds; fails after 15 seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
