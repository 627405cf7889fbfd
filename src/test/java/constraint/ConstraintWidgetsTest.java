/*
 * Checks constraint-layout widgets in isolation. WidgetGroup moves a child between groups, and
 * MeasureLayout measures its children through the root container's measurer. MeasureLayout skips
 * measuring until a measurer exists, and it swaps padding for right-to-left layouts.
 * MatchParentMeasurer pins a match-parent child on the axis where the parent does not wrap. Each
 * test builds its own ConstraintWidgetContainer of 300 by 200, or plain widgets, and reads back
 * the sizes, positions and solver values.
 */
package constraint;

import static androidx.constraintlayout.core.widgets.ConstraintWidget.DimensionBehaviour.*;
import static org.junit.Assert.*;

import androidx.constraintlayout.core.LinearSystem;
import androidx.constraintlayout.core.widgets.*;
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ConstraintWidgetsTest {

    @Test
    public void groupAddsMovesAndRemovesChildren() {
        WidgetGroup a = new WidgetGroup(), b = new WidgetGroup();
        ConstraintWidget w = new ConstraintWidget();
        a.addChild(w);
        // Adding w to b takes it out of a, so a widget has at most one parent group at a time.
        b.addChild(w);
        assertTrue(a.getChildren().isEmpty());
        assertEquals(Collections.singletonList(w), b.getChildren());
        assertSame(b, w.getParent());
        b.removeChild(w);
        assertTrue(b.getChildren().isEmpty());
        assertNull(w.getParent());
    }

    @Test
    public void layoutMeasuresChildrenThroughContainerMeasurer() {
        MeasureLayout layout = new MeasureLayout();
        // Before the layout is added to a container with a measurer, measureChildren reports
        // false.
        assertFalse(layout.measureChildren());
        List<Object> asked = new ArrayList<>();
        ConstraintWidgetContainer root = new ConstraintWidgetContainer(0, 0, 300, 200);
        root.setMeasurer(new BasicMeasure.Measurer() {
            @Override
            public void measure(ConstraintWidget widget, BasicMeasure.Measure m) {
                asked.add(m.horizontalBehavior);
                // Each measured width is the asked dimension plus 30, so 10 becomes 40 and 5
                // becomes 35.
                m.measuredWidth = m.horizontalDimension + 30;
                m.measuredBaseline = 15;
            }

            @Override
            public void didMeasures() {
            }
        });
        root.add(layout);
        ConstraintWidget fixed = new ConstraintWidget(10, 10);
        ConstraintWidget wraps = new ConstraintWidget(5, 5);
        // A widget with MATCH_CONSTRAINT only horizontally is asked as WRAP_CONTENT (see the asked
        // list); one with MATCH_CONSTRAINT on both axes is never passed to the measurer.
        wraps.setHorizontalDimensionBehaviour(MATCH_CONSTRAINT);
        ConstraintWidget solved = new ConstraintWidget();
        solved.setHorizontalDimensionBehaviour(MATCH_CONSTRAINT);
        solved.setVerticalDimensionBehaviour(MATCH_CONSTRAINT);
        layout.add(fixed);
        layout.add(wraps);
        layout.add(solved);
        layout.add(new Guideline());

        assertTrue(layout.measureChildren());
        // Only two calls are recorded: the fully match-constraint widget and the Guideline are not
        // measured.
        assertEquals(List.of(FIXED, WRAP_CONTENT), asked);
        assertEquals(40, fixed.getWidth());
        assertEquals(15, fixed.getBaselineDistance());
        assertEquals(35, wraps.getWidth());
        // The widget left to the solver keeps its width of 0.
        assertEquals(0, solved.getWidth());
    }

    @Test(timeout = 5000)
    public void applyMeasureSkipsUntilTheContainerHasAMeasurer() {
        ConstraintWidgetContainer root = new ConstraintWidgetContainer(0, 0, 300, 200);
        MeasureLayout layout = new MeasureLayout();
        root.add(layout);
        ConstraintWidget child = new ConstraintWidget(10, 10);
        // With no measurer on the root yet, applyMeasure leaves the child at its 10 by 10 size.
        layout.applyMeasure(child, FIXED, 20, FIXED, 30);
        assertEquals(10, child.getWidth());
        root.setMeasurer(new BasicMeasure.Measurer() {
            @Override
            public void measure(ConstraintWidget widget, BasicMeasure.Measure m) {
                // This measurer echoes the asked dimensions, so the child then becomes 20 by 30.
                m.measuredWidth = m.horizontalDimension;
                m.measuredHeight = m.verticalDimension;
            }

            @Override
            public void didMeasures() {
            }
        });
        layout.applyMeasure(child, FIXED, 20, FIXED, 30);
        assertEquals(20, child.getWidth());
        assertEquals(30, child.getHeight());
    }

    @Test
    public void rtlSwapsStartAndEndPaddingOnlyWhenOneIsSet() {
        MeasureLayout layout = new MeasureLayout();
        layout.setHorizontalPadding(3);
        layout.setVerticalPadding(7);
        // With no end or bottom padding set, right-to-left resolution leaves 3 and 7 as they are.
        layout.resolveRtlPadding(true);
        assertEquals(3, layout.getHorizontalPadding());
        assertEquals(7, layout.getVerticalPadding());
        layout.setPaddingEnd(4);
        layout.setPaddingBottom(10);
        layout.resolveRtlPadding(true);
        // Once end and bottom are set, right-to-left gives horizontal 10 and vertical 4, and
        // left-to-right gives 4 and 10.
        assertEquals(10, layout.getHorizontalPadding());
        assertEquals(4, layout.getVerticalPadding());
        layout.resolveRtlPadding(false);
        assertEquals(4, layout.getHorizontalPadding());
        assertEquals(10, layout.getVerticalPadding());
    }

    @Test
    public void matchParentChildIsPinnedOnlyWhereParentDoesNotWrap() {
        ConstraintWidgetContainer parent = new ConstraintWidgetContainer(0, 0, 300, 200);
        parent.setVerticalDimensionBehaviour(WRAP_CONTENT);
        ConstraintWidget child = new ConstraintWidget();
        child.setHorizontalDimensionBehaviour(MATCH_PARENT);
        child.setVerticalDimensionBehaviour(MATCH_PARENT);
        child.mLeft.mMargin = 8;
        child.mRight.mMargin = 8;
        LinearSystem system = new LinearSystem();
        // The parent is 300 wide and fixed, so the child is pinned at x = 8 with width 300 - 8 - 8
        // = 284, and its right anchor is solved at 292.
        MatchParentMeasurer.applyMatchParent(parent, system, child);
        assertEquals(2, child.mHorizontalResolution);
        assertEquals(8, child.getX());
        assertEquals(284, child.getWidth());
        // The parent wraps vertically, so the vertical axis stays unresolved (-1).
        assertEquals(-1, child.mVerticalResolution);
        assertEquals(292, child.mRight.getSolverVariable().computedValue, 0f);
    }
}
