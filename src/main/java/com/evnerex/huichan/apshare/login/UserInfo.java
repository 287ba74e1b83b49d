package com.evnerex.huichan.apshare.login;

/**
 * The user a third-party sign-in registers (OnLoginListener.onRegister); no code fills it.
 */
public class UserInfo {
}
