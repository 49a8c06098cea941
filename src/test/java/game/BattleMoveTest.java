package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walking in the first area of chapter 0: turns, steps, lanes and the cells that stop the hero. */
public class BattleMoveTest
{
    @Test
    public void leftRightTurnThenWalkUpDownChangeLaneAndWallsStop() throws Exception
    {
        Battle b = Battle.start();
        Emulator e = b.e;
        assertTrue(b.facingRight());
        // The first press only turns, so the column stays 6.
        e.press(Emulator.LEFT);
        assertFalse(b.facingRight());
        assertEquals(6, b.column());
        e.hold(Emulator.LEFT, 1000);
        int edge = b.column();
        assertTrue(edge < 6);
        e.hold(Emulator.LEFT, 500);
        assertEquals(edge, b.column()); // the world's edge
        e.press(Emulator.RIGHT);
        assertTrue(b.facingRight());
        assertEquals(edge, b.column());
        e.hold(Emulator.RIGHT, 2500);
        assertEquals(20, b.column()); // the gate's wall stands in column 22
        e.hold(Emulator.UP, 1200);
        assertEquals(20, b.row()); // the top of the floor
        e.hold(Emulator.RIGHT, 500);
        assertEquals(20, b.column());
        // From row 20 down to 21, where the gate's wall no longer stops a walk left.
        b.goTo(20, 21);
        assertEquals(21, b.row());
        e.hold(Emulator.LEFT, 600);
        assertTrue(b.column() < 20);
    }

    @Test
    public void aBoxStopsAWalkerOnlyWhereBothRowsHeChecksAreBlocked() throws Exception
    {
        Battle b = Battle.start();
        Emulator e = b.e;
        // The food box fills rows 27 and 28 of columns 9..13.
        b.goTo(6, 28);
        // Row 28 checks rows 27 and 28, both of the box, so he stops short of column 9.
        e.hold(Emulator.RIGHT, 1200);
        assertEquals(7, b.column());
        // Row 27 checks rows 26 and 27: only one of them is the box.
        b.goTo(7, 27);
        assertEquals(27, b.row());
        e.hold(Emulator.RIGHT, 1200);
        assertTrue(b.column() > 13);
    }
}
