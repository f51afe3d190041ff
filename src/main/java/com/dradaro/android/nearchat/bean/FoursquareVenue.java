package com.dradaro.android.nearchat.bean;

/**
 * Plain venue record with public fields set by callers. toString joins id, name, likes, people,
 * address and distance with " - ", prints null fields as "null", and ends with a trailing
 * separator.
 */
public class FoursquareVenue {
    public String name;
    public String address;
    public String id;
    public Double distance;
    public Integer peopleHere;
    public Integer likes;


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(id).append(" - ").append(name).append(" - ");
        sb.append("likes: ").append(likes).append(" - ");
        sb.append("people: ").append(peopleHere).append(" - ");
        sb.append("address: ").append(address).append(" - ");
        sb.append("distance: ").append(distance).append(" - ");
        return sb.toString();

    }
}
