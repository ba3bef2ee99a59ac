package converter

/** Bodies as JSON (application/json) both ways. */
object JsonConverterFactory : BodyConverterFactory("application/json; charset=UTF-8")
