package converter

/** Bodies of the auth (backup-domain) service: JSON both ways, as its models are Gson classes. */
object ProtoConverterFactory : BodyConverterFactory("application/json; charset=UTF-8")
