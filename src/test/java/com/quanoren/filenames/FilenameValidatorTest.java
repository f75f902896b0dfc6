/*
 * Checks that FilenameValidator.validate accepts ordinary names and throws InvalidNameException
 * for forbidden characters, empty names, trailing dots or spaces, reserved device names, and
 * system or temporary files.
 */
package com.quanoren.filenames;

import org.junit.Test;

import static org.junit.Assert.fail;

public class FilenameValidatorTest {
    /**
     * Fails unless validate throws InvalidNameException; fail raises an AssertionError, which this
     * catch does not swallow.
     */
    private static void refused(String name) {
        try {
            FilenameValidator.validate(name);
            fail("accepted " + name);
        } catch (InvalidNameException expected) {
        }
    }

    @Test
    public void plainNamesPass() throws InvalidNameException {
        FilenameValidator.validate("report 2024.pdf");
        // con.txt.bak must pass even though lpt1.txt is refused.
        FilenameValidator.validate("con.txt.bak");
        FilenameValidator.validate("~notes.txt");
    }

    @Test
    public void illegalCharactersAndEndingsAreRefused() {
        refused("a?b");
        refused("a\tb");
        refused("a/b");
        refused("");
        refused("name.");
        refused("name ");
    }

    @Test
    public void reservedIgnoredAndTempNamesAreRefused() {
        refused("CON");
        refused("lpt1.txt");
        refused("Thumbs.db");
        refused(".DS_Store");
        refused("~$report.docx");
        refused("~word.tmp");
    }
}
