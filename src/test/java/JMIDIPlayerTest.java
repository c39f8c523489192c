/*
 * Drives the player panel as a user would, through its buttons, list, slider and file choosers,
 * and reads its private fields by reflection to check the sequencer behind it. Most tests build a
 * panel through openTwoSongs, which writes two MIDI files into a temporary folder and opens them
 * with the open button. Each change to Swing state runs on the event thread, and the choose helper
 * answers file choosers from the test thread while the click is still being handled. After each
 * test the panel's sequencer is closed and all windows are disposed, so no dialog or frame carries
 * into the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The player's jobs, run through its own panel under Xvfb with the stand-ins of stubs/.
 */
public class JMIDIPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JMIDIPlayerGUI gui;
    private Sequencer sequencer;
    private File songA, songB;

    @After
    public void closeEverything() throws Exception {
        // gui stays null when a test failed before building a panel; the sequencer is read from
        // the panel itself because only some tests fill the sequencer field.
        if (gui != null)
            ((Sequencer) get(gui, "sequencer")).close();
        // Disposes the frame opened by main and any chooser left showing by a failed test.
        for (Window window : Window.getWindows())
            window.dispose();
    }

    @Test
    public void mainOpensTheWindowHoldingThePanel() throws Exception {
        JMIDIPlayer.main(new String[0]);
        JFrame frame = null;
        // main returns no frame, so the window is found among the showing frames by its title.
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && "JMIDIPlayer".equals(f.getTitle()))
                frame = (JFrame) f;
        assertNotNull(frame);
        gui = find(frame.getContentPane(), JMIDIPlayerGUI.class);
        assertEquals(new Dimension(500, 400), gui.getSize());
        assertEquals(JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
    }

    @Test
    public void theAppletShowsAWorkingPanel() throws Exception {
        JMIDIPlayerApplet applet = new JMIDIPlayerApplet();
        applet.init();
        applet.start();
        gui = find(applet.getContentPane(), JMIDIPlayerGUI.class);
        assertTrue(((Sequencer) get(gui, "sequencer")).isOpen());
    }

    @Test
    public void openAppendsTheChosenFilesAndCancelKeepsTheList() throws Exception {
        openTwoSongs();
        // Called with no files, choose cancels the chooser, and the list must stay as it was.
        JFileChooser chooser = choose("openButton");
        assertTrue(chooser.isMultiSelectionEnabled());
        // Canonical files are compared because the chooser may hold an absolute path where the
        // expectation is written as ".".
        assertEquals(new File(".").getCanonicalFile(), chooser.getCurrentDirectory().getCanonicalFile());
        assertEquals(Arrays.asList(songA, songB), entries());
        // Opening again appends and keeps duplicates: the list becomes A, B, A.
        choose("openButton", songA);
        assertEquals(Arrays.asList(songA, songB, songA), entries());
    }

    @Test
    public void choosingAnEntryPlaysIt() throws Exception {
        openTwoSongs();
        select(0);
        assertTrue(sequencer.isRunning());
        assertEquals(MidiSystem.getSequence(songA).getTickLength(), sequencer.getTickLength());
        JSlider position = get(gui, "position");
        assertEquals(sequencer.getTickLength(), position.getMaximum());
        // On the first entry only next can be used; on the last entry only previous.
        assertTrue(button("nextButton").isEnabled());
        assertFalse(button("previousButton").isEnabled());
        // The second song is shorter than where the first one stands: it still plays from its start.
        SwingUtilities.invokeAndWait(() -> position.setValue(position.getMaximum() - 1));
        select(1);
        assertTrue(sequencer.isRunning());
        // At 24 ticks per quarter note, fewer than 100 ticks means within about the first four
        // notes of song B.
        assertTrue(sequencer.getTickPosition() < 100);
        assertFalse(button("nextButton").isEnabled());
        assertTrue(button("previousButton").isEnabled());
    }

    @Test
    public void playPauseTogglesTheSequencerAndKeepsThePosition() throws Exception {
        openTwoSongs();
        select(0);
        // Lets playback move on so the paused position is a real point inside the song.
        Thread.sleep(300);
        click("playPauseButton");
        long pausedAt = sequencer.getTickPosition();
        assertFalse(sequencer.isRunning());
        assertTrue(icon("playPauseButton").endsWith("player_play.png"));
        Thread.sleep(200);
        // After 200 ms of pause the position must not have moved at all.
        assertEquals(pausedAt, sequencer.getTickPosition());
        click("playPauseButton");
        assertTrue(sequencer.isRunning());
        assertTrue(icon("playPauseButton").endsWith("player_pause.png"));
        // Resuming goes on from the paused tick instead of restarting at zero.
        assertTrue(sequencer.getTickPosition() >= pausedAt);
    }

    @Test
    public void nextAndPreviousMoveTheSelectionAndPlay() throws Exception {
        openTwoSongs();
        select(0);
        click("nextButton");
        assertEquals(1, this.<JList>get(gui, "openFileList").getSelectedIndex());
        assertEquals(MidiSystem.getSequence(songB).getTickLength(), sequencer.getTickLength());
        assertTrue(sequencer.isRunning());
        click("previousButton");
        assertEquals(0, this.<JList>get(gui, "openFileList").getSelectedIndex());
        assertEquals(MidiSystem.getSequence(songA).getTickLength(), sequencer.getTickLength());
        assertTrue(sequencer.isRunning());
    }

    @Test
    public void theSliderFollowsPlaybackAndSeeks() throws Exception {
        openTwoSongs();
        select(0);
        Thread.sleep(500);
        JSlider position = get(gui, "position");
        int middle = position.getMaximum() / 2;
        long[] seen = new long[2];
        // Both readings and the seek run in one event-thread task, so the slider and the sequencer
        // are compared at the same moment.
        SwingUtilities.invokeAndWait(() -> {
            seen[0] = position.getValue() - sequencer.getTickPosition();
            position.setValue(middle);
            seen[1] = sequencer.getTickPosition();
        });
        assertTrue(position.getValue() > 0);
        // The tolerance of 24 ticks is one quarter note at the test songs' resolution.
        assertTrue("slider off by " + seen[0], Math.abs(seen[0]) <= 24);
        // The sequencer may run a few ticks past the sought tick before it is read, hence the
        // window of 10.
        assertTrue(seen[1] >= middle && seen[1] < middle + 10);
    }

    @Test
    public void openingMoreFilesWhileASongPlaysKeepsItPlaying() throws Exception {
        openTwoSongs();
        select(0);
        File songC = song("c.mid", 10);
        choose("openButton", songC);
        // The second press is cancelled, which must leave the three entries and the playing song
        // alone.
        choose("openButton");
        assertEquals(Arrays.asList(songA, songB, songC), entries());
        assertTrue(sequencer.isRunning());
        assertEquals(MidiSystem.getSequence(songA).getTickLength(), sequencer.getTickLength());
    }

    @Test
    public void cancellingTheSaveDialogLeavesRecordDisabled() throws Exception {
        gui = new JMIDIPlayerGUI();
        assertTrue(button("saveButton").isEnabled());
        // With no panel songs loaded, a cancelled save leaves no file to record into.
        choose("saveButton");
        assertFalse(button("recordButton").isEnabled());
    }

    @Test
    public void recordWritesTheNotesPlayedOnTheKeyboard() throws Exception {
        // The keyboard stand-in reads its notes from standard input once it has a receiver.
        PipedOutputStream keys = new PipedOutputStream();
        System.setIn(new PipedInputStream(keys));
        gui = new JMIDIPlayerGUI();
        File take = new File(folder.getRoot(), "take.mid");
        choose("saveButton", take);
        assertTrue(button("recordButton").isEnabled());
        click("recordButton");
        assertTrue(icon("recordButton").endsWith("record_pause.png"));
        for (String note : new String[] {"60", "64", "67"}) {
            keys.write((note + "\n").getBytes());
            keys.flush();
            // The pause puts each note at a clearly later time, which the strictly rising ticks
            // checked below rely on.
            Thread.sleep(300);
        }
        click("recordButton");

        // Type 0 means the take is saved as a single-track file.
        assertEquals(0, MidiSystem.getMidiFileFormat(take).getType());
        Track track = MidiSystem.getSequence(take).getTracks()[0];
        List<Integer> notes = new ArrayList<>();
        long lastTick = -1;
        for (int i = 0; i < track.size(); i++) {
            MidiEvent event = track.get(i);
            // Only NOTE_ON events are counted; the NOTE_OFF sent after each key is skipped.
            if (event.getMessage() instanceof ShortMessage
                    && ((ShortMessage) event.getMessage()).getCommand() == ShortMessage.NOTE_ON) {
                notes.add(((ShortMessage) event.getMessage()).getData1());
                assertTrue(event.getTick() > lastTick);
                lastTick = event.getTick();
            }
        }
        assertEquals(Arrays.asList(60, 64, 67), notes);
    }

    // A new panel with two songs opened through its open button.
    private void openTwoSongs() throws Exception {
        gui = new JMIDIPlayerGUI();
        sequencer = get(gui, "sequencer");
        songA = song("a.mid", 50);
        songB = song("b.mid", 40);
        choose("openButton", songA, songB);
    }

    // Writes a MIDI file of the given number of quarter notes.
    private File song(String name, int notes) throws Exception {
        // 24 ticks per quarter; note i starts at i * 24 and stops 20 ticks later, with pitch
        // cycling through 60 to 71, so note 13 is pitch 61 from tick 312 to 332.
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        Track track = sequence.createTrack();
        for (int i = 0; i < notes; i++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60 + i % 12, 64), i * 24));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60 + i % 12, 0), i * 24 + 20));
        }
        // The file lives in the rule's temporary folder, which is removed after each test.
        File file = folder.newFile(name);
        MidiSystem.write(sequence, 0, file);
        return file;
    }

    // Presses a button that shows a file chooser, then approves the given files, or cancels when
    // there are none. Fails when the button's handler throws.
    private JFileChooser choose(String buttonName, File... files) throws Exception {
        JButton button = button(buttonName);
        // The handler runs on the event thread, where an exception would not reach the test, so it
        // is kept here and checked once the click is done.
        Throwable[] thrown = new Throwable[1];
        CountDownLatch handled = new CountDownLatch(1);
        // invokeLater keeps the test thread free to find and answer the chooser while the click is
        // still in progress.
        SwingUtilities.invokeLater(() -> {
            try {
                button.doClick();
            }
            catch (Throwable t) {
                thrown[0] = t;
            }
            handled.countDown();
        });
        JFileChooser chooser = null;
        // Polls every 50 ms, up to 100 times, about five seconds in all, for a showing dialog
        // holding a chooser.
        for (int i = 0; chooser == null && i < 100; i++) {
            Thread.sleep(50);
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing())
                    chooser = find((Container) window, JFileChooser.class);
        }
        assertNotNull("no file chooser", chooser);
        JFileChooser shown = chooser;
        SwingUtilities.invokeAndWait(() -> {
            if (files.length == 0) {
                shown.cancelSelection();
            }
            else {
                shown.setSelectedFiles(files);
                shown.approveSelection();
            }
        });
        // Waiting for the click to finish means the handler's changes to the list or buttons are
        // in place before the caller checks them.
        assertTrue(handled.await(10, TimeUnit.SECONDS));
        assertNull(thrown[0]);
        return shown;
    }

    private void select(int index) throws Exception {
        JList list = get(gui, "openFileList");
        // invokeAndWait lets the panel's reaction to the selection finish before the test reads
        // the sequencer.
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(index));
    }

    private void click(String buttonName) throws Exception {
        JButton button = button(buttonName);
        SwingUtilities.invokeAndWait(() -> button.doClick());
    }

    private List<Object> entries() throws Exception {
        JList list = get(gui, "openFileList");
        List<Object> entries = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++)
            entries.add(list.getModel().getElementAt(i));
        return entries;
    }

    private JButton button(String name) throws Exception {
        return get(gui, name);
    }

    private String icon(String buttonName) throws Exception {
        // The icon's description is compared only by its ending, the image's file name.
        return ((ImageIcon) button(buttonName).getIcon()).getDescription();
    }

    // Reads one of the panel's private fields.
    @SuppressWarnings("unchecked")
    private static <T> T get(Object owner, String name) {
        try {
            // getDeclaredField sees only fields declared on the object's own class, not inherited
            // ones.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        }
        catch (ReflectiveOperationException e) {
            // A missing or unreadable field turns into a test failure.
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first search in component order; it returns the first match, or null when none is
     * found, and a matching container is returned without looking inside it.
     */
    private static <T> T find(Container parent, Class<T> type) {
        for (Component component : parent.getComponents()) {
            if (type.isInstance(component))
                return type.cast(component);
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
