package app.motion;

import android.view.View;

import app.cycle.CycleCache;
import app.cycle.CycleSpline;

public abstract class RotationAnimator extends CycleSpline
{

    public abstract boolean animateView(View view, float viewvelocity, long timeSlice, CycleCache random);

    public float updateAngle(float t, long timeSlice, View view, CycleCache random) {
        // The curve fills values. Index 1 holds the frequency, and index 2 is the value returned
        // when the frequency is zero.
        curve.evaluate(t, this.values);
        float[] current = this.values;
        float frequency = current[1];
        // A zero frequency means no oscillation, so animation stops and the fixed value is
        // returned.
        if(frequency == 0) {
            this.animating = false;
            return current[2];
        }

        if (Float.isNaN(phase)) {
            throw null;
        }
        // The time difference is scaled by 1e-9 to seconds and multiplied by frequency to give
        // cycles, with only the fractional cycle kept. For example, 0.5 s at 2 Hz adds 1.0 cycle
        // and leaves the phase unchanged.
        phase = (float) ((phase + ((timeSlice - lastTime) * 0.000000001 * frequency)) % 1.0);
        throw null;
    }

    public static class RotationStep extends RotationAnimator{
        public RotationStep ()
        {
        }

        public boolean rotateView(View view, CycleCache random, float angularVelocity,
                                  long timeSlice, double dx, double dy) {
            // The heading comes from the motion direction in degrees. For example, dx=0 and dy=1
            // gives 90.
            float rotation = (float) Math.toDegrees(Math.atan2(dy,dx));
            float rotV = updateAngle(angularVelocity, timeSlice, view, random);
            view.setRotation(rotation + rotV);
            // The caller uses this flag to decide whether to keep scheduling frames.
            return animating;
        }

        @Override
        public boolean animateView (View view, float viewvelocity, long timeSlice, CycleCache random) {
            return animating;
        }
    }
}
