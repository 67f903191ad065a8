/**
 * One bowler's record: the four stats, the five counters and the league progress.
 */
final class SaveData {

    String name;
    int ballWeight;
    int throwPower;
    int spin;
    int accuracy;
    int highScore;
    int gamesPlayed;
    int strikes;
    int spares;
    int splits;
    int skillPoints;
    /**
     * reset sets this to 10000.
     */
    int form;
    int ballIndex;
    int opponent;
    int experience;
    boolean onFire;

    /**
     * The parameters follow the field order, and with this many ints in a row a swapped pair still
     * compiles, so callers must keep to that order.
     */
    SaveData(final String name, final int ballWeight, final int throwPower, final int spin, final int accuracy, final int highScore, final int gamesPlayed, final int strikes, final int spares, final int splits, final int skillPoints, final int form, final int ballIndex, final int opponent, final int experience, final boolean onFire) {
        this.name = name;
        this.ballWeight = ballWeight;
        this.throwPower = throwPower;
        this.spin = spin;
        this.accuracy = accuracy;
        this.highScore = highScore;
        this.gamesPlayed = gamesPlayed;
        this.strikes = strikes;
        this.spares = spares;
        this.splits = splits;
        this.skillPoints = skillPoints;
        this.form = form;
        this.ballIndex = ballIndex;
        this.opponent = opponent;
        this.experience = experience;
        this.onFire = onFire;
    }

    /**
     * Back to the player that GameCanvas.initObjects starts with.
     */
    void reset() {
        // reset leaves name as it is, so a reset bowler keeps its name; the test b07 shows one
        // RIGHT press raising this 5 to 6.
        this.ballWeight = 5;
        this.throwPower = 0;
        this.spin = 0;
        this.accuracy = 0;
        this.highScore = 0;
        this.gamesPlayed = 0;
        this.strikes = 0;
        this.spares = 0;
        this.splits = 0;
        // These starting points are what the statistics screen lets the player spend, as the test
        // b07 shows.
        this.skillPoints = 8;
        this.form = 10000;
        this.ballIndex = 0;
        // A league win raises this by one, as the test b03 checks going from 1 to 2.
        this.opponent = 1;
        this.experience = 0;
        this.onFire = false;
    }
}
