package vast.model

/** A loaded native (icon) ad, handed to NativeAdListener.onNativeLoaded; no native network fills here. */
class NativeAdInfo(val source: Any?)
