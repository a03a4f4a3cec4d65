/*
 * Test helper: sets the state that the native stand-ins of stubs/win32.c read from the environment,
 * reads back what they logged, points the settings file into a given folder, and serves HTTP on
 * this machine.
 */
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.net.httpserver.HttpServer;

public class Stubs {
	interface C extends Library {
		C INSTANCE = Native.loadLibrary("c", C.class);
		int setenv(String name, String value, int overwrite);
		int unsetenv(String name);
	}

	static final Path LOG = Paths.get(System.getenv("STUB_LOG"));

	/** Sets a stand-in's state variable; null removes it. */
	static void set(String name, String value) {
		if (value == null)
			C.INSTANCE.unsetenv(name);
		else
			C.INSTANCE.setenv(name, value, 1);
	}

	static void clearLog() throws IOException {
		Files.deleteIfExists(LOG);
	}

	static String log() throws IOException {
		return Files.exists(LOG) ? new String(Files.readAllBytes(LOG), StandardCharsets.UTF_8) : "";
	}

	/**
	 * Makes Preference take dir/AlertUSB.rc, as when started as dir/AlertUSB.jar, and writes the
	 * given lines there.
	 */
	static void settings(Path dir, String... lines) throws IOException {
		System.setProperty("java.class.path", dir.resolve("AlertUSB.jar").toString());
		Files.write(dir.resolve("AlertUSB.rc"), String.join("\n", lines).getBytes(StandardCharsets.ISO_8859_1));
	}

	/** An HTTP server on 127.0.0.1 that answers two lines and hands on each request's path. */
	static HttpServer server(BlockingQueue<String> paths) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			paths.add(exchange.getRequestURI().getPath());
			byte[] body = "ok\nnoticed".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
