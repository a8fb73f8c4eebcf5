package com.dallevex.sylavio.activity.login;

/**
 * The login screen that every login gate opens (CommonUtils.gotoLogin): the YY account login.
 */
public class LoginActivity extends LoginYYActivity {
}
