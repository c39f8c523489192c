import javax.swing.JFrame;

/**
 * The window the program runs in: it holds one player panel.
 */
public class JMIDIPlayerFrame extends JFrame {
    public JMIDIPlayerFrame() {
        super("JMIDIPlayer");
        // Closing the window ends the program.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        getContentPane().add(new JMIDIPlayerGUI());
        pack();
    }
}
