/*
 * Turns one JSON animation description into a configured property animation for a host data
 * object. mapObject checks the id, property name and duration, parses the loop and easing names,
 * and hands the property-specific part to a subclass factory. It then fills the shared timing
 * fields. setup later copies those fields onto a ValueAnimator, building pauses, back-and-forth
 * loops and start offsets from wrapping interpolators layered over the chosen easing curve.
 * getStartInterpolation runs the same setup on a throwaway animator to learn the value fraction
 * shown at time zero.
 */
package de.evlator.engine.internal;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;

import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.Log;

import org.json.JSONObject;

abstract class AbstractAnimationObject {
	static final String TYPE = "animation";
	/**
	 * A shared zero-length array; being empty, it can be reused by any caller without copying.
	 */
	static final AbstractAnimationObject[] EMPTY = new AbstractAnimationObject[0]; 
	
	private static final String JSON_PROP_ID = "id";
	private static final String JSON_PROP_PROPERTY = "property";
	private static final String JSON_PROP_DURATION = "duration";
	private static final String JSON_PROP_DELAY = "afterdelay";
	private static final String JSON_PROP_START_DURATION = "startduration";
	private static final String JSON_PROP_EASING = "easing";
	private static final String JSON_PROP_LOOP = "loop";
	private static final String JSON_PROP_LOOP_PAUSE = "looppause";
	private static final String JSON_PROP_LOOP_REVERSE_PAUSE = "loopreversepause";
	
	protected static final String JSON_PROP_START_VALUE = "startvalue";
	protected static final String JSON_PROP_END_VALUE = "endvalue";
	
	String aId;
	long aDuration;
	/**
	 * Start delay in milliseconds; it is not clamped, because setup turns a negative value into a
	 * shift of the cycle.
	 */
	long aDelayTime;
	private Easing aEasing;
	private Loop aLoop;
	private long aLoopPause;
	private long aLoopReversePause;

	/**
	 * Offset into the cycle in milliseconds, read from startduration; setup applies it as an
	 * interpolation shift rather than as a delay.
	 */
	private long aStartTime;
	
	/**
	 * Maps easing names from JSON to curves; each curve instance is shared by every animation
	 * using that name.
	 */
	private enum Easing {
		none(new EaseNone()),
		easein(new EaseIn()),
		easeout(new EaseOut()),
		easeinout(new EaseInOut());
		
		final TimeInterpolator interpolator;
		
		Easing(TimeInterpolator pInterpolator) {
			interpolator = pInterpolator;
		}
	}
	
	private enum Loop {
		none, normal, reverse;
	}

	/**
	 * Returns null for a missing id or property, a negative duration or an unknown property name,
	 * logging each case with the host and the raw JSON. An unknown loop or easing name is only
	 * logged and falls back to none. A null from a subclass factory is logged as incomplete and
	 * returned.
	 */
	static AbstractAnimationObject mapObject(final AbstractDataObject pHost, final JSONObject pObject) {
		String id = JSONUtils.optString(pObject, JSON_PROP_ID);
		
		if((id == null) || (id.length() == 0)) {
			Log.w(AbstractAnimationObject.class, String.valueOf(pHost) + '\n' + "animation without id seen\n" + pObject.toString());
			
			return null;
		} else {
			String property = JSONUtils.optString(pObject, JSON_PROP_PROPERTY);
			
			if((property == null) || (property.length() == 0)) {
				Log.w(AbstractAnimationObject.class, String.valueOf(pHost) + '\n' + "animation without property seen\n" + pObject.toString());
				
				return null;
			} else {
				long duration = pObject.optLong(JSON_PROP_DURATION, 0);
				
				if(duration < 0) {
					Log.w(AbstractAnimationObject.class, String.valueOf(pHost) + '\n' + "animation with faulty duration seen\n" + pObject.toString());
					
					return null;
				} else {
					// Enum valueOf matches the JSON string exactly, so loop and easing names are
					// case sensitive; for example, "Reverse" falls back to none.
					Loop loop = Loop.none;
					String sLoop = JSONUtils.optString(pObject, JSON_PROP_LOOP);
					
					if(sLoop != null)
						try {
							loop = Loop.valueOf(sLoop);
						} catch(IllegalArgumentException pEx) {
							Log.w(AbstractAnimationObject.class, String.valueOf(pHost) + '\n' + "animation with unsupported loop type seen\n" + pObject.toString());
						}
					
					Easing easing = Easing.none;
					String sEasing = JSONUtils.optString(pObject, JSON_PROP_EASING);
					
					if(sEasing != null)
						try {
							easing = Easing.valueOf(sEasing);
						} catch(IllegalArgumentException pEx) {
							Log.w(AbstractAnimationObject.class, String.valueOf(pHost) + '\n' + "animation with unsupported easing type seen\n" + pObject.toString());
						}

					AbstractAnimationObject animation = null;
					
					if("alpha".equals(property)) {
						animation = AnimationAlphaObject.create(pHost, pObject);
					} else if("x".equals(property)) {
						animation = AnimationXObject.create(pHost, pObject);
					} else if("y".equals(property)) {
						animation = AnimationYObject.create(pHost, pObject);
					} else if("rotation".equals(property)) {
						animation = AnimationRotationObject.create(pHost, pObject);
					} else {
						Log.w(AbstractAnimationObject.class, String.valueOf(pHost) + '\n' + "animation with unsupported property seen\n" + pObject.toString());
						
						return null;
					}

					if(animation != null) {
						animation.aId = id;
						animation.aDuration = duration;
						animation.aDelayTime = pObject.optLong(JSON_PROP_DELAY, 0);
						animation.aStartTime = pObject.optLong(JSON_PROP_START_DURATION, 0);
						animation.aEasing = easing;
						animation.aLoop = loop;
						// Loop pauses are clamped to zero or more, while the delay keeps its sign
						// because setup treats a negative delay as a shift into the cycle.
						animation.aLoopPause = Math.max(pObject.optLong(JSON_PROP_LOOP_PAUSE, 0), 0);
						animation.aLoopReversePause = Math.max(pObject.optLong(JSON_PROP_LOOP_REVERSE_PAUSE, 0), 0);
					} else {
						Log.w(AbstractAnimationObject.class, String.valueOf(pHost) + '\n' + "incomplete animation seen\n" + pObject.toString());
					}
					
					return animation;
				}
			}
		}
	}
	
