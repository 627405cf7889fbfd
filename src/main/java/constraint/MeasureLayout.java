/*
 * A helper widget that measures the widgets it holds through its parent container's Measurer and
 * keeps padding and size values for layout. applyMeasure measures one widget with the given
 * behaviours, while measureChildren runs over the held widgets, asking for WRAP_CONTENT in place
 * of MATCH_CONSTRAINT unless both dimensions are already constraint-sized. Both reuse one Measure
 * object and copy its results back onto the widget. updateConstraints only marks the held widgets
 * as part of a virtual layout. The padding setters write overlapping fields, so the order in which
 * they are called changes the values read back.
 */
package constraint;

import java.util.HashSet;

import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.core.widgets.Guideline;
import androidx.constraintlayout.core.widgets.HelperWidget;
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure;

public class MeasureLayout extends HelperWidget {
    /**
     * setPadding also writes this and baseHeight, so the base sizes follow the last setPadding
     * call unless set afterwards.
     */
    private int baseWidth = 0;
    private int baseHeight = 0;
    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;
    private int horizontalPadding = 0;
    private int verticalPadding = 0;
    /**
     * False until setNeedsMeasure changes it; nothing else here writes it.
     */
    private boolean needsMeasure = false;
    /**
     * Written only by setMeasuredSize and read by the getMeasured methods.
     */
    private int width = 0;
    private int height = 0;
    /**
     * One request object is reused for every measure call, so its results are copied out before
     * the next call overwrites them.
     */
    protected BasicMeasure.Measure measureRequest = new BasicMeasure.Measure();
    /**
     * Looked up lazily in applyMeasure and then kept; measureChildren does not use this field.
     */
    BasicMeasure.Measurer measurer = null;

    public void layoutChildren(int left, int top, int right, int bottom) {

    }

    protected void applyMeasure(ConstraintWidget constraintWidget, ConstraintWidget.DimensionBehaviour widthBehavior, int width, ConstraintWidget.DimensionBehaviour heightBehavior, int height) {
        // The cast needs the parent to be a ConstraintWidgetContainer, or it throws
        // ClassCastException.
        if (measurer == null && getParent() != null) {
            measurer = ((ConstraintWidgetContainer) getParent()).getMeasurer();
        }
        // Without one nothing is measured, as in measureChildren.
        if (measurer == null) {
            return;
        }
        measureRequest.horizontalBehavior = widthBehavior;
        measureRequest.verticalBehavior = heightBehavior;
        measureRequest.horizontalDimension = width;
        measureRequest.verticalDimension = height;
        // The measurer fills the measured fields of the shared request, which the next four lines
        // copy onto the widget.
        measurer.measure(constraintWidget, measureRequest);
        constraintWidget.setWidth(measureRequest.measuredWidth);
        constraintWidget.setHeight(measureRequest.measuredHeight);
        constraintWidget.setHasBaseline(measureRequest.measuredHasBaseline);
        constraintWidget.setBaselineDistance(measureRequest.measuredBaseline);
    }

    protected boolean measureChildren() {
        // A local lookup on every call, not the cached field, so measureChildren always uses the
        // parent's current measurer.
        BasicMeasure.Measurer measurer = null;
        if (this.mParent != null) {
            measurer = ((ConstraintWidgetContainer) this.mParent).getMeasurer();
        }
        if (measurer == null) {
            // False means nothing was measured; true is returned even when every slot was skipped.
            return false;
        }
        // Only the first mWidgetsCount slots are read; null slots and guidelines are skipped.
        for (int i = 0; i < mWidgetsCount; i++) {
            ConstraintWidget child = mWidgets[i];
            if (child == null) {
                continue;
            }
            if (child instanceof Guideline) {
                continue;
            }
            ConstraintWidget.DimensionBehaviour originalWidthBehavior = child.getDimensionBehaviour(HORIZONTAL);
            ConstraintWidget.DimensionBehaviour originalHeightBehavior = child.getDimensionBehaviour(VERTICAL);

            // Example: width MATCH_CONSTRAINT with a non-wrap default and height FIXED is not
            // skipped, so the width is requested as WRAP_CONTENT and the height as FIXED.
            boolean matchAndResolved = originalWidthBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT
                    && child.mMatchConstraintDefaultWidth != MATCH_CONSTRAINT_WRAP
                    && originalHeightBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT
                    && child.mMatchConstraintDefaultHeight != MATCH_CONSTRAINT_WRAP;
            if (!matchAndResolved) {
                ConstraintWidget.DimensionBehaviour widthBehavior = originalWidthBehavior;
                ConstraintWidget.DimensionBehaviour heightBehavior = originalHeightBehavior;
                if (originalWidthBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    widthBehavior = ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
                }
                if (originalHeightBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    heightBehavior = ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
                }
                measureRequest.horizontalBehavior = widthBehavior;
                measureRequest.verticalBehavior = heightBehavior;
                // The child's current size is passed as the dimension for both axes.
                measureRequest.horizontalDimension = child.getWidth();
                measureRequest.verticalDimension = child.getHeight();
                measurer.measure(child, measureRequest);
                child.setWidth(measureRequest.measuredWidth);
                child.setHeight(measureRequest.measuredHeight);
                // Unlike applyMeasure, the has-baseline flag is not copied here.
                child.setBaselineDistance(measureRequest.measuredBaseline);
            }
        }
        return true;
    }

