package annotations

/** A field JsonUtil's adapter Gson leaves out when reading JSON. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class GsonSkip
