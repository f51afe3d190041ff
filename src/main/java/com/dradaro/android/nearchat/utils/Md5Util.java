/*
 * Turns a string into the lowercase hex MD5 digest of its UTF-8 bytes, optionally after appending
 * the fixed MD5_WORD suffix. encryptMD5WithSafeWord passes its input to encryptMD5, which passes
 * the digest bytes to the private hex converter.
 */
package com.dradaro.android.nearchat.utils;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;

public class Md5Util {
    
    public static final String MD5_WORD = "<md5-salt-placeholder>";
    
    /**
     * Any exception during hashing is caught and the input string is returned unchanged, so
     * callers cannot tell a digest from a failure.
     */
    public static String encryptMD5(String frase){
        String cadena = frase;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] input = frase.getBytes("UTF-8");
            cadena = toHexadecimal(md.digest(input));
        }catch(Exception e) {
            // Ignore errors
        }
        return cadena;
    }
    
    public static String encryptMD5WithSafeWord(String frase){
        // concat throws NullPointerException for a null frase, and that happens outside
        // encryptMD5's try block.
        return encryptMD5(frase.concat(MD5_WORD));
    }
    
    private static String toHexadecimal(byte[] datos){
        String resultado="";
        String cadAux;
        
        ByteArrayInputStream input = new ByteArrayInputStream(datos);
        int leido;
        boolean ult0=false;
        leido=input.read();
        while(leido!=-1){
            // read() yields 0..255, so toHexString gives one or two lowercase digits, and single
            // digits are padded: 10 becomes "0a".
            cadAux=Integer.toHexString(leido);
            if(cadAux.length()<2){
                resultado+="0";
                if(cadAux.length()==0) ult0 = true;
            }
            else ult0=false;
            resultado+=cadAux;
            leido=input.read();
        }
        
        if(ult0) resultado=resultado.substring(0,resultado.length()-2)+resultado.charAt(resultado.length()-1);
        return resultado;
    }
}
