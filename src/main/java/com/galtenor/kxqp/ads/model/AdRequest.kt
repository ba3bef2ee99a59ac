package com.galtenor.kxqp.ads.model

/** One ad request of a network: the place (position) it is for. */
class AdRequest private constructor(val position: Int) {
    class Builder {
        private var position = 0
        fun setPosition(position: Int) = apply { this.position = position }
        fun build() = AdRequest(position)
    }
}
