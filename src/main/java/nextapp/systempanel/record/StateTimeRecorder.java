/*
 * Keeps a time-weighted average of a value between resets: each record() credits the previous
 * value with the time it held, e.g. 1000 held for 3000 ms, then 0 for 1000 ms, averages 750.
 */
package nextapp.systempanel.record;

public class StateTimeRecorder {

    private long startTime;
    private float state;
    private float stateSum = 0f;
    private long totalTime = 0L;

    public void record(float newState) {
        long now = System.currentTimeMillis();

        long dTime = now - startTime;
        stateSum += state * dTime;
        totalTime += dTime;

        state = newState;
        startTime = now;
    }

    public float getAverage() {
        if (totalTime == 0) {
            return state;
        } else {
            return stateSum / totalTime;
        }
    }

    public void reset() {
        startTime = System.currentTimeMillis();
        stateSum = 0f;
        totalTime = 0;
    }
}
