package com.galtenor.kxqp.model

class CampaignStrategyResponseItem
