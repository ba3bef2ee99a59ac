package converter

/** Scalars (String, numbers, booleans) as plain text both ways; structured answers are read as JSON. */
object ScalarConverterFactory : BodyConverterFactory("text/plain; charset=UTF-8")
