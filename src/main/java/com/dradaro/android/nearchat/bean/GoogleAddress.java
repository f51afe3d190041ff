/*
 * Pairs a locality with a processed street string, both set by the constructor and left public.
 */
package com.dradaro.android.nearchat.bean;

public class GoogleAddress {

    public String locality;
    public String processedStreet;

    public GoogleAddress(String locality, String processedStreet) {
        this.locality = locality;
        this.processedStreet = processedStreet;
    }
}
