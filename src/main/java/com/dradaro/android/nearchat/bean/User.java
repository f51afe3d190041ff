/*
 * User record with profile, contact and local avatar fields. Equality and hashCode use only nick.
 * compareTo ranks users by whether they have an avatar, and the two transient dates are skipped by
 * Java serialization and by Gson's default handling.
 */
package com.dradaro.android.nearchat.bean;

public class User implements Comparable<User> {

    public String nick;
    public String bio;
    public String email;
    public String avatar;
    public String md5Password;
    public String location;
    public Long   date;

    public String phone;
    public String facebook;
    public String twitter;
    public String whatsapp;
    public String line;
    public String kik;
    public String contactEmail;

    public transient long lastSyncDate;
    public transient long lastEditDate;

    public String avatarLocal;
    public String avatarLocalMedium;
    public String avatarLocalSmall;

    public User(String nick, String bio, String email, String avatar, String md5Password, Long date, String location) {
        this.nick = nick;
        this.bio = bio;
        this.email = email;
        this.avatar = avatar;
        this.md5Password = md5Password;
        this.date = date;
        this.location = location;
    }

    /**
     * Copies profile and contact fields only; the avatarLocal fields and the transient dates keep
     * their defaults in the copy.
     */
    public User(User u) {
        this.nick = u.nick;
        this.bio = u.bio;
        this.email = u.email;
        this.avatar = u.avatar;
        this.md5Password = u.md5Password;
        this.date = u.date;
        this.location = u.location;
        this.phone = u.phone;
        this.facebook = u.facebook;
        this.twitter = u.twitter;
        this.whatsapp = u.whatsapp;
        this.line = u.line;
        this.kik = u.kik;
        this.contactEmail = u.contactEmail;
    }

    public User(String nick, String md5password) {
        this.nick = nick;
        this.md5Password = md5password;
    }

    public User(String nick, String md5password, String email) {
        this.nick = nick;
        this.md5Password = md5password;
        this.email = email;
    }

    public User() {
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (this == obj) {
            result = true;
        } else if (obj instanceof User) {
            User user = (User) obj;
            // The other user's nick must be non-null, since equals is called on it.
            result = user.nick.equals(nick);
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        // A null nick hashes to 0, keeping hashCode usable for users built with the empty
        // constructor.
        return nick == null ? 0 : nick.hashCode();
    }

    @Override
    public int compareTo(User another) {
        int eq = 0;
        // A user with an avatar sorts before one without: a.avatar "x" and b.avatar null gives -1.
        // Two users with or without avatars compare as 0.
        if (avatar!=null && another.avatar==null) eq = -1;
        else if (another.avatar!=null && avatar==null) eq = 1;
        return eq;
    }
}
