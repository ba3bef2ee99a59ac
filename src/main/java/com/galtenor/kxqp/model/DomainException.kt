package com.galtenor.kxqp.model

/** Request body: the domain that failed and the stack trace of its failure. */
data class DomainException(var domain: String, var exception: String)
