/*
 * Runs PreKycDlUtils and PreKycUidUtils against an in-process HTTP server that records the last
 * posted form and answers with the current status. Each test then checks what was sent and which
 * folder each file ended in. setUp gives every test a fresh server, a temporary input folder, and
 * four output subfolders registered in the Properties under the path constants. tearDown stops the
 * server.
 */
package com.weltatec.kra.prekycDl;

import static com.weltatec.kra.prekycDl.constants.PkXmlConstants.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.weltatec.kra.prekycDl.main.PreKycUidUtils;
import com.weltatec.kra.prekycDl.utils.PreKycDlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs the uploads against a small HTTP peer that records the posted form and answers with {@link #status}. */
public class PreKycUploadTest {
	private HttpServer server;
	private int status = 200;
	private Map<String, String> posted;
	private Path dir;
	private String url;
	private final Properties p = new Properties();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back through getAddress to build url.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// Replaced on every request, so it holds only the latest form and stays null in a test
			// that sends nothing.
			posted = new HashMap<>();
			for (String pair : IOUtils.toString(exchange.getRequestBody(), UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				posted.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
			}
			byte[] body = ("answer " + status).getBytes(UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort() + "/kra";
		dir = Files.createTempDirectory("prekyc");
		p.setProperty("pk.cnfg.upload.url", url);
		p.setProperty("pk.cnfg.uid.upload.url", url);
		p.setProperty("pk.cnfg.mi.id", "MI0001");
		p.setProperty("pk.cnfg.mi.user", "miuser");
		p.setProperty("pk.cnfg.dlXml.trust.certs", new File(getClass().getResource("/trusted-dl.pem").toURI()).getPath());
		for (String key : new String[] {FAILED_XML_PATH, SUCCESS_XML_PATH, UID_XML_FAIL_PATH, UID_XML_SUCCESS_PATH}) {
			// createDirectory returns the new path. The trailing slash is needed because moveTo
			// appends the file name directly.
			p.setProperty(key, Files.createDirectory(dir.resolve(key)) + "/");
		}
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private File write(String name, byte[] data) throws IOException {
		return Files.write(dir.resolve(name), data).toFile();
	}

	/**
	 * True only when the file is in the folder under key and gone from the input folder, meaning
	 * it was moved rather than copied.
	 */
	private boolean movedTo(String key, String name) {
		return new File(p.getProperty(key), name).isFile() && !dir.resolve(name).toFile().exists();
	}

	@Test
	public void signInSucceedsOnlyWhenTheServerAccepts() {
		// assertSame passes because authenticatingUser returns its own string literals, which are
		// interned with the test's literal.
		assertSame("success", PreKycDlUtils.authenticatingUser("miuser", "pwd", "MI0001", "MI", url));
		assertEquals("pwd", posted.get("password"));
		assertEquals("MI", posted.get("userType"));
		status = 401;
		assertNotSame("success", PreKycDlUtils.authenticatingUser("miuser", "bad", "MI0001", "MI", url));
		// With the server stopped, the connection is refused. authenticatingUser catches the
		// exception and returns "failed".
		server.stop(0);
		assertNotSame("success", PreKycDlUtils.authenticatingUser("miuser", "pwd", "MI0001", "MI", url));
	}

	@Test
	public void signedDlXmlIsPostedAndMovedToSuccess() throws Exception {
		byte[] signed = IOUtils.toByteArray(getClass().getResourceAsStream("/signed-dl.xml"));
		write("ABCDE1234F.xml", signed);
		PreKycDlUtils utils = new PreKycDlUtils();
		// listFiles skips the output subfolders, so only the written XML file is uploaded.
		for (File file : utils.listFiles(dir.toString())) {
			utils.uploadDlXml(file, p);
		}
		assertArrayEquals(signed, Base64.getMimeDecoder().decode(posted.get("DLXML")));
		assertEquals("ABCDE1234F.xml", posted.get("DL_XML_NAME"));
		assertEquals("miuser", posted.get("miUserId"));
		assertTrue(movedTo(SUCCESS_XML_PATH, "ABCDE1234F.xml"));
	}

	@Test
	public void alteredUntrustedUnsignedOrMisnamedDlXmlMovesToFailedUnposted() throws Exception {
		String signed = IOUtils.toString(getClass().getResourceAsStream("/signed-dl.xml"), UTF_8);
		PreKycDlUtils utils = new PreKycDlUtils();
		// Each call triggers a single check: altered signed text breaks the digest, the next
		// document has no Signature, the lower-case name fails the pattern, and the .txt file
		// fails the extension.
		utils.uploadDlXml(write("ABCDE1234F.xml", signed.replace("TEST USER", "TEST USEX").getBytes(UTF_8)), p);
		utils.uploadDlXml(write("ABCDE1234G.xml", "<Certificate/>".getBytes(UTF_8)), p);
		utils.uploadDlXml(write("abcde1234f.xml", signed.getBytes(UTF_8)), p);
		utils.uploadDlXml(write("ABCDE1234H.txt", signed.getBytes(UTF_8)), p);
		KeyStore cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
		cacerts.load(new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts"), null);
		// Makes the trust source the first certificate of the JDK cacerts store, which the test
		// expects not to validate the intact signed file.
		p.setProperty("pk.cnfg.dlXml.trust.certs", write("other-ca.der", cacerts.getCertificate(cacerts.aliases().nextElement()).getEncoded()).getPath());
		utils.uploadDlXml(write("ABCDE1234J.xml", signed.getBytes(UTF_8)), p);
		// A null value proves that no failing file reached the server.
		assertNull(posted);
		for (String name : new String[] {"ABCDE1234F.xml", "ABCDE1234G.xml", "abcde1234f.xml", "ABCDE1234H.txt", "ABCDE1234J.xml"}) {
			assertTrue(name, movedTo(FAILED_XML_PATH, name));
		}
	}

	@Test
	public void uidXmlIsPostedAndMovedByTheServersAnswer() throws Exception {
		byte[] xml = "<OfflinePaperlessKyc/>".getBytes(UTF_8);
		new PreKycUidUtils().uploadUidXml(write("ABCDE1234F.xml", xml), p);
		assertArrayEquals(xml, Base64.getMimeDecoder().decode(posted.get("OFFLINEXML")));
		assertTrue(movedTo(UID_XML_SUCCESS_PATH, "ABCDE1234F.xml"));
		// The same name is written again after the first move, and the 400 answer is expected to
		// send it to the UID fail folder.
		status = 400;
		new PreKycUidUtils().uploadUidXml(write("ABCDE1234F.xml", xml), p);
		assertTrue(movedTo(UID_XML_FAIL_PATH, "ABCDE1234F.xml"));
	}
}
