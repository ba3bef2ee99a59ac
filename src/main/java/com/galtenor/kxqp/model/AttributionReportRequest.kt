package com.galtenor.kxqp.model

class AttributionReportRequest
