/*
 * Keeps a list of offline video downloads as JSON in shared preferences, runs each file transfer
 * on a two-thread pool, and stores an expiry time for offline playback rights. enqueue looks for
 * an existing non-failed record with the same URL hash. If there is none, it checks free space,
 * saves a new record and hands the transfer to the pool. transfer then rewrites that record as
 * progress changes until it ends COMPLETE or FAILED. Every read-modify-write of the stored list
 * runs under synchronized(this), and delete stops a running transfer through the cancelled set,
 * which the transfer loop checks between reads.
 */
package br.com.zalranix.app.data

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class OfflineDownloads(private val context: Context) {
    /**
     * The "items" key holds the whole download list as one JSON array, while the entitlement
     * expiry is kept in a separate preference file.
     */
    private val prefs = context.getSharedPreferences("zalranix_offline_downloads", Context.MODE_PRIVATE)
    private val entitlementPrefs = context.getSharedPreferences("zalranix_offline_entitlement", Context.MODE_PRIVATE)

    private val gson = Gson()
    private val listType = object : TypeToken<List<OfflineDownloadItem>>() {}.type
    /**
     * Two workers means at most two transfers run at once, and later enqueues wait in the pool's
     * queue.
     */
    private val executor = Executors.newFixedThreadPool(2)
    /**
     * Ids whose transfer should stop: delete adds them, transfer checks them before each buffer
     * read and removes them in its finally block.
     */
    private val cancelled = ConcurrentHashMap.newKeySet<Long>()
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        // Uma leitura parada por 30 s encerra a transferência como falha e libera o worker.
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * Returns a downloadId, either that of an existing record for the same URL or a new one equal
     * to the current time in milliseconds. Throws IllegalArgumentException for live items or when
     * less than 300 MB is free, and IllegalStateException when external storage is unavailable.
     */
    fun enqueue(item: PlayerItem, imageUrl: String?, kind: String): Long {
        require(!item.isLive) { "Conteúdo ao vivo não pode ser baixado como arquivo offline." }
        val sourceKey = sha256(item.url)
        synchronized(this) {
            // A FAILED record for the same URL is ignored here, so retrying a failed download
            // creates a new record, and the later save drops the old one.
            stored().firstOrNull { it.sourceKey == sourceKey && it.status != OfflineDownloadStatus.FAILED }?.let { return it.downloadId }
        }

        val root = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            ?: throw IllegalStateException("Armazenamento do aparelho indisponível.")
        val directory = File(root, "zalranix").apply { mkdirs() }
        // 300 * 1024 * 1024 = 314,572,800 bytes.
        val minimumFreeBytes = 300L * 1024L * 1024L
        val freeBytes = StatFs(root.absolutePath).availableBytes
        require(freeBytes >= minimumFreeBytes) {
            "Espaço insuficiente. Libere pelo menos 300 MB para iniciar o download."
        }
        val extension = extensionFromUrl(item.url)
        // Keeps only ASCII letters, digits, the range À–ÿ, space, underscore, dot and hyphen, then
        // trims and cuts to 70 characters. For example "Aula 1: Intro?" becomes "Aula 1 Intro",
        // and a title with nothing left becomes "conteudo".
        val safeTitle = item.title
            .replace(Regex("[^A-Za-z0-9À-ÿ _.-]"), "")
            .trim()
            .take(70)
            .ifBlank { "conteudo" }
        // The 8-character UUID prefix stops two downloads with the same title from sharing a file,
        // e.g. "Aula 1 Intro_3f2a9c1b.mp4".
        val file = File(directory, "${safeTitle}_${UUID.randomUUID().toString().take(8)}.$extension")
        val now = System.currentTimeMillis()
        val record = OfflineDownloadItem(
            downloadId = now,
            title = item.title,
            imageUrl = imageUrl,
            kind = kind,
            filePath = file.absolutePath,
            createdAt = now,
            sourceKey = sourceKey
        )
        synchronized(this) {
            // Any earlier record with this sourceKey is replaced by the new one.
            save(stored().filterNot { it.sourceKey == sourceKey } + record)
        }
        executor.execute { transfer(record, item.url) }
        return now
    }

    /**
     * Records whose completed file has gone missing are reported as FAILED here, but the stored
     * list itself is not rewritten.
     */
    fun list(): List<OfflineDownloadItem> = synchronized(this) {
        stored()
            .map { it.refreshLocalState() }
            .sortedByDescending { it.createdAt }
    }

    /**
     * Adding the id to cancelled first makes a running transfer stop at its next buffer. Once the
     * record is removed, that transfer's later update calls match nothing and change nothing.
     */
    fun delete(item: OfflineDownloadItem) {
        cancelled += item.downloadId
        runCatching { File(item.filePath).delete() }
        synchronized(this) {
            save(stored().filterNot { it.downloadId == item.downloadId })
        }
    }

    /**
     * The completed download of the same stream url, if there is one.
     */
    fun completedCopyOf(item: PlayerItem): OfflineDownloadItem? {
        val sourceKey = sha256(item.url)
        return list().firstOrNull { it.sourceKey == sourceKey && it.status == OfflineDownloadStatus.COMPLETE }
    }

    fun asPlayerItem(item: OfflineDownloadItem): PlayerItem {
        val ready = item.refreshLocalState()
        require(ready.status == OfflineDownloadStatus.COMPLETE && File(ready.filePath).exists()) {
            "O download ainda não está disponível offline."
        }
        return PlayerItem(
            title = ready.title,
            url = Uri.fromFile(File(ready.filePath)).toString(),
            isLive = false
        )
    }

    /**
     * Stores now plus remainingSeconds as an absolute expiry in milliseconds. A null or
     * non-positive value leaves any stored expiry unchanged.
     */
    fun rememberEntitlement(remainingSeconds: Long?) {
        if (remainingSeconds == null || remainingSeconds <= 0L) return
        val now = System.currentTimeMillis()
        // Both steps clamp to Long.MAX_VALUE instead of overflowing. For example, remainingSeconds
        // = Long.MAX_VALUE gives a duration of Long.MAX_VALUE and a validUntil of Long.MAX_VALUE.
        val duration = if (remainingSeconds > Long.MAX_VALUE / 1_000L) {
            Long.MAX_VALUE
        } else {
            remainingSeconds * 1_000L
        }
        val validUntil = if (Long.MAX_VALUE - now >= duration) now + duration else Long.MAX_VALUE
        entitlementPrefs.edit().putLong("valid_until", validUntil).apply()
    }

    /**
     * With no stored value, the default of 0 makes this false.
     */
    fun offlineEntitlementValid(): Boolean =
        entitlementPrefs.getLong("valid_until", 0L) > System.currentTimeMillis()

    private fun transfer(record: OfflineDownloadItem, url: String) {
        update(record.downloadId) { it.copy(status = OfflineDownloadStatus.DOWNLOADING, errorMessage = null) }
        val request = Request.Builder()
            .url(url)
            .header("Accept", "*/*")
            .header("User-Agent", "Zalranix-Android/0.17.2")
            .build()
        try {
            client.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "Servidor respondeu HTTP ${response.code}" }
                val body = response.body ?: throw IllegalStateException("Servidor não enviou o conteúdo.")
                // contentLength is -1 when the size is unknown; clamping it to 0 keeps percent at
                // 0 until completion.
                val total = body.contentLength().coerceAtLeast(0L)
                var downloaded = 0L
                var lastPercent = -1
                body.byteStream().use { input ->
                    FileOutputStream(File(record.filePath), false).use { output ->
                        val buffer = ByteArray(128 * 1024)
                        while (true) {
                            if (cancelled.contains(record.downloadId)) throw DownloadCancelled()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // Capped at 99 so that only the completion step reports 100; e.g. 50
                            // MB of 200 MB gives 25. Saving only when the percent changes limits
                            // the list rewrites to about a hundred per download instead of one per
                            // 128 KB chunk.
                            val percent = if (total > 0) {
                                ((downloaded * 100L) / total).toInt().coerceIn(0, 99)
                            } else {
                                0
                            }
                            if (percent != lastPercent) {
                                lastPercent = percent
                                update(record.downloadId) {
                                    it.copy(
                                        status = OfflineDownloadStatus.DOWNLOADING,
                                        progress = percent,
                                        downloadedBytes = downloaded,
                                        totalBytes = total
                                    )
                                }
                            }
                        }
                        output.flush()
                    }
                }
                val saved = File(record.filePath)
                // An empty body passes the read loop, so this check is what turns it into a FAILED
                // record.
                check(saved.exists() && saved.length() > 0L) { "O arquivo recebido está vazio." }
                update(record.downloadId) {
                    it.copy(
                        status = OfflineDownloadStatus.COMPLETE,
                        progress = 100,
                        downloadedBytes = saved.length(),
                        totalBytes = total.takeIf { value -> value > 0L } ?: saved.length(),
                        errorMessage = null
                    )
                }
            }
        } catch (_: DownloadCancelled) {
            // On cancellation the partial file is removed but no status is written, since delete
            // has already removed the record.
            runCatching { File(record.filePath).delete() }
        } catch (error: Exception) {
            // Any other failure, including the HTTP and empty-file checks, deletes the partial
            // file and stores FAILED with the error message. This lets a later enqueue of the same
            // URL start over.
            runCatching { File(record.filePath).delete() }
            update(record.downloadId) {
                it.copy(
                    status = OfflineDownloadStatus.FAILED,
                    errorMessage = error.message ?: "Falha durante a transferência"
                )
            }
        } finally {
            cancelled.remove(record.downloadId)
        }
    }

    private fun OfflineDownloadItem.refreshLocalState(): OfflineDownloadItem {
        val file = File(filePath)
        // A COMPLETE record whose file is missing or empty is shown as FAILED with progress 0.
        if (status == OfflineDownloadStatus.COMPLETE && (!file.exists() || file.length() <= 0L)) {
            return copy(
                status = OfflineDownloadStatus.FAILED,
                progress = 0,
                errorMessage = "Arquivo offline não encontrado"
            )
        }
        return this
    }

    private fun update(id: Long, block: (OfflineDownloadItem) -> OfflineDownloadItem) {
        synchronized(this) {
            // Reading, changing and saving under one lock keeps progress updates from the two
            // workers and the caller's edits from overwriting each other.
            save(stored().map { if (it.downloadId == id) block(it) else it })
        }
    }

    private fun stored(): List<OfflineDownloadItem> {
        // A missing key and unparsable JSON both give an empty list, which the next save then
        // overwrites.
        val raw = prefs.getString("items", null) ?: return emptyList()
        return runCatching { gson.fromJson<List<OfflineDownloadItem>>(raw, listType) }
            .getOrDefault(emptyList())
    }

    private fun save(items: List<OfflineDownloadItem>) {
        // commit blocks until the write finishes, unlike the apply used for the entitlement.
        prefs.edit().putString("items", gson.toJson(items)).commit()
    }

    /**
     * Lowercase hex digest of the URL bytes, used only as the key that matches records for the
     * same URL.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }

    private fun extensionFromUrl(url: String): String = url
        .substringBefore('?')
        .substringAfterLast('.', "mp4")
        .lowercase()
        .takeIf { it.matches(Regex("[a-z0-9]{2,5}")) }
        ?: "mp4"

    /**
     * Thrown only inside the transfer loop, so that it exits through its own catch branch.
     */
    private class DownloadCancelled : RuntimeException()
}
