/*
 * Checks that AbsoluteLayout places each component at its constraints and sizes the panel to the
 * furthest right and bottom edges, and that it rejects components added by name or with any
 * constraint other than AbsoluteConstraints.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.junit.Test;
import org.netbeans.lib.awtextra.AbsoluteConstraints;

public class AbsoluteLayoutTest {

    @Test
    public void placesComponentsAndSizesToTheFurthestEdges() {
        JPanel panel = new JPanel(new AbsoluteLayout());
        JButton fixed = new JButton();
        JButton free = new JButton();
        free.setPreferredSize(new Dimension(180, 30));
        free.setMinimumSize(new Dimension(60, 10));
        panel.add(fixed, new AbsoluteConstraints(10, 20, 40, 50));
        // Width and height of -1 let the button's own preferred or minimum size apply.
        panel.add(free, new AbsoluteConstraints(290, 10, -1, -1));

        // The free button's preferred width gives 290 + 180 = 470; the fixed button's bottom, 20 +
        // 50 = 70, beats the free one's 10 + 30 = 40.
        assertEquals(new Dimension(470, 70), panel.getPreferredSize());
        // With minimum sizes the free button reaches only 290 + 60 = 350, and the fixed button's
        // bottom of 70 still sets the height.
        assertEquals(new Dimension(350, 70), panel.getMinimumSize());
        panel.doLayout();
        assertEquals(new Rectangle(10, 20, 40, 50), fixed.getBounds());
        assertEquals(new Rectangle(290, 10, 180, 30), free.getBounds());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesComponentsAddedByName() {
        new JPanel(new AbsoluteLayout()).add("name", new JButton());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesOtherConstraints() {
        new JPanel(new AbsoluteLayout()).add(new JButton(), "north");
    }
}
