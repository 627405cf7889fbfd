package app.motion;

import android.view.View;

import androidx.constraintlayout.core.motion.utils.KeyCache;
import androidx.constraintlayout.core.motion.utils.TimeCycleSplineSet;

public abstract class RotationAnimator extends TimeCycleSplineSet
{

    public abstract boolean animateView(View view, float viewvelocity, long timeSlice, KeyCache cache);

    public float updateAngle(float t, long timeSlice, View view, KeyCache cache) {
        // The curve fills mCache. Index 0 holds the amplitude, index 1 the frequency, and index 2
        // the offset, which is also the value returned when the frequency is zero.
        mCurveFit.getPos(t, this.mCache);
        float[] current = this.mCache;
        float frequency = current[1];
        // A zero frequency means no oscillation, so animation stops and the fixed value is
        // returned.
        if(frequency == 0) {
            this.mContinue = false;
            return current[2];
        }

        // No phase yet: take the one the cache keeps for this view, else start at 0.
        if (Float.isNaN(last_cycle)) {
            last_cycle = cache.getFloatValue(view, mType, 0);
            if (Float.isNaN(last_cycle)) {
                last_cycle = 0;
            }
        }
        // The time difference is scaled by 1e-9 to seconds and multiplied by frequency to give
        // cycles, with only the fractional cycle kept. For example, 0.5 s at 2 Hz adds 1.0 cycle
        // and leaves the phase unchanged.
        last_cycle = (float) ((last_cycle + ((timeSlice - last_time) * 0.000000001 * frequency)) % 1.0);
        cache.setFloatValue(view, mType, 0, last_cycle);
        last_time = timeSlice;
        // The wave at this phase, scaled by the amplitude and moved by the offset. A non-zero
        // frequency keeps the wave moving, so the animation goes on.
        this.mContinue = true;
        return current[0] * calcWave(last_cycle) + current[2];
    }

    public static class RotationStep extends RotationAnimator{
        public RotationStep ()
        {
        }

        public boolean rotateView(View view, KeyCache cache, float t,
                                  long timeSlice, double dx, double dy) {
            // The heading comes from the motion direction in degrees. For example, dx=0 and dy=1
            // gives 90.
            float rotation = (float) Math.toDegrees(Math.atan2(dy,dx));
            float rotV = updateAngle(t, timeSlice, view, cache);
            view.setRotation(rotation + rotV);
            // The caller uses this flag to decide whether to keep scheduling frames.
            return mContinue;
        }

        @Override
        public boolean animateView (View view, float viewvelocity, long timeSlice, KeyCache cache) {
            return mContinue;
        }
    }
}
