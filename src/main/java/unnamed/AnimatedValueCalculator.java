/*
 * Produces an oscillating float for a view: a curve fit supplies amplitude, period and offset for
 * a position, the phase advances with elapsed time and is shared through KeyCache per view and
 * attribute, and the result is a sine wave around the offset.
 */
package unnamed;

import android.view.View;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;

public abstract class AnimatedValueCalculator extends TimeCycleBase {
	public AnimatedValueCalculator() {
		int[] dimensions = {10, 3};
		float[][] table = (float[][]) Array.newInstance(float.class, dimensions);
		cache = new float[3];
		continuing = false;
		lastCycle = Float.NaN;
	}

	public final float computeValue(float position, long time, View view, KeyCache keyCache)
	{
		CurveFit curveFit = this.curveFit;
		float[] cache = this.cache;
		curveFit.getPos(position, cache);
		boolean z = true;
		// After getPos the cache holds amplitude at 0, period at 1 and offset at 2; a zero period
		// returns the offset without advancing the phase.
		float period = cache[1];
		int sign = period > 0.0F ? 1 : period == 0.0F ? 0 : -1;
		if (sign == 0) {
			continuing = false;
			return cache[2];
		}
		// Seed the cycle from the cached view value on first use
		if (Float.isNaN(this.lastCycle) && Float.isNaN(this.lastCycle = keyCache.getFloatValue(this.attributeName, view))) {
			this.lastCycle = 0.0F;
		}
		// Elapsed nanoseconds times 1e-9 give seconds; e.g. 0.5 s at period 1 from lastCycle 0.75
		// gives 1.25 % 1 = 0.25.
		float cycle = (float) (((time - this.lastTime) * 1e-09 * period + this.lastCycle) % 1.0);
		this.lastCycle = cycle;
		String name = this.attributeName;
		HashMap viewMaps = keyCache.map;
		HashMap map;
		if (!viewMaps.containsKey(view)) {
			map = new HashMap<>();
			map.put(name, new float[]{cycle});
			viewMaps.put(view, map);
		} else {
			map = (HashMap) viewMaps.get(view);
			if (map == null) {
				map = new HashMap<>();
			}
			if (map.containsKey(name)) {
				float[] values = (float[]) map.get(name);
				if (values == null) {
					values = new float[0];
				}
				if (values.length <= 0) {
					values = Arrays.copyOf(values, 1);
				}
				values[0] = cycle;
				map.put(name, values);
			} else {
				map.put(name, new float[]{cycle});
				viewMaps.put(view, map);
			}
		}
		this.lastTime = time;
		float amplitude = cache[0];
		// 6.2831855F is 2π, so cycle 0.25 yields sine 1 and a value of amplitude plus offset.
		float value = (float) Math.sin(this.lastCycle * 6.2831855F) * amplitude + cache[2];
		continuing = amplitude == 0.0F && sign == 0 ? false : z;
		return value;
	}

	public abstract boolean shouldUpdate(float position, long time, View view, KeyCache keyCache);
}
