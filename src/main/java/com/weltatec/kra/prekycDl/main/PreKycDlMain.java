/*
 * Command-line entry point that loads settings, authenticates, then uploads two batches of XML
 * files. The static initializer reads the properties file into the shared static p and calls the
 * remote authentication before main runs, so every later step takes its folder paths and URLs from
 * p. main ensures the failure and success folders exist for both kinds of file. It then hands each
 * DigiLocker base-folder file to PreKycDlUtils and each UID base-folder file to PreKycUidUtils,
 * which move files into those folders.
 */
package com.weltatec.kra.prekycDl.main;

import static com.weltatec.kra.prekycDl.constants.PkXmlConstants.*;

import com.weltatec.kra.prekycDl.utils.PreKycDlUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PreKycDlMain {
	
	/**
	 * Filled once by the static initializer; an IOException while loading it ends the process
	 * instead.
	 */
	private static Properties p ;
	private static Logger logger = Logger.getLogger(PreKycDlMain.class);

	static {
		logger.info("================ Start  PreKycDl Utility ===============");
		logger.info("VERSION:: "+DL_XML_VER);
		
		try {
			logger.info("Start loading properties from: "+DL_XML_PROP);
			// Relative path, so it resolves against the working directory the JVM was started in.
			FileReader reader = new FileReader(DL_XML_PROP);
			p = new Properties();
			p.load(reader);
			reader.close();
			
			logger.debug("MI ID: "+p.getProperty("pk.cnfg.mi.id"));
			logger.debug("USER ID: "+p.getProperty("pk.cnfg.mi.user"));
			logger.debug("PWD: ****");
			
			String res = PreKycDlUtils.authenticatingUser(p.getProperty("pk.cnfg.mi.user"), p.getProperty("pk.cnfg.mi.pwd"), p.getProperty("pk.cnfg.mi.id"),
					"MI", p.getProperty("pk.cnfg.upload.url"));

			// Exiting inside the static initializer stops the JVM before main ever runs.
			if (res != "success") {
				System.exit(0);
			}
		} catch (IOException e) {
			logger.error("Error while loading properties from: "+DL_XML_PROP);
			logger.error("Error message: "+e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}
 
	}

	public static void main(String[] args) throws IOException {
		
		logger.info("Check if failed and success folder exists for digilocker????");
		logger.info("Failed files folder path: "+p.getProperty(FAILED_XML_PATH));
		logger.info("Success files folder path: "+p.getProperty(SUCCESS_XML_PATH));
		Path failedXMlPath = Paths.get(p.getProperty(FAILED_XML_PATH));
		// createDirectory makes only the last path element, so the parent folder must already
		// exist or this throws.
		if(!Files.exists(failedXMlPath)){
			Files.createDirectory(failedXMlPath);
		}

		Path successXMlPath = Paths.get(p.getProperty(SUCCESS_XML_PATH));
		if(!Files.exists(successXMlPath)){
			Files.createDirectory(successXMlPath);
		}
		
		logger.info("Check if failed and success folder exists for offline xml????");
		logger.info("Failed files folder path: "+p.getProperty(UID_XML_FAIL_PATH));
		logger.info("Success files folder path: "+p.getProperty(UID_XML_SUCCESS_PATH));
		failedXMlPath = Paths.get(p.getProperty(UID_XML_FAIL_PATH));
		if(!Files.exists(failedXMlPath)){
			Files.createDirectory(failedXMlPath);
		}

		successXMlPath = Paths.get(p.getProperty(UID_XML_SUCCESS_PATH));
		if(!Files.exists(successXMlPath)){
			Files.createDirectory(successXMlPath);
		}
		
		List<File> xmlFiles;
		PreKycDlUtils preKycDlUtils = new PreKycDlUtils();
		PreKycUidUtils preKycUidUtils = new PreKycUidUtils();
		xmlFiles = preKycDlUtils.listFiles(p.getProperty(DIGILOCKER_XML_PATH));
		logger.info("Total files in "+p.getProperty(DIGILOCKER_XML_PATH)+" "+xmlFiles.size());
		// Each upload is wrapped separately so one failing file is printed and skipped rather than
		// ending the batch; a System.exit inside an upload still ends the whole run.
		for(File dlXmlFile:xmlFiles ){
			try {
				preKycDlUtils.uploadDlXml(dlXmlFile, p);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		xmlFiles = preKycDlUtils.listFiles(p.getProperty(UID_XML_BASE_PATH));
		logger.info("Total files in "+p.getProperty(UID_XML_BASE_PATH)+" "+xmlFiles.size());
		for(File uidXmlFile:xmlFiles ){
			try {
				preKycUidUtils.uploadUidXml(uidXmlFile, p);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
