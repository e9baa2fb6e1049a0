package com.weltatec.kra.prekycDl.utils;

import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

class KeyValueKeySelector extends KeySelector{

	@Override
	public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, 
			AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
		if (keyInfo == null) {
			return null;
		}

		CertInformation ci =null;
		loop:
			for (Object keyInfoChild : keyInfo.getContent()) {

				if (keyInfoChild instanceof X509Data) {
					X509Data x509Data = (X509Data) keyInfoChild;
					for (Object x509DataChild : x509Data.getContent()) {
						if (x509DataChild instanceof X509Certificate) {
							X509Certificate cert = (X509Certificate)x509DataChild;
							
							String certInfo=cert.getIssuerDN().toString();
							
							try {
								LdapName ln = new LdapName(certInfo);
								for(Rdn rdn: ln.getRdns()){
									if(rdn.getType().equalsIgnoreCase("CN")){
									}
								}
							} catch (InvalidNameException e) {
								e.printStackTrace();
							}
							ci=new CertInformation(new SimpleKeySelectorResult(cert.getPublicKey()));
							break loop;
						}
					}
				}
			}

		if (ci == null) {
			throw new KeySelectorException("No public key found.");
		}		
		
		return ci.getSksr();	
	}
}
