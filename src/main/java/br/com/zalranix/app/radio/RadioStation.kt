/*
 * Holds one radio station; only id, name and streamUrl must be given, and the rest default to
 * empty text or a bitrate of zero.
 */
package br.com.zalranix.app.radio

data class RadioStation(
    val id: String,
    val name: String,
    val streamUrl: String,
    val faviconUrl: String = "",
    val state: String = "",
    val tags: String = "",
    val codec: String = "",
    val bitrate: Int = 0
)
