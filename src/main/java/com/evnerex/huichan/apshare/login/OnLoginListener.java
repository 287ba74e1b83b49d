package com.evnerex.huichan.apshare.login;

import java.util.HashMap;

/**
 * Login and registration callbacks; each reports its outcome as a boolean.
 */
public interface OnLoginListener {

    boolean onLogin(String account, HashMap<String, Object> data);

    boolean onRegister(UserInfo info);
}
