/*
 * Wraps a public key as the key selector result; the no-argument constructor leaves the key null.
 */
package com.weltatec.kra.prekycDl.utils;

import java.security.Key;
import java.security.PublicKey;

import javax.xml.crypto.KeySelectorResult;

class SimpleKeySelectorResult implements KeySelectorResult{
	private PublicKey pk;

	public SimpleKeySelectorResult(){
		
	}
	public SimpleKeySelectorResult(PublicKey pk){
		this.pk=pk;
	}
	public Key getKey() {
		return pk;
	}
}
