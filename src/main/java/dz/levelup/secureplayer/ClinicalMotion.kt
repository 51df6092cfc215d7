/*
 * Animates a progress bar toward a target value and briefly dims a view as tap feedback, applying
 * values at once when system animators are off. The running progress animator is kept as a tag on
 * the bar so that the next call can find and cancel it.
 */
package dz.levelup.secureplayer

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar

/**
 * Small transitions that communicate state changes. When system animations are disabled,
 * values are applied directly.
 */
object ClinicalMotion {
    fun progress(bar: ProgressBar, target: Int) {
        (bar.getTag(R.id.motion_progress_animator) as? ValueAnimator)?.cancel()
        if (!ValueAnimator.areAnimatorsEnabled() || bar.progress == target) {
            bar.progress = target
            return
        }
        ValueAnimator.ofInt(bar.progress, target).apply {
            duration = 300
            interpolator = DecelerateInterpolator()
            addUpdateListener { bar.progress = it.animatedValue as Int }
            bar.setTag(R.id.motion_progress_animator, this)
        }.start()
    }

    fun feedback(view: View) {
        if (!ValueAnimator.areAnimatorsEnabled()) return
        view.animate().cancel()
        view.alpha = 0.65f
        view.animate().alpha(1f).setDuration(180).start()
    }
}
