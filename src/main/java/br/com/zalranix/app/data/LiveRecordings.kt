/*
 * Keeps a list of recordings as JSON in private shared preferences and runs the capture work on a
 * background thread pool. A live channel is recorded by start, which saves a RECORDING entry and
 * then streams the HTTP body straight into a .ts file, updating progress about once a second until
 * the stream ends or stop cancels it. A movie or series clip is opened by startVodClip, which only
 * stores the start position; stopVodClip stores the end and remuxes that time range into an MP4
 * with MediaExtractor and MediaMuxer. Every read-modify-write of the stored list runs under
 * synchronized(this), so worker threads and callers never interleave partial updates. Instances
 * come only from get().
 */
package br.com.zalranix.app.data

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Singleton holder for recordings; the private constructor forces callers through the companion's
 * get().
 */
class LiveRecordings private constructor(private val context: Context) {
    /**
     * The whole recording list is held as a single JSON string under the "items" key.
     */
    private val prefs = context.getSharedPreferences("zalranix_live_recordings", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * The TypeToken gives Gson the element type, so entries come back as LiveRecordingItem instead
     * of generic maps.
     */
    private val listType = object : TypeToken<List<LiveRecordingItem>>() {}.type
    /**
     * Each live capture blocks one thread for as long as the stream lasts, and a cached pool grows
     * to run several at once.
     */
    private val executor = Executors.newCachedThreadPool()
    /**
     * In-flight HTTP calls keyed by recording id, so stop can cancel the right one; captureLive
     * removes its entry in finally.
     */
    private val calls = ConcurrentHashMap<Long, Call>()
    /**
     * Ids the user asked to stop, letting captureLive's catch block tell a deliberate cancel from
     * a real failure.
     */
    private val stopRequested = ConcurrentHashMap.newKeySet<Long>()

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    init {
        // A live entry still RECORDING when the app starts lost its capture with the process that
        // ran it: it ends as a stop would end it, so the channel can be recorded again.
        stored().filter { it.status == LiveRecordingStatus.RECORDING && (it.contentType == null || it.contentType == "LIVE") }
            .forEach {
                val file = File(it.filePath)
                if (file.exists() && file.length() > 0) complete(it.recordingId, file.length(), it.durationMs)
                else fail(it.recordingId, "Gravação interrompida.")
            }
    }

    fun start(item: PlayerItem): Long {
        require(item.isLive) { "Somente canais ao vivo podem usar a gravação contínua." }
        // If the same URL is already recording as live, its id is returned and no second capture
        // starts; a null contentType counts as live.
        synchronized(this) {
            stored().firstOrNull {
                it.sourceUrl == item.url && it.status == LiveRecordingStatus.RECORDING &&
                    (it.contentType == null || it.contentType == "LIVE")
            }?.let { return it.recordingId }
        }

        // Storage and free space are checked before any file or entry exists, so a failure here
        // leaves nothing behind.
        val directory = recordingRoot()
        requireEnoughSpace(directory)
        // Characters outside the allowed set are removed, then the name is trimmed and cut to 70
        // characters; for example "Canal: Esportes/HD" becomes "Canal EsportesHD", and a title
        // with nothing left becomes the fallback.
        val safe = item.title.replace(Regex("[^A-Za-z0-9À-ÿ _.-]"), "").trim().take(70).ifBlank { "canal" }
        // The start time in milliseconds serves as the id and is passed again as a second
        // timestamp argument.
        val id = System.currentTimeMillis()
        // Eight UUID characters keep two recordings of the same title from sharing a file name.
        val file = File(recordingDir(directory), "${safe}_${UUID.randomUUID().toString().take(8)}.ts")
        val recording = LiveRecordingItem(id, item.title, file.absolutePath, id, item.url, contentType = "LIVE")
        // The entry is saved before the capture task is queued, because update only changes ids
        // that are already stored.
        synchronized(this) { save(stored() + recording) }
        executor.execute { captureLive(recording) }
        return id
    }

    /**
     * Only records where the clip begins; no media is read until stopVodClip sets the end.
     */
    fun startVodClip(item: PlayerItem, startPositionMs: Long): Long {
        require(!item.isLive) { "A gravação de trecho é destinada a conteúdo sob demanda." }
        // The type comes from a case-insensitive path match: a URL containing "/movie/" gives
        // MOVIE, and a URL with neither segment throws IllegalStateException.
        val contentType = when {
            item.url.contains("/movie/", true) -> "MOVIE"
            item.url.contains("/series/", true) -> "SERIES"
            else -> error("Este conteúdo não é compatível com gravação de trecho.")
        }
        // A clip counts as still open while clipEndMs is null; an open clip for the same URL is
        // reused.
        synchronized(this) {
            stored().firstOrNull {
                it.sourceUrl == item.url && it.status == LiveRecordingStatus.RECORDING &&
                    (it.contentType == "MOVIE" || it.contentType == "SERIES") &&
                    it.clipEndMs == null
            }?.let { return it.recordingId }
        }
        val directory = recordingRoot()
        requireEnoughSpace(directory)
        val safe = item.title.replace(Regex("[^A-Za-z0-9À-ÿ _.-]"), "").trim().take(70).ifBlank { "filme" }
        val id = System.currentTimeMillis()
        val file = File(recordingDir(directory), "${safe}_TRECHO_${UUID.randomUUID().toString().take(8)}.mp4")
        // A negative start position is clamped to 0.
        val recording = LiveRecordingItem(
            id,
            item.title,
            file.absolutePath,
            id,
            item.url,
            status = LiveRecordingStatus.RECORDING,
            contentType = contentType,
            clipStartMs = startPositionMs.coerceAtLeast(0L),
            clipEndMs = null,
        )
        synchronized(this) { save(stored() + recording) }
        return id
    }

    /**
     * The id is flagged before the call is cancelled, because the cancel makes captureLive's read
     * throw, and its catch must already see the flag to save the partial file as complete.
     */
    fun stop(recordingId: Long) {
        stopRequested += recordingId
        calls.remove(recordingId)?.cancel()
    }

    /**
     * An unknown id returns silently. The end is forced at least one second past the start: with
     * start 60000 and end 60400, end becomes 61000 and durationMs 1000.
     */
    fun stopVodClip(recordingId: Long, endPositionMs: Long) {
        val recording = synchronized(this) { stored().firstOrNull { it.recordingId == recordingId } } ?: return
        require(recording.contentType == "MOVIE" || recording.contentType == "SERIES") {
            "Esta gravação não é um trecho de Filme/Série."
        }
        val start = recording.clipStartMs ?: 0L
        val end = endPositionMs.coerceAtLeast(start + 1000L)
        update(recordingId) {
            it.copy(
                clipEndMs = end,
                durationMs = (end - start).coerceAtLeast(0L),
                error = null,
            )
        }
        // The entry is read again from storage on the worker thread, so captureVodClip sees the
        // clipEndMs that update just saved.
        executor.execute {
            synchronized(this) { stored().firstOrNull { it.recordingId == recordingId } }?.let(::captureVodClip)
        }
    }

    /**
     * Newest first by createdAt; refreshLocalState is applied to the returned copies only and is
     * not saved back.
     */
    fun list(): List<LiveRecordingItem> = synchronized(this) {
        stored()
            .map(::refreshLocalState)
            .sortedByDescending { it.createdAt }
    }

    /**
     * Matches live recordings, and movie or series clips that are still waiting for their end
     * point.
     */
    fun activeFor(sourceUrl: String): LiveRecordingItem? = synchronized(this) {
        stored().firstOrNull {
            it.sourceUrl == sourceUrl && it.status == LiveRecordingStatus.RECORDING &&
                (it.contentType == null || it.contentType == "LIVE" || ((it.contentType == "MOVIE" || it.contentType == "SERIES") && it.clipEndMs == null))
        }
    }

    /**
     * Only live recordings have a call to cancel; a failed file delete is ignored and the entry is
     * removed anyway.
     */
    fun delete(item: LiveRecordingItem) {
        if (item.status == LiveRecordingStatus.RECORDING &&
            (item.contentType == null || item.contentType == "LIVE")
        ) stop(item.recordingId)
        runCatching { File(item.filePath).delete() }
        synchronized(this) { save(stored().filterNot { it.recordingId == item.recordingId }) }
    }

    /**
     * Refuses entries that are not COMPLETE or whose file has vanished, and returns a file URI
     * that plays as on-demand content.
     */
    fun asPlayerItem(item: LiveRecordingItem): PlayerItem {
        val current = refreshLocalState(item)
        require(current.status == LiveRecordingStatus.COMPLETE && File(current.filePath).exists()) {
            "A gravação ainda não está disponível."
        }
        return PlayerItem(
            title = current.title,
            url = Uri.fromFile(File(current.filePath)).toString(),
            isLive = false,
        )
    }

    private fun captureLive(recording: LiveRecordingItem) {
        val request = Request.Builder()
            .url(recording.sourceUrl)
            .header("Accept", "*/*")
            .header("User-Agent", "Zalranix-Android/0.22.6")
            .build()
        val call = client.newCall(request)
        // The call is registered before execute, so stop can cancel it while it is still
        // connecting; a stop that came before the registration cancels it here.
        calls[recording.recordingId] = call
        if (recording.recordingId in stopRequested) call.cancel()
        val startedAt = System.currentTimeMillis()
        var bytes = 0L
        var lastUpdate = 0L

        try {
            call.execute().use { response ->
                if (!response.isSuccessful) error("Servidor respondeu HTTP ${response.code}")
                val source = response.body?.byteStream() ?: error("Servidor não enviou a transmissão.")
                source.use { input ->
                    File(recording.filePath).outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 16)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            bytes += read
                            val now = System.currentTimeMillis()
                            // Progress writes and the free-space check run at most once a second;
                            // lastUpdate starts at 0, so the first chunk triggers one.
                            if (now - lastUpdate >= 1_000L) {
                                lastUpdate = now
                                update(recording.recordingId) {
                                    it.copy(
                                        status = LiveRecordingStatus.RECORDING,
                                        bytes = bytes,
                                        durationMs = now - startedAt,
                                        error = null,
                                    )
                                }
                                val directory = File(recording.filePath).parentFile
                                // Falling below 150 MB throws IllegalStateException, and the catch
                                // below marks the entry FAILED unless a stop was requested. This
                                // limit is lower than the 500 MB needed to start.
                                check(directory == null || StatFs(directory.absolutePath).availableBytes >= 150L * 1024 * 1024) {
                                    "Gravação interrompida: espaço livre abaixo de 150 MB."
                                }
                            }
                        }
                        output.flush()
                    }
                }
            }
            val file = File(recording.filePath)
            // A stream the server closes normally also ends up COMPLETE, provided some bytes were
            // written.
            check(file.exists() && file.length() > 0) { "A gravação não recebeu dados." }
            complete(recording.recordingId, file.length(), System.currentTimeMillis() - startedAt)
        } catch (error: Exception) {
            val file = File(recording.filePath)
            // A cancelled call surfaces here as an exception; with data on disk it counts as a
            // finished recording, and an empty file still becomes FAILED.
            if (recording.recordingId in stopRequested && file.exists() && file.length() > 0) {
                complete(recording.recordingId, file.length(), System.currentTimeMillis() - startedAt)
            } else {
                update(recording.recordingId) {
                    it.copy(
                        status = LiveRecordingStatus.FAILED,
                        bytes = if (file.exists()) file.length() else bytes,
                        durationMs = System.currentTimeMillis() - startedAt,
                        error = error.message ?: "Falha durante a gravação",
                    )
                }
            }
        } finally {
            // Both per-id entries are cleared whatever the outcome.
            calls.remove(recording.recordingId)
            stopRequested.remove(recording.recordingId)
        }
    }

    private fun captureVodClip(recording: LiveRecordingItem) {
        val start = recording.clipStartMs ?: 0L
        val end = recording.clipEndMs
        if (end == null) {
            fail(recording.recordingId, "Ponto final da gravação não informado.")
            return
        }
        if (end <= start) {
            fail(recording.recordingId, "O trecho selecionado é muito curto.")
            return
        }
        val output = File(recording.filePath)
        // Any stale file at the target path is removed first; errors here are ignored.
        runCatching {
            output.parentFile?.mkdirs()
            if (output.exists()) output.delete()
        }
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        var muxerStarted = false
        try {
            // The extractor reads the remote URL directly and sends these headers with the
            // request.
            extractor.setDataSource(
                recording.sourceUrl,
                mapOf("User-Agent" to "Zalranix-Android/0.22.6", "Accept" to "*/*"),
            )
            val trackMap = mutableMapOf<Int, Int>()
            // The sample buffer size starts at 2 MiB and grows to the largest KEY_MAX_INPUT_SIZE
            // of a selected track.
            var maxInputSize = 2 * 1024 * 1024
            for (index in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(index)
                val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
                if (mime.startsWith("video/") || mime.startsWith("audio/")) {
                    extractor.selectTrack(index)
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        maxInputSize = maxOf(maxInputSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                    }
                }
            }
            muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // A second pass adds each audio or video track to the muxer, because every track must
            // be added before start; trackMap maps extractor index to muxer index.
            for (index in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(index)
                val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
                if (mime.startsWith("video/") || mime.startsWith("audio/")) {
                    trackMap[index] = muxer.addTrack(format)
                }
            }
            check(trackMap.isNotEmpty()) { "O filme não possui faixas de áudio/vídeo compatíveis." }
            muxer.start()
            muxerStarted = true
            // Clip bounds are stored in milliseconds, while the extractor and muxer use
            // microseconds.
            val startUs = start * 1000L
            val endUs = end * 1000L
            // Seeking to the previous sync sample starts the clip on a keyframe at or before the
            // requested start, so it can begin slightly early.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val buffer = ByteBuffer.allocateDirect(maxOf(maxInputSize + 64 * 1024, 8 * 1024 * 1024))
            val info = MediaCodec.BufferInfo()
            var baseUs = -1L
            var written = 0
            while (true) {
                val sourceTrack = extractor.sampleTrackIndex
                if (sourceTrack < 0) break
                val sampleUs = extractor.sampleTime
                // Copying stops at the first sample past the end point or at end of stream.
                if (sampleUs < 0L || sampleUs > endUs) break
                val outputTrack = trackMap[sourceTrack]
                if (outputTrack == null) {
                    extractor.advance()
                    continue
                }
                buffer.clear()
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                // The base is the first written sample across all tracks, so tracks keep their
                // relative offsets: samples at 59,800,000 and 60,000,000 µs are written at 0 and
                // 200,000.
                if (baseUs < 0L) baseUs = sampleUs
                info.offset = 0
                info.size = size
                // Timestamps are rebased so the clip starts at zero.
                info.presentationTimeUs = (sampleUs - baseUs).coerceAtLeast(0L)
                info.flags = extractor.sampleFlags
                muxer.writeSampleData(outputTrack, buffer, info)
                written++
                extractor.advance()
            }
            // No samples makes this throw, so the catch deletes the empty output.
            check(written > 0) { "Não foi possível extrair dados do trecho selecionado." }
            muxer.stop()
            // Resetting the flag and nulling the muxer keeps catch and finally from stopping or
            // releasing it a second time.
            muxerStarted = false
            muxer.release()
            muxer = null
            check(output.exists() && output.length() > 0) { "O arquivo do trecho não foi criado." }
            // The stored duration is the requested range, not the span of the samples written.
            complete(recording.recordingId, output.length(), (end - start).coerceAtLeast(0L))
        } catch (error: Exception) {
            // Each cleanup step is wrapped on its own, so one failure cannot skip the rest before
            // the entry is marked FAILED.
            if (muxerStarted) runCatching { muxer?.stop() }
            runCatching { muxer?.release() }
            muxer = null
            runCatching { output.delete() }
            fail(recording.recordingId, error.message ?: "Não foi possível finalizar o trecho do filme.")
        } finally {
            runCatching { extractor.release() }
            runCatching { muxer?.release() }
        }
    }

    private fun fail(recordingId: Long, message: String) {
        update(recordingId) { current -> current.copy(status = LiveRecordingStatus.FAILED, error = message) }
    }

    private fun complete(id: Long, bytes: Long, durationMs: Long) {
        update(id) {
            it.copy(status = LiveRecordingStatus.COMPLETE, bytes = bytes, durationMs = durationMs, error = null)
        }
    }

    /**
     * A COMPLETE entry whose file is missing or empty is reported as FAILED.
     */
    private fun refreshLocalState(item: LiveRecordingItem): LiveRecordingItem {
        val file = File(item.filePath)
        return if (item.status == LiveRecordingStatus.COMPLETE && (!file.exists() || file.length() <= 0L)) {
            item.copy(status = LiveRecordingStatus.FAILED, error = "Arquivo da gravação não encontrado")
        } else item
    }

    /**
     * Uses the app-specific external Movies directory and throws when external storage is
     * unavailable.
     */
    private fun recordingRoot(): File =
        context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            ?: error("Armazenamento do aparelho indisponível.")

    /**
     * mkdirs runs on every call and does nothing when the directory already exists.
     */
    private fun recordingDir(root: File) = File(root, "zalranix/recordings").apply { mkdirs() }

    /**
     * 500 MB here means 524,288,000 bytes; less throws IllegalArgumentException.
     */
    private fun requireEnoughSpace(root: File) {
        val available = StatFs(root.absolutePath).availableBytes
        require(available >= 500L * 1024 * 1024) {
            "Espaço insuficiente. Libere pelo menos 500 MB para iniciar a gravação."
        }
    }

    /**
     * Rewrites the whole list under the lock; an unknown id leaves the entries unchanged.
     */
    private fun update(id: Long, transform: (LiveRecordingItem) -> LiveRecordingItem) =
        synchronized(this) {
            save(stored().map { if (it.recordingId == id) transform(it) else it })
        }

    /**
     * Unreadable JSON yields an empty list, and the next save then overwrites it.
     */
    private fun stored(): List<LiveRecordingItem> =
        prefs.getString("items", null)
            ?.let { runCatching { gson.fromJson<List<LiveRecordingItem>>(it, listType) }.getOrNull() }
            .orEmpty()

    private fun save(items: List<LiveRecordingItem>) {
        // commit writes synchronously on the calling thread, including the capture threads.
        prefs.edit().putString("items", gson.toJson(items)).commit()
    }

    companion object {
        /**
         * Double-checked locking on a volatile field; keeping the application context means an
         * Activity passed in is not retained.
         */
        @Volatile private var instance: LiveRecordings? = null
        fun get(context: Context): LiveRecordings =
            instance ?: synchronized(this) {
                instance ?: LiveRecordings(context.applicationContext).also { instance = it }
            }
    }
}
