/*
 * Serves the OsDmConst values to the core SDK through IOsExHandler.
 */
package com.anythink.pd;

import com.anythink.core.api.ATOsDmEntity;
import com.anythink.core.api.IOsExHandler;

public class OsExHandler implements IOsExHandler {
    private final ATOsDmEntity osDmEntity;

    public OsExHandler() {
        // Built once per handler, so later OsDmConst reassignments skip the entity, while
        // getCdnUrl and getGdprUrl read the fields on each call.
        osDmEntity = new ATOsDmEntity(OsDmConst.MAIN_DM, OsDmConst.TK_DM, OsDmConst.DA_DM, OsDmConst.BID_DM, OsDmConst.RU_BP_DM, OsDmConst.SMART_WF_DM, OsDmConst.TRAFFIC_TYPE, OsDmConst.CDN_TCP_DM);
    }

    @Override
    public String getCdnUrl() {
        return OsDmConst.CDN_URL;
    }

    @Override
    public String getGdprUrl() {
        return OsDmConst.GDPR_URL;
    }

    @Override
    public ATOsDmEntity getOsDmEntity() {
        return osDmEntity;
    }
}
