/*
 * Animates a scale value toward a target over a duration derived from the zoom ratio. Callers call
 * start, then call update each frame and read getCurrentScale while update returns true. The x and
 * y given to start are held unchanged for the caller to read back.
 */
package com.shizhefei.view.largeimage;

import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

class ZoomAnimator {
	private Interpolator interpolator;
	private float currentScale;
	private float targetScale;
	private int currentX;
	private int currentY;
	private long startTime;
	private boolean finished = true;
	private int duration;

	private boolean isFinished() {
		return finished;
	}

	public void start(float startScale, float targetScale, int x, int y, Interpolator interpolator) {
		startTime = AnimationUtils.currentAnimationTimeMillis();
		this.interpolator = interpolator;
		this.currentScale = startScale;
		this.targetScale = targetScale;
		this.currentX = x;
		this.currentY = y;
		float scalex = 0f;
		if (targetScale > startScale) {
			scalex = targetScale / startScale;
		} else {
			scalex = startScale / targetScale;
		}
		scalex = scalex > 4f ? 4f : scalex;
		// The ratio is capped at 4, so the duration is 220 plus sqrt(ratio*3600) ms: a 2x zoom
		// gives 220+84=304 ms, and the cap gives 340 ms.
		duration = (int) (220 + Math.sqrt(scalex * 60 * 60));
		finished = false;
	}

	public boolean update() {
		if (isFinished()) {
			return false;
		}

		long currentTime = AnimationUtils.currentAnimationTimeMillis();
		long timePassed = currentTime - startTime;
		if (timePassed < duration) {
			float per = interpolator.getInterpolation(timePassed / (float) duration);
			// Steps by a fraction of the gap that remains from the already-updated scale, so each
			// frame compounds on the last; once time runs out the scale snaps to the target.
			currentScale += per * (targetScale - currentScale);
		} else {
			currentScale = targetScale;
			finished = true;
		}
		return true;
	}

	public float getCurrentScale() {
		return currentScale;
	}

	public int getCurrentX() {
		return currentX;
	}

	public int getCurrentY() {
		return currentY;
	}
}
