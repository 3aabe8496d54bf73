// Stand-in for the Nokia UI API's FullCanvas (the phone's API is served by no registry):
// a Canvas that takes the whole screen, soft keys included.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
