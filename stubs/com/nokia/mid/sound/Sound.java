// Stand-in for the Nokia sound API's Sound, the phone's tone player (a device, not rebuilt here):
// it keeps its data and reports the Nokia states to its listener, 0 when play starts, 1 when stopped.
package com.nokia.mid.sound;

public class Sound
{
	private byte[] data;
	private int type;
	private SoundListener listener;
	private boolean playing;

	public Sound(byte[] data, int type)
	{
		init(data, type);
	}

	public void init(byte[] data, int type)
	{
		this.data = data;
		this.type = type;
	}

	public void setSoundListener(SoundListener listener)
	{
		this.listener = listener;
	}

	public void play(int loops)
	{
		playing = true;
		report(0);
	}

	public void stop()
	{
		if (playing)
		{
			playing = false;
			report(1);
		}
	}

	private void report(int event)
	{
		if (listener != null)
		{
			listener.soundStateChanged(this, event);
		}
	}
}
