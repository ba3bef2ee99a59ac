/*
 * Declares the contract for an ad source. Callers give it an adapter, a placement, listeners and a
 * price callback through setters, and load, resume and destroy drive its lifecycle. AdListener
 * reports load, error and click events, and each callback passes back the handler that raised it.
 */
package ads;

import android.view.View;

import callback.ResultCallback;

import org.json.JSONObject;

import placement.AdPlacement;

import app.ads.base.AppAdapter;

import vast.model.AdConfig;

public interface AdHandler {

    AdConfig getAdConfig();

    void setRequest(AppAdapter adapter);

    void setPlacement(AdPlacement placement);

    void setAdListener(AdListener listener);

    JSONObject getAdData();

    void setPriceCallback(ResultCallback<Double> callback);

    void addImpressionListener(ImpressionListener listener);

    void load();

    void resume();

    void destroy();

    interface AdListener {

        /**
         * Only the load callback carries a View; the error and click callbacks pass just the
         * handler.
         */
        void onAdLoaded(AdHandler handler, View adView);

        void onAdError(AdHandler handler);

        void onAdClicked(AdHandler handler);

    }

    interface ImpressionListener {

        void onImpression();

    }

}
