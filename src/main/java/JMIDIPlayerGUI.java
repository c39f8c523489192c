/*
 * Builds a Swing panel that plays a list of chosen MIDI files and can record MIDI input into a
 * file. Opened files gather in openFiles and are shown in a list. Selecting an entry loads it into
 * the playback sequencer and starts it, and the previous and next buttons move that selection. A
 * timer polls the tick position into the slider, while slider moves made by the user seek the
 * sequencer, and the shared audioPosition field tells the two apart. Recording uses a separate
 * sequencer: the save button picks the target file and prepares recording, which must happen
 * before the record button is enabled, and each stop of recording writes the file.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Track;
import javax.sound.midi.Transmitter;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.netbeans.lib.awtextra.AbsoluteConstraints;

/**
 * A MIDI player.
 */
public class JMIDIPlayerGUI extends javax.swing.JPanel {

    /**
     *  Builds the components, opens the playback sequencer and
     *  creates the timer that follows the playback position.
     */
    public JMIDIPlayerGUI(){
        // The components exist before the sequencer is opened. If no sequencer can be obtained,
        // sequencer stays null. If it cannot be opened, it stays closed. Either way the
        // error is shown.
        initComponents();
        try{
            sequencer = MidiSystem.getSequencer();
            sequencer.open();
        }
        catch(MidiUnavailableException e){
            copyRight.setText("ERROR! No MIDI sequencer available.");
        }
        openFiles = new Vector();
        // Every 100 ms while playing, the tick is stored in audioPosition before it is put on the
        // slider, so the change listener sees equal values and does not seek. For example, at tick
        // 480 audioPosition becomes 480, then the slider becomes 480, and positionStateChanged
        // finds no difference.
        timer = new Timer(100, new ActionListener () {
            public void actionPerformed(ActionEvent e) {
                if (sequencer.isRunning()){
                    audioPosition = (int)sequencer.getTickPosition();
                    position.setValue(audioPosition);
                }
            }
        });
    }

    private void initComponents() {
        jSplitPane1 = new javax.swing.JSplitPane();
        controlPanel = new javax.swing.JPanel();
        previousButton = new javax.swing.JButton();
        playPauseButton = new javax.swing.JButton();
        nextButton = new javax.swing.JButton();
        titleLabel = new javax.swing.JLabel();
        openButton = new javax.swing.JButton();
        position = new javax.swing.JSlider();
        recordButton = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();
        fileScroll = new javax.swing.JScrollPane(openFileList);
        openFileList = new javax.swing.JList();
        copyRight = new javax.swing.JLabel();

        setLayout(new java.awt.BorderLayout());

        setMinimumSize(new java.awt.Dimension(500, 400));
        setPreferredSize(new java.awt.Dimension(500, 400));
        // Children of the control panel are placed by x, y, width and height, where -1 as a size
        // means the child's preferred size.
        controlPanel.setLayout(new AbsoluteLayout());

        controlPanel.setMinimumSize(new java.awt.Dimension(500, 70));
        controlPanel.setPreferredSize(new java.awt.Dimension(500, 70));
        controlPanel.setRequestFocusEnabled(false);
        previousButton.setIcon(new ImageIcon(getClass().getResource("images/previous.png")));
        previousButton.setEnabled(false);
        previousButton.setMaximumSize(new java.awt.Dimension(50, 50));
        previousButton.setMinimumSize(new java.awt.Dimension(50, 50));
        previousButton.setPreferredSize(new java.awt.Dimension(50, 50));
        previousButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                previousButtonActionPerformed(evt);
            }
        });

        // The icon buttons come out 40 pixels square, whatever their 50-pixel preferred sizes,
        // because these constraints give width and height explicitly.
        controlPanel.add(previousButton, new AbsoluteConstraints(90, 0, 40, 40));

        playPauseButton.setIcon(new ImageIcon(getClass().getResource("images/player_play.png")));
        playPauseButton.setMaximumSize(new java.awt.Dimension(50, 50));
        playPauseButton.setMinimumSize(new java.awt.Dimension(50, 50));
        playPauseButton.setPreferredSize(new java.awt.Dimension(50, 50));
        playPauseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                playPauseButtonActionPerformed(evt);
            }
        });

        controlPanel.add(playPauseButton, new AbsoluteConstraints(170, 0, 40, 40));

        nextButton.setIcon(new ImageIcon(getClass().getResource("images/next.png")));
        nextButton.setEnabled(false);
        nextButton.setMaximumSize(new java.awt.Dimension(50, 50));
        nextButton.setMinimumSize(new java.awt.Dimension(50, 50));
        nextButton.setPreferredSize(new java.awt.Dimension(50, 50));
        nextButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                nextButtonActionPerformed(evt);
            }
        });

        controlPanel.add(nextButton, new AbsoluteConstraints(210, 0, 40, 40));

        titleLabel.setFont(new Font("Arial Black", Font.BOLD, 24));
        titleLabel.setText("<html><i>J</i>MIDI<i>Player</i></html>");
        // A width of -1 lets the label take its preferred width, which comes from its text and
        // font.
        controlPanel.add(titleLabel, new AbsoluteConstraints(290, 10, -1, 30));

        openButton.setIcon(new ImageIcon(getClass().getResource("images/fileopen.png")));
        openButton.setMaximumSize(new java.awt.Dimension(50, 50));
        openButton.setMinimumSize(new java.awt.Dimension(50, 50));
        openButton.setPreferredSize(new java.awt.Dimension(50, 50));
        openButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openButtonActionPerformed(evt);
            }
        });

        controlPanel.add(openButton, new AbsoluteConstraints(0, 0, 40, 40));

        position.setValue(0);
        position.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                positionStateChanged(evt);
            }
        });

        // The slider spans 470 pixels and takes its preferred height, and its range is set per
        // song when a file is loaded.
        controlPanel.add(position, new AbsoluteConstraints(0, 50, 470, -1));

        recordButton.setIcon(new ImageIcon(getClass().getResource("images/record.png")));
        // Recording stays disabled until a save target has been prepared.
        recordButton.setEnabled(false);
        recordButton.setMaximumSize(new java.awt.Dimension(50, 50));
        recordButton.setMinimumSize(new java.awt.Dimension(50, 50));
        recordButton.setPreferredSize(new java.awt.Dimension(50, 50));
        controlPanel.add(recordButton, new AbsoluteConstraints(130, 0, 40, 40));
        recordButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                recordButtonActionPerformed(evt);
            }
        });

        saveButton.setIcon(new ImageIcon(getClass().getResource("images/filesave.png")));
        saveButton.setMaximumSize(new java.awt.Dimension(50, 50));
        saveButton.setMinimumSize(new java.awt.Dimension(50, 50));
        saveButton.setPreferredSize(new java.awt.Dimension(50, 50));
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        controlPanel.add(saveButton, new AbsoluteConstraints(40, 0, 40, 40));

        add(controlPanel, java.awt.BorderLayout.NORTH);

        openFileList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                openFileListValueChanged(evt);
            }
        });

        fileScroll.setPreferredSize(new Dimension(110, 110));
        // The list becomes the viewport's view here, because openFileList had not yet been created
        // when the scroll pane was built.
        fileScroll.setViewportView(openFileList);

        add(fileScroll, BorderLayout.CENTER);

        copyRight.setFont(new Font("Arial", Font.PLAIN, 10));
        copyRight.setText("Designed by Jane Doe - Visit www.player-site.example for applet, application & source code.");
        add(copyRight, java.awt.BorderLayout.SOUTH);

    }//end initComponents

