/*
 * Places each component of a container at the fixed x and y stored for it. It keeps a table that
 * maps each component to the AbsoluteConstraints it was added with. A width or height of -1 in
 * those constraints is replaced by the component's own size, so a component can be pinned in place
 * yet sized by its content. Components enter the table only through the constraints-taking add
 * method and leave it on removal, and the size queries and layoutContainer all read that same
 * table.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import org.netbeans.lib.awtextra.AbsoluteConstraints;

public class AbsoluteLayout implements LayoutManager2,
                                                  Serializable {
    
    public void addLayoutComponent(String name, Component comp) {
        // Adding by name alone is refused, since a component placed here needs a position.
        throw new IllegalArgumentException();
    }
    
    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }
    
    public Dimension preferredLayoutSize(Container parent) {
        // The preferred size is the furthest right and bottom edge that any component reaches,
        // measured from the origin. For example, a label at x 290 with width -1 and a preferred
        // width of 150 reaches 440, which becomes maxX if nothing reaches further. With no
        // components the result is 0 by 0.
        int maxX = 0, maxY = 0;
        Enumeration enumeration = constraints.keys();
        while(enumeration.hasMoreElements()) {
            Component comp = (Component)enumeration.nextElement();
            AbsoluteConstraints constr = (AbsoluteConstraints)constraints.get(comp);
            Dimension componentDimension = comp.getPreferredSize();
            int width = constr.getWidth();
            int height = constr.getHeight();
            if (width == -1)
                width = componentDimension.width;
            if (height == -1)
                height = componentDimension.height;
            if (constr.x + width > maxX)
                maxX = constr.x + width;
            if (constr.y + height > maxY)
                maxY = constr.y + height;
        }
        return new Dimension(maxX, maxY);
    }
    
    public Dimension minimumLayoutSize(Container parent) {
        int maxX = 0, maxY = 0;
        Enumeration enumeration = constraints.keys();
        while(enumeration.hasMoreElements()) {
            Component comp = (Component)enumeration.nextElement();
            AbsoluteConstraints constr = (AbsoluteConstraints)constraints.get(comp);
            // This is the same extent as the preferred size, but here a -1 width or height takes
            // the component's minimum size.
            Dimension componentDimension = comp.getMinimumSize();
            int width = constr.getWidth();
            int height = constr.getHeight();
            if (width == -1)
                width = componentDimension.width;
            if (height == -1)
                height = componentDimension.height;
            if (constr.x + width > maxX)
                maxX = constr.x + width;
            if (constr.y + height > maxY)
                maxY = constr.y + height;
        }
        return new Dimension(maxX, maxY);
    }
    
    public void layoutContainer(Container parent) {
        Enumeration enumeration = constraints.keys();
        while(enumeration.hasMoreElements()) {
            Component comp = (Component)enumeration.nextElement();
            AbsoluteConstraints constr = (AbsoluteConstraints)constraints.get(comp);
            // Laying out fills -1 sizes from preferred sizes, as preferredLayoutSize does, and the
            // container's own current size plays no part in placement.
            Dimension componentDimension = comp.getPreferredSize();
            int width = constr.getWidth();
            int height = constr.getHeight();
            if (width == -1)
                width = componentDimension.width;
            if (height == -1)
                height = componentDimension.height;
            comp.setBounds(constr.x, constr.y, width, height);
        }
    }
    
    public void addLayoutComponent(Component comp, Object constraints) {
        if (!(constraints instanceof AbsoluteConstraints) )
            throw new IllegalArgumentException();
        // Adding the same component again replaces its earlier constraints.
        this.constraints.put(comp, constraints);
    }
    
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
    
    public float getLayoutAlignmentX(Container target) {
        return 0.0f;
    }
    
    public float getLayoutAlignmentY(Container target) {
        return 0.0f;
    }
    
    /**
     * Nothing is cached between calls, so there is nothing to discard.
     */
    public void invalidateLayout(Container target) {
    }
    
    // data members
    protected Hashtable constraints = new Hashtable();
    static final long serialVersionUID = -1919857869177070440L;
}
