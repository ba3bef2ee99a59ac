package converter

/** Bodies of the HTTPS API service: JSON both ways. */
object HttpsConverterFactory : BodyConverterFactory("application/json; charset=UTF-8")
