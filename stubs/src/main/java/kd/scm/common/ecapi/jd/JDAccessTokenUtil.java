/*
 * Plain stand-in of the JD sign-in service (kd.scm.common): answers from the setting "jdAccounts" (account to
 * password). A known account with its password gets a refresh token valid for a year; anything else a failure.
 */
package kd.scm.common.ecapi.jd;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.TimeServiceHelper;
import standin.Store;

public class JDAccessTokenUtil {
    private static final Map<String, String> CACHE = new HashMap<>();

    public static synchronized void clearCache() {
        CACHE.clear();
    }

    public static synchronized String getJDTokenJSON(String userName, String password, String tenantId, String clientId, String secret) {
        String cached = CACHE.get(userName);
        if (cached != null) {
            return cached;
        }
        Object accounts = Store.setting("jdAccounts", new JSONObject());
        JSONObject answer = new JSONObject();
        if (password == null || !password.equals(((Map<?, ?>) accounts).get(userName))) {
            answer.put("success", "false");
            answer.put("resultMessage", "JD sign-in failed for account " + userName);
            return answer.toJSONString();
        }
        JSONObject result = new JSONObject();
        result.put("refresh_token", UUID.randomUUID().toString());
        result.put("refresh_token_expires", String.valueOf(TimeServiceHelper.now().getTime() + 365L * 24 * 3600 * 1000));
        answer.put("success", "true");
        answer.put("result", result);
        CACHE.put(userName, answer.toJSONString());
        return CACHE.get(userName);
    }
}
