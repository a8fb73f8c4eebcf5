package com.yy.android.tools;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the YY udb sign-in SDK's toast helper (the YY sign-in service is not rebuilt).
 */
public class ShowMsg {
    public static void showMsg(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
