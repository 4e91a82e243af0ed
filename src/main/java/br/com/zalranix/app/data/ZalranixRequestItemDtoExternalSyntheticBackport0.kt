/*
 * Declares an empty internal class with no members, visible only inside its module.
 */
package br.com.zalranix.app.data

internal class ZalranixRequestItemDtoExternalSyntheticBackport0
