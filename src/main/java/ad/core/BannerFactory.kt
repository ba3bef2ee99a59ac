package ad.core

/** A network whose ads fill banners (the kind AdFactoryRegistry.bannerFactories caches). */
interface BannerFactory
