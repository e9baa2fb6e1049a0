/*
 * Validates signed XML files and uploads them, and signs users in, through form-encoded POSTs sent
 * by post. uploadDlXml runs a fixed chain of checks: the file name against the PAN pattern, then
 * the xml extension, then the XML signature. It posts the file only when all three pass. Apart
 * from a 404 answer or a thrown IOException, every outcome moves the file into the failed or
 * success folder named in the Properties.
 */
package com.weltatec.kra.prekycDl.utils;

import static com.weltatec.kra.prekycDl.constants.PkXmlConstants.FAILED_XML_PATH;
import static com.weltatec.kra.prekycDl.constants.PkXmlConstants.SUCCESS_XML_PATH;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class PreKycDlUtils {
	/**
	 * Must match the whole name: "ABCDE1234F" passes, while "abcde1234f" and "ABCDE1234" fail.
	 */
	private static final String PAN_FILE_PATTERN="[A-Z]{5}[0-9]{4}[A-Z]{1}";
	private static Logger logger = Logger.getLogger(PreKycDlUtils.class);

	/**
	 * Builds a new client for each call and closes it before returning. TLS is limited to 1.0
	 * through 1.2, and each of the three timeouts is 50 seconds. Connection and TLS failures
	 * surface as IOException.
	 */
	public static CloseableHttpResponse post(String url, List<NameValuePair> form) throws IOException {
		SSLContext sslContext = SSLContexts.createSystemDefault();
		@SuppressWarnings("deprecation")
		SSLConnectionSocketFactory fac =
		        new SSLConnectionSocketFactory(
		                sslContext,
		                new String[]{"TLSv1","TLSv1.1","TLSv1.2"},
		                null,
		                SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		CloseableHttpClient httpClient = HttpClientBuilder.create().setSSLSocketFactory(fac).build();

		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectionRequestTimeout(50000)
				.setConnectTimeout(50000)
				.setSocketTimeout(50000).build();

		HttpPost httpPost = new HttpPost(url);
		httpPost.setConfig(requestConfig);
		httpPost.setEntity(new UrlEncodedFormEntity(form, Consts.UTF_8));
		CloseableHttpResponse response = httpClient.execute(httpPost);
		// Reads the whole body into memory so the caller can still consume it after the next line
		// closes the client.
		response.setEntity(new BufferedHttpEntity(response.getEntity()));
		httpClient.close();
		return response;
	}

	/**
	 * Returns the literal "success" only for an HTTP 200 answer. Any other status, and any
	 * exception while sending or reading, gives "failed" and is only logged.
	 */
	public static String authenticatingUser(String userId, String password, String miId, String userType, String url) {
		List<NameValuePair> form = new ArrayList<>();
		form.add(new BasicNameValuePair("userId", userId));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("miId", miId));
		form.add(new BasicNameValuePair("userType", userType));
		try {
			CloseableHttpResponse response = post(url, form);
			String result = EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() == 200) {
				logger.info("User authenticated: "+result);
				return "success";
			}
			logger.error("Authentication failed: "+result);
		} catch (Exception e) {
			logger.error("Error while authenticating user at: "+url);
			logger.error("Error message: "+e.getMessage());
		}
		return "failed";
	}

	/**
	 * Returns only the regular files directly inside dirPath. A missing path or a non-directory
	 * makes File.listFiles return null, which gives an empty list here.
	 */
	public List<File> listFiles(String dirPath) {
		List<File> files = new ArrayList<File>();
		File[] entries = new File(dirPath).listFiles();
		if (entries != null) {
			for (File entry : entries) {
				if (entry.isFile()) {
					files.add(entry);
				}
			}
		}
		return files;
	}

	private boolean validateXmlSignature(File dlXmlFile, String trustedCertsPath) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(dlXmlFile);
			NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			if (nl.getLength() == 0) {
				logger.error("No XML signature found in: "+dlXmlFile.getName());
				return false;
			}
			// Validates only the first Signature element, with a key selector built on
			// trustedCertsPath. The namespace-aware parsing above is what lets the namespace
			// lookup find that element.
			DOMValidateContext valContext = new DOMValidateContext(new KeyValueKeySelector(trustedCertsPath), nl.item(0));
			XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(valContext);
			// Any change to the signed content fails validation. Parse and unmarshal errors are
			// caught below and also give false.
			return signature.validate(valContext);
		} catch (Exception e) {
			logger.error("Error while validating XML signature of "+dlXmlFile.getName()+": "+e.getMessage());
			return false;
		}
	}

	/**
	 * The target path is plain string concatenation, so dirPath must end with a separator, as in
	 * "failed/" + "ABCDE1234F.xml". An existing file of the same name is overwritten.
	 */
	private void moveTo(File dlXmlFile, String dirPath) throws IOException {
		Files.move(Paths.get(dlXmlFile.getPath()),
				Paths.get(dirPath+dlXmlFile.getName()),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * The first failed check moves the file to the failed folder with no network call. For
	 * example, "ABCDE1234H.txt" passes the name check because its extension is stripped first,
	 * then fails the extension check.
	 */
	public void uploadDlXml(File dlXmlFile, Properties p) throws IOException {
		if(!Pattern.matches(PAN_FILE_PATTERN, FilenameUtils.removeExtension(dlXmlFile.getName()))){
			logger.error("File name is not valid: "+dlXmlFile.getName());
			moveTo(dlXmlFile, p.getProperty(FAILED_XML_PATH));
			return;
		}
		if(!FilenameUtils.getExtension(dlXmlFile.getName()).equalsIgnoreCase("xml")){
			logger.error("File extension is not valid: "+dlXmlFile.getName());
			moveTo(dlXmlFile, p.getProperty(FAILED_XML_PATH));
			return;
		}
		if(!this.validateXmlSignature(dlXmlFile, p.getProperty("pk.cnfg.dlXml.trust.certs"))){
			logger.error("XML signature is not valid: "+dlXmlFile.getName());
			moveTo(dlXmlFile, p.getProperty(FAILED_XML_PATH));
			return;
		}

		List<NameValuePair> form = new ArrayList<>();
		// The MIME encoder breaks the Base64 text into CRLF-separated lines, so the receiver needs
		// a MIME-tolerant decoder.
		form.add(new BasicNameValuePair("DLXML", Base64.getMimeEncoder().encodeToString(Files.readAllBytes(dlXmlFile.toPath()))));
		form.add(new BasicNameValuePair("miId", p.getProperty("pk.cnfg.mi.id")));
		form.add(new BasicNameValuePair("DL_XML_NAME", dlXmlFile.getName()));
		form.add(new BasicNameValuePair("miUserId", p.getProperty("pk.cnfg.mi.user")));

		CloseableHttpResponse response = post(p.getProperty("pk.cnfg.upload.url"), form);
		String result = EntityUtils.toString(response.getEntity());

		logger.info("Response Status "+response.getStatusLine().getStatusCode());
		// On a 404 the JVM exits with status 0 and the file stays in its input folder.
		if(response.getStatusLine().getStatusCode()==404){
			logger.error("Unable to connect to url: "+p.getProperty("pk.cnfg.upload.url"));
			System.exit(0);
		}
		else if (response.getStatusLine().getStatusCode() != 200) {
			logger.error(result);
			moveTo(dlXmlFile, p.getProperty(FAILED_XML_PATH));
		} else {
			logger.info(result);
			moveTo(dlXmlFile, p.getProperty(SUCCESS_XML_PATH));
		}
	}
}
