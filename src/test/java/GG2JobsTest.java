/*
 * Drives the launched GG2 sketch through its menu, countdown, breathing phases and restart.
 * start() writes a one-second tone to a temporary WAV file, names it in the "microphone" property,
 * launches the sketch and waits for the main menu. Most reads of sketch state are Callables that
 * onSketch queues in tasks for Tasks.post to run on the sketch's thread. waitFor repeats such a
 * read until it holds or time runs out. Clicks reach the button through postEvent as a press and a
 * release at one point.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.MouseEvent;

/**
 * One test a job: the sketch runs as GG2.main starts it, the stand-in microphone plays a 200 Hz
 * tone at amplitude 0.1 (an input level of about 3.5, inside both breathing windows), and the
 * tests click as a person does. Each test goes on from where the one before it left the game.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GG2JobsTest {

    static GG2 sketch;
    /**
     * Filled by the test thread and drained by the sketch thread, so it must be a concurrent
     * queue.
     */
    static final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();

    /** Runs the tests' reads and checks on the sketch's own thread, after each frame. */
    public static class Tasks {
        /**
         * Processing calls this after each frame's draw, because start() registers it under the
         * name "post".
         */
        public void post() {
            // what is queued while these run waits for the next frame
            for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Two bytes for each 16-bit sample, and 44100 samples make one second at 44100 Hz.
        byte[] tone = new byte[2 * 44100];
        for (int i = 0; i < 44100; i++) {
            // A 0.1 share of full scale gives a peak of about 3276.
            short s = (short) (0.1 * 32767 * Math.sin(2 * Math.PI * 200 * i / 44100));
            // Low byte first, which matches the little-endian format (bigEndian false) below.
            tone[2 * i] = (byte) s;
            tone[2 * i + 1] = (byte) (s >> 8);
        }
        File wav = File.createTempFile("breath", ".wav");
        wav.deleteOnExit();
        // 44100 Hz, 16-bit, one channel, signed, little-endian.
        AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
        // The length of 44100 frames makes the stream exactly the bytes of tone.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(tone), format, 44100), AudioFileFormat.Type.WAVE, wav);
        // Set before the sketch starts, so the property is already there when the sketch opens its
        // microphone.
        System.setProperty("microphone", wav.getPath());

        sketch = new GG2();
        // Registered before runSketch, so that tasks are drained from the first frame on.
        sketch.registerMethod("post", new Tasks());
        PApplet.runSketch(new String[] { "--present", "GG2" }, sketch);
        waitFor("the main menu", () -> sketch.currentState instanceof GG2.MainMenuState, 30);
    }

    /**
     * Blocks the test thread until the next post() runs the read, for up to 30 s. A failed
     * assertion inside the read comes back from get wrapped in an ExecutionException, and a sketch
     * that stops drawing gives a TimeoutException.
     */
    static <T> T onSketch(Callable<T> read) throws Exception {
        FutureTask<T> task = new FutureTask<T>(read);
        tasks.add(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    /**
     * Each poll waits for a frame, so the condition is checked about once per frame. The last poll
     * can begin just before the deadline and end after it.
     */
    static void waitFor(String what, Callable<Boolean> condition, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + 1000L * seconds; System.currentTimeMillis() < end;) {
            if (onSketch(condition)) return;
        }
        fail("no " + what + " within " + seconds + " s");
    }

    static int[] pixel(int x, int y) throws Exception {
        // get gives an ARGB int, and the shifts below take red, green and blue from it; for
        // example 0xFFA088D8 gives 160, 136, 216.
        int c = onSketch(() -> sketch.get(x, y));
        return new int[] { c >> 16 & 255, c >> 8 & 255, c & 255 };
    }

    // The button as GG2.reserveSpaceForButtons places it: a point inside it, near its corner.
    static boolean buttonShows() throws Exception {
        // On a 1024 by 768 screen, the corner is at (332, 576) and this point is at (336, 580).
        int[] c = pixel(sketch.width / 2 - 180 + 4, sketch.height * 3 / 4 + 4);
        // True only for these two exact colours, so any other colour at that point counts as no
        // button.
        return c[0] == 160 && c[1] == 136 && c[2] == 216 || c[0] == 136 && c[1] == 80 && c[2] == 160;
    }

    static void clickButton() {
        // On a 1024 by 768 screen this is (332 + 170, 576 + 42) = (502, 618).
        int x = sketch.width / 2 - 180 + sketch.width * 3 / 9 / 2, y = sketch.height * 3 / 4 + sketch.height / 18;
        long now = System.currentTimeMillis();
        // Both events carry the same time and point, so the press and the release both land inside
        // the button.
        sketch.postEvent(new MouseEvent(null, now, MouseEvent.PRESS, 0, x, y, PConstants.LEFT, 1));
        sketch.postEvent(new MouseEvent(null, now, MouseEvent.RELEASE, 0, x, y, PConstants.LEFT, 1));
    }

    @Test
    @Order(1)
    void startShowsTheMovingNebulaTheTitleAndTheButton() throws Exception {
        int[] before = pixel(10, 10);
        // Black at the corner would sum to 0.
        assertTrue(before[0] + before[1] + before[2] > 0, "the nebula fills the screen");
        // Gives the background time to change at the sampled pixel.
        Thread.sleep(1500);
        assertFalse(java.util.Arrays.equals(before, pixel(10, 10)), "the nebula moves with time");
        assertTrue(onSketch(() -> {
            // Needed on the sketch's thread so that pixels holds the frame just drawn.
            sketch.loadPixels();
            for (int y = 110; y < 200; y++) {
                for (int x = 200; x < 824; x++) {
                    // The mask drops alpha, so any pure white pixel in rows 110 to 199 and columns
                    // 200 to 823 passes.
                    if ((sketch.pixels[y * sketch.width + x] & 0xffffff) == 0xffffff) return true;
                }
            }
            return false;
        }), "the title is drawn in white");
        assertTrue(buttonShows());
    }

    @Test
    @Order(2)
    void soundAtTheMicrophoneMakesWavesThatAlternateTheirDirection() throws Exception {
        // There is nothing to compare until the first wave has quads.
        waitFor("wave", () -> ((GG2.MainMenuState) sketch.currentState).gestureArray[0].nPolys > 0, 10);
        int flips = 0;
        Object[] last = null;
        // At most 40 samples, ending early once two reversals have been seen.
        for (int i = 0; i < 40 && flips < 2; i++) {
            Object[] now = onSketch(() -> {
                GG2.Gesture wave = ((GG2.MainMenuState) sketch.currentState).gestureArray[0];
                assertEquals(wave.nPoints - 1, wave.nPolys, "the wave is compiled into quads");
                // The last quad is left out; GG2RulesTest shows the closing quad is not wrapped.
                for (int k = 0; k < wave.nPolys - 1; k++) assertTrue(wave.polygons[k].xpoints[0] >= 0 && wave.polygons[k].xpoints[0] < sketch.width);
                return new Object[] { sketch.frameCount, wave, wave.waveDirection };
            });
            // Counts a reversal only when the two samples come from consecutive frames and the
            // gesture object was replaced between them, so the two directions belong to adjacent
            // waves.
            if (last != null && (int) now[0] == (int) last[0] + 1 && now[1] != last[1]) {
                assertNotEquals(last[2], now[2], "a new wave scrolls the other way");
                flips++;
            }
            last = now;
        }
        assertEquals(2, flips, "new waves come while there is sound");
    }

    @Test
    @Order(3)
    void clickingTheButtonHidesItAndStartsTheGame() throws Exception {
        assertFalse(sketch.firstInicialization[0], "the button's creation has called Jugar once");
        clickButton();
        // playState is checked for null first, because it is only assigned once the button is
        // clicked.
        waitFor("game", () -> sketch.playState != null && sketch.currentState == sketch.playState, 10);
        assertFalse(buttonShows());
        GG2.PlayState play = sketch.playState;
        assertEquals(1000, play.ps.particles.size());
        assertTrue(play.timer != null && play.bell != null && play.bowl != null && play.out != null);
    }

    @Test
    @Order(4)
    void theStartCountdownStepsEveryThreeTicksThenStartsTheGame() throws Exception {
        GG2.PlayState play = sketch.playState;
        // This reads the field directly on the test thread, right after the game has started.
        assertEquals(3, play.startCountdown);
        waitFor("2", () -> play.startCountdown == 2, 5);
        assertFalse(play.startGame);
        waitFor("start", () -> play.startGame, 8);
        assertEquals(0, play.startCountdown);
    }

    @Test
    @Order(5)
    void theOscillatorFollowsTheInputAndThePhaseAndTheLevelBarIsDrawn() throws Exception {
        GG2.PlayState play = sketch.playState;
        // 320 is the frequency while the countdown is running.
        assertEquals(320, onSketch(() -> play.wave.frequency.getLastValue()));
        // The amplitude is the input level times 10, within 0.2.
        assertEquals(onSketch(() -> sketch.in.left.level() * 10), play.wave.amplitude.getLastValue(), 0.2f);
        assertTrue(play.wave.amplitude.getLastValue() > 0.3f);
        // Both points are 5 px above the bottom: one at the centre and one 100 px to its left.
        int[] bar = pixel(sketch.width / 2, sketch.height - 5), beside = pixel(sketch.width / 2 - 100, sketch.height - 5);
        assertTrue(bar[1] > beside[1] + 20, "the level bar is lighter than the background");
        // In Exhalar the frequency drops to 110.
        waitFor("Exhalar", () -> play.breathPhase == "Exhalar", 5);
        assertEquals(110, onSketch(() -> play.wave.frequency.getLastValue()));
    }

    @Test
    @Order(6)
    void thePhasesFollowTheTimerAndEachCycleIsCounted() throws Exception {
        GG2.PlayState play = sketch.playState;
        // Test 5 ended in Exhalar of the first cycle, with no cycle counted yet.
        assertEquals(10, play.breathCyclesLeft);
        // GG2RulesTest shows this order: Exhalar lasts 3 ticks, then Relajar starts with timeLeft
        // 2, then Inhalar starts with 2 and one cycle fewer.
        waitFor("Relajar", () -> play.breathPhase == "Relajar", 5);
        assertEquals(2, play.timeLeft);
        waitFor("Inhalar", () -> play.breathPhase == "Inhalar", 4);
        assertEquals(2, play.timeLeft);
        assertEquals(9, play.breathCyclesLeft);
    }

    @Test
    @Order(7)
    void theCircleGrowsOnInhalarAndShrinksOnExhalar() throws Exception {
        GG2.PlayState play = sketch.playState;
        // Test 6 left the game at the start of Inhalar.
        float start = onSketch(() -> play.prana.radius);
        waitFor("growth", () -> play.breathPhase == "Inhalar" && play.prana.radius > start + 3, 3);
        waitFor("Exhalar", () -> play.breathPhase == "Exhalar", 4);
        float high = onSketch(() -> play.prana.radius);
        // 20 is the smallest radius the circle contracts to, so reaching it also counts as
        // shrinking.
        waitFor("shrinking", () -> play.prana.radius < high - 3 || play.prana.radius == 20, 3);
    }

    @Test
    @Order(8)
    void particlesFadeAndAreReborn() throws Exception {
        GG2.PlayState play = sketch.playState;
        float[] before = onSketch(() -> lifespans(play));
        // Three seconds lets most of the 1000 particles age.
        Thread.sleep(3000);
        float[] after = onSketch(() -> lifespans(play));
        int faded = 0, reborn = 0;
        for (int i = 0; i < before.length; i++) {
            // A lower lifespan means the particle faded; a higher one means it was restarted.
            if (after[i] < before[i]) faded++;
            if (after[i] > before[i]) reborn++;
        }
        assertTrue(faded > 500 && reborn > 0, faded + " faded, " + reborn + " reborn");
    }

    /**
     * Walks the particle list, so it is only called through onSketch.
     */
    static float[] lifespans(GG2.PlayState play) {
        float[] lifespans = new float[play.ps.particles.size()];
        for (int i = 0; i < lifespans.length; i++) lifespans[i] = play.ps.particles.get(i).lifespan;
        return lifespans;
    }

    // Minim plays each output (line out or sample) on a thread of its own until it is closed.
    static long outputs() {
        // Counts live threads whose class is JSAudioOutput, one for each open output.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().equals("ddf.minim.javasound.JSAudioOutput")).count();
    }

    @Test
    @Order(9)
    void whenTheTimerFinishesTheMenuReturnsAndTheButtonStartsANewGame() throws Exception {
        GG2.PlayState first = sketch.playState;
        // The number of outputs while the first game plays.
        long playing = outputs();
        // Called from the test thread, so the test does not wait for the timer's full duration.
        sketch.onFinishEvent(first.timer);
        waitFor("menu", () -> sketch.currentState instanceof GG2.MainMenuState, 5);
        assertTrue(first.gameOver);
        assertTrue(buttonShows());
        // Two outputs close and one stays open.
        waitFor("the tone and the bell to stop, the bowl ringing on", () -> outputs() == playing - 2, 5);
        clickButton();
        waitFor("new game", () -> sketch.currentState == sketch.playState, 10);
        assertNotSame(first, sketch.playState);
        assertSame(sketch.playState, sketch.currentState);
        // Back to the count during the first game once the old game's last output closes and the
        // new game's outputs open.
        waitFor("the last game's outputs to close", () -> outputs() == playing, 5);
    }
}
