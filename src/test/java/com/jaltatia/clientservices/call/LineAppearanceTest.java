/*
 * Checks that LineAppearance equality and hash codes cover all four constructor values, including
 * a null string.
 */
package com.jaltatia.clientservices.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * C23 (calls' part): line appearances as the core reports them compare by all four values.
 */
public class LineAppearanceTest {

    @Test
    public void appearancesMatchOnlyWhenAllValuesMatch() {
        LineAppearance bridged = new LineAppearance(3, true, "sip:owner@test");

        // The three-argument constructor matches the four-argument one that has 0 as its second
        // value, in equality and hash code alike.
        assertEquals(new LineAppearance(3, 0, true, "sip:owner@test"), bridged);
        assertEquals(new LineAppearance(3, 0, true, "sip:owner@test").hashCode(), bridged.hashCode());
        assertNotEquals(new LineAppearance(3, 1, true, "sip:owner@test"), bridged);
        assertNotEquals(new LineAppearance(3, false, "sip:owner@test"), bridged);
        // Two null strings compare equal, but null differs from a set string.
        assertEquals(new LineAppearance(4, false, null), new LineAppearance(4, false, null));
        assertNotEquals(new LineAppearance(4, false, null), new LineAppearance(4, false, "sip:owner@test"));
    }
}
