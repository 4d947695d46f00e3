/*
 * Checks IntCycle through its public moves: next and previous over a string's characters skip the
 * empty slot and the slot of another group and wrap at both ends, and two cycles built from the
 * same values in a different order are equal with equal hash codes.
 */
package com.taltero.mobile.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntCycleTest {

    @Test
    public void movesSkipEmptySlotsAndOtherGroupsAndWrap() {
        // Slots 0, 2 and 4 form group 0; slot 3 is group 1; slot 1 is empty.
        IntCycle cycle = new IntCycle("a\0bcd", new int[] {0, 0, 0, 1, 0});
        assertFalse(cycle.isSelected());
        // The first next from the unselected state lands on b, not a.
        cycle.next();
        assertEquals('b', cycle.current());
        cycle.next();
        assertEquals('d', cycle.current());
        cycle.next();
        assertEquals('a', cycle.current());
        cycle.previous();
        assertEquals('d', cycle.current());

        cycle.setIndex(3);
        cycle.next();
        assertEquals('c', cycle.current());
    }

    @Test
    public void equalCyclesHoldTheSameValuesInAnyOrder() {
        IntCycle a = new IntCycle(new int[] {1, 2, 3}, null, 0);
        IntCycle b = new IntCycle(new int[] {3, 1, 2}, new int[] {1, 1, 1}, 2);
        assertTrue(a.equals(b));
        assertEquals(a.hashCode(), b.hashCode());
        assertFalse(a.equals(new IntCycle(new int[] {1, 2, 4}, null, 0)));
    }
}
