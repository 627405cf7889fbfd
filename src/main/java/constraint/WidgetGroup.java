/*
 * A constraint widget that owns a list of child widgets and keeps their parent links in step.
 * Adding a child detaches it from its previous WidgetGroup parent first, and removing one also
 * resets it. Resetting solver variables and updating groups are passed on to the children, the
 * latter recursing only into nested groups.
 */
package constraint;

import java.util.ArrayList;

import androidx.constraintlayout.core.Cache;
import androidx.constraintlayout.core.widgets.ConstraintWidget;

public class WidgetGroup extends ConstraintWidget {
    /**
     * Children of this group.
     */
    public ArrayList<ConstraintWidget> children = new ArrayList<>();

    public void addChild(ConstraintWidget widget) {
        // The widget is appended before it is detached, so re-adding a child of this same group
        // gives a second entry, of which removeChild drops the first and resets the widget.
        children.add(widget);
        if (widget.getParent() != null) {
            // The old parent must be a WidgetGroup, or the cast throws ClassCastException.
            WidgetGroup group = (WidgetGroup) widget.getParent();
            group.removeChild(widget);
        }
        // Set last, after any reset done by removeChild.
        widget.setParent(this);
    }

    /**
     * Recursive call updating the groups inside a group
     */
    public void updateGroups() {
        // The list is a public field, so it is null only if something assigned null to it.
        if (children == null) {
            return;
        }
        int count = children.size();
        for (int i = 0; i < count; i++) {
            final ConstraintWidget widget = children.get(i);
            // Only nested groups are visited; plain widgets are left unchanged.
            if (widget instanceof WidgetGroup) {
                ((WidgetGroup) widget).updateGroups();
            }
        }
    }

    /**
     * Resets the widget group to its default values
     */
    @Override
    public void reset() {
        // Children are dropped without being reset, unlike removeChild.
        children.clear();
        super.reset();
    }

    public void removeChild(ConstraintWidget widget) {
        children.remove(widget);
        // The widget is reset even when it was not in the list.
        widget.reset();
    }

    @Override
    public void resetSolverVariables(Cache system) {
        super.resetSolverVariables(system);
        // The group's own variables are reset first, then each child's.
        int count = children.size();
        for (int i = 0; i < count; i++) {
            final ConstraintWidget widget = children.get(i);
            widget.resetSolverVariables(system);
        }
    }

    public ArrayList<ConstraintWidget> getChildren() {
        // The live list is returned, so changes made through it change the group.
        return children;
    }

    public void clearChildren() {
        // Children are neither reset nor detached from this group.
        children.clear();
    }
}
