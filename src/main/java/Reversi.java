/*
 * Runs the MIDlet and acts as the hub for all screens: most display methods drop references to the
 * screens being left, build a fresh screen and make it current. Its public fields hold the state
 * those screens share: game mode, player colour, audio level, the load flag and the 8x8 board that
 * saving and loading copy to and from the RLevels record store.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet class.
 */
public class Reversi extends MIDlet
{
	public Display display;
    
	private boolean started = false;
    public boolean load = false;

	public int audioLevel = 0;
	public int gameMode = 0;
	public int playerColour = 0;

	public int[][] boardCells = new int[8][8];

	private CMenu menu;
	private COptions options;
	private CHelp help;
	private CSettings settings;
	private RCanvas canvas;
    private CSave save;
	private CColour colour;

	private Image gridImage;
	private Image borderImage;

    public void startApp()
	{
		// startApp may be called again after a pause; the flag keeps setup and the menu from
		// running more than once.
		if (!started)
		{
			started = true;
			display = Display.getDisplay(this);

            // If either image fails to load, it stays null and is passed as such to the game
            // screen.
            try
			{
				gridImage = Image.createImage("/grid.png");
				borderImage = Image.createImage("/border.png");
			}
			catch (Exception e)
			{
			}

            displayMenu();
		}
	}

    public void pauseApp()
	{

	}

	public void displayMenu()
	{
		help = null;
		settings = null;
        options = null;
        save = null;
        canvas = null;
		// Screens left behind are unreferenced first, so this collection can reclaim them before a
		// new menu is built.
		System.gc();
        menu = new CMenu(this);
        try
		{
			Thread.sleep(30);
		}
		catch (Exception e)
		{
		}
		display.setCurrent(menu);
	}

	public void displayOptions()
	{
		// Options starts a new game, so a game loaded before is not restored again.
		load = false;
        menu = null;
		options = new COptions(this);
		display.setCurrent(options);
	}

	public void displayGame()
	{
        menu = null;
        options = null;
		colour = null;
		canvas = new RCanvas(this, gridImage, borderImage);
        display.setCurrent(canvas);
	}

	/**
	 * Reads RLevels as CSave writes it: gameMode, playerColour, then the 64 cells row by row.
	 */
	public void loadGame()
	{
		try
		{
			RecordStore rstore = RecordStore.openRecordStore("RLevels", false);
			try
			{
				gameMode = Integer.parseInt(new String(rstore.getRecord(1)));
				playerColour = Integer.parseInt(new String(rstore.getRecord(2)));
				// Record ids start at 1 in the store CSave recreates, so cell [i][j] is record 3 +
				// 8i + j; for example [1][2] is record 13 and [7][7] is the last, 66.
				for (int i=0; i<8; i++)
					for (int j=0; j<8; j++)
						boardCells[i][j] = Integer.parseInt(new String(rstore.getRecord(3 + (i * 8) + j)));
			}
			finally
			{
				// A store left open could not be deleted by the next save.
				rstore.closeRecordStore();
			}
			// Set only after every record parsed; displayOptions and the Save dialog's No clear it
			// again.
			load = true;
			displayGame();
		}
		catch (Exception e)
		{
			// With no saved game, Load Game opens Options as New Game does.
			displayOptions();
		}
	}

	public void displayHelp()
	{
        menu = null;
		help = new CHelp(this);
		display.setCurrent(help);
	}

	public void displaySettings()
	{
        menu = null;
		settings = new CSettings(this);
		display.setCurrent(settings);
	}

	public void displayColor()
	{
		options = null;
		colour = new CColour(this);
		display.setCurrent(colour);
	}

	public void displaySave()
	{
		save = new CSave(this);
		try
		{
			Thread.sleep(40);
		}
		catch (InterruptedException e)
		{
		}
		display.setCurrent(save);
	}

	public void destroyApp(boolean uncond)
	{

	}

	public void exitApp()
	{
		canvas = null;
        menu = null;
		options = null;
		help = null;
		settings = null;
        save = null;
		colour = null;
		gridImage = null;
		borderImage = null;
		destroyApp(true);
	    notifyDestroyed();
	}
}
