package com.dradaro.android.nearchat.bean;

import java.util.ArrayList;

/**
 * Names a list of users as its own type, with ArrayList's behavior unchanged.
 */
public class UserList extends ArrayList<User> {

}
