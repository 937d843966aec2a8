package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

/**
 * Codec server stand-in: the site FileUtil.getFFMPEGUrl downloads the codec from, an HTTP server on
 * 127.0.0.1 serving the files of a folder with their Content-Length. The codec it serves,
 * libffmpeg.so.ARCH, is a real shared library of this machine built by gcc from stubs/empty.c,
 * so LibUtil's System.load (not intercepted by Robolectric) loads it.
 */
public class CodecServer {
	/**
	 * Builds libffmpeg.so.ARCH in a new folder, serves it on a free port, sending 1 KB each pause
	 * milliseconds (a phone's slow link), and points the codec address and its mirror at it.
	 */
	public static HttpServer serve(int arch, final long pause) throws Exception {
		final File dir = Files.createTempDirectory("codec").toFile();
		Media.run("gcc", "-shared", "-fPIC", "-o", new File(dir, "libffmpeg.so." + arch).getPath(), "stubs/empty.c");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				File f = new File(dir, ex.getRequestURI().getPath());
				System.out.println("  (codec server: GET " + ex.getRequestURI() + (f.isFile() ? ", " + f.length() + " bytes)" : ", not found)"));
				if (f.isFile()) {
					byte[] data = Files.readAllBytes(f.toPath());
					ex.sendResponseHeaders(200, data.length);
					for (int i = 0; i < data.length; i += 1024) {
						ex.getResponseBody().write(data, i, Math.min(1024, data.length - i));
						ex.getResponseBody().flush();
						LockSupport.parkNanos(pause * 1000000);
					}
				} else {
					ex.sendResponseHeaders(404, -1);
				}
				ex.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("codec.url", url);
		System.setProperty("codec.mirror", url);
		return server;
	}
}
