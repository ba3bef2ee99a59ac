package com.galtenor.kxqp.util

import android.content.Context
import android.graphics.Paint
import android.view.View
import android.widget.TextView
import app.billing.sku.ProductInfo
import java.text.NumberFormat
import java.util.Currency

/** The quarter and year offers' struck-through price at the monthly rate, and what they save on it. */
object PriceDisplayUtil {
    /** The saving labels stay hidden until prices are known. */
    fun initDiscounts(context: Context, quarterDiscount: TextView, annualDiscount: TextView) {
        quarterDiscount.visibility = View.GONE
        annualDiscount.visibility = View.GONE
    }

    fun showPrices(
        context: Context, month: ProductInfo?, quarter: ProductInfo?, annual: ProductInfo?,
        quarterOrigin: TextView, quarterPerMonth: TextView?, quarterDiscount: TextView,
        annualOrigin: TextView, annualPerMonth: TextView?, annualDiscount: TextView
    ) {
        showPrice(month, quarter, 3, quarterOrigin, quarterPerMonth, quarterDiscount)
        showPrice(month, annual, 12, annualOrigin, annualPerMonth, annualDiscount)
    }

    private fun showPrice(month: ProductInfo?, product: ProductInfo?, months: Int, origin: TextView, perMonth: TextView?, discount: TextView) {
        if (month == null || product == null || month.priceCurrencyCode != product.priceCurrencyCode) return
        val format = NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance(product.priceCurrencyCode) }
        perMonth?.text = format.format(product.priceAmountMicros / months / 1e6)
        val full = month.priceAmountMicros * months
        if (full <= product.priceAmountMicros) return
        origin.text = format.format(full / 1e6)
        origin.paintFlags = origin.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        discount.text = "-${(full - product.priceAmountMicros) * 100 / full}%"
        discount.visibility = View.VISIBLE
    }
}
