/*
 * Reads a service description from a JSON object: top-level cost, balance, bonus, karma and
 * message values, plus an optional nested sms object.
 */
package ru.zendavex.data;

import org.json.JSONObject;

public class ServiceInfo {
    public String service;
    public int cost;
    public int approve;
    public String message;
    public int balance;
    public int bonus;
    public int karma;
    public String smsPhone;
    public String smsMessage;
    public String smsCost;
    public String smsDesc;

    public ServiceInfo(JSONObject json) {
        service = "";
        cost = 0;
        approve = -1;
        message = "";
        balance = 0;
        bonus = 0;
        karma = 0;
        smsPhone = "";
        smsMessage = "";
        smsCost = "";
        smsDesc = "";

        // The opt calls without fallbacks return "" or 0 for missing keys, so they override the
        // defaults above. For example, approve ends up 0, not -1, when the key is absent.
        this.service = json.optString("serv");
        this.cost = json.optInt("cost");
        this.approve = json.optInt("approve");
        this.message = json.optString("msg");
        this.balance = json.optInt("balance");
        this.bonus = json.optInt("bonus");
        this.karma = json.optInt("karma");

        JSONObject sms = json.optJSONObject("sms");
        // Without an sms object, the four sms fields stay empty strings.
        if (sms != null) {
            this.smsPhone = sms.optString("phone");
            this.smsMessage = sms.optString("msg");
            this.smsCost = sms.optString("cost");
            this.smsDesc = sms.optString("desc");
        }
    }
}
