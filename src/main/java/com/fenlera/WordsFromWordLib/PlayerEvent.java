/*
 * Event passed to player listeners, carrying only its source; Player passes itself.
 */
package com.fenlera.WordsFromWordLib;

import java.util.EventObject;

public class PlayerEvent extends EventObject
{
	private static final long	serialVersionUID	= 1L;
    public PlayerEvent(Object source) {
       super(source);
    }
}
