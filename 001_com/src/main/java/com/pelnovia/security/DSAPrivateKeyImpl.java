/*
 * Holds a DSA private value x and its domain parameters as a java.security DSAPrivateKey, storing
 * both references exactly as passed. getEncoded turns the key into a string through
 * KeyUtil.encodeKey and returns that string's UTF-8 bytes. If encoding fails, it prints the error
 * to standard error and returns null. getFormat reports this custom string encoding rather than a
 * standard key format.
 */
package com.pelnovia.security;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;

public class DSAPrivateKeyImpl implements DSAPrivateKey {
    private BigInteger x;
    private DSAParams params;

    public DSAPrivateKeyImpl( BigInteger big, DSAParams paramsIn ) throws NumberFormatException {
        this.x = big;
        this.params = paramsIn;
    }

    /**
     * @see java.security.interfaces.DSAPrivateKey#getX()
     */
    @Override
    public BigInteger getX() {
        return x;
    }

    /**
     * @see java.security.interfaces.DSAKey#getParams()
     */
    @Override
    public DSAParams getParams() {
        return params;
    }

    /**
     * @see java.security.Key#getAlgorithm()
     */
    @Override
    public String getAlgorithm() {
        return "DSA";
    }

    /**
     * @see java.security.Key#getFormat()
     */
    @Override
    public String getFormat() {
        return "MD_DSA_PRIV";
    }

    /**
     * @see java.security.Key#getEncoded()
     */
    @Override
    public byte[] getEncoded() {
        // Any exception during encoding is caught here, so callers of getEncoded must handle a
        // null result.
        try {
            String str = KeyUtil.encodeKey( this,null ).writeToString();
            return str.getBytes( StandardCharsets.UTF_8 );
        } catch( Exception ex ) {
            System.err.println( "Error encoding DSAPublicKeyImpl: " + ex );
        }
        return null;
    }

    /**
     * The cast succeeds only when the stored params object also implements AlgorithmParameterSpec,
     * as java.security.spec.DSAParameterSpec does; otherwise it throws ClassCastException.
     */
    public AlgorithmParameterSpec getParamsSpec() {
        return (AlgorithmParameterSpec)getParams();
    }
}
