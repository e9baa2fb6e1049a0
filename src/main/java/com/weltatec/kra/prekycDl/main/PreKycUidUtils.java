/*
 * Validates one offline UID XML file, uploads it as a Base64 form field, and files it away by
 * outcome. uploadUidXml checks the file name, then the extension, encodes the whole file, and
 * posts it with the configured MI id and user through PreKycDlUtils.post. It then moves the file
 * to the failure or success folder named in the properties, depending on the HTTP status.
 */
package com.weltatec.kra.prekycDl.main;

import static com.weltatec.kra.prekycDl.constants.PkXmlConstants.UID_XML_FAIL_PATH;
import static com.weltatec.kra.prekycDl.constants.PkXmlConstants.UID_XML_SUCCESS_PATH;

import com.weltatec.kra.prekycDl.utils.PreKycDlUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import java.util.Base64;

public class PreKycUidUtils {
	/**
	 * Five uppercase letters, four digits, one uppercase letter; ABCDE1234F matches, while
	 * abcde1234f or ABCDE1234 do not.
	 */
	private static final String PAN_FILE_PATTERN="[A-Z]{5}[0-9]{4}[A-Z]{1}";
	private static String PROXY_HOST = "";
	private static String PROXY_PORT = "";
	private static Logger logger = Logger.getLogger(PreKycUidUtils.class);

	private String encodeFileToBase64(File file) throws IOException,OutOfMemoryError, SecurityException, InvalidPathException {

		byte[] fileContent = Files.readAllBytes(file.toPath());
		// The whole file is held in memory, and the MIME encoder breaks the output into lines of
		// at most 76 characters.
		return Base64.getMimeEncoder().encodeToString(fileContent);
		
	}
	
	private boolean validatePanFileName(String strFileName) throws PatternSyntaxException{
		logger.debug("Enter validatePanFileName ()");
		logger.debug("File name under validation=> "+strFileName);
		// matches() requires the whole name to fit the pattern, not just a substring.
		return Pattern.compile(PAN_FILE_PATTERN).matcher(strFileName).matches();
		
	}
	public void uploadUidXml(File uidXmlFile, Properties p) throws InvalidPathException, OutOfMemoryError, SecurityException, IOException,
	UnsupportedOperationException, ClassCastException, NullPointerException, IllegalArgumentException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		// The name is checked without its extension, so ABCDE1234F.xml is tested as ABCDE1234F; a
		// bad name goes to the failure folder before the extension is looked at.
		if(!this.validatePanFileName(FilenameUtils.removeExtension(uidXmlFile.getName()))){
			logger.error("File name is not valid: "+uidXmlFile.getName());
			// The target is built by string concatenation, so the configured failure path must end
			// with a separator for the file to land inside that folder; a same-named file there is
			// overwritten.
			Files.move(Paths.get(uidXmlFile.getPath()), 
					Paths.get(p.getProperty(UID_XML_FAIL_PATH)+uidXmlFile.getName()),
					StandardCopyOption.REPLACE_EXISTING);
			return;
		}
		// Case is ignored, so .XML passes too.
		if(!FilenameUtils.getExtension(uidXmlFile.getName()).equalsIgnoreCase("xml")){
			logger.error("File extension is not valid: "+uidXmlFile.getName());
			Files.move(Paths.get(uidXmlFile.getPath()), 
					Paths.get(p.getProperty(UID_XML_FAIL_PATH)+uidXmlFile.getName()),
					StandardCopyOption.REPLACE_EXISTING);
			return;
		}

		String xmlData = this.encodeFileToBase64(uidXmlFile);
				
		List<NameValuePair> form = new ArrayList<>();
 
		form.add(new BasicNameValuePair("OFFLINEXML", xmlData));
		form.add(new BasicNameValuePair("miId", p.getProperty("pk.cnfg.mi.id")));
		form.add(new BasicNameValuePair("DL_XML_NAME", uidXmlFile.getName()));
		form.add(new BasicNameValuePair("miUserId",  p.getProperty("pk.cnfg.mi.user")));

		CloseableHttpResponse response = PreKycDlUtils.post(p.getProperty("pk.cnfg.uid.upload.url"), form);
		// The body is read before the status is checked so it can be logged in either branch.
		String result = EntityUtils.toString(response.getEntity());

		System.out.println("Response Status "+response.getStatusLine().getStatusCode());
		if(response.getStatusLine().getStatusCode()==404){
			logger.error("Unable to connect to url: "+p.getProperty("pk.cnfg.uid.upload.url"));
			// A 404 ends the whole program, leaving this and any remaining files in the base
			// folder.
			System.exit(0);
		}
		else if (response.getStatusLine().getStatusCode() != 200) {
			logger.error(result);
			Files.move(Paths.get(uidXmlFile.getPath()), 
					Paths.get(p.getProperty(UID_XML_FAIL_PATH)+uidXmlFile.getName()),
					StandardCopyOption.REPLACE_EXISTING);
		} else {
			logger.info(result);
			Files.move(Paths.get(uidXmlFile.getPath()), 
					Paths.get(p.getProperty(UID_XML_SUCCESS_PATH)+uidXmlFile.getName()),
					StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
