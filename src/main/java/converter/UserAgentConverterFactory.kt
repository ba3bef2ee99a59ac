package converter

/** Bodies of the campaign and upload services: JSON both ways. */
object UserAgentConverterFactory : BodyConverterFactory("application/json; charset=UTF-8")
