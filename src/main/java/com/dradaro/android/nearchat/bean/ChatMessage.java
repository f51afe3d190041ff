/*
 * Chat message record. The five-argument constructor stamps the current time in milliseconds and
 * computes barri from the coordinates. Messages are equal when date, message and nick all match,
 * and the hash is built from those same three fields. Messages are ordered by date.
 */
package com.dradaro.android.nearchat.bean;

import com.dradaro.android.nearchat.utils.BarriUtil;

import java.util.Date;

public class ChatMessage implements Comparable<ChatMessage> {

    public static final String ROOM_ID_NEAR = "roomIdNear";

    public String nick;
    public String roomId;
    public String message;
    public Double latitude;
    public Double longitude;
    public Long date;
    public String barri;
    public String location;
    public Boolean errorWhileSending;

    public ChatMessage() {
    }

    public ChatMessage(String nick, String message, Double latitude, Double longitude, String location) {
        this.nick = nick;
        this.message = message;
        this.latitude = latitude;
        this.longitude = longitude;
        date = new Date().getTime();
        barri = BarriUtil.getBarri(latitude, longitude);
        this.location = location;
    }

    @Override
    public boolean equals(Object o) {
        boolean eq;
        if (this == o) {
            eq = true;
        }else if (o instanceof ChatMessage){
            ChatMessage cm = (ChatMessage) o;
            eq = cm.date.equals(date) &&
                 cm.message.equals(message) &&
                 cm.nick.equals(nick);
        }else{
            eq = false;
        }

        return eq;
    }

    @Override
    public int hashCode() {
        // Concatenates the three equality fields, for example date 1000, message "hi", nick "bob"
        // gives "1000hibob", so equal messages hash alike.
        return (date + message + nick).hashCode();
    }

    @Override
    public int compareTo(ChatMessage another) {
        // If either date is null the result is -1 in both directions, so such messages never
        // compare as equal or greater.
        int result = -1;
        if (date!=null && another.date!=null){
            result = date.compareTo(another.date);
        }
        return result;
    }
}