	void preApply(final AbstractDataObject pHost) {
	}

	/**
	 * Sets the duration, interpolator and repeat mode from the loop type, then applies the start
	 * offset and delay. Returns the same animator it was given.
	 */
	ValueAnimator setup(final ValueAnimator pAnimator) {
		// set duration, repeat and interpolated value
		if(aLoop == Loop.normal) {
			if(aLoopPause > 0) {
				pAnimator.setDuration(aDuration + aLoopPause);

				// Example: a duration of 1000 ms and a pause of 250 ms give a 1250 ms cycle with a
				// relative pause of 0.2. The easing runs over the first 80% and holds its end
				// value for the rest.
				final double relative = ((double) aLoopPause) / ((double) (aLoopPause + aDuration));

				pAnimator.setInterpolator(new RepeatPauseInterpolator(aEasing.interpolator, (float) relative));
			} else {
				pAnimator.setDuration(aDuration);
				pAnimator.setInterpolator(aEasing.interpolator);
			}
			
			pAnimator.setRepeatCount(ValueAnimator.INFINITE);
		} else if(aLoop == Loop.reverse) {
			// Pauses, a start offset or a negative delay need one animator cycle that holds both
			// directions, because the shift below wraps within a single cycle. Only the plain case
			// uses the built-in REVERSE repeat mode.
			if ((aLoopPause > 0L) || (aLoopReversePause > 0L) || (aStartTime != 0L) || (aDelayTime < 0L)) {
				pAnimator.setDuration(aDuration + aDuration + aLoopReversePause + aLoopPause);

				// Example: a duration of 1000, a reverse pause of 200 and a loop pause of 300 give
				// a 2500 ms cycle with startPause 0.08 and endPause 0.12.
				double startPause = ((double) aLoopReversePause) / ((double) (aDuration + aDuration + aLoopReversePause + aLoopPause));
				double endPause = ((double) aLoopPause) / ((double) (aDuration + aDuration + aLoopReversePause + aLoopPause));

				pAnimator.setInterpolator(new ReversePauseInterpolator(aEasing.interpolator, (float) startPause, (float) endPause));
			} else {
				pAnimator.setDuration(aDuration);
				pAnimator.setInterpolator(aEasing.interpolator);
				pAnimator.setRepeatMode(ValueAnimator.REVERSE);
			}
			
			pAnimator.setRepeatCount(ValueAnimator.INFINITE);
		} else {
			pAnimator.setDuration(aDuration);
			pAnimator.setInterpolator(aEasing.interpolator);
		}
		
		// in case of negative delay we need to apply the difference immediately 
		// by shifting the interpolation at the start
		long delay = aDelayTime;
		long duration = aStartTime;

		// Java's remainder keeps the sign, so a start of 0 and a delay of -300 over a 1000 ms
		// cycle give a shift of -0.3, and the delay becomes zero. A start offset of 1250 with no
		// delay gives a shift of 0.25. A zero-length cycle gets no shift, which avoids dividing by
		// zero.
		if(delay < 0) {
			duration = pAnimator.getDuration() > 0 ? (duration + delay) % pAnimator.getDuration() : 0;
			delay = 0;
		} else if(duration != 0) {
			// If the duration is 0, getDuration() is 0, and no shift is applied.
			duration = pAnimator.getDuration() > 0 ? duration % pAnimator.getDuration() : 0;
		}
		
		// in case of non zero duration apply fake starting value by shifting the interpolation
		if(duration != 0)
			pAnimator.setInterpolator(new ShiftInterpolator(pAnimator.getInterpolator(), (float) ((double) duration / pAnimator.getDuration())));
		
		// apply delay if not 0
		if(delay != 0)
			pAnimator.setStartDelay(delay);
		
		// done
		return pAnimator;
	}

