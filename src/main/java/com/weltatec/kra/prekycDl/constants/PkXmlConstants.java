/*
 * Holds the utility's version string and properties file path, plus the property keys that name
 * the DigiLocker and offline UID XML base, failure and success folders read from that file.
 */
package com.weltatec.kra.prekycDl.constants;

public interface PkXmlConstants {
	public static final String DL_XML_VER = "0.1";
	public static final String DL_XML_PROP="config/dlApp.properties";
	public static final String DIGILOCKER_XML_PATH = "pk.cnfg.dlXml.base.path";
	public static final String FAILED_XML_PATH = "pk.cnfg.dlXml.fail.path";
	public static final String SUCCESS_XML_PATH = "pk.cnfg.dlXml.suc.path";
	
	public static final String UID_XML_BASE_PATH="pk.cnfg.uidXml.base.path";
	public static final String UID_XML_FAIL_PATH="pk.cnfg.uidXml.fail.path";
	public static final String UID_XML_SUCCESS_PATH="pk.cnfg.uidXml.suc.path";
}
