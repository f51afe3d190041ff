/*
 * Plain holder of public fields for a push payload: sender, recipient, time, type, coordinates and
 * venue data.
 */
package com.dradaro.android.nearchat.bean;

public class GCMPushBean {

    public String from;
    public String to;
    public Long date;
    public String type;

    public Double latitude;
    public Double longitude;

    public String venueId;
    public String venueName;
    public String urlImage;

}
