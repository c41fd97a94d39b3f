/*
 * Checks that MainMenuFragment.normalizePhone drops separators and turns +98, 0098 and leading 11
 * forms into the leading-zero form, keeps a short number as it is and maps null to an empty
 * string.
 */
package net.telvira.pojavlaunch.fragments;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PhoneNumberTest {
    @Test
    public void prefixedAndSeparatedFormsBecomeTheLeadingZeroForm() {
        assertEquals("09123456789", MainMenuFragment.normalizePhone("0912-345 6789"));
        assertEquals("09123456789", MainMenuFragment.normalizePhone("+98 912 345 6789"));
        assertEquals("09123456789", MainMenuFragment.normalizePhone("0098 912 345 6789"));
        assertEquals("09123456789", MainMenuFragment.normalizePhone("1109123456789"));
        assertEquals("0912", MainMenuFragment.normalizePhone("0912"));
        assertEquals("", MainMenuFragment.normalizePhone(null));
    }
}
