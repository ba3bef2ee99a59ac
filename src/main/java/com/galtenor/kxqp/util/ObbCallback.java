/*
 * Adapts a single-argument callback for progress. invoke casts its argument to Long and passes it,
 * together with the listener, map entry, OBB info and length captured at construction, to
 * ObbUtilHelper.handleProgress, returning that result.
 */
package com.galtenor.kxqp.util;

import ae.Callback2;

import com.galtenor.kxqp.model.ObbInfo;

import java.util.Map;

public final class ObbCallback implements Callback2 {
    public final ObbUtil.ObbProgressListener callback;
    public final Map.Entry entry;
    public final ObbInfo obbInfo;
    public final long length;

    public ObbCallback(ObbUtil.ObbProgressListener callback, Map.Entry entry, ObbInfo obbInfo, long length) {

        this.callback = callback;
        this.entry = entry;
        this.obbInfo = obbInfo;
        this.length = length;

    }

    @Override
    public final Object invoke(Object progress) {

        return ObbUtilHelper.handleProgress(callback, entry, obbInfo, length, (Long) progress);

    }

}
