// Stand-in for the countdown timer library (com.dhchoi), which no registry reachable here
// serves: a small working replacement with only what GG2 calls.
package com.dhchoi;

import processing.core.PApplet;

public class CountdownTimerService {

    public static CountdownTimer getNewCountdownTimer(PApplet app) {
        return new CountdownTimer(app);
    }
}
