/*
 * Each public call posts its form fields to the udb path named by the action on a new thread,
 * parses the JSON reply through a Reader, and posts either the parsed acknowledgement or a failure
 * text to the listener on the main looper. A successful login or phone registration moves the
 * account name to the end of an insertion-ordered map and stores its ticket under the yyuid.
 * getSelfLoginList returns the names newest first, and ExchangeTicketByte returns the stored
 * ticket's UTF-8 bytes; both read under the accounts lock. A non-2xx status fails with "HTTP "
 * plus the code, and a missing reply field throws inside the reader and fails with the exception
 * message.
 */
package com.yy.android.udbopensdk;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sylavio.util.network.HttpClientHolder;
import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.callback.OnResultListener;
import com.yy.android.udbopensdk.entity.AccountData;
import com.yy.android.udbopensdk.entity.JumpCode;
import com.yy.android.udbopensdk.entity.LoginAck2;
import com.yy.android.udbopensdk.entity.Register4PhoneAck;
import com.yy.android.udbopensdk.entity.SendSmsCode4RegAck;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the YY udb sign-in SDK (the YY account service is not rebuilt). It signs nobody in
 * to the app: it checks the account with the YY sign-in service (the stand-in backend's /udb/
 * requests, reached through the app's HTTP client) and hands back what the SDK would, the YY ids
 * of the account and a service ticket; the app then logs in at its own backend with them.
 * Requests run on a thread of their own; results are delivered on the main thread.
 */
public enum OpenUdbSdk {
    INSTANCE;

    private static final String SERVICE = "https://udb.yy.com/udb/";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Accounts signed in here, by account name, the latest last. */
    private final Map<String, Long> accounts = new LinkedHashMap<String, Long>();
    /** The service ticket the sign-in service issued, by yyuid. */
    private final Map<Long, String> tickets = new HashMap<Long, String>();

    public void LoginWithPassword(final String account, final String password, String[] appIds, String[] extra,
                                  Object option, final OnResultListener listener) {
        final String appId = appIds != null && appIds.length > 0 ? appIds[0] : "";
        call(listener, "login", new Reader() {
            @Override
            public IUdbResult read(JsonObject reply) {
                LoginAck2 ack = new LoginAck2();
                ack.resCode = reply.get("resCode").getAsInt();
                ack.reason = reply.get("reason").getAsString();
                if (ack.resCode == 0) {
                    ack.yyuid = reply.get("yyuid").getAsLong();
                    ack.loginData = new LoginAck2.LoginDataAck();
                    ack.loginData.yyid = reply.get("yyid").getAsLong();
                    ack.loginData.passport = reply.get("passport").getAsString();
                    ack.loginData.accessToken = reply.get("ticket").getAsString();
                    signedIn(account, ack.yyuid, ack.loginData.accessToken);
                }
                return ack;
            }
        }, "account", account, "password", password, "appId", appId);
    }

    public void LoginWithPassword(String account, String password, String picId, String picCode, String[] appIds,
                                  String[] extra, Object option, OnResultListener listener) {
        LoginWithPassword(account, password, appIds, extra, option, listener);
    }

    /**
     * The service ticket of an account signed in or registered here, or null.
     */
    public JumpCode ExchangeTicketByte(long yyuid, String appId) {
        synchronized (accounts) {
            String ticket = tickets.get(yyuid);
            return ticket == null ? null : new JumpCode(ticket.getBytes(UTF8));
        }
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

    /** The sign-in service never asks this app for a picture code, so there is none to refresh. */
    public void refreshIdentifyCode(final OnResultListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFail("no picture code was requested");
            }
        });
    }

    public void registerGetSMSCode(String phone, OnResultListener listener) {
        call(listener, "sms", new Reader() {
            @Override
            public IUdbResult read(JsonObject reply) {
                SendSmsCode4RegAck ack = new SendSmsCode4RegAck();
                ack.resCode = reply.get("resCode").getAsInt();
                ack.reason = reply.get("reason").getAsString();
                return ack;
            }
        }, "phone", phone);
    }

    public void registerByPhone(final String phone, String password, String smsCode, Object option,
                                OnResultListener listener) {
        call(listener, "register", new Reader() {
            @Override
            public IUdbResult read(JsonObject reply) {
                Register4PhoneAck ack = new Register4PhoneAck();
                ack.resCode = reply.get("resCode").getAsInt();
                ack.reason = reply.get("reason").getAsString();
                if (ack.resCode == 0) {
                    ack.yyuid = reply.get("yyuid").getAsLong();
                    ack.yyid = reply.get("yyid").getAsLong();
                    ack.passport = reply.get("passport").getAsString();
                    signedIn(phone, ack.yyuid, reply.get("ticket").getAsString());
                }
                return ack;
            }
        }, "phone", phone, "password", password, "smsCode", smsCode == null ? "" : smsCode);
    }

    private void signedIn(String account, long yyuid, String ticket) {
        synchronized (accounts) {
            accounts.remove(account);
            accounts.put(account, yyuid);
            tickets.put(yyuid, ticket);
        }
    }

    private interface Reader {
        IUdbResult read(JsonObject reply);
    }

    private void call(final OnResultListener listener, final String action, final Reader reader, final String... form) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IUdbResult result = null;
                String failure = null;
                try {
                    FormBody.Builder body = new FormBody.Builder();
                    for (int i = 0; i < form.length; i += 2) {
                        body.add(form[i], form[i + 1] == null ? "" : form[i + 1]);
                    }
                    Response response = HttpClientHolder.client.newCall(
                            new Request.Builder().url(SERVICE + action).post(body.build()).build()).execute();
                    try {
                        if (response.isSuccessful()) {
                            result = reader.read(new JsonParser().parse(response.body().string()).getAsJsonObject());
                        } else {
                            failure = "HTTP " + response.code();
                        }
                    } finally {
                        response.close();
                    }
                } catch (Exception e) {
                    failure = String.valueOf(e.getMessage());
                }
                final IUdbResult delivered = result;
                final String reason = failure;
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (delivered != null) {
                                listener.onResult(delivered);
                            } else {
                                listener.onFail(reason);
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
