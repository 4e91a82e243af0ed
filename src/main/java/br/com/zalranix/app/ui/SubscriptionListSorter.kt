/*
 * Orders subscription lists by ascending position through compareValues.
 */
package br.com.zalranix.app.ui

import br.com.zalranix.app.data.SubscriptionListDto

internal class SubscriptionListSorter : Comparator<SubscriptionListDto> {
    override fun compare(
        a: SubscriptionListDto,
        b: SubscriptionListDto,
    ): Int = compareValues(a.position, b.position)
}
