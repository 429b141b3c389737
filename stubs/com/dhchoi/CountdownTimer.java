// Stand-in for the countdown timer library's CountdownTimer (see CountdownTimerService.java).
// Once started it calls the sketch's onTickEvent(CountdownTimer, long) every tick interval with
// the milliseconds still left, and onFinishEvent(CountdownTimer) when the duration has run out.
package com.dhchoi;

import java.lang.reflect.InvocationTargetException;
import java.util.Timer;
import java.util.TimerTask;

import processing.core.PApplet;

public class CountdownTimer {

    final PApplet app;
    long tickInterval, duration;

    CountdownTimer(PApplet app) {
        this.app = app;
    }

    public CountdownTimer configure(long tickIntervalMs, long durationMs) {
        tickInterval = tickIntervalMs;
        duration = durationMs;
        return this;
    }

    public CountdownTimer start() {
        final Timer timer = new Timer("CountdownTimer", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            long elapsed;

            public void run() {
                elapsed += tickInterval;
                long left = Math.max(0, duration - elapsed);
                call("onTickEvent", new Class<?>[] { CountdownTimer.class, long.class }, CountdownTimer.this, left);
                if (left == 0) {
                    timer.cancel();
                    call("onFinishEvent", new Class<?>[] { CountdownTimer.class }, CountdownTimer.this);
                }
            }
        }, tickInterval, tickInterval);
        return this;
    }

    void call(String method, Class<?>[] types, Object... arguments) {
        try {
            app.getClass().getMethod(method, types).invoke(app, arguments);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }
}
