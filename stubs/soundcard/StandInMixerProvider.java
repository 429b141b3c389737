// Stand-in for a sound card, for machines that have none: Java Sound finds it through
// META-INF/services. Its microphone plays the WAV file named by the system property
// "microphone", looped and converted to the line's format (silence without one); its speakers
// drop what they are given. Reads and writes block until their frames would have been captured
// or played, so both run at real time. Where a real sound card is found, Java Sound uses it.
package soundcard;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.MixerProvider;

public class StandInMixerProvider extends MixerProvider {

    // Java Sound makes a new provider for each of its calls: the mixer is shared by all of them.
    static final StandInMixer MIXER = new StandInMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { MIXER.info };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !info.equals(MIXER.info)) throw new IllegalArgumentException("no mixer " + info);
        return MIXER;
    }

    // What the mixer and its lines have alike: no controls and no listeners.
    abstract static class Part implements Line {

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }

        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    static class StandInMixer extends Part implements Mixer {

        final Mixer.Info info = new Mixer.Info("Stand-in sound card", "GG2", "A microphone playing a WAV file, and silent speakers", "1") {
        };
        final Line.Info speakers = new DataLine.Info(SourceDataLine.class, (AudioFormat) null);
        final Line.Info microphone = new DataLine.Info(TargetDataLine.class, (AudioFormat) null);

        public Mixer.Info getMixerInfo() {
            return info;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] { speakers };
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[] { microphone };
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return speakers.matches(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return microphone.matches(info) ? getTargetLineInfo() : new Line.Info[0];
        }

        // Any PCM line to or from this card.
        public boolean isLineSupported(Line.Info info) {
            if (!speakers.matches(info) && !microphone.matches(info)) return false;
            return !(info instanceof DataLine.Info) || Arrays.stream(((DataLine.Info) info).getFormats())
                    .allMatch(f -> f.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED) || f.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED));
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("not supported: " + info);
            return new StandInLine(info);
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        public boolean isOpen() {
            return true;
        }
    }

    // One line of the card: the microphone when it is a TargetDataLine, else a speaker.
    static class StandInLine extends Part implements SourceDataLine, TargetDataLine {

        final Line.Info info;
        AudioFormat format;
        int bufferSize;
        boolean open, running;
        long started, frames;
        AudioInputStream sound;

        StandInLine(Line.Info info) {
            this.info = info;
        }

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize - bufferSize % format.getFrameSize();
            open = true;
        }

        public void open(AudioFormat format) {
            open(format, format.getFrameSize() * (int) (format.getFrameRate() / 2));
        }

        public void open() {
            open(((DataLine.Info) info).getFormats()[0]);
        }

        public void close() {
            stop();
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public void start() {
            if (running) return;
            running = true;
            started = System.nanoTime();
            frames = 0;
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public void drain() {
        }

        public void flush() {
        }

        // Writes wait until their frames are played, so the whole buffer is free between them.
        public int available() {
            return bufferSize;
        }

        public int write(byte[] bytes, int offset, int length) {
            length -= length % format.getFrameSize();
            pace(length);
            return length;
        }

        public int read(byte[] bytes, int offset, int length) {
            length -= length % format.getFrameSize();
            for (int done = 0; done < length;) {
                int n = -1;
                try {
                    if (sound == null) sound = microphone(format);
                    if (sound != null) n = sound.read(bytes, offset + done, length - done);
                } catch (IOException | UnsupportedAudioFileException e) {
                    throw new IllegalStateException("microphone: " + e.getMessage(), e);
                }
                if (sound == null) {
                    Arrays.fill(bytes, offset + done, offset + length, format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED) ? (byte) 0 : (byte) 0x80);
                    n = length - done;
                } else if (n < 0) {
                    sound = null; // the end of the file: loop
                    n = 0;
                }
                done += n;
            }
            pace(length);
            return length;
        }

        // Blocks until the frames of these bytes would have been captured or played.
        void pace(int length) {
            frames += length / format.getFrameSize();
            long due = started + (long) (frames * 1e9 / format.getFrameRate()) - System.nanoTime();
            try {
                if (due > 0) Thread.sleep(due / 1000000, (int) (due % 1000000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // The WAV file named by the "microphone" property in this line's format, or null.
        static AudioInputStream microphone(AudioFormat format) throws IOException, UnsupportedAudioFileException {
            String name = System.getProperty("microphone");
            if (name == null || name.isEmpty()) return null;
            return AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(name)));
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) frames;
        }

        public long getLongFramePosition() {
            return frames;
        }

        public long getMicrosecondPosition() {
            return (long) (frames * 1e6 / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line.Info getLineInfo() {
            return info;
        }
    }
}
