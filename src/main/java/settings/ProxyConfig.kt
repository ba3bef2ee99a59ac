/*
 * Holds a built-in JSON string listing hosts with an optional cdn, an optional ip and a
 * certificate_host each.
 */
package settings

object ProxyConfig {
    /**
     * Some entries have no ip or no cdn, so whatever reads this JSON must treat those keys as
     * optional.
     */
    val config = """
        {
            "version": 1,
            "default": [
                {
                    "host": "api.service.example",
                    "cdn": "cdn1.service.example",
                    "ip": "203.0.113.10",
                    "certificate_host" : "api.cert-host.example"
                },
                {
                    "host": "log.service.example",
                    "ip": "203.0.113.20",
                    "certificate_host" : "log.cert-host.example"
                },
                {
                    "host": "ad.service.example",
                    "cdn": "cdn2.service.example",
                    "certificate_host" : "api.other-host.example"
                },
                {
                    "host": "statis.service.example",
                    "ip": "203.0.113.10",
                    "certificate_host" : "api.cert-host.example"
                }
            ]
        }
    """
            .replace("\\s+".toRegex(), "")
}
