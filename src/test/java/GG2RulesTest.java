/*
 * Checks the wave geometry, the timer's tick sequence and the breathing circle through GG2's inner
 * classes, on a sketch that is constructed but never run. Each test supplies what a running sketch
 * would provide: a PGraphics that records vertex x values, a Minim sample as the bell, or an
 * AudioInput fed by Microphone, whose level the test sets by pushing samples straight to the
 * listener.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Polygon;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;

import org.junit.jupiter.api.Test;

import ddf.minim.AudioEffect;
import ddf.minim.AudioInput;
import ddf.minim.AudioListener;
import ddf.minim.AudioSignal;
import ddf.minim.Minim;
import ddf.minim.MultiChannelBuffer;
import ddf.minim.spi.AudioOut;
import ddf.minim.spi.AudioStream;
import processing.core.PGraphics;

/** The rules that the jobs rest on, through GG2's own classes on a sketch that is not running. */
class GG2RulesTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own GG2.
     */
    final GG2 game = new GG2();

    @Test
    void compileWrapsEachQuadIntoTheScreenAndRenderDrawsWrappedCopiesOfQuadsAtTheEdges() {
        GG2.Gesture gesture = game.new Gesture(1024, 768);
        // x runs from 970 to 1080, so point 6 (x 1030) and the points after it lie past the right
        // edge at 1024.
        for (int i = 0; i < 12; i++) gesture.addPoint(970 + 10 * i, 10 + 5 * i);
        gesture.compile();
        // Twelve points give 11 quads.
        assertEquals(11, gesture.nPolys);

        List<Integer> drawn = new ArrayList<Integer>();
        // Only vertex is overridden; it records each x truncated to an int.
        game.g = new PGraphics() {
            public void vertex(float x, float y) {
                drawn.add((int) x);
            }
        };
        game.new MainMenuState().renderGesture(gesture, 1024, 768);

        // Walks the recorded vertices: each quad takes 4, plus 4 for each copy, and the first x of
        // its block must be its own xpoints[0].
        int next = 0;
        for (int k = 0; k < gesture.nPolys; k++) {
            Polygon quad = gesture.polygons[k];
            int[] xs = Arrays.copyOf(quad.xpoints, 4), ys = Arrays.copyOf(quad.ypoints, 4);
            int copies = 0;
            if (k < gesture.nPolys - 1) { // the closing quad is neither wrapped nor copied
                assertTrue(xs[0] >= 0 && xs[0] < 1024 && ys[0] >= 0 && ys[0] < 768, "quad " + k + " starts on screen");
                boolean left = Arrays.stream(xs).min().getAsInt() <= 20, right = Arrays.stream(xs).max().getAsInt() >= 1004;
                boolean top = Arrays.stream(ys).min().getAsInt() <= 20, bottom = Arrays.stream(ys).max().getAsInt() >= 748;
                // Within 20 px of an edge (<= 20, or >= 1024 - 20) adds two copies for each axis.
                // For example, a quad reaching x 1010 near the top gets 4 copies, so 20 vertices.
                copies = (left || right ? 2 : 0) + (top || bottom ? 2 : 0);
            }
            assertEquals(xs[0], drawn.get(next), "quad " + k + " is drawn");
            next += 4 * (1 + copies);
        }
        assertEquals(next, drawn.size(), "each quad near an edge is drawn again on the other side");
        // the path runs past the right edge: the quads beyond it come back at the left
        assertTrue(gesture.polygons[6].xpoints[0] < 40);
    }

    @Test
    void onTickEventCountsDownNineTicksThenRunsThePhasesAndCountsOneCyclePerWrap() {
        GG2.PlayState play = game.new PlayState();
        // Gives the PlayState a silent 512-frame sample as its bell.
        play.bell = new Minim(game).createSample(new float[512], new AudioFormat(44100, 16, 1, true, false));
        for (int tick = 1; tick <= 9; tick++) {
            assertFalse(play.startGame);
            play.onTickEvent(null, 0);
            // Integer division: ticks 1 and 2 give 3, tick 3 gives 2, tick 6 gives 1 and tick 9
            // gives 0.
            assertEquals(3 - tick / 3, play.startCountdown, "after tick " + tick);
        }
        assertTrue(play.startGame);

        StringBuilder phases = new StringBuilder();
        for (int tick = 0; tick < 16; tick++) {
            String before = play.breathPhase;
            play.onTickEvent(null, 0);
            // Records an entry only when the phase changes: its name, its timeLeft, then
            // breathCyclesLeft.
            if (play.breathPhase != before) phases.append(play.breathPhase).append(play.timeLeft).append(play.breathCyclesLeft).append(' ');
        }
        // "Retener110" means Retener, 1, 10. The phases last 1, 3, 2 and 2 ticks, so 16 ticks are
        // two cycles, and the cycle count drops as each Inhalar begins.
        assertEquals("Retener110 Exhalar310 Relajar210 Inhalar29 Retener19 Exhalar39 Relajar29 Inhalar28 ", phases.toString());
    }

    @Test
    void pranaCircleGrowsAndShrinksAPixelAtATimeWithinItsBounds() {
        // The third argument acts as the upper bound here, and 20 is the lower bound.
        GG2.PranaCircle prana = game.new PranaCircle(512, 384, 23);
        assertEquals(20, prana.fgCircle.r);
        prana.expand();
        assertEquals(21, prana.fgCircle.r);
        // Six expands in all would reach 26 from 20, but the radius stops at 23.
        for (int i = 0; i < 5; i++) prana.expand();
        assertEquals(23, prana.radius);
        // From 23, five contracts would reach 18, but the radius stops at 20.
        for (int i = 0; i < 5; i++) prana.contract();
        assertEquals(20, prana.fgCircle.r);
    }

    @Test
    void pranaLogicMovesTheCircleOnlyWhileTheLevelIsInThePhasesWindow() {
        Microphone microphone = new Microphone();
        game.in = new AudioInput(microphone, microphone);
        GG2.PlayState play = game.new PlayState();
        play.prana = game.new PranaCircle(512, 384, 200);
        // Starting at 100 of 200 leaves room to move either way.
        play.prana.radius = 100;

        String[] phases = play.breathPhases;
        // level times 50 for each try, then the radius after it
        Object[][] tries = {
            { phases[0], 0.1f, 100f }, { phases[0], 5f, 101f }, { phases[0], 15f, 101f },
            { phases[1], 5f, 101f }, { phases[3], 5f, 101f },
            { phases[2], 0.3f, 101f }, { phases[2], 15f, 100f }, { phases[2], 25f, 100f },
        };
        for (Object[] t : tries) {
            play.breathPhase = (String) t[0];
            // Every sample has the same value, so level(), which is the RMS of the buffer, equals
            // it; for example, 15 gives 0.3.
            microphone.level((Float) t[1] / 50);
            play.pranaLogic();
            assertEquals((Float) t[2], play.prana.radius, t[0] + " at " + t[1]);
        }
    }

    /** A line in whose level the test sets: Minim's AudioInput on a stream that nothing runs. */
    static class Microphone implements AudioOut, AudioStream {
        /**
         * AudioInput sets this when it attaches, so level() works only after the AudioInput has
         * been built.
         */
        AudioListener listener;

        void level(float value) {
            float[] samples = new float[bufferSize()];
            Arrays.fill(samples, value);
            // The same array goes to both the left and the right channel.
            listener.samples(samples, samples);
        }

        public void setAudioListener(AudioListener listener) {
            this.listener = listener;
        }

        public int bufferSize() {
            return 1024;
        }

        public AudioFormat getFormat() {
            return new AudioFormat(44100, 16, 2, true, false);
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public void open() {
        }

        public void close() {
        }

        public void setAudioSignal(AudioSignal signal) {
        }

        public void setAudioStream(AudioStream stream) {
        }

        public void setAudioEffect(AudioEffect effect) {
        }

        public float[] read() {
            return null;
        }

        public int read(MultiChannelBuffer buffer) {
            return 0;
        }
    }
}
