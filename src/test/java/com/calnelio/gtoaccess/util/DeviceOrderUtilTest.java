/*
 * Checks that DeviceOrderUtil.assignCellLinks, given cells of two devices, links each connected
 * cell of device A to its main cell and leaves device B's single cell unlinked.
 */
package com.calnelio.gtoaccess.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calnelio.gtoaccess.view.CellData;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceOrderUtilTest
{
    /**
     * Sub index 0 marks a main cell, which starts with an empty link string; every other cell
     * starts with null.
     */
    private static CellData cell(String deviceId, String tag, int subIndex, int index)
    {
        CellData cellData = new CellData(deviceId, "P", tag);
        cellData.mTag = subIndex;
        cellData.mIndex = index;
        cellData.mLinked = subIndex == 0 ? "" : null;
        return cellData;
    }

    @Test
    public void connectedCellsLinkToTheirMainCellAndALoneCellHasNoLinks()
    {
        CellData gdo = cell("A", "GDO", 0, 0);
        CellData light = cell("A", "Light", 1, 1);
        CellData aux = cell("A", "Aux", 2, 2);
        CellData gate = cell("B", "DSwing", 0, 3);

        DeviceOrderUtil.assignCellLinks(Arrays.asList(gdo, light, aux, gate));

        // The main cell lists its connected cells' indexes, 1 and 2, comma-joined; the gate's
        // empty string ends as null and its link target as -1.
        assertEquals("1,2", gdo.mLinked);
        assertEquals(0, light.mLinkedTo);
        assertEquals(0, aux.mLinkedTo);
        assertNull(gate.mLinked);
        assertEquals(-1, gate.mLinkedTo);
    }
}
