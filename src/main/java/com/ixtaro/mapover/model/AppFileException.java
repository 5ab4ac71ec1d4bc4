/*
 * Checked exception that carries only a message, with no cause attached.
 */
package com.ixtaro.mapover.model;

public class AppFileException extends Exception
{
    public AppFileException(String message)
    {
        super(message);
    }
}
