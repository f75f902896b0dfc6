/*
 * Checked exception whose message alone explains the rejected name.
 */
package com.quanoren.filenames;

/**
 * A file or folder name that the server would refuse.
 */
public class InvalidNameException extends Exception {
    public InvalidNameException(String message) {
        super(message);
    }
}
