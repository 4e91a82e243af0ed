/*
 * Pairs a country code with its display label; the class is private, so only this file can use it.
 */
package br.com.zalranix.app.radio

private data class RadioCountry(
    val code: String,
    val label: String
)
