package app.exception

import java.io.IOException

/**
 * Thrown by DomainInterceptor when every fallback for a request (backup domain, CDN, direct IP)
 * has failed; [domain] is the last host tried. An IOException, so OkHttp passes it to the caller.
 */
class SwitchException(cause: IOException, val domain: String) :
    IOException("All hosts failed, last: $domain", cause)
