/*
 * A click handler that opens ProfileActivity for a user, passing the nick and the small picture
 * URL as the "nick" and "avatar" extras.
 */
package com.dradaro.android.nearchat.utils;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dradaro.android.nearchat.ProfileActivity;

public class OpenProfileListener implements View.OnClickListener{

    private Context context = null;
    /**
     * These fields are public, so an existing listener can be pointed at another user after
     * construction.
     */
    public String nick = null;
    public String smallPictureURL = null;

    public OpenProfileListener( Context context ){
        this.context = context;
    }
    public OpenProfileListener( Context context, String nick ){
        this.context = context;
        this.nick = nick;
    }
    public OpenProfileListener( Context context, String nick, String smallPictureURL ){
        this.context = context;
        this.nick = nick;
        this.smallPictureURL = smallPictureURL;
    }
    @Override
    public void onClick(View v) {
        // With no nick the click is ignored. A null smallPictureURL is still passed as the avatar
        // extra.
        if( nick != null ){
            Intent i = new Intent( context, ProfileActivity.class);
            i.putExtra("nick", nick);
            i.putExtra("avatar", smallPictureURL);
            context.startActivity(i);
        }
    }       
    
}
