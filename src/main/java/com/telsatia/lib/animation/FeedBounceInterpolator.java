package com.telsatia.lib.animation;

import android.view.animation.Interpolator;

/**
 * Accelerates to the end like a falling ball, then bounces back once a little and settles at the
 * end. The curve starts at 0 and ends at 1.
 */
public class FeedBounceInterpolator implements Interpolator {
	// share of the time spent reaching the end for the first time
	private static final float APPROACH = 0.7f;
	// height of the bounce back from the end
	private static final float BOUNCE = 0.1f;
	
	public FeedBounceInterpolator() {
	}
	
	public float getInterpolation(float t) {
		if(t <= 0.0f) {
			return 0.0f;
		}
		if(t >= 1.0f) {
			return 1.0f;
		}
		if(t < APPROACH) {
			// accelerating approach to the end
			float x = t / APPROACH;
			// For example, t = 0.35 gives x = 0.5 and a value of 0.25. At t = 0.7 the value
			// reaches 1.
			return x * x;
		}
		// one small bounce back from the end
		float x = (t - APPROACH) / (1.0f - APPROACH);
		// The value dips to 0.9 at t = 0.85 and is back at 1 at t = 1, which matches the clamp
		// above.
		return 1.0f - BOUNCE * (float)Math.sin(Math.PI * x);
	}
}
