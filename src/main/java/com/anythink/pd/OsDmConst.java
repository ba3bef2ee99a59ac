/*
 * Keeps the host names, URLs and traffic type that OsExHandler hands to the core SDK. The fields
 * are static but not final, so any reassignment must happen before an OsExHandler is built to
 * reach its entity.
 */
package com.anythink.pd;

public class OsDmConst {

    public static String MAIN_DM = "api.primary-host.example";
    /**
     * cdn的domain
     */
    public static String CDN_URL = "https://se.cdn-config.example/v2/open/ns";
    public static String GDPR_URL = "https://img.primary-host.example/gdpr/PrivacyPolicySetting.html";

    public static String TK_DM = "tk.primary-host.example";
    public static String DA_DM = "da.primary-host.example";
    public static String BID_DM = "adx.primary-host.example";
    public static String RU_BP_DM = "api.backup-host.example";
    public static String SMART_WF_DM = "ssapi.primary-host.example";
    /**
     * Kept as a string because it fills a string slot of the entity constructor.
     */
    public static String TRAFFIC_TYPE = "6";
    /**
     * cdn下发tcp的domain
     */
    public static String CDN_TCP_DM = "tc.tcp-config.example";

}
