package com.drasaza.app.tv

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.drasaza.app.AppResourceIds

/**
 * The seek feedback of `view_seek_feedback` inside [root]: a circle at the right with the jump
 * ("85s") and a ripple, which fade out after a moment. Each new jump restarts the fade.
 */
class SeekFeedbackManager(root: View) {
    private val forward: View? = root.findViewById(AppResourceIds.id.seek_feedback_right)
    private val forwardText: TextView? = root.findViewById(AppResourceIds.id.seek_feedback_right_text)
    private val forwardRipple: View? = root.findViewById(AppResourceIds.id.seek_feedback_ripple_right)
    private val handler = Handler(Looper.getMainLooper())
    private val hideForward = Runnable { forward?.animate()?.alpha(0f)?.setDuration(200L)?.withEndAction { forward.visibility = View.GONE }?.start() }

    fun showSeekForward(text: String) {
        val circle = forward ?: return
        forwardText?.text = text
        handler.removeCallbacks(hideForward)
        circle.animate().cancel()
        circle.alpha = 1f
        circle.visibility = View.VISIBLE
        forwardRipple?.apply {
            animate().cancel()
            scaleX = 0.6f
            scaleY = 0.6f
            alpha = 0.8f
            animate().scaleX(1.4f).scaleY(1.4f).alpha(0f).setDuration(450L).start()
        }
        handler.postDelayed(hideForward, 700L)
    }
}
