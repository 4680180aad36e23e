package com.pelnovia.security;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The class used for DSA public keys.
 */
public class DSAPublicKeyImpl implements DSAPublicKey {

    private DSAParams params;
    private BigInteger y;

    public DSAPublicKeyImpl(BigInteger value, DSAParams params) throws NumberFormatException {
        this.y = value;
        this.params = params;
    }

    // methods from the DSAPublicKey interface
    @Override
    public BigInteger getY() {
        return y;
    }

    // methods from the DSAPublicKey interface
    @Override
    public DSAParams getParams() {
        return params;
    }

    // methods from the Key interface
    @Override
    public String getAlgorithm() {
        return "DSA";
    }

    @Override
    public String getFormat() {
        // Names this class's own string encoding, not a standard key format.
        return "MD_DSA_PUB";
    }

    @Override
    public byte[] getEncoded() {
        // Bytes are the UTF-8 form of KeyUtil's string encoding; any encoding failure is logged
        // and yields null instead of throwing.
        try {
            String enc = KeyUtil.encodeKey(this).writeToString();
            return enc.getBytes(StandardCharsets.UTF_8);
        } catch(Exception e) {
            System.err.println("Error encoding DSAPublicKeyImpl: " + e);
            return null;
        }
    }

    // returns the DSA parameters as an AlgorithmParameterSpec
    public AlgorithmParameterSpec getParamSpec() {
        // Fails with ClassCastException unless the params object also implements
        // AlgorithmParameterSpec.
        return (AlgorithmParameterSpec)getParams();
    }
}
