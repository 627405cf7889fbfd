package constraint;

import solver.LinearSystem;

public class MatchParentMeasurer {
    static boolean[] flags = new boolean[3];

    /**
     * Fixes the bounds of a widget that matches its parent in a dimension the parent does not wrap.
     */
    static void applyMatchParent(ConstraintWidgetContainer parent, LinearSystem system, ConstraintWidget constraintWidget) {
        // Both resolutions start at -1, so a dimension not pinned below stays unresolved. Only the
        // pinned ones end at 2.
        constraintWidget.horizontalResolution = -1;
        constraintWidget.verticalResolution = -1;
        // Applies only when the parent does not wrap horizontally, since the parent width must be
        // known. With margins 8 and 8 in a 300-wide parent, left is 8 and right is 292.
        if (parent.listDimensionBehaviors[0] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && constraintWidget.listDimensionBehaviors[0] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            int left = constraintWidget.left.margin;
            int right = parent.getWidth() - constraintWidget.right.margin;
            constraintWidget.left.solverVariable = system.createObjectVariable(constraintWidget.left);
            constraintWidget.right.solverVariable = system.createObjectVariable(constraintWidget.right);
            system.addEquality(constraintWidget.left.solverVariable, left);
            system.addEquality(constraintWidget.right.solverVariable, right);
            constraintWidget.horizontalResolution = 2;
            constraintWidget.setFinalHorizontal(left, right);
        }
        if (parent.listDimensionBehaviors[1] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && constraintWidget.listDimensionBehaviors[1] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            int top = constraintWidget.top.margin;
            int bottom = parent.getHeight() - constraintWidget.bottom.margin;
            constraintWidget.top.solverVariable = system.createObjectVariable(constraintWidget.top);
            constraintWidget.bottom.solverVariable = system.createObjectVariable(constraintWidget.bottom);
            system.addEquality(constraintWidget.top.solverVariable, top);
            system.addEquality(constraintWidget.bottom.solverVariable, bottom);
            // The baseline is pinned only for a positive baseline distance or visibility 8, at top
            // plus that distance.
            if (constraintWidget.baselineDistance > 0 || constraintWidget.getVisibility() == 8) {
                constraintWidget.baseline.solverVariable = system.createObjectVariable(constraintWidget.baseline);
                system.addEquality(constraintWidget.baseline.solverVariable, top + constraintWidget.baselineDistance);
            }
            constraintWidget.verticalResolution = 2;
            constraintWidget.setFinalVertical(top, bottom);
        }
    }

    /**
     * True only when every bit of flag is set in value. A flag of 0 always gives true.
     */
    public static final boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }

}
