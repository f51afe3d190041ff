/*
 * Extracts @-mentions from a text into a list supplied by the caller, keeping first-seen order and
 * dropping duplicates. Working values live in static fields shared by every call.
 */
package com.dradaro.android.nearchat.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Tutillitat de Twitter.
 */
public class TwitterUtil {

    // Atributs
    private static String t = null;
    private static StringTokenizer st = null;
    
    private static Map m = new HashMap();
    
    private static String nickNet;

    /**
     * Pattern.quote makes each symbol a literal for replaceAll rather than regex syntax.
     */
    private static final String OPEN_BRACE = Pattern.quote("{");
    private static final String CLOSE_BRACE = Pattern.quote("}");
    private static final String OPEN_PAREN = Pattern.quote("(");
    private static final String CLOSE_PAREN = Pattern.quote(")");
    private static final String OPEN_BRACKET = Pattern.quote("[");
    private static final String CLOSE_BRACKET = Pattern.quote("]");
    
    
    
    public static void getTwitterUsers(String s, List<String> l) {

        // Netejar la llista
        l.clear();

        // Si no conté arrobes no es fa res
        if (!(s!=null && s.contains("@"))) return;
        
        // Inicialitzar
        st = new StringTokenizer(s, " ");
        while (st.hasMoreTokens()) {
            t = st.nextToken();
            if (t.contains("@")) {
                try {
                    nickNet = treureSimbols(t.substring(t.indexOf("@"), t.length()));
                    if (!l.contains(nickNet)) l.add(nickNet);
                } catch (Exception e) {
                    m.clear();
                    // On an exception the failing token is recorded under the key "string" in m.
                    m.put("string", t);
                }
            }
        }
    }

    private static String treureSimbols(String s){
        return s.replaceAll(OPEN_BRACE, "")
                .replaceAll(CLOSE_BRACE, "")
                .replaceAll(OPEN_PAREN, "")
                .replaceAll(CLOSE_PAREN, "")
                .replaceAll(OPEN_BRACKET, "")
                .replaceAll(CLOSE_BRACKET, "");
    }
}
