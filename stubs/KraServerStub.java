// Stand-in for the KYC registration agency's upload server, which can't be had here.
// It answers only the utility's three calls: sign-in and DigiLocker upload at /prekyc/dlUpload,
// UID offline XML upload at /prekyc/uidUpload; every other path gets 404.
// Run: java stubs/KraServerStub.java <port> <miId> <userId> <password> <folder>
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One handler serves every path: it splits the URL-encoded body into a map, treats a dlUpload
 * without DLXML as a sign-in checked against the command-line values, and checks uploads for
 * matching miId and miUserId. It then MIME-Base64-decodes them, parses them as XML, saves them
 * under the DL_XML_NAME file name, and answers in plain text.
 */
public class KraServerStub {
	public static void main(String[] args) throws Exception {
		String miId = args[1], userId = args[2], password = args[3];
		Path folder = Files.createDirectories(Paths.get(args[4]));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			String path = exchange.getRequestURI().getPath();
			String xml = path.equals("/prekyc/dlUpload") ? form.get("DLXML")
					: path.equals("/prekyc/uidUpload") ? form.get("OFFLINEXML") : null;
			int code;
			String message;
			if (path.equals("/prekyc/dlUpload") && xml == null) {
				boolean ok = userId.equals(form.get("userId")) && password.equals(form.get("password"))
						&& miId.equals(form.get("miId")) && "MI".equals(form.get("userType"));
				code = ok ? 200 : 401;
				message = ok ? "Signed in: " + userId : "Wrong user, password, MI id or user type";
			} else if (!path.equals("/prekyc/dlUpload") && !path.equals("/prekyc/uidUpload")) {
				code = 404;
				message = "No such path: " + path;
			} else if (!miId.equals(form.get("miId")) || !userId.equals(form.get("miUserId"))) {
				code = 403;
				message = "Unknown MI id or user id";
			} else {
				try {
					byte[] bytes = Base64.getMimeDecoder().decode(xml == null ? "" : xml);
					DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
					String name = Paths.get(form.get("DL_XML_NAME")).getFileName().toString();
					Files.write(folder.resolve(name), bytes);
					code = 200;
					message = "Received " + name + " (" + bytes.length + " bytes)";
				} catch (Exception e) {
					code = 400;
					message = "Not a well-formed XML upload: " + e.getMessage();
				}
			}
			byte[] body = message.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("KRA server stand-in listening on localhost:" + args[0]);
	}
}
