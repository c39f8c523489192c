// Stands in for the applet viewer, which no longer runs on Java 17: it does the viewer's part and
// no more. It creates the applet, puts it in a window, calls init() and start(), and shows it.
import javax.swing.JFrame;

public class AppletViewerStandIn {
    public static void main(String[] args) {
        JMIDIPlayerApplet applet = new JMIDIPlayerApplet();
        JFrame viewer = new JFrame("JMIDIPlayerApplet");
        viewer.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        viewer.getContentPane().add(applet);
        applet.init();
        applet.start();
        viewer.pack();
        viewer.setVisible(true);
    }
}
