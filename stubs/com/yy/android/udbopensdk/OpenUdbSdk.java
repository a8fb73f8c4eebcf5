package com.yy.android.udbopensdk;

import android.os.Handler;
import android.os.Looper;

import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.callback.OnResultListener;
import com.yy.android.udbopensdk.entity.AccountData;
import com.yy.android.udbopensdk.entity.JumpCode;
import com.yy.android.udbopensdk.entity.LoginAck2;
import com.yy.android.udbopensdk.entity.Register4PhoneAck;
import com.yy.android.udbopensdk.entity.SendSmsCode4RegAck;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the YY udb sign-in SDK (the YY account service is not rebuilt). It signs nobody in
 * to the app: it hands back what the SDK would, the YY ids of the account and a service ticket,
 * and the app then logs in at its own backend with them. The account name and password are taken
 * on trust (there is no YY server to check them); an all-digit account is its own YY number.
 * A ticket is issued only for an account signed in or registered here; its bytes are the UTF-8
 * text "udb:{yyuid}:{appId}". Results are delivered on the main thread.
 */
public enum OpenUdbSdk {
    INSTANCE;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Accounts signed in or registered here, by account name, the latest last. */
    private final Map<String, Long> accounts = new LinkedHashMap<String, Long>();

    public void LoginWithPassword(String account, String password, String[] appIds, String[] extra,
                                  Object option, OnResultListener listener) {
        LoginAck2 ack = new LoginAck2();
        if (isEmpty(account) || isEmpty(password)) {
            ack.resCode = 3;
            ack.reason = "账号或密码错误";
        } else {
            long yyuid = yyuidOf(account);
            synchronized (accounts) {
                accounts.remove(account);
                accounts.put(account, yyuid);
            }
            ack.resCode = 0;
            ack.reason = "success";
            ack.yyuid = yyuid;
            ack.loginData = new LoginAck2.LoginDataAck();
            ack.loginData.yyid = yyuid;
            ack.loginData.passport = account;
            ack.loginData.accessToken = new String(ticketBytes(yyuid, appIds != null && appIds.length > 0 ? appIds[0] : ""),
                    Charset.forName("ISO-8859-1"));
        }
        deliver(listener, ack);
    }

    public void LoginWithPassword(String account, String password, String picId, String picCode, String[] appIds,
                                  String[] extra, Object option, OnResultListener listener) {
        LoginWithPassword(account, password, appIds, extra, option, listener);
    }

    public JumpCode ExchangeTicketByte(long yyuid, String appId) {
        synchronized (accounts) {
            if (!accounts.containsValue(yyuid)) {
                return null;
            }
        }
        return new JumpCode(ticketBytes(yyuid, appId));
    }

    public List<AccountData> getSelfLoginList() {
        List<AccountData> list = new ArrayList<AccountData>();
        synchronized (accounts) {
            for (String name : accounts.keySet()) {
                AccountData data = new AccountData();
                data.accountName = name;
                list.add(0, data);
            }
        }
        return list;
    }

    /** This stand-in never asks for a picture code, so there is none to refresh. */
    public void refreshIdentifyCode(final OnResultListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFail("no picture code was requested");
            }
        });
    }

    public void registerGetSMSCode(String phone, OnResultListener listener) {
        SendSmsCode4RegAck ack = new SendSmsCode4RegAck();
        synchronized (accounts) {
            ack.resCode = accounts.containsKey(phone) ? 14 : 0;
        }
        ack.reason = ack.resCode == 14 ? "该手机号已注册" : "success";
        deliver(listener, ack);
    }

    public void registerByPhone(String phone, String password, String smsCode, Object option,
                                OnResultListener listener) {
        Register4PhoneAck ack = new Register4PhoneAck();
        if (isEmpty(smsCode)) {
            ack.resCode = 11;
            ack.reason = "验证码错误";
        } else {
            synchronized (accounts) {
                if (accounts.containsKey(phone)) {
                    ack.resCode = 7;
                    ack.reason = "该手机号已注册";
                } else {
                    long yyuid = yyuidOf(phone);
                    accounts.put(phone, yyuid);
                    ack.resCode = 0;
                    ack.reason = "success";
                    ack.yyuid = yyuid;
                    ack.yyid = yyuid;
                    ack.passport = phone;
                }
            }
        }
        deliver(listener, ack);
    }

    private void deliver(final OnResultListener listener, final IUdbResult result) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(result);
            }
        });
    }

    private static byte[] ticketBytes(long yyuid, String appId) {
        return ("udb:" + yyuid + ":" + appId).getBytes(UTF8);
    }

    private static long yyuidOf(String account) {
        if (account.matches("\\d{1,18}")) {
            return Long.parseLong(account);
        }
        return UUID.nameUUIDFromBytes(account.getBytes(UTF8)).getMostSignificantBits() & 0xFFFFFFFFFFFL;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
