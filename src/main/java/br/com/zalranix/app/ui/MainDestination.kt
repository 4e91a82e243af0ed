/*
 * Lists the app's main screens; only this file can use it.
 */
package br.com.zalranix.app.ui

private enum class MainDestination { HOME, LIVE, MOVIES, SERIES, RADIO, DOWNLOADS }
