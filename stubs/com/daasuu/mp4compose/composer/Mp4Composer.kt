/*
 * Stand-in for the Mp4Composer library, which no registry here serves: a small working
 * replacement with the members this app calls. It really cuts the MP4 at srcPath between the
 * trim times into destPath, without re-encoding, through org.mp4parser; the cut runs on a worker
 * thread, which also calls the listener. A video track's cut starts at the key frame at or
 * before the start time.
 */
package com.daasuu.mp4compose.composer

import java.io.FileOutputStream

import org.mp4parser.muxer.Movie
import org.mp4parser.muxer.Track
import org.mp4parser.muxer.builder.DefaultMp4Builder
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.mp4parser.muxer.tracks.ClippedTrack

class Mp4Composer(private val srcPath: String, private val destPath: String) {

    interface Listener {
        fun onProgress(progress: Double)
        fun onCompleted()
        fun onCanceled()
        fun onFailed(exception: Exception?)
    }

    private var startMs = 0L
    private var endMs = Long.MAX_VALUE
    private var listener: Listener? = null

    fun trim(startMs: Long, endMs: Long): Mp4Composer {
        this.startMs = startMs
        this.endMs = endMs
        return this
    }

    fun listener(listener: Listener): Mp4Composer {
        this.listener = listener
        return this
    }

    fun start(): Mp4Composer {
        Thread {
            try {
                listener?.onProgress(0.0)
                val source = MovieCreator.build(srcPath)
                val cut = Movie()
                cut.matrix = source.matrix
                for (track in source.tracks) {
                    var from = sampleAt(track, startMs)
                    val keyFrames = track.syncSamples
                    if (keyFrames != null && keyFrames.isNotEmpty()) {
                        // sync sample numbers start at 1
                        from = ((keyFrames.lastOrNull { it - 1 <= from } ?: 1) - 1).toInt()
                    }
                    cut.addTrack(ClippedTrack(track, from.toLong(), sampleAt(track, endMs).toLong()))
                }
                listener?.onProgress(0.5)
                FileOutputStream(destPath).use { DefaultMp4Builder().build(cut).writeContainer(it.channel) }
                listener?.onProgress(1.0)
                listener?.onCompleted()
            } catch (e: Exception) {
                listener?.onFailed(e)
            }
        }.start()
        return this
    }

    /** The index of the first sample that starts at or after timeMs, or the sample count. */
    private fun sampleAt(track: Track, timeMs: Long): Int {
        val timescale = track.trackMetaData.timescale
        var ticks = 0L
        track.sampleDurations.forEachIndexed { index, duration ->
            if (ticks * 1000 >= timeMs * timescale) return index
            ticks += duration
        }
        return track.sampleDurations.size
    }
}
