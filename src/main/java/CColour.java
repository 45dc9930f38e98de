/*
 * Offers the two coin colours after a Vs Phone mode is picked, stores the choice in the shared
 * Reversi state and opens the game screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Chooses colour for Phone Vs user.
 */
public class CColour extends List implements CommandListener
{
	private Reversi game;
    private Command chooseCommand = new Command("Choose", Command.OK, 0);

    public CColour(Reversi game)
	{
        super("Choose Player", List.IMPLICIT);
		this.game = game;
        append("Silver", null);
        append("Gold", null);
        setSelectCommand(chooseCommand);
        setCommandListener(this);
	}

	public void commandAction(Command comm, Displayable d)
	{
		if (comm==chooseCommand)
        {
            // Silver (index 0) becomes playerColour 2 and Gold (index 1) becomes 3.
            game.playerColour = this.getSelectedIndex() + 2;
			game.displayGame();
        }
	}
}
