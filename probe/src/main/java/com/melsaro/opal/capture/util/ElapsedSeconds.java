package com.melsaro.opal.capture.util;

/**
 * Core utility for maintaining a seconds-only time delta.
 * This can be more efficient at allowing easy, correct determination
 * of whether or not a specific timeout period (in seconds) has elapsed than
 * merely comparing the actual time <tt>System.currentTimeMillis()/1000</tt>
 *    
 */
public final class ElapsedSeconds
{
    private int lastSecond;

/*  To reset the object (temporally 'restarting' it) you simply reset the
    last second counter to zero.
    This in turn allows the next call to getElapsedSeconds
    to return zero in addition - because the 'lastSecond' variable will
    be 'reinitialized'
*/

    public void reset() {
        lastSecond = 0;
    }

    public int getElapsedSeconds() {

        int elapsedSeconds;

        elapsedSeconds = (int)(System.currentTimeMillis() >> shift) - lastSecond;

        // make sure last seconds doesn't get set to zero if millis says
        // it has been 0 seconds passed....  Otherwise, enough calls to it in
        // the same 'second' will result
        // in this returning zero all the time due to the overhead of
        // the triple operation
        if(elapsedSeconds > 0) {

            if(lastSecond == 0) {
                lastSecond = elapsedSeconds;
                return 0;
            }

            lastSecond += elapsedSeconds;
        }
        else if(elapsedSeconds < 0) {
            lastSecond += elapsedSeconds;
        }

        return elapsedSeconds;
    }

    public ElapsedSeconds() {
        // 2^10 ms, close to one second
        this(10);
    }

    private final int shift;

    public ElapsedSeconds(int shift) {
        this.shift = shift;
    }

}
