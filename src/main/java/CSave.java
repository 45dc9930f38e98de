import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

/**
 * Saves game.
 */
public class CSave extends Alert implements CommandListener
{
    private Command yesCommand = new Command("Yes", Command.OK, 0);
    private Command noCommand = new Command("No", Command.CANCEL, 1);
	private Reversi game;
	private boolean saving;

    public CSave(Reversi game)
	{
        super(null);
        this.setString("Save Game?");

        this.addCommand(yesCommand);
        this.addCommand(noCommand);

        this.setCommandListener(this);

		this.game = game;
		saving = false;
	}

	public void commandAction(Command comm, Displayable d)
	{
		if (comm.getCommandType()==Command.CANCEL)
		{
			// Declining clears game.load before returning to the menu.
			game.load = false;
			game.displayMenu();
		}

		if (comm.getCommandType()==Command.OK)
          {
            // The flag is cleared only when a save fails, so repeated Yes presses save only once.
            // displaySave builds a new instance for each save.
            if (!saving)
            {
                saving = true;
                this.setString("Saving ...");
                this.saveGame();
            }
        }
	}

    private void saveGame()
    {
        String rlevel = "RLevels";
        try
        {
            // The old store is deleted first so the records start again from ID 1. An exception
            // when no store exists is ignored.
            RecordStore.deleteRecordStore(rlevel);
        }
        catch(Exception e)
        {
        }

        RecordStore rstore = null;

        try
        {
            rstore = RecordStore.openRecordStore(rlevel, true,
                    RecordStore.AUTHMODE_PRIVATE, false);
        }
        catch (Exception e)
        {
        }
        
        byte[] recmode = Integer.toString(game.gameMode).getBytes();
        byte[] recpcolour = Integer.toString(game.playerColour).getBytes();
        try
        {
            rstore.addRecord(recmode, 0, recmode.length);
            rstore.addRecord(recpcolour, 0, recpcolour.length);
            // Records are gameMode, then playerColour, then the 64 cells in row-major order with i
            // outer. Each value is stored as decimal text, so colour 3 becomes "3".
            for (int i=0; i<8; i++)
				for (int j=0; j<8; j++)
				{
					byte[] recval = Integer.toString(game.boardCells[i][j]).getBytes();
					rstore.addRecord(recval, 0, recval.length);
				}

        }
        catch (Exception e)
        {
            // A failed write, or a store that did not open (rstore null), leaves the game unsaved.
            saving = false;
        }
        
        try
		{
			rstore.closeRecordStore();
		}
		catch (Exception e)
		{
		} 
		// The menu is shown once the game is saved; otherwise the player is told and may try again.
		if (saving)
		{
			game.displayMenu();
		}
		else
		{
			this.setString("Save failed. Try again?");
		}
    }
}
