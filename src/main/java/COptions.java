/*
 * Lets the player pick the game mode and records it in Reversi.gameMode, then goes either straight
 * to the board or through the colour choice; Back returns to the main menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Options Screen.
 */
public class COptions extends List implements CommandListener
{
	private Reversi game;
    private Command selectCommand = new Command("Select", Command.OK, 0);
    /**
     * Typed EXIT rather than BACK, and commandAction checks for EXIT, so the two must change
     * together.
     */
    private Command backCommand = new Command("Back", Command.EXIT, 1);

    public COptions(Reversi game)
	{
        super("Options", List.IMPLICIT);
        append("Two Player", null);
        append("Vs Phone (Rookie)", null);
        append("Vs Phone (Medium)", null);
        
        this.setSelectCommand(selectCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
		this.game = game;
	}

	public void commandAction(Command comm, Displayable d)
	{
        if (comm.getCommandType()==Command.OK)
        {
            int mode = this.getSelectedIndex();
            // Mode 0 is Two Player; 1 and 2 are the phone levels.
            game.gameMode = mode;
			if (mode==0)
				game.displayGame();
			else
				game.displayColor();
        }
        if (comm.getCommandType()==Command.EXIT)
        {
            game.displayMenu();
        }
	}
}