private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) {
    JFileChooser fileChooser = new JFileChooser(new File("."));
    // Recording is prepared only when a file is approved, and cancelling leaves any earlier setup
    // in place.
    if (fileChooser.showSaveDialog(null) == fileChooser.APPROVE_OPTION){
        fileToSave = fileChooser.getSelectedFile();
        // Create a new sequence for recording.
        try {
            // The sequencer and the input of a save before are let go first.
            if (recSequencer != null)
                recSequencer.close();
            if (recTransmitter != null)
                recTransmitter.close();
            recSequencer = MidiSystem.getSequencer();
            recSequencer.open();
            // Timing is in pulses per quarter note, with 10 ticks per quarter note.
            recSequence = new Sequence(Sequence.PPQ, 10);
            recSequencer.setSequence(recSequence);
            // One track is created after the sequence is set, and all its channels (-1) are armed,
            // so input on every channel is captured into tracks[0].
            recSequence.createTrack();
            Track tracks[] = recSequence.getTracks();
            recSequencer.recordEnable(tracks[0], -1);
            // The default MIDI input plays into the recording sequencer.
            recTransmitter = MidiSystem.getTransmitter();
            recTransmitter.setReceiver(recSequencer.getReceiver());
            recordButton.setEnabled(true);
        }
        catch (Exception ex) {
            copyRight.setText("ERROR! Can not create file to record.");
            System.out.println(ex);
        }
    }
    else{
        System.out.println("ERROR: No file opened.");
    }
}

/**
 * Slider values are ticks. A value counts as a user move only when it differs from audioPosition,
 * the last tick the timer put there. For example, if the previous song stopped at tick 900,
 * loading a new one sets the slider to 0, and since 0 differs from 900 the new sequence is sought
 * to tick 0.
 */
private void positionStateChanged(javax.swing.event.ChangeEvent evt) {
    if (position.getValue() != audioPosition)
        sequencer.setTickPosition(position.getValue());
}//end positionStateChanged

private void previousButtonActionPerformed(java.awt.event.ActionEvent evt) {
    // Previous is disabled at index 0, so this never goes below 0, and the new selection loads its
    // file through openFileListValueChanged.
    openFileList.setSelectedIndex(openFileList.getSelectedIndex() - 1);
}//end previousButtonActionPefromed

