/*
 * Holds how likely a commit-graph path is to be a shelf, as an integer percentage. There are five
 * shared levels, and AverageProbabilityCalculator can produce other values. Callers compare
 * getValue against HIGHEST and MEDIUM to pick rating coefficients, and calculateDecreaseRate gives
 * the matching multiplier directly.
 */
package org.tmatesoft.translator.push.processor;

public class GsCommitGraphPathShelfProbability {

    public static final GsCommitGraphPathShelfProbability HIGHEST = new GsCommitGraphPathShelfProbability(100);
    public static final GsCommitGraphPathShelfProbability HIGH = new GsCommitGraphPathShelfProbability(75);
    public static final GsCommitGraphPathShelfProbability MEDIUM = new GsCommitGraphPathShelfProbability(50);
    public static final GsCommitGraphPathShelfProbability LOW = new GsCommitGraphPathShelfProbability(10);
    public static final GsCommitGraphPathShelfProbability NULL = new GsCommitGraphPathShelfProbability(0);

    private static final float HIGH_SHELF_PROBABILITY_DECREASE_RATE = 0.125F;
    private static final float MEDIUM_SHELF_PROBABILITY_DECREASE_RATE = 0.5F;

    private final int value;

    private GsCommitGraphPathShelfProbability(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Maps the level to a multiplier using the cut-offs 100 and 50. HIGHEST gives 0.125, HIGH (75)
     * and MEDIUM give 0.5, and LOW and NULL give 1.0, which leaves ratings unchanged.
     */
    public float calculateDecreaseRate() {
        float decreaseRate;
        if (getValue() >= HIGHEST.getValue()) {
            decreaseRate = HIGH_SHELF_PROBABILITY_DECREASE_RATE;
        } else if (getValue() >= MEDIUM.getValue()) {
            decreaseRate = MEDIUM_SHELF_PROBABILITY_DECREASE_RATE;
        } else {
            decreaseRate = 1.0F;
        }
        return decreaseRate;
    }

    /**
     * Compares by value only, so an averaged probability of 50 equals MEDIUM.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GsCommitGraphPathShelfProbability that = (GsCommitGraphPathShelfProbability) o;

        if (value != that.value) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return "<Shelf " + value + "%>";
    }

    public static class AverageProbabilityCalculator {

        private int total = 0;
        private int count = 0;

        public void addProbability(GsCommitGraphPathShelfProbability probability) {
            total += probability.getValue();
            count += 1;
        }

        public GsCommitGraphPathShelfProbability calculate() {
            // With nothing added, the calculator returns NULL instead of dividing by zero.
            if (count == 0) {
                return NULL;
            }
            // The average uses integer division and truncates: 75 and 10 give 85 / 2 = 42, a value
            // between the shared levels.
            return new GsCommitGraphPathShelfProbability(total / count);
        }
    }
}
