/*
 * Gson parses the fuel service's column and price lists into these classes; findFuelById returns
 * the first price whose id matches, or null.
 */
package ru.bratanor.park47.data.remote.models_fuels

class ColumnInfoBenzuber(
    val columnId: Int,
    val columnNumber: Int,
    val columnLocked: Boolean,
    val postpay: Boolean,
    val products: List<ColumnProductBenzuber>
)

class ColumnProductBenzuber(val productId: String, val productName: String, val productPrice: Double)

class FuelPriceFuelUp(val id: String, val price: String)

fun List<FuelPriceFuelUp>.findFuelById(id: String) = find { it.id == id }
