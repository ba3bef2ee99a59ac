package app.billing.sku

/**
 * Only DEFAULT skus can be returned by ProductCatalog.productIdFor.
 */
enum class DefaultType {
    DEFAULT, // default product id
    OTHER,
}
