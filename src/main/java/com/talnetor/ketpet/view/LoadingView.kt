package com.talnetor.ketpet.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * Spinner shown while a page or a video loads.
 */
class LoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.progressBarStyle
) : ProgressBar(context, attrs, defStyleAttr)
