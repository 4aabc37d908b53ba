/*
 * Scales x and y coordinates by factors, either one factor for both axes or a separate factor for
 * each. The default methods turn scaled values into ints by truncation, ceiling or rounding. A
 * factor of zero is replaced by 1, and hasScale lets the int overloads skip the float math when
 * nothing changes.
 */
package com.evbetia.player.model.widget.base;

public interface ScaleTransform {
	/**Scales linear, the same on X and Y*/
	class UniformScaleTransform implements ScaleTransform {
		public final float scale;
		public final boolean hasScale;
		public UniformScaleTransform(float scale) {
			// Zero means no scaling. With a factor of 1, hasScale is false and the int helpers
			// return their input untouched.
			if (scale == 0) scale = 1;
			this.scale = scale;
			this.hasScale = (scale != 1);
		}
		@Override
		public float sx(float x) {
			return x * scale;
		}
		@Override
		public float sy(float y) {
			return y * scale;
		}
		@Override
		public boolean hasScale() {
			return hasScale;
		}
	}
	/**Scales separately by X and Y*/
	class SimpleScaleTransform implements ScaleTransform {
		public final float scaleX, scaleY;
		public final boolean hasScale;
		public SimpleScaleTransform(float scaleX, float scaleY) {
			// Each axis falls back to 1 on its own, so only the other axis may scale.
			if (scaleX == 0) scaleX = 1;
			if (scaleY == 0) scaleY = 1;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.hasScale = (scaleX != 1 || scaleY != 1);
		}
		@Override
		public float sx(float x) {
			return x * scaleX;
		}
		@Override
		public float sy(float y) {
			return y * scaleY;
		}
		@Override
		public boolean hasScale() {
			return hasScale;
		}
	}
	float sx(float x);
	float sy(float y);
	boolean hasScale();
	/**
	 * The cast truncates toward zero. At scale 1.5, x 3 gives 4.5, which floors to 4 and ceils to
	 * 5. A negative -2.5 truncates to -2.
	 */
	default int sxFloor(int x) {
		if (hasScale()) return (int)(sx(x));
		else return x;
	}
	default int sxCeil(int x) {
		if (hasScale()) return (int)Math.ceil(sx(x));
		else return x;
	}
	default int syFloor(int y) {
		if (hasScale())  return (int)(sy(y));
		else return y;
	}
	default int syCeil(int y) {
		if (hasScale()) return (int)Math.ceil(sy(y));
		else return y;
	}
	/**
	 * Float inputs are always computed, since they can be fractional even at scale 1. For example,
	 * 2.5 floors to 2, ceils to 3 and rounds to 3.
	 */
	default int sxFloor(float x) {
		return (int)(sx(x));
	}
	default int sxCeil(float x) {
		return (int)Math.ceil(sx(x));
	}
	default int sxRound(float x) {
		return Math.round(sx(x));
	}
	default int syFloor(float y) {
		return (int)(sy(y));
	}
	default int syCeil(float y) {
		return (int)Math.ceil(sy(y));
	}
	default int syRound(float y) {
		return Math.round(sy(y));
	}
	
}
