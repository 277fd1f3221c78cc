/*
 * Custom view that draws a bar with rounded corners: a light grey track fills the measured size,
 * and a colored fill starts at the left edge with its width set by the progress share of max.
 * Color, max, progress and corner radius can come from XML attributes at construction and can be
 * changed later through the setters.
 */
package com.talnetor.ketpet.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import com.talnetor.ketpet.R

class LinearProgress @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
  /**
   * 最大值
   * */
  private var max: Float = 100f
  /**
   * 半径
   * */
  private var radius: Float = 12.5f
  /**
   * 当前进度
   * */
  private var progress: Float = 0f
  /**
   * 背景画笔
   * */
  private val backPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  /**
   * 前景色画笔
   * */
  private val forePaint = Paint(Paint.ANTI_ALIAS_FLAG)
  /**
   * 背景区域
   * */
  private val backRectF = RectF()
  /**
   * 当前进度
   * */
  private val foreRectF = RectF()

  init {
    // 前景色
    var foreColor: Int = Color.RED
    if (attrs != null) {
      // Copies the styleable values, then recycle releases the typed array.
      resources.obtainAttributes(attrs, R.styleable.LinearProgress).apply {
        foreColor = getColor(R.styleable.LinearProgress_foreColor, Color.RED)
        max = getFloat(R.styleable.LinearProgress_maxValue, 100f)
        progress = getFloat(R.styleable.LinearProgress_progressValue, 0f)
        // getDimension gives the XML dimension in pixels; the 12.5 default is used as pixels
        // directly.
        radius = getDimension(R.styleable.LinearProgress_radius, 12.5f)
        recycle()
      }
    }
    backPaint.color = Color.parseColor("#F5F4F4")
    forePaint.color = foreColor
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    // The track rectangle is reset on every measure, so it follows the current size.
    backRectF.set(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat())
  }

  override fun onDraw(canvas: Canvas) {
    canvas.drawRoundRect(backRectF, radius, radius, backPaint)
    // Fill width scales with progress/max, e.g. width 200, progress 30, max 100 gives right = 60.
    val right = measuredWidth * 1.0f * (progress / max)
    foreRectF.set(0f, 0f, right, measuredHeight.toFloat())
    canvas.drawRoundRect(foreRectF, radius, radius, forePaint)
  }

  /**
   * 外部设置进度的方法
   * */
  fun setProgress(progress: Float) {
    this.progress = progress
    invalidate()
  }

  /**
   * 外部设置最大进度的方法
   * */
  fun setMax(max: Float) {
    // There is no invalidate here or in setForeColor, so a new max or color shows on the next
    // redraw, for example after setProgress.
    this.max = max
  }

  /**
   * 外部设置前景色
   * */
  fun setForeColor(@ColorInt color: Int) {
    forePaint.color = color
  }
}
