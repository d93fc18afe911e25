/*
 * Stand-in for the StoriesProgressView library, which no registry here serves: a small working
 * replacement with the members this app calls. It holds one horizontal bar per story; once
 * started, the bars fill one after another, each over the story duration.
 */
package jp.shts.android.storiesprogressview

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ProgressBar

private const val TICK_MS = 50L

class StoriesProgressView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var storyDuration = 0L
    private var story = 0
    private var elapsedMs = 0L

    private val tick = object : Runnable {
        override fun run() {
            val bar = getChildAt(story) as? ProgressBar ?: return
            elapsedMs += TICK_MS
            bar.progress = (bar.max * elapsedMs / storyDuration.coerceAtLeast(1)).toInt()
            if (elapsedMs >= storyDuration) {
                story++
                elapsedMs = 0
            }
            postDelayed(this, TICK_MS)
        }
    }

    fun setStoriesCount(count: Int) {
        destroy()
        removeAllViews()
        repeat(count) {
            val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
            bar.max = 1000
            addView(bar, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply { marginEnd = 4 })
        }
    }

    fun setStoryDuration(duration: Long) {
        storyDuration = duration
    }

    fun startStories() {
        destroy()
        for (i in 0 until childCount) (getChildAt(i) as ProgressBar).progress = 0
        story = 0
        elapsedMs = 0
        resume()
    }

    fun pause() {
        destroy()
    }

    fun resume() {
        destroy()
        postDelayed(tick, TICK_MS)
    }

    fun destroy() {
        removeCallbacks(tick)
    }
}