private void nextButtonActionPerformed(java.awt.event.ActionEvent evt) {
    // Next is disabled at the last index. When nothing is selected, -1 plus 1 selects the first
    // entry.
    openFileList.setSelectedIndex(openFileList.getSelectedIndex() + 1);
}//end nextButtonActionPefromed

    private void openFileListValueChanged(javax.swing.event.ListSelectionEvent evt) {
        // With 3 files, index 1 enables both buttons and index 2 disables next. No selection (-1)
        // enables next and disables previous, since -1 is below 2.
        if (openFileList.getSelectedIndex() < openFiles.size() - 1)
            nextButton.setEnabled(true);
        else
            nextButton.setEnabled(false);
        if (openFileList.getSelectedIndex() > 0)
            previousButton.setEnabled(true);
        else
            previousButton.setEnabled(false);
        // Rebuilding the list clears the selection: nothing is loaded and the song goes on.
        if (openFileList.getSelectedValue() == null)
            return;
        // Stopping first keeps the old song from running on while the new sequence is set.
        if (sequencer.isRunning())
            sequencer.stop();
        try{
            // If reading fails, the error is shown and the sequence set before stays loaded.
            sequencer.setSequence(MidiSystem.getSequence((File)openFileList.getSelectedValue()));
        }
        catch(IOException | InvalidMidiDataException e){
            copyRight.setText("ERROR when opening MIDI File.");
        }
        position.setMinimum(0);
        // The new song starts at its beginning, wherever the slider stood in the one before.
        position.setValue(0);
        // The slider runs from 0 to the loaded sequence's length in ticks, cast from long to int.
        position.setMaximum((int)sequencer.getTickLength());
        // Each newly selected song starts playing at once.
        play();
    }//end openFileListValueChanged

    private void playPauseButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // The choice follows the sequencer's own running state rather than the button icon.
        if (sequencer.isRunning())
            pause();
        else
            play();
    }//end playPauseButtonActionPerformed

    private void recordButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Each stop writes the whole recSequence, including earlier takes since the last save
        // setup, to fileToSave as a type 0 MIDI file. The icon then shows the action the next
        // press will take.
        if (recSequencer.isRecording()){
            recSequencer.stopRecording();
            try {
                MidiSystem.write(recSequence, 0, fileToSave);
            }
            catch (IOException e) {
                copyRight.setText("ERROR when saving MIDI File.");
            }
            recordButton.setIcon(new ImageIcon(getClass().getResource("images/record.png")));
        }
        else{
            recSequencer.startRecording();
            recordButton.setIcon(new ImageIcon(getClass().getResource("images/record_pause.png")));
        }
    }

    private void openButtonActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser fileChooser = new JFileChooser(new File("."));
        fileChooser.setMultiSelectionEnabled(true);
        // Chosen files are appended, so opening the same file twice lists it twice. On cancel
        // nothing is added, but the list is still rebuilt below.
        if (fileChooser.showOpenDialog(null) == fileChooser.APPROVE_OPTION){
            File files[] = fileChooser.getSelectedFiles();
            for (int i = 0; i < files.length; i++)
                openFiles.add(files[i]);
        }
        else{
            System.out.println("ERROR: No file opened.");
        }
        // The list is rebuilt from the whole openFiles vector, so earlier files stay listed, and
        // no entry is left selected.
        openFileList.setListData(openFiles);
        fileScroll.updateUI();
    }//end openButtonActionPerformed

    /**
     * plays a midi audio file.
     */
    private void play(){
        // The sequencer resumes from its current tick, so play after pause continues where it
        // stopped, and the timer restarts slider updates.
        sequencer.start();
        playPauseButton.setIcon(new ImageIcon(getClass().getResource("images/player_pause.png")));
        timer.start();
    }

    /**
     * pauses the play if it has been playing.
     */
    private void pause(){
        // Stopping the timer too leaves the slider at the paused tick, where a user drag still
        // seeks.
        sequencer.stop();
        playPauseButton.setIcon(new ImageIcon(getClass().getResource("images/player_play.png")));
        timer.stop();
    }

    // javax.swing integration veriables
    private javax.swing.JPanel controlPanel;
    private javax.swing.JLabel copyRight;
    private javax.swing.JLabel titleLabel;
    private javax.swing.JScrollPane fileScroll;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JButton nextButton;
    private javax.swing.JButton openButton;
    private javax.swing.JList openFileList;
    private javax.swing.JButton playPauseButton;
    private javax.swing.JSlider position;
    private javax.swing.JButton previousButton;
    private javax.swing.JButton recordButton;
    private javax.swing.JButton saveButton;
    //end javax.swing integration veriables

    private Sequence recSequence;
    /**
     * The playback sequencer is opened once in the constructor and reused for every file.
     */
    private Sequencer sequencer;
    /**
     * This separate sequencer is used only for recording and is replaced on each approved save.
     */
    private Sequencer recSequencer;
    /**
     * The default MIDI input is connected to recSequencer's receiver and is closed before a new
     * one is taken.
     */
    private Transmitter recTransmitter;
    private Vector openFiles;    // contains the files the user has opened;
    private int audioPosition;   // the position on which audio is being played;
    private javax.swing.Timer timer; // controls the position jslider position to match the audio position;
    /**
     * Each write made when recording stops goes to this file, which the save button chooses.
     */
    private File fileToSave;
}
