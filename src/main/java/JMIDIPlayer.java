/**
 * Starts the player as a desktop application by showing its frame.
 */
public class JMIDIPlayer {
    
    public static void main(String[] args) {
        new JMIDIPlayerFrame().setVisible(true);
    }
}
