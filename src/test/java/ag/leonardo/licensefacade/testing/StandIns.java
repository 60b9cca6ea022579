package ag.leonardo.licensefacade.testing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Starts a stand-in of stubs/ as its own process, as the README does, and stops it again.
 */
public final class StandIns implements AutoCloseable {

	public static final int SENTINEL_PORT = 1947;

	private final Process process;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	public final int port;

	private StandIns(String mainClass, int port) {
		this.port = port;
		try {
			String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
			process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), mainClass,
					String.valueOf(port)).redirectErrorStream(true).start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Thread.ofVirtual().start(() -> {
			try {
				process.getInputStream().transferTo(new SynchronizedSink());
			} catch (IOException ignored) {
				// the process ended
			}
		});
		waitForPort(port);
	}

	/** The Sentinel License Manager stand-in on 127.0.0.1:1947; its command line names hasplmd. */
	public static StandIns hasplmd() {
		return new StandIns("hasplmd.HasplmdStandIn", SENTINEL_PORT);
	}

	/** The licensing service stand-in on a free port of this machine. */
	public static StandIns licensingService() {
		return new StandIns("ems.EmsStandIn", freePort());
	}

	public String url() {
		return "http://127.0.0.1:" + port;
	}

	/** What the stand-in printed so far: one entry a request. */
	public String output() {
		synchronized (output) {
			return output.toString(StandardCharsets.UTF_8);
		}
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	public static int freePort() {
		try (var socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void waitForPort(int port) {
		long deadline = System.currentTimeMillis() + 10_000;
		while (System.currentTimeMillis() < deadline) {
			try (var socket = new Socket()) {
				socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
				return;
			} catch (IOException notYet) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
		throw new IllegalStateException("stand-in did not listen on port " + port);
	}

	private final class SynchronizedSink extends java.io.OutputStream {
		@Override
		public void write(int b) {
			synchronized (output) {
				output.write(b);
			}
		}

		@Override
		public void write(byte[] b, int off, int len) {
			synchronized (output) {
				output.write(b, off, len);
			}
		}
	}
}
