/*
 * Estimates velocity from timed position samples kept in a 20-slot ring buffer. addSample
 * overwrites the slot after the newest one. computeVelocity walks back from the newest sample to
 * gather a recent, unbroken run, then fits it, scales the slope by 1000 and clamps the result to
 * plus or minus the given maximum. The constructor always picks the Lsq2 strategy, so at least 3
 * samples are needed for a nonzero result.
 */
package unnamed;

public final class VelocityTracker {
    /**
     * Slot of the newest sample; it starts at 0, so the first sample lands in slot 1.
     */
    public int index;
    public final boolean invertSign;
    public final TimedSample[] samples;
    public final VelocityStrategy strategy;
    /**
     * Work arrays filled by computeVelocity: entry 0 is the newest sample and later entries are
     * older ones.
     */
    public final float[] positions = new float[20];
    public final float[] times = new float[20];
    public final int minSamples;
    public final float[] scratch = new float[3];

    public VelocityTracker() {
        VelocityStrategy defaultStrategy = VelocityStrategy.Lsq2;
        this.invertSign = false;
        this.strategy = defaultStrategy;
        int required = 2;
        switch (this.strategy) {
            case Impulse:
                break;
            case Lsq2:
                required = 3;
                break;
            default:
                throw new CodedException(11, 0);
        }
        this.minSamples = required;
        this.samples = new TimedSample['\u0014'];
    }

    public final void addSample(float f, long j) {
        // Advancing before writing keeps index on the newest sample; after 20 samples, the oldest
        // is overwritten.
        int i = ((this.index + 1) % 20);
        this.index = i;
        FitConfig fitConfig = VelocityMath.config;
        TimedSample[] sampleArray = this.samples;
        TimedSample sample = sampleArray[i];
        if (sample == null) {
            sample = new TimedSample();
            sample.time = j;
            sample.value = f;
            sampleArray[i] = sample;
        } else {
            sample.time = j;
            sample.value = f;
        }
    }

    public final float computeVelocity(float f) {
        float velocity = 0.0f;
        // The maximum must be positive; zero, negative values and NaN all throw.
        if (!(f > 0.0f)) {
            throw new IllegalStateException(("maximumVelocity should be a positive value. You specified=" + f).toString());
        }
        int i = this.index;
        TimedSample[] sampleArray = this.samples;
        TimedSample newest = sampleArray[i];
        // Before any sample is added, the newest slot is null and the result is 0.
        if (newest != null) {
            TimedSample previous = newest;
            int count = 0;
            float[] fArr;
            float[] fArr2;
            while (true) {
                TimedSample sample = sampleArray[i];
                fArr = this.positions;
                fArr2 = this.times;
                if (sample == null) {
                    break;
                }
                float age = newest.time - sample.time;
                float gap = Math.abs(sample.time - previous.time);
                // Stops at the first sample more than 100 units older than the newest, or more
                // than 40 from its newer neighbour. For example, with the newest at 250, samples
                // at 230 and 200 are accepted, but one at 140 is 110 old and ends the run.
                if (age > 100.0f || gap > 40.0f) {
                    break;
                }
                fArr[count] = sample.value;
                // Times are stored relative to the newest sample, so they run from 0 down into
                // negative values.
                fArr2[count] = -age;
                i = (i == 0 ? 20 : i) - 1;
                if (++count >= 20) {
                    break;
                }
                previous = sample;
            }
            if (count >= this.minSamples) {
                float slope;
                switch (this.strategy) {
                    case Impulse: {
                        FitConfig fitConfig = VelocityMath.config;
                        if (count < 2) {
                            slope = 0.0f;
                            break;
                        }
                        boolean z = this.invertSign;
                        if (count == 2) {
                            float t0 = fArr2[0];
                            float t1 = fArr2[1];
                            if (t0 == t1) {
                                slope = 0.0f;
                                break;
                            }
                            slope = (z ? fArr[0] : fArr[0] - fArr[1]) / (t0 - t1);
                            break;
                        }
                        int last = count - 1;
                        float work = 0.0f;
                        for (int j = last; j > 0; j--) {
                            int prev = j - 1;
                            if (fArr2[j] != fArr2[prev]) {
                                float current = Math.signum(work) * (float) Math.sqrt(Math.abs(work) * 2);
                                float delta = (z ? -fArr[prev] : fArr[j] - fArr[prev]) / (fArr2[j] - fArr2[prev]);
                                work += Math.abs(delta) * (delta - current);
                                if (j == last) {
                                    work *= 0.5f;
                                }
                            }
                        }
                        slope = Math.signum(work) * (float) Math.sqrt(Math.abs(work) * 2);
                        break;
                    }
                    case Lsq2:
                        try {
                            float[] fArr3 = this.scratch;
                            // Fits the gathered times and positions, then takes the second entry
                            // the fit leaves in the scratch array.
                            VelocityMath.fitLeastSquares(fArr2, fArr, count, fArr3);
                            slope = fArr3[1];
                        } catch (IllegalArgumentException e) {
                            slope = 0.0f;
                        }
                        break;
                    default:
                        throw new CodedException(11, 0);
                }
                // Multiplies the slope by 1000, so a slope of 0.5 becomes 500 before clamping.
                velocity = slope * 1000;
            } else {
                velocity = 0.0f;
            }
        }
        // Clamp to [-f, f]; a zero result is normalised to positive zero.
        if (velocity == 0.0f) {
            velocity = 0.0f;
        } else {
            // For example, with a maximum of 400, a value of 500 returns 400 and 120 returns 120.
            if (velocity > 0.0f) {
                if (!(velocity > f)) {
                    f = velocity;
                }
            } else {
                // Negative values are limited from below: with a maximum of 400, -500 returns -400
                // and -120 is returned unchanged.
                f = -f;
                if (!(velocity < f)) {
                    return velocity;
                }
            }
            velocity = f;
        }
        return velocity;
    }
}
