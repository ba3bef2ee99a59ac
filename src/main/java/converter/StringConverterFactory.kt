package converter

/** Bodies go out as their string form (text/plain); String answers stay raw, others are read as JSON. */
object StringConverterFactory : BodyConverterFactory("text/plain; charset=UTF-8")
