package com.dradaro.android.nearchat.bean;

import java.util.HashMap;

/**
 * Names a map from string keys to users, with HashMap's behavior unchanged.
 */
public class UserMap extends HashMap<String, User> {
}
