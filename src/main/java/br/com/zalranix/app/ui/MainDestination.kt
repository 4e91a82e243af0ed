/*
 * Lists the app's main screens, one tab each in ProfessionalShell.
 */
package br.com.zalranix.app.ui

internal enum class MainDestination { HOME, LIVE, MOVIES, SERIES, RADIO, DOWNLOADS }
