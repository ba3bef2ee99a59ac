package ad.event

import ad.track.PlaceAdRequest

/** The steps of one ad request, in the order a place passes them: chance, frequency, request, load, show. */
enum class AdEventType : PlaceAdRequest {
    SHOW_CHANCE, FREQUENCY_CHECK, FREQUENCY_SUCCESS, CONFIG_LEGAL, START_REQUEST, AD_LOADED, BIDDING_SUCCESS,
    START_SHOW, SHOW_SUCCESS, CLICK, AD_PAID, AD_CLOSE
}
