/*
 * Keeps unsent chat messages as one process-wide list, persisted as JSON under a SharedPreferences
 * key. getOutBox lazily loads the shared instance. Lookups, removals and failure flags work on
 * that instance, and saveOutBox then writes it back. getOutBoxRoom instead reads the stored JSON
 * afresh and returns a filtered copy. Changes to the list returned by getOutBox stay in memory
 * until saveOutBox or setOutBox runs.
 */
package com.dradaro.android.nearchat.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dradaro.android.nearchat.bean.ChatMessage;
import com.google.gson.Gson;

import java.util.ArrayList;

public class OutBox extends ArrayList<ChatMessage> {
    
    public static String PREF_OUTBOX = "prefOutbox";
    
    /**
     * Loaded once per process and then reused; null means it has not been read yet.
     */
    private static OutBox outbox = null;
    private static Gson gson = new Gson();
    
    public static OutBox getOutBox( Context context ){
        Log.i("OUTBOX","getOutBox()");
        if( outbox==null ){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String s = prefs.getString(PREF_OUTBOX, null);
            if( s ==null ){
                outbox = new OutBox();
            }else{
                outbox = gson.fromJson( s, OutBox.class );
            }
        }
        return outbox;
    }
    /**
     * Ignores the cached list, so it reflects only what was last saved. Messages whose roomId is
     * null are never included.
     */
    public static OutBox getOutBoxRoom( Context context, String roomId ){
        Log.i("OUTBOX","getOutBoxRoom()");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String s = prefs.getString(PREF_OUTBOX, null);
        OutBox outbox;
        if( s ==null ){
            outbox = new OutBox();
        }else{
            outbox = gson.fromJson( s, OutBox.class );
        }
        
        OutBox filteredOutbox = new OutBox();
        for( ChatMessage cm : outbox ){
            if( cm.roomId != null && cm.roomId.equals( roomId ) ){
                filteredOutbox.add(cm);
            }            
        }
        
        return filteredOutbox;
    }
    
    public static ChatMessage getChatMessage( Context context, ChatMessage chatMessage ){
        Log.i("OUTBOX","getChatMessage(context, chatMessage)");
        // getOutBox fills the static field as a side effect, so its return value is not needed
        // here.
        if( outbox==null ) getOutBox(context);
        for( ChatMessage cm : outbox ){
            // Matching depends on ChatMessage.equals. The returned object is the cached instance
            // itself, so edits to it change the outbox.
            if( cm.equals(chatMessage) ){
                return cm;
            }
        }
        return null;
    }
    public static ChatMessage getChatMessage( Context context, String nick, String message ){
        Log.i("OUTBOX","getChatMessage(context,nick,message)");
        // Builds a probe with only nick and message set, for the equals lookup.
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.nick = nick;
        chatMessage.message = message;
        return getChatMessage( context, chatMessage );
    }
    
    public static void setOutBox( Context context, OutBox o ){
        Log.i("OUTBOX","setOutBox()");
        outbox = o;
        saveOutBox(context);
    }
    
    /**
     * Saves the outbox variable to the user preferences
     * @param context
     */
    public static void saveOutBox( Context context ){
        Log.i("OUTBOX","saveOutBox()");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String s = gson.toJson( outbox );
        // commit writes synchronously before returning.
        prefs.edit().putString( PREF_OUTBOX, s ).commit();
    }
    
    public static void removeChatMessage( Context context, ChatMessage cm ){
        Log.i("OUTBOX","removeChatMessage()");
        if( outbox==null ) getOutBox(context);
        if( outbox != null && !outbox.isEmpty() ){
            // Each remove drops only the first equal element, so these three calls delete up to
            // three matching entries.
            outbox.remove( cm );
            outbox.remove( cm );
            outbox.remove( cm );
        }
        saveOutBox(context);
    }

    public static void failFlagChatMessage( Context context, ChatMessage message ){
        Log.i("OUTBOX","failFlagChatMessage()");
        ChatMessage cm = getChatMessage( context, message );
        if( cm != null ){
            // Changes the cached entry in place, then persists the whole list. Nothing is saved
            // when no entry matches.
            cm.errorWhileSending = true;
            saveOutBox(context);
        }
    }

}