	/**
	 * Adds a fixed fraction to the time and wraps it back into 0..1 once; for example, a shift of
	 * 0.25 maps 0.8 to 0.05. setup keeps the shift strictly within ±1 by reducing it modulo the
	 * cycle, so one wrap is enough.
	 */
	private static final class ShiftInterpolator implements TimeInterpolator {
		private final TimeInterpolator aInterpolator;
		private final float aShift;

		public ShiftInterpolator(TimeInterpolator pInterpolator, float pShift) {
			aInterpolator = pInterpolator;
			aShift = pShift;
		}
		
		@Override
		public float getInterpolation(float pTime) {
			pTime += aShift;
			
			if(pTime > 1)
				return aInterpolator.getInterpolation(pTime - 1);
			else if(pTime < 0)
				return aInterpolator.getInterpolation(pTime + 1);
			else
				return aInterpolator.getInterpolation(pTime);
		}
	}

	/**
	 * Squeezes the easing into the first (1 - pause) fraction of the cycle and then holds the
	 * easing's value at 1, so each repeat idles on its end value.
	 */
	private static final class RepeatPauseInterpolator implements TimeInterpolator {
		private final TimeInterpolator aInterpolator;
		private final float aLoopPause;
		private final float aLoopPauseValue;

		RepeatPauseInterpolator(TimeInterpolator pInterpolator, float pRelativePause) {
			aInterpolator = pInterpolator;
			aLoopPause = 1 - pRelativePause;
			aLoopPauseValue = pInterpolator.getInterpolation(1);
		}
		
		@Override
		public float getInterpolation(float pTime) {
			if(pTime < aLoopPause)
				return aInterpolator.getInterpolation(pTime / aLoopPause);
			else
				return aLoopPauseValue;
		}
	}

	/**
	 * Lays out each cycle as forward easing, a hold at the end value, backward easing, then a hold
	 * at the start value. With the 0.08/0.12 example, it runs forward until 0.4, holds until 0.48,
	 * runs backward until 0.88, then holds the value for 0 until the cycle ends.
	 */
	private static final class ReversePauseInterpolator implements TimeInterpolator {
		private final TimeInterpolator aInterpolator;
		private final float aReversePause;
		private final float aReversePauseValue;
		private final float aReverse;
		private final float aLoopPause;
		private final float aLoopPauseValue;

		ReversePauseInterpolator(TimeInterpolator pInterpolator, float pRelativeReversePause, float pRelativePause) {
			aInterpolator = pInterpolator;
			aLoopPause = 1 - pRelativePause;
			aLoopPauseValue = pInterpolator.getInterpolation(0);
			aReversePause = (aLoopPause - pRelativeReversePause) / 2;
			aReversePauseValue = pInterpolator.getInterpolation(1);
			aReverse = aReversePause + pRelativeReversePause;
		}

		@Override
		public float getInterpolation(float pTime) {
			if(pTime < aReversePause)
				return aInterpolator.getInterpolation(pTime / aReversePause);
			else if(pTime <= aReverse)
				return aReversePauseValue;
			else if(pTime < aLoopPause)
				return aInterpolator.getInterpolation(1 - (pTime - aReverse) / (aLoopPause - aReverse));
			else
				return aLoopPauseValue;
		}
	}

	private static class EaseNone implements TimeInterpolator {
		@Override
		public float getInterpolation(float pTime) {
			return pTime;
		}
	}
	
	/**
	 * Builds a throwaway animator with no values only so setup can configure it, then reads the
	 * interpolated fraction at time zero. That fraction includes any start shift or pause layout.
	 */
	protected float getStartInterpolation() {
		ValueAnimator animation = new ValueAnimator();

		animation.setValues();
		setup(animation);

		return animation.getInterpolator().getInterpolation(0f);
	}

	private static class EaseIn implements TimeInterpolator {
		@Override
		public float getInterpolation(float pTime) {
			return pTime * pTime;
		}
	}
	
	private static class EaseOut implements TimeInterpolator {
		@Override
		public float getInterpolation(float pTime) {
			return 1 - (1 - pTime) * (1 - pTime);
		}
	}
	
	/**
	 * Cosine ease: t=0 gives cos(π)/2+0.5 = 0, t=0.5 gives 0.5, and t=1 gives 1.
	 */
	private static class EaseInOut implements TimeInterpolator {
		@Override
		public float getInterpolation(float pTime) {
			return (float) (Math.cos((pTime + 1) * Math.PI) / 2) + 0.5f;
		}
	}

	// abstract methods
	abstract void apply(final View pView, final EventObject pEvent);
	abstract AbstractCall createCall(final String pGlobalId, final AbstractDataObject pHost);
}
