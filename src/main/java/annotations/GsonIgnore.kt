package annotations

/** A field JsonUtil's adapter Gson leaves out when writing JSON. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class GsonIgnore
