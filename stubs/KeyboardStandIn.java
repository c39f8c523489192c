// Stand-in for a MIDI keyboard, for machines that have none. It offers Java Sound one MIDI input
// device: each line typed on standard input is a note number, sent as NOTE_ON then NOTE_OFF, each
// stamped with the microseconds since the device began sending. Not part of the player's jar.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

public class KeyboardStandIn extends MidiDeviceProvider {
    // One keyboard for the whole program, however often Java Sound loads the provider.
    private static final Keyboard KEYBOARD = new Keyboard();

    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] { KEYBOARD.info };
    }

    public MidiDevice getDevice(MidiDevice.Info info) {
        if (!isDeviceSupported(info))
            throw new IllegalArgumentException();
        return KEYBOARD;
    }

    /**
     * The input device. Only the members Java Sound calls for a default transmitter do anything.
     */
    private static class Keyboard implements MidiDevice {
        private final MidiDevice.Info info = new MidiDevice.Info("Keyboard stand-in", "JMIDIPlayer",
                "Note numbers read from standard input", "1.0") {};
        private final Keys keys = new Keys();

        public MidiDevice.Info getDeviceInfo() { return info; }
        public void open() {}
        public void close() {}
        public boolean isOpen() { return true; }
        public long getMicrosecondPosition() { return -1; }
        public int getMaxReceivers() { return 0; }
        public int getMaxTransmitters() { return 1; }
        public Receiver getReceiver() throws MidiUnavailableException { throw new MidiUnavailableException(); }
        public List<Receiver> getReceivers() { return Collections.emptyList(); }
        public Transmitter getTransmitter() { return keys; }
        public List<Transmitter> getTransmitters() { return Collections.singletonList(keys); }
    }

    /**
     * The keyboard's output. It starts reading standard input when it first gets a receiver.
     */
    private static class Keys implements Transmitter, Runnable {
        private volatile Receiver receiver;
        private Thread sender;

        public synchronized void setReceiver(Receiver receiver) {
            this.receiver = receiver;
            if (receiver != null && sender == null) {
                sender = new Thread(this, "Keyboard stand-in");
                sender.setDaemon(true);
                sender.start();
            }
        }

        public Receiver getReceiver() { return receiver; }

        public void close() { receiver = null; }

        public void run() {
            long start = System.nanoTime();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    Receiver target = receiver;
                    if (target == null)
                        continue;
                    try {
                        int note = Integer.parseInt(line.trim());
                        target.send(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 64), (System.nanoTime() - start) / 1000);
                        target.send(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), (System.nanoTime() - start) / 1000);
                    }
                    catch (NumberFormatException | InvalidMidiDataException e) {
                        System.out.println("Keyboard stand-in: not a note number: " + line);
                    }
                }
            }
            catch (IOException e) {
            }
        }
    }
}
