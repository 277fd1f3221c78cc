/*
 * Custom ViewGroup that reads its text size from XML attributes, falling back to the titleSize
 * dimension. It keeps a list of strings, and setting a non-empty list triggers a new layout pass.
 */
package com.talnetor.ketpet.common

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import com.talnetor.ketpet.R

class SlideOption : ViewGroup {
    private val textSize: Float
    private var data: List<String>? = null

    @JvmOverloads
    constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr) {
        val resource = resources
        var textSize = resource.getDimension(R.dimen.titleSize)
        if (attrs != null) {
            val typedArray = resource.obtainAttributes(attrs, R.styleable.SlideOption)
            textSize = typedArray.getDimension(R.styleable.SlideOption_textSize, textSize)
            // The TypedArray goes back to the shared pool here, so it must not be read after this
            // call.
            typedArray.recycle()
        }
        this.textSize = textSize
    }

    fun setData(data: List<String>) {
        // An empty list is ignored, so any data set earlier stays in place.
        if (data.isEmpty()) return
        this.data = data
        requestLayout()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
    /**
     * Each child is measured with the same specs the parent received. onLayout is empty, so this
     * class gives the children no position.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val count = childCount
        for (i in 0 until count) {
            val child = getChildAt(i)
            child.measure(widthMeasureSpec, heightMeasureSpec)
        }
    }

}
