/*
 * Stand-in for the RoundedHorizontalProgressBar library, which no registry here serves: a plain
 * horizontal ProgressBar (0 to 100), without the rounded look.
 */
package com.sasank.roundedhorizontalprogress

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class RoundedHorizontalProgressBar(context: Context, attrs: AttributeSet?) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal)
