/*
 * Builds every backend address by appending an endpoint name to the static BASE. setBase replaces
 * BASE for all later calls.
 */
package com.rennevex.knxaem.tools;

import android.content.Context;
import android.net.Uri;

/**
 * Kiosk backend endpoints, built on BASE.
 */
public class Urls {
    public static String BASE = "http://server.example/";

    public static void setBase(String base) {
        // Makes sure BASE has exactly the one trailing slash the endpoint names rely on: "…/api"
        // becomes "…/api/", and "…/api/" is kept as given.
        BASE = base.endsWith("/") ? base : base + "/";
    }

    public static String getQRcode(Context context) {
        return BASE + "getQRcode";
    }

    public static String bind_userid(Context context) {
        return BASE + "bind_userid";
    }

    public static String updateVersion(Context context) {
        return BASE + "updateVersion";
    }

    public static String sn_belt(Context context) {
        return BASE + "sn_belt";
    }

    public static String uploadBinFile(Context context, String member) {
        // Uri.encode escapes the member value, so characters such as spaces or & stay inside the
        // single query parameter.
        return BASE + "uploadBinFile?member=" + Uri.encode(member);
    }
}
