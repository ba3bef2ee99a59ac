// Stand-in for the AnyThink/TopOn SDK (com.anythink.core.api): the hook through which the app gives the
// SDK its domains. The stand-in SDK never asks, as it loads nothing.
package com.anythink.core.api;

public interface IOsExHandler {
    String getCdnUrl();

    String getGdprUrl();

    ATOsDmEntity getOsDmEntity();
}
