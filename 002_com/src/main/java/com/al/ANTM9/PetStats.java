/*
 * Keeps the pet's six stats, money, mode and difficulty in static fields shared by every instance,
 * while the clamping limits are per-instance fields. Changes therefore go through an instance, but
 * reads can be static. Stat setters clamp to 0 to 100, and money is clamped to 0 to 99999999.
 * pickMood and pickWeightedStat turn the stats into choices for the emotion bubble.
 */
package com.al.ANTM9;

public final class PetStats {
	public static String[] labels = new String[6];

	private int maxStat = 100;
	private int minStat = 0;

	private int moneyMax = 99999999;
	private int moneyMin = 0;

	private int moodThreshold = 90;

	private static int difficulty = 1;

	/**
	 * Six stats indexed 0 to 5, each starting at 10.
	 */
	private static int stats[] = { 10, 10, 10, 10, 10, 10 };

	private static int money;
	private static int mode;

	static {
		money = 100;
		mode = 1;
	}

	public static final int getDifficulty() {
		return difficulty;
    }

    public final void setMode(int mode) {
		// Out-of-range modes fall back to 1.
        if (mode == 0 || mode > 2) {
			mode = 1;
        }

		PetStats.mode = mode;
    }
	
	public static final int getMode() {
		return mode;
	}
	
	public static final int[] getStatValues() {
        return stats;
    }

    public final void addStat(byte statValue, final int addedValue) {
        // A negative index such as -1 is ignored. Values are clamped, so 95 + 10 stores 100.
        if (statValue >= 0) {
		    stats[statValue] += addedValue;

            if (stats[statValue] > maxStat) {
			    stats[statValue] = maxStat;
            } else if (stats[statValue] < minStat) {
			    stats[statValue] = minStat;
            }
        }
    }

    public final void subtractStat(final byte statValue, final int subtractedValue) {
		stats[statValue] -= subtractedValue;

        if (stats[statValue] > maxStat) {
			stats[statValue] = maxStat;
        } else if (stats[statValue] < minStat) {
			stats[statValue] = minStat;
        }
    }

    public final void setStat(final byte statValue, final int newValue) {
		stats[statValue] = newValue;

        if (stats[statValue] > maxStat) {
			stats[statValue] = maxStat;
        } else if (stats[statValue] < minStat) {
			stats[statValue] = minStat;
        }
    }

	public static final int getMoney() {
		return money;
    }

	public final void setDifficulty(final int difficulty) {
		PetStats.difficulty = difficulty;
    }

	public final void setMoney(final int money) {
		if (money > moneyMax) {
			PetStats.money = moneyMax;
        } else if (money < moneyMin) {
			PetStats.money = moneyMin;
        } else {
			PetStats.money = money;
        }
	}

	public final void addMoney(final int money) {
		PetStats.money += money;

        // The sum is stored first and then clamped through setMoney.
        setMoney(PetStats.money);
    }

    public static final int getAverageStat() {
        int avgStat = 0;
		
        for (int i = 0; i < stats.length; i++) {
			avgStat += stats[i];
        }

		// Integer division truncates: stats summing to 61 average 10.
		avgStat /= stats.length;
		
		return avgStat;
    }
	
	/**
	 * Picks a mood from the average stat.
	 * @return mood index, or -1 for none.
	 */
	public final byte pickMood() {
		final int avgStat = getAverageStat();

        byte mood = -1;

		// An average of 7 gives mood 0, and an average of 50 gives -1.
		if (avgStat < 5) {
			mood = 1;
        } else if (avgStat < 10) {
			mood = 0;
        } else if (avgStat > 90) {
			mood = 2;
        }

		return mood;
    }

	public final boolean canAct(final byte statValue, final byte otherStat) {
		if (otherStat != -1) {
            // With a second stat, acting is allowed only while both are below moodThreshold (90).
            if (stats[statValue] >= moodThreshold || stats[otherStat] >= moodThreshold) {
				return false;
            } else {
                return true;
            }
        } else {
			return (stats[statValue] < moodThreshold);
        }
    }

	public final byte pickWeightedStat() {
        byte randomStat;
        
        int maxTimes = 0;

        byte[] validStats = new byte[6];
        byte numValidStats = 0;

        // Collect the non-zero stats.
        for (byte i = 0; i < 6; i++) {
            // Zero stats are never picked. If all six are 0, numValidStats is 0 and the modulo
            // throws ArithmeticException.
            if (stats[i] != 0) {
                validStats[numValidStats] = i;
                numValidStats++;
            }
        }

        // Pick a random stat that is not lower than at least half of the others.
        do {
            // A pick is kept once at least numValidStats / 2 other stats are at least as high, so
            // low stats win. With 10, 20, 30, 40, 50, 60, only 10, 20 or 30 can be returned.
            maxTimes = 0;
			randomStat = (byte) (Math.abs(GameCanvas.random.nextInt() % numValidStats));

            for (byte j = 0; j < numValidStats; j++) {
                if (randomStat != j && stats[validStats[randomStat]] <= stats[validStats[j]]) {
                    maxTimes++;
                }
            }
        } while (maxTimes < numValidStats / 2);

		return validStats[randomStat];
	}
}
