/*
 * Pairs a country code with its display label.
 */
package br.com.zalranix.app.radio

internal data class RadioCountry(
    val code: String,
    val label: String
)
