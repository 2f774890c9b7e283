/*
 * Holds one sound of the music tab: its path, name and length, plus two flags the list sets as the
 * user previews and chooses.
 */
package lantatix.tools.coolalarm;

/**
 * One sound of the music tab's list: its file path, its title and its length in milliseconds.
 * selected marks the row being previewed, used the sound chosen for the alarm.
 */
public class Music
{
	private String musicPath;
	private String musicName;
	private long duration;
	/**
	 * Both flags start false, and setSelected and setUsed are the only way this class changes
	 * them.
	 */
	private boolean isSelected;
	private boolean isUsed;

	public Music(String musicPath, String musicName, long duration)
	{
		this.musicPath = musicPath;
		this.musicName = musicName;
		this.duration = duration;
	}

	public String getMusicPath()
	{
		return musicPath;
	}

	public String getMusicName()
	{
		return musicName;
	}

	public boolean isSelected()
	{
		return isSelected;
	}

	public void setSelected(boolean isSelected)
	{
		this.isSelected = isSelected;
	}

	public boolean isUsed()
	{
		return isUsed;
	}

	public void setUsed(boolean isUsed)
	{
		this.isUsed = isUsed;
	}
}
