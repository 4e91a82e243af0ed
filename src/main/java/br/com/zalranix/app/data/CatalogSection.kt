/*
 * Fixed set of three catalog sections: LIVE, MOVIES and SERIES.
 */
package br.com.zalranix.app.data

enum class CatalogSection {
    LIVE,
    MOVIES,
    SERIES
}
