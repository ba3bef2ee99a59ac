/*
 * Supplies the spName ip_cdn_dns_config as a single SpKey instance.
 */
package app.spconfig

object IpCdnDnsConfigKey : SpKey(
    spName = "ip_cdn_dns_config"
)
