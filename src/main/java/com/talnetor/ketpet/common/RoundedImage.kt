/*
 * Draws the drawable as a bitmap clipped to a rounded rectangle, with the corner radius taken from
 * an attribute and defaulting to square corners. Each onDraw turns the drawable into a bitmap,
 * scales it uniformly, wraps it in a clamping shader and fills the padded area with a rounded
 * rect. A new scaled bitmap and shader are built on every draw.
 */
package com.talnetor.ketpet.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.talnetor.ketpet.R

class RoundedImage @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    AppCompatImageView(context, attrs, defStyleAttr) {
    private val mMatrix = Matrix()
    private val rectF = RectF()
    private var radius = 0f
    private val mPaint: Paint

    init {
        if (attrs != null) {
            val ta = resources.obtainAttributes(attrs, R.styleable.RoundedImage)
            radius = ta.getDimension(R.styleable.RoundedImage_corner, 0f)
            ta.recycle()
        }
        mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    }

    override fun onDraw(canvas: Canvas) {
        val drawable = getDrawable()
        if (drawable != null) {
            val bitmap = drawable2Bitmap(drawable)
            val bitmapWidth = bitmap.width
            val bitmapHeight = bitmap.height
            val availableWidth =
                measuredWidth - paddingRight - paddingLeft
            val availableHeight =
                measuredHeight - paddingTop - paddingBottom
            // The scale follows whichever axis the bitmap size is closer to. Example: a 400 by 150
            // bitmap in a 200 by 100 area differs by 200 in width and 50 in height, so the scale
            // is 100/150 and the image becomes about 267 by 100.
            val scale: Float
            // 初始化一个自定义的矩阵,并且设置一个缩放比例
            scale = if (Math.abs(availableWidth - bitmapWidth)
                < Math.abs(availableHeight - bitmapHeight)
            ) {
                availableWidth.toFloat() / bitmapWidth
            } else {
                availableHeight.toFloat() / bitmapHeight
            }
            mMatrix.setScale(scale, scale)
            // 创建一个新的缩放过后的Bitmap
            val bmp = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmapWidth,
                bitmapHeight,
                mMatrix,
                false
            )
            // CLAMP repeats edge pixels wherever the scaled bitmap is smaller than the rect. The
            // shader is anchored at the view's origin, not at the padding.
            val shader =
                BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            mPaint.shader = shader
            // The indexed assignment calls RectF.set with left, top, right and bottom, covering
            // the view minus its padding.
            rectF[paddingLeft.toFloat(), paddingTop.toFloat(), (measuredWidth - paddingRight).toFloat()] =
                (measuredHeight - paddingBottom).toFloat()
            canvas.drawRoundRect(rectF, radius, radius, mPaint)
        }
    }

    /**
     * 将drawble转成Bitmap格式
     */
    private fun drawable2Bitmap(d: Drawable): Bitmap {
        // A BitmapDrawable's own bitmap is used directly, while other drawables are rendered into
        // a new bitmap.
        return if (d is BitmapDrawable) {
            d.bitmap
        } else {
            val width = d.intrinsicWidth.coerceAtLeast(1)
            val height = d.intrinsicHeight.coerceAtLeast(1)
            // Drawables with no intrinsic size report -1, and Bitmap.createBitmap rejects
            // non-positive dimensions: they are drawn into one pixel, which onDraw scales up.
            val bitmap =
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            d.setBounds(0, 0, width, height)
            d.draw(canvas)
            bitmap
        }
    }
}
