/*
 * Wraps a Media3 data source so playback reads also feed a recording. open remembers the requested
 * spec, and each read returns the upstream bytes unchanged while copying them to the recorder.
 */
package com.drasaza.app.tv

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec

/** Reads through [upstream] and hands the bytes of the stream being recorded to [recorder]. */
class RecordingDataSource(
    private val upstream: DataSource,
    private val recorder: IptvRecordingController,
) : DataSource {
    class Factory(
        private val upstream: DataSource.Factory,
        private val recorder: IptvRecordingController,
    ) : DataSource.Factory {
        /**
         * Each created source wraps a fresh upstream source but shares the one recorder.
         */
        override fun createDataSource(): DataSource = RecordingDataSource(upstream.createDataSource(), recorder)
    }

    private var spec: DataSpec? = null

    override fun open(dataSpec: DataSpec): Long {
        spec = dataSpec
        return upstream.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val read = upstream.read(buffer, offset, length)
        // The recorder is asked on every read, so recording can start or stop mid-stream; only
        // filled bytes are copied, never end-of-input or empty reads.
        if (read > 0 && recorder.isRecording(spec?.uri)) recorder.write(buffer, offset, read)
        return read
    }

    override fun getUri(): Uri? = upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun close() {
        spec = null
        upstream.close()
    }
}
