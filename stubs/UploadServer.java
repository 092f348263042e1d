/*
 * Stand-in for the study's upload server, which cannot be had: a small HTTP server on this machine
 * that accepts the app's multipart/form-data upload (client.transport.FileDataEntity), saves each
 * file part under a folder and answers 200; a request it cannot parse gets 400.
 *
 * Run: java stubs/UploadServer.java PORT FOLDER   (e.g. java stubs/UploadServer.java 8080 uploads)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		File folder = new File(args[1]);
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> handle(exchange, folder));
		server.start();
		System.out.println("Listening on http://localhost:" + port + "/, saving to " + folder.getAbsolutePath());
	}

	private static void handle(HttpExchange exchange, File folder) throws IOException {
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int saved = 0;
		if ("POST".equals(exchange.getRequestMethod()) && type != null && type.startsWith("multipart/form-data")) {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (m.find())
				saved = saveParts(body, ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), folder);
		}
		int code = saved > 0 ? 200 : 400;
		byte[] answer = (code == 200 ? "Saved " + saved + " file(s)." : "Bad request.").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	/**
	 * Saves the bytes of each part that names a filename; returns how many were saved.
	 */
	private static int saveParts(byte[] body, byte[] boundary, File folder) throws IOException {
		int saved = 0;
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headersStart = start + boundary.length + 2;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			int next = indexOf(body, ("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), headersStart);
			if (headersEnd < 0 || next < 0 || headersEnd > next)
				break;
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (name.find()) {
				File target = new File(folder, new File(name.group(1)).getName());
				byte[] data = new byte[next - headersEnd - 4];
				System.arraycopy(body, headersEnd + 4, data, 0, data.length);
				Files.write(target.toPath(), data);
				System.out.println("Saved " + data.length + " bytes to " + target);
				saved++;
			}
			start = next + 2;
		}
		return saved;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}
}
