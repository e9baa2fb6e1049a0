/*
 * Supplies the public key for XML signature validation, taken from the first X.509 certificate in
 * the signature's KeyInfo that chains to a trusted anchor. select walks the KeyInfo children. For
 * the first X509Certificate found inside X509Data, it loads the anchors from the trusted
 * certificates file, validates a one-certificate path against them, and returns that certificate's
 * public key.
 */
package com.weltatec.kra.prekycDl.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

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
	private String trustedCertsPath;

	KeyValueKeySelector(String trustedCertsPath){
		this.trustedCertsPath=trustedCertsPath;
	}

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
							try (InputStream in = new FileInputStream(trustedCertsPath)) {
								CertificateFactory cf = CertificateFactory.getInstance("X.509");
								Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
								// The trusted file is reread on every call and may hold several
								// certificates, each becoming an anchor without name constraints.
								for (Certificate trusted : cf.generateCertificates(in)) {
									anchors.add(new TrustAnchor((X509Certificate) trusted, null));
								}
								PKIXParameters params = new PKIXParameters(anchors);
								// With revocation checking off, no CRL or OCSP lookup is made
								// during validation.
								params.setRevocationEnabled(false);
								CertPathValidator.getInstance("PKIX").validate(cf.generateCertPath(Collections.singletonList(cert)), params);
							} catch (Exception e) {
								// Any failure reading the anchors or validating the path is
								// rethrown as a KeySelectorException, rejecting the certificate.
								throw new KeySelectorException("Certificate is not trusted: "+e.getMessage(), e);
							}
							ci=new CertInformation(new SimpleKeySelectorResult(cert.getPublicKey()));
							// The labeled break leaves both loops at the first certificate, so
							// later certificates are never examined.
							break loop;
						}
					}
				}
			}

		if (ci == null) {
			// Reached when no X509Data child held a certificate.
			throw new KeySelectorException("No public key found.");
		}		
		
		return ci.getSksr();	
	}
}
