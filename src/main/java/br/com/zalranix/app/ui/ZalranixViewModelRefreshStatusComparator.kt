/*
 * Sorts subscription lists by position, in ascending order.
 */
package br.com.zalranix.app.ui

import br.com.zalranix.app.data.SubscriptionListDto

private fun comparator(): Comparator<SubscriptionListDto> {
    return Comparator { first, second -> compareValues(first.position, second.position) }
}
