/*
 * Holds the key selector result that KeyValueKeySelector builds from a validated certificate and
 * returns.
 */
package com.weltatec.kra.prekycDl.utils;

class CertInformation{
	SimpleKeySelectorResult sksr;
	public CertInformation(SimpleKeySelectorResult sksr){
		this.sksr=sksr;
	}
	public SimpleKeySelectorResult getSksr() {
		return sksr;
	}
	public void setSksr(SimpleKeySelectorResult sksr) {
		this.sksr = sksr;
	}
}
