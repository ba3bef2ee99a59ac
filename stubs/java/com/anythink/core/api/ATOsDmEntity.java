// Stand-in for the AnyThink/TopOn SDK (com.anythink.core.api): ATOsDmEntity, the domain set handed to the SDK.
package com.anythink.core.api;

public class ATOsDmEntity {
    public ATOsDmEntity(String mainDomain, String tkDomain, String daDomain, String bidDomain, String backupDomain,
                        String smartWfDomain, String trafficType, String cdnTcpDomain) {}
}
