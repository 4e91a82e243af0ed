/*
 * One subscription list of the account, as the access and list selection replies give it.
 */
package br.com.zalranix.app.data

data class SubscriptionListDto(
    val id: Long,
    val name: String,
    val position: Int,
    val active: Boolean = false,
)
