/*
 * Pins the edges of a constraint widget to fixed values in a LinearSystem when the widget matches
 * its parent in a dimension the parent does not wrap. Each dimension is handled on its own: its
 * two edges get solver variables, equalities to margin-based positions, and matching final bounds
 * on the widget. The vertical pass can also pin the baseline. A small bit-mask helper sits
 * alongside it.
 */
package constraint;

import androidx.constraintlayout.core.LinearSystem;
import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;

public class MatchParentMeasurer {
    /**
     * One static array for the whole process, so any write is seen by every caller; it starts as
     * three false entries.
     */
    static boolean[] flags = new boolean[3];

    /**
     * Fixes the bounds of a widget that matches its parent in a dimension the parent does not wrap.
     */
    static void applyMatchParent(ConstraintWidgetContainer parent, LinearSystem system, ConstraintWidget constraintWidget) {
        // Both resolutions are reset first, so a dimension that fails its test below is left
        // unknown even if an earlier pass resolved it.
        constraintWidget.mHorizontalResolution = ConstraintWidget.UNKNOWN;
        constraintWidget.mVerticalResolution = ConstraintWidget.UNKNOWN;
        if (parent.mListDimensionBehaviors[ConstraintWidget.HORIZONTAL] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && constraintWidget.mListDimensionBehaviors[ConstraintWidget.HORIZONTAL] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            int left = constraintWidget.mLeft.mMargin;
            // Example: parent width 400, left margin 16, right margin 24 gives left 16 and right
            // 376, a width of 360.
            int right = parent.getWidth() - constraintWidget.mRight.mMargin;
            // The variables are created before the equalities so that getSolverVariable returns
            // them.
            system.createObjectVariable(constraintWidget.mLeft);
            system.createObjectVariable(constraintWidget.mRight);
            system.addEquality(constraintWidget.mLeft.getSolverVariable(), left);
            system.addEquality(constraintWidget.mRight.getSolverVariable(), right);
            constraintWidget.mHorizontalResolution = 2;
            // The widget's own final bounds are set to the same values the solver was given.
            constraintWidget.setFinalHorizontal(left, right);
        }
        if (parent.mListDimensionBehaviors[ConstraintWidget.VERTICAL] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && constraintWidget.mListDimensionBehaviors[ConstraintWidget.VERTICAL] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            int top = constraintWidget.mTop.mMargin;
            // Same as horizontally: parent height 600 and margins 8 and 12 give top 8 and bottom
            // 588.
            int bottom = parent.getHeight() - constraintWidget.mBottom.mMargin;
            system.createObjectVariable(constraintWidget.mTop);
            system.createObjectVariable(constraintWidget.mBottom);
            system.addEquality(constraintWidget.mTop.getSolverVariable(), top);
            system.addEquality(constraintWidget.mBottom.getSolverVariable(), bottom);
            // The baseline is pinned at top plus the baseline distance, for example 8 + 20 = 28,
            // when that distance is positive or the widget is GONE.
            if (constraintWidget.getBaselineDistance() > 0 || constraintWidget.getVisibility() == ConstraintWidget.GONE) {
                system.createObjectVariable(constraintWidget.mBaseline);
                system.addEquality(constraintWidget.mBaseline.getSolverVariable(), top + constraintWidget.getBaselineDistance());
            }
            constraintWidget.mVerticalResolution = 2;
            constraintWidget.setFinalVertical(top, bottom);
        }
    }

    /**
     * True only when every bit of flag is set in value: value 6 with flag 4 is true, with flag 9
     * false; a flag of 0 is always true.
     */
    public static final boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }

}
