/*
 * Shows the player panel as the content of an applet.
 */
import javax.swing.JApplet;

public class JMIDIPlayerApplet extends JApplet {
  public JMIDIPlayerApplet() {
    getContentPane().add(new JMIDIPlayerGUI());
  }
}
