/*
 * Presents the main menu and turns the chosen entry into a call on the shared Reversi object,
 * which swaps in the next screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Main Menu Screen.
 */
public class CMenu extends List implements CommandListener
{
	private Reversi game;
    private Command selectCommand = new Command("Select", Command.OK, 0);

    public CMenu(Reversi game)
	{
        super("Main Menu", List.IMPLICIT);
        append("New Game", null);
        append("Load Game", null);
        append("Audio", null);
        append("Instructions", null);
        append("Exit", null);
        // Selecting an entry in this implicit list fires selectCommand, whose OK type is what
        // commandAction tests.
        this.setSelectCommand(selectCommand);
        this.setCommandListener(this);
		this.game = game;
	}

	public void commandAction(Command comm, Displayable d)
	{
        if (comm.getCommandType()==Command.OK)
        {
            // Cases follow the order the entries were appended: 0 New Game, 1 Load Game, 2 Audio,
            // 3 Instructions, 4 Exit.
            switch (this.getSelectedIndex())
            {
                case 0: game.displayOptions(); break;
                case 1: game.loadGame(); break;
                case 2: game.displaySettings(); break;
                case 3: game.displayHelp(); break;
                case 4: game.exitApp(); break;
            }
        }
	}
}
