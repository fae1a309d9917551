/*
 * Immutable integer scores that rank how strongly a branch candidate fits a tail node, with a
 * named constant for each kind of evidence and a zero-valued NULL. The arithmetic methods never
 * mutate: they return this, a new instance, or the shared NULL whenever the result drops to zero.
 * The nested calculators fold a series of ratings into one value (sum, truncated average or
 * maximum). Each calculator keeps state across addRating calls, and calculate reports the fold so
 * far.
 */
package org.tmatesoft.translator.push.scheduler;

public class GsScheduledCandidateRating {

	/**
	 * Ratings compare by score alone, so CONTINUE_PARENT_BRANCH and NO_PARENT_GO_TO_MASTER (both
	 * 0xC00) are equal, as are the three 0x400 constants.
	 */
	public static final GsScheduledCandidateRating DIRECT_BRANCH_REFERENCE = new GsScheduledCandidateRating(0x2000);
	public static final GsScheduledCandidateRating BRANCH_NAME_OF_MERGE_COMMIT_MESSAGE = new GsScheduledCandidateRating(0x1000);
	public static final GsScheduledCandidateRating CONTINUE_PARENT_BRANCH = new GsScheduledCandidateRating(0xC00);
	public static final GsScheduledCandidateRating CONTINUE_PARENT_SHELF = new GsScheduledCandidateRating(0x400);
	public static final GsScheduledCandidateRating NO_PARENT_GO_TO_MASTER = new GsScheduledCandidateRating(0xC00);
	public static final GsScheduledCandidateRating DIRECT_TAG_REFERENCE = new GsScheduledCandidateRating(0x400);
	public static final GsScheduledCandidateRating BRANCH_NAME_OF_MERGE_SHELF_MESSAGE = new GsScheduledCandidateRating(0x400);
	public static final GsScheduledCandidateRating FOLLOW_ONE_OF_PARENTS = new GsScheduledCandidateRating(0x300);
	public static final GsScheduledCandidateRating COMMIT_MESSAGE_PREFIX = new GsScheduledCandidateRating(0x200);
	public static final GsScheduledCandidateRating FOLLOW_PARENT_ON_SHELF = new GsScheduledCandidateRating(0x100);
	public static final GsScheduledCandidateRating DIRECT_TAG_REFERENCE_ON_BRANCH = new GsScheduledCandidateRating(0x80);
	public static final GsScheduledCandidateRating SVN_AUTHOR_ATTRIBUTE = new GsScheduledCandidateRating(0x36);
	public static final GsScheduledCandidateRating AUTHOR_ATTRIBUTE = new GsScheduledCandidateRating(0x20);
	public static final GsScheduledCandidateRating CREATE_BRANCH_FROM_ITSELF = new GsScheduledCandidateRating(0x1C);
	public static final GsScheduledCandidateRating DIRECT_TAG_REFERENCE_ON_PATH = new GsScheduledCandidateRating(0xC);
	public static final GsScheduledCandidateRating COMMIT_TIME_ATTRIBUTE = new GsScheduledCandidateRating(0x8);
	public static final GsScheduledCandidateRating NULL = new GsScheduledCandidateRating(0);

	private final int score;

	private GsScheduledCandidateRating(int score) {
		this.score = score;
	}

	public int getScore() {
		return score;
	}

	/**
	 * Subtracts and clamps at zero. A zero rating or a zero step returns this, and a zero result
	 * returns the shared NULL; for example, 0xC00 (3072) decreased by 0x80 gives 2944.
	 */
	public GsScheduledCandidateRating decrease(int value) {
		if (getScore() == 0) {
			return this;
		}
		if (value == 0) {
			return this;
		}
		final int newScore = Math.max(getScore() - value, 0);
		if (newScore == 0) {
			return NULL;
		}
		return new GsScheduledCandidateRating(newScore);
	}

	public GsScheduledCandidateRating add(int value) {
		if (value == 0) {
			return this;
		}
		// If the addition would pass Integer.MAX_VALUE, it is dropped and the rating is returned
		// unchanged.
		if (Integer.MAX_VALUE - getScore() < value) {
			return this;
		}
		return new GsScheduledCandidateRating(getScore() + value);
	}

	public GsScheduledCandidateRating multiplyBy(float coefficient) {
		if (getScore() == 0) {
			return this;
		}
		// A coefficient of exactly 1.0 returns this, skipping the minus one applied below.
		if (coefficient == 1.0F) {
			return this;
		}
		// Truncates the product, then subtracts one. For example, 0xC00 (3072) times 0.5 gives
		// 1536, then 1535; any product below 2 ends as NULL.
		final int newScore = (int) (coefficient*getScore()) - 1;
		if (newScore <= 0) {
			return NULL;
		}
		return new GsScheduledCandidateRating(newScore);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		GsScheduledCandidateRating that = (GsScheduledCandidateRating) o;

		if (score != that.score) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return score;
	}

	@Override
	public String toString() {
		return "rating<" + score + ">";
	}

	public static class SummarizedRatingCalculator implements Calculator {

		private int total = 0;

		@Override
		public void addRating(GsScheduledCandidateRating rating) {
			total += rating.getScore();
		}

		@Override
		public GsScheduledCandidateRating calculate() {
			// Both an empty series and an all-zero series end as NULL.
			if (total == 0) {
				return GsScheduledCandidateRating.NULL;
			}
			return new GsScheduledCandidateRating(total);
		}
	}

	public static class AverageRatingCalculator implements Calculator {

		private int total = 0;
		private int count = 0;

		@Override
		public void addRating(GsScheduledCandidateRating rating) {
			total += rating.getScore();
			++count;
		}

		@Override
		public GsScheduledCandidateRating calculate() {
			if (count == 0) {
				return GsScheduledCandidateRating.NULL;
			}
			// Integer division truncates: 0x2000 and 0x8 average to (8192 + 8) / 2 = 4100. A
			// zero-score rating still counts toward the divisor.
			return new GsScheduledCandidateRating(total/count);
		}
	}

	public static class MaximalRatingCalculator implements Calculator {

		/**
		 * Starting at NULL makes an empty or all-zero series yield NULL. The strict comparison
		 * keeps the first of several equally scored ratings.
		 */
		private GsScheduledCandidateRating maximalRating = NULL;

		@Override
		public void addRating(GsScheduledCandidateRating rating) {
			if (rating.getScore() > maximalRating.getScore()) {
				maximalRating = rating;
			}
		}

		@Override
		public GsScheduledCandidateRating calculate() {
			return maximalRating;
		}
	}

	/**
	 * Implementations keep state between calls: feed ratings with addRating, then read the result
	 * with calculate; nothing resets them.
	 */
	public interface Calculator {

		void addRating(GsScheduledCandidateRating rating);

		GsScheduledCandidateRating calculate();
	}
}
