package com.melrorio.xime.pet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.View

/**
 * Draws the pet on a 200-wide base frame (the packs' baseSize) scaled to the view: body frame, head
 * frame and accessory, then the live emote bursts rising and fading. Typing calls [tap], a poke
 * (a click, or the settings button) calls [poke]. The view owns [sprites].
 */
class PetView(context: Context, val sprites: PetSprites) : View(context) {
    private val motion = PetMotion(SystemClock.uptimeMillis())
    private val emotes = PetEmotes(sprites.emotes.size)
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val redraw = Runnable { invalidate() }

    init { setOnClickListener { poke() } }

    fun tap() { val now = SystemClock.uptimeMillis(); motion.tap(now); emotes.typing(now); invalidate() }
    fun poke() { val now = SystemClock.uptimeMillis(); motion.tap(now); emotes.poke(now); invalidate() }

    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        val scale = width / 200f
        paint.alpha = 255
        val frame = RectF(0f, 0f, width.toFloat(), height.toFloat())
        listOf("body${motion.body(now)}", "head${motion.head(now)}").forEach { canvas.drawBitmap(sprites.frames.getValue(it), null, frame, paint) }
        sprites.accessory?.let { (deco, image) ->
            draw(canvas, image, (deco.x + sprites.character.accessoryX) * scale, (deco.y + sprites.character.accessoryY) * scale, scale)
        }
        val bursts = emotes.active(now)
        bursts.forEach { burst ->
            val age = now - burst.at
            paint.alpha = (255 * (1 - age / 900f)).toInt()
            draw(canvas, sprites.emotes[burst.image], burst.x * scale, (40f - age / 30f) * scale, scale)
        }
        // One pending redraw at a time: every frame while bursts live, else at the next frame change.
        removeCallbacks(redraw)
        postDelayed(redraw, if (bursts.isNotEmpty()) 16L else motion.nextTransition(now) - now)
    }

    private fun draw(canvas: Canvas, image: Bitmap, x: Float, y: Float, scale: Float) =
        canvas.drawBitmap(image, null, RectF(x, y, x + image.width * scale, y + image.height * scale), paint)

    override fun onDetachedFromWindow() {
        removeCallbacks(redraw)
        super.onDetachedFromWindow()
    }
}