    public void setMeasuredSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Sets all four paddings and both base sizes to pad, but leaves horizontalPadding and
     * verticalPadding as they were.
     */
    public void setPadding(int pad) {
        this.baseWidth = pad;
        this.paddingLeft = pad;
        this.baseHeight = pad;
        this.paddingTop = pad;
        this.paddingRight = pad;
        this.paddingBottom = pad;
    }

    /**
     * Writes both paddingLeft and horizontalPadding.
     */
    public void setHorizontalPadding(int pad) {
        this.paddingLeft = pad;
        this.horizontalPadding = pad;
    }

    public void setVerticalPadding(int pad) {
        this.paddingTop = pad;
        this.verticalPadding = pad;
    }

    /**
     * Writes paddingRight and also both the horizontal and the vertical totals.
     */
    public void setPaddingEnd(int pad) {
        this.paddingRight = pad;
        this.horizontalPadding = pad;
        this.verticalPadding = pad;
    }

    public void resolveRtlPadding(boolean isRtl) {
        // Changes nothing unless the right or bottom padding is positive; in RTL the two are
        // swapped, so right 8 and bottom 4 give horizontal 4 and vertical 8.
        if (paddingRight > 0 || paddingBottom > 0) {
            if (isRtl) {
                horizontalPadding = paddingBottom;
                verticalPadding = paddingRight;
            } else {
                horizontalPadding = paddingRight;
                verticalPadding = paddingBottom;
            }
        }
    }

    // Flags every child as belonging to this layout
    public void invalidateChildren() {
        for (int i = 0; i < mWidgetsCount; i++) {
            ConstraintWidget child = mWidgets[i];
            // Null slots are skipped.
            if (child == null) {
                continue;
            }
            child.setInVirtualLayout(true);
        }
    }

    /**
     * Only the first mWidgetsCount slots are checked.
     */
    public boolean containsAny(HashSet<ConstraintWidget> widgets) {
        for (int i = 0; i < mWidgetsCount; i++) {
            ConstraintWidget child = mWidgets[i];
            // A null slot matches only if the set itself holds null.
            if (widgets.contains(child)) {
                return true;
            }
        }
        return false;
    }

    public int getVerticalPadding() {
        return verticalPadding;
    }

    public int getBaseWidth() {
        return baseWidth;
    }

    public boolean needsMeasure() {
        return needsMeasure;
    }

    protected void setNeedsMeasure(boolean value) {
        needsMeasure = value;
    }

    public void setBaseHeight(int baseHeight) {
        this.baseHeight = baseHeight;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public void setBaseWidth(int baseWidth) {
        this.baseWidth = baseWidth;
    }

    @Override
    public void updateConstraints(ConstraintWidgetContainer root) {
        // No constraints are added here; the only effect is marking the held widgets.
        invalidateChildren();
    }

    public int getMeasuredHeight() {
        return height;
    }

    public int getMeasuredWidth() {
        return width;
    }

    public int getBaseHeight() {
        return baseHeight;
    }

    public int getHorizontalPadding() {
        return horizontalPadding;
    }
}
