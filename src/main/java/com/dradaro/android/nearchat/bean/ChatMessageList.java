/*
 * A list of chat messages whose equality compares Gson JSON, so element order and every serialized
 * field count, while hashCode stays ArrayList's.
 */
package com.dradaro.android.nearchat.bean;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ChatMessageList extends ArrayList<ChatMessage> {

    public static final Gson GSON = new Gson();

    @Override
    public boolean equals(Object o) {
        boolean eq ;
        if (this == o) {
            eq = true;
        }else{
            String me = GSON.toJson(this);
            String other = GSON.toJson(o);
            eq = me.equals(other);
        }
        return eq;
    }
}
