/*
 * Groups one lazily built holder per ad factory kind: one for SDK factories, one for banner
 * factories and three for loader factories. Each holder is a FactoryHolder subclass, and the
 * subclasses differ only in the value their cacheLimit override returns, where they have one. Each
 * property creates its holder on first access through Kotlin's synchronized lazy, so later reads
 * return that same instance.
 */
package ad.reward

import ad.core.BannerFactory
import ad.core.LoaderFactory
import ad.core.SdkFactory

/**
 * 广告工厂注册表
 *
 * 职责：
 * - 按类型懒加载各广告工厂持有者
 */
object AdFactoryRegistry {

    /**
     * Banner 工厂持有者
     */
    class BannerFactoryHolder : FactoryHolder<BannerFactory>()

    /**
     * 广告 Loader 工厂持有者
     */
    class LoaderFactoryHolder : FactoryHolder<LoaderFactory>()

    /**
     * 广告 Loader 工厂持有者
     */
    class LoaderFactoryHolderSecond : FactoryHolder<LoaderFactory>(){
        /**
         * The second and third loader holders both return 99 here. The plain LoaderFactoryHolder
         * keeps whatever FactoryHolder gives by default.
         */
        override fun cacheLimit(): Int = 99
    }

    /**
     * 广告 Loader 工厂持有者
     */
    class LoaderFactoryHolderThird : FactoryHolder<LoaderFactory>(){
        override fun cacheLimit(): Int = 99
    }

    /**
     * 广告 SDK 工厂持有者
     */
    class SdkFactoryHolder : FactoryHolder<SdkFactory>(){
        /**
         * The SDK holder returns 3, far below the 99 of the second and third loader holders.
         */
        override fun cacheLimit(): Int = 3
    }
    /**
     * 广告 SDK 工厂
     */
    val sdkFactories: FactoryHolder<SdkFactory> by lazy {
        SdkFactoryHolder()
    }

    val bannerFactories: FactoryHolder<BannerFactory> by lazy { 
        BannerFactoryHolder()
    }

    /**
     * 广告 Loader 工厂
     */
    val loaderFactories: FactoryHolder<LoaderFactory> by lazy {
        LoaderFactoryHolder()
    }

    /**
     * This holder is separate from loaderFactories, so the two never share an instance, even
     * though both hold LoaderFactory.
     */
    val secondLoaderFactories: FactoryHolder<LoaderFactory> by lazy {
        LoaderFactoryHolderSecond()
    }

    private val loaderThirdFactories: FactoryHolder<LoaderFactory> by lazy {
        LoaderFactoryHolderThird()
    }
}
